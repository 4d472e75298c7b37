package ru.belnorel.app;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the site's feed with the WebView's cookies and keeps it in FeedCacheStore.
 */
public class FeedSyncWorker extends Worker {

    static final String FEED_URL = "https://social-app.example/ajax.php?action=get_feed";

    public FeedSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void enqueueNow(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork("vive_feed_sync",
                ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(FeedSyncWorker.class).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(FEED_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            String cookies = CookieManager.getInstance().getCookie("https://social-app.example");
            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            if (conn.getResponseCode() != 200) return Result.retry();
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            FeedCacheStore.save(getApplicationContext(),
                    new JSONObject(body));
            return Result.success();
        } catch (IOException e) {
            return Result.retry();
        } catch (Exception e) {
            return Result.failure();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
