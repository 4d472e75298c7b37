/*
 * Handles the reject action from an incoming call: stops all call alerts, then brings MainActivity
 * forward with the id of the call to reject.
 */
package ru.belnorel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver действий со звонка (отклонить). */
public class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_REJECT = "ru.belnorel.app.action.REJECT_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String callIdStr = intent.getStringExtra("call_id");
        int callId = 0;
        try {
            // A missing or non-numeric call_id leaves 0, and then no reject_call_id extra is sent,
            // though alerts are still stopped.
            callId = Integer.parseInt(callIdStr != null ? callIdStr : "0");
        } catch (Exception ignored) {}
        IncomingCallHelper.stopAllCallAlerts(context);
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is required because a receiver's context has no activity task.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (callId > 0) open.putExtra(MainActivity.EXTRA_REJECT_CALL_ID, callId);
        context.startActivity(open);
    }
}
