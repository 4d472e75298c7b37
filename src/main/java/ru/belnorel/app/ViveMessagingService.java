/*
 * Handles Firebase push traffic: token refreshes go to FcmRegistrar, call messages go to
 * IncomingCallHelper, and all other messages become a high-priority notification that opens
 * MainActivity at a deep-link path. The title and body start from fixed defaults, are replaced by
 * the notification payload where it has them, and are then replaced again by data fields, so data
 * wins. The target path is normalized and stored through DeepLinkHelper before the notification is
 * built.
 */
package ru.belnorel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class ViveMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "belnorel_push";

    @Override
    public void onNewToken(String token) {
        FcmRegistrar.registerWithServer(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The data is copied into a HashMap for defaulted lookups; a missing "type" yields "" and
        // falls through to the notification path.
        Map<String, String> data = new HashMap<>(message.getData());
        String messageType = data.getOrDefault("type", "");
        if ("incoming_call".equals(messageType)) {
            IncomingCallHelper.showIncomingCall(this, data);
            return;
        }
        if ("call_ended".equals(messageType)) {
            int callId;
            try {
                // A missing or non-numeric call_id becomes 0, so stopIncomingCall still runs; for
                // example, "abc" yields 0.
                callId = Integer.parseInt(data.getOrDefault("call_id", "0"));
            } catch (Exception ignored) {
                callId = 0;
            }
            IncomingCallHelper.stopIncomingCall(this, callId);
            return;
        }

        RemoteMessage.Notification notification = message.getNotification();
        String title = "Vive RP";
        String body = "Новое уведомление";
        if (notification != null) {
            if (notification.getTitle() != null) {
                title = notification.getTitle();
            }
            if (notification.getBody() != null) {
                body = notification.getBody();
            }
        }

        // Data fields take precedence over the notification payload's title and body.
        if (data.containsKey("title")) {
            title = data.get("title");
        }
        if (data.containsKey("body")) {
            body = data.get("body");
        }

        // Without a url key, a tap opens /notifications.
        String url = data.containsKey("url") ? data.get("url") : "/notifications";
        showNotification(title, body, url);
    }

    private void showNotification(String title, String body, String url) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // Channels exist only from Android O; creating an existing channel again does not reset
        // the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Vive RP",
                    NotificationManager.IMPORTANCE_HIGH
            );
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        String normalizedUrl = DeepLinkHelper.normalize(url);
        // The normalized URL is both stored through DeepLinkHelper and set as the intent data.
        DeepLinkHelper.rememberPendingUrl(this, normalizedUrl);
        intent.setData(Uri.parse(normalizedUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // The current time, cast to int, gives each notification its own request code, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Time-based IDs keep notifications separate, but two posted within the same millisecond
        // would share an ID, and the later one would replace the first.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
