package ru.belnorel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Incoming-call notification with its ringtone and vibration, and their stop.
 */
final class IncomingCallHelper {

    static final String CHANNEL_ID = "belnorel_calls";

    private static final Set<Integer> suppressedCallIds = new HashSet<>();
    private static Ringtone ringtone;

    private IncomingCallHelper() {
    }

    static void showIncomingCall(Context context, Map<String, String> data) {
        int callId = parseCallId(data.get("call_id"));
        if (suppressedCallIds.contains(callId)) {
            return;
        }
        JSONObject json = new JSONObject();
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                json.put(e.getKey(), e.getValue());
                open.putExtra(e.getKey(), e.getValue());
            }
        } catch (Exception ignored) {
        }
        open.putExtra(MainActivity.EXTRA_INCOMING_CALL_JSON, json.toString());
        MainActivity.deliverIncomingCallPush(context, json.toString());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(context, callId, open, flags);

        Intent reject = new Intent(context, CallActionReceiver.class);
        reject.setAction(CallActionReceiver.ACTION_REJECT);
        reject.putExtra("call_id", String.valueOf(callId));
        PendingIntent rejectPi = PendingIntent.getBroadcast(context, callId, reject, flags);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_HIGH));
        }
        String caller = data.get("caller_name");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(caller != null && !caller.isEmpty() ? caller : "Входящий звонок")
                .setContentText("Входящий звонок")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(content)
                .setFullScreenIntent(content, true)
                .addAction(0, "Отклонить", rejectPi);
        try {
            NotificationManagerCompat.from(context).notify(callId, builder.build());
        } catch (SecurityException ignored) {
        }
        startRingtone(context);
        startVibration(context);
    }

    static void stopIncomingCall(Context context, int callId) {
        NotificationManagerCompat.from(context).cancel(callId);
        stopSound(context);
    }

    static void stopAllCallAlerts(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (CHANNEL_ID.equals(n.getNotification().getChannelId())) {
                    nm.cancel(n.getId());
                }
            }
        }
        stopSound(context);
    }

    static void suppressCallAlerts(Context context, int callId) {
        suppressedCallIds.add(callId);
        stopIncomingCall(context, callId);
    }

    static void startVibration(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        long[] pattern = {0, 800, 600};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    static String jsonFromExtras(Bundle extras) {
        JSONObject json = new JSONObject();
        if (extras == null) return "";
        try {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    json.put(key, value);
                }
            }
        } catch (Exception ignored) {
        }
        return json.length() == 0 ? "" : json.toString();
    }

    private static void startRingtone(Context context) {
        if (ringtone != null && ringtone.isPlaying()) return;
        ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone == null) return;
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        ringtone.play();
    }

    private static void stopSound(Context context) {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    }

    private static int parseCallId(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }
}
