package ru.belnorel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.List;

import ru.belnorel.app.stubs.HostApplication;
import ru.belnorel.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ViveMessagingService service = Robolectric.setupService(ViveMessagingService.class);

    private List<Notification> push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(message.build());
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent savedIntent(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void pushNotificationOpensItsUrlInMainActivity() {
        Notification n = push("title", "Anna", "body", "liked your post", "url", "/post?type=user&id=7").get(0);
        assertEquals(ViveMessagingService.CHANNEL_ID, n.getChannelId());
        Intent tap = savedIntent(n.contentIntent);
        assertEquals("https://social-app.example/post?type=user&id=7", tap.getData().toString());

        HostApplication.online(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://social-app.example/post?type=user&id=7", TestHost.web(activity).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutUrlOpensNotifications() {
        Notification n = push("title", "Vive", "body", "news").get(0);
        assertEquals("https://social-app.example/notifications", savedIntent(n.contentIntent).getData().toString());
    }

    @Test
    public void newTokenArrivesAtSite() throws Exception {
        SiteServer site = new SiteServer(Files.createTempDirectory("site"));
        try {
            service.onNewToken("tok:a+b");
            assertTrue(TestHost.await(() -> site.tokens.contains("tok:a+b")));
        } finally {
            site.stop();
        }
    }

    @Test
    public void deviceTokenReachesSiteAndPageOnPageFinished() throws Exception {
        SiteServer site = new SiteServer(Files.createTempDirectory("site"));
        try {
            HostApplication.deviceToken("tok'1");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = activity.findViewById(R.id.webview);
            TestHost.web(activity).getWebViewClient().onPageFinished(web, "https://social-app.example/feed");
            assertTrue(TestHost.await(() -> site.tokens.contains("tok'1")));
            assertEquals("window.viveRegisterFcm && window.viveRegisterFcm('tok\\'1')",
                    TestHost.web(activity).getLastEvaluatedJavascript());
        } finally {
            site.stop();
        }
    }

    @Test
    public void incomingCallRingsAndRejectClearsIt() throws Exception {
        Notification n = push("type", "incoming_call", "call_id", "42", "caller_name", "Anna").get(0);
        assertEquals(IncomingCallHelper.CHANNEL_ID, n.getChannelId());
        assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        Intent reject = savedIntent(n.actions[0].actionIntent);
        new CallActionReceiver().onReceive(app, reject);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(42, shadowOf(app).getNextStartedActivity().getIntExtra(MainActivity.EXTRA_REJECT_CALL_ID, 0));
    }

    @Test
    public void mainActivityOpenedFromCallHandsPageTheCall() {
        HostApplication.online(true);
        Notification n = push("type", "incoming_call", "call_id", "43", "caller_name", "Boris").get(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, savedIntent(n.contentIntent)).setup().get();
        assertEquals("https://social-app.example/messages", TestHost.web(activity).getLastLoadedUrl());
        WebView web = activity.findViewById(R.id.webview);
        TestHost.web(activity).getWebViewClient().onPageFinished(web, "https://social-app.example/messages");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        String script = TestHost.web(activity).getLastEvaluatedJavascript();
        String json = savedIntent(n.contentIntent).getStringExtra(MainActivity.EXTRA_INCOMING_CALL_JSON);
        assertTrue(json, json.contains("\"caller_name\":\"Boris\""));
        assertTrue(script, script.contains("__viveShowIncomingCall") && script.contains("JSON.parse(" + JSONObject.quote(json) + ")"));
    }

    @Test
    public void onlyCallPushedToThisAppOpensPastBiometricLock() {
        BiometricGuard.setEnabled(app, true);
        Intent other = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_INCOMING_CALL_JSON, "{\"call_id\":\"47\"}");
        ActivityController<MainActivity> locked = Robolectric.buildActivity(MainActivity.class, other).setup();
        assertEquals(View.VISIBLE, locked.get().findViewById(R.id.biometric_lock_overlay).getVisibility());
        locked.pause().stop();
        Notification n = push("type", "incoming_call", "call_id", "48").get(0);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, savedIntent(n.contentIntent)).setup().get();
        assertEquals(View.GONE, opened.findViewById(R.id.biometric_lock_overlay).getVisibility());
    }

    @Test
    public void callEndedStopsOnlyThatCall() {
        push("type", "incoming_call", "call_id", "44");
        assertEquals(1, push("type", "call_ended", "call_id", "45").size());
        assertEquals(0, push("type", "call_ended", "call_id", "44").size());
    }

    @Test
    public void callAnsweredInPageDoesNotRingAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.bridge(activity, "onIncomingCallAccepted", 46);
        assertTrue(push("type", "incoming_call", "call_id", "46").isEmpty());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
