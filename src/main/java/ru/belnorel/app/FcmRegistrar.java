/*
 * Gets the Firebase messaging token and delivers it two ways: a form POST to the server with the
 * WebView's cookies for the site, and a call into the loaded page's JavaScript. sendTokenToWebView
 * drives both, and registerWithServer can also be called alone with a token obtained elsewhere.
 */
package ru.belnorel.app;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Регистрация FCM-токена: передача в WebView (через {@code window.viveRegisterFcm}) + POST в register_fcm_token. */
final class FcmRegistrar {

    private static final String REGISTER_URL = "https://social-app.example/ajax.php";

    private FcmRegistrar() {}

    /**
     * Fire-and-forget on a new thread: the response is not inspected, and any failure is dropped
     * without retry.
     */
    static void registerWithServer(Context ctx, String token) {
        if (ctx == null || token == null || token.isEmpty()) return;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Attaches the WebView's cookies for the site so the request carries the same
                // session as the page; with no cookies it is sent without them.
                String cookieHeader = CookieManager.getInstance().getCookie("https://social-app.example");
                URL url = new URL(REGISTER_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (cookieHeader != null && !cookieHeader.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookieHeader);
                }
                // The token is URL-encoded as UTF-8 so characters such as ':' or '+' keep their
                // meaning in the form body.
                String body = "action=register_fcm_token&platform=android&token="
                        + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete before disconnect.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    static void sendTokenToWebView(WebView webView) {
        if (webView == null) return;
        final Context ctx = webView.getContext();
        // The completion listener runs on the main thread, so the server call goes to a new thread
        // inside registerWithServer.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) return;
            String token = task.getResult();
            registerWithServer(ctx, token);
            // Backslashes are escaped before quotes so the added escapes are not doubled; this
            // keeps the token inside the single-quoted JS string.
            final String safe = token.replace("\\", "\\\\").replace("'", "\\'");
            // The call is guarded, so the expression does nothing when the page has not defined
            // window.viveRegisterFcm.
            webView.post(() ->
                    webView.evaluateJavascript(
                            "window.viveRegisterFcm && window.viveRegisterFcm('" + safe + "')",
                            null));
        });
    }
}
