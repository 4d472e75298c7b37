/*
 * Hosts the web site in a WebView and connects it to native features. It configures the view,
 * routes links, picks cache modes from connectivity, and falls back to a bundled offline page or
 * the last saved URL when a main-frame load fails. A splash covers the WebView until a page
 * commits or finishes; maybeRevealContent and the timed fallback also wait for the biometric gate
 * when the gate is enabled and supported. Incoming call data arrives through intent extras,
 * push-style extras, a handoff to the running instance or a short-lived preferences entry, and is
 * pushed into the page by script with retries. The page calls back through a JavaScript bridge
 * object, and static fields let push code check foreground state and reach the running instance.
 */
package ru.belnorel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /** Домашний хост — ссылки вне хоста открываем во внешнем браузере. */
    private static final String HOME_HOST = "social-app.example";

    /**
     * isOfflineAssetUrl matches by prefix, so this asset URL with a query or fragment still counts
     * as the offline page.
     */
    private static final String OFFLINE_URL = "file:///android_asset/offline.html";
    /**
     * Preferences file holding the last successfully finished site URL and the app version code at
     * which the web cache was last cleared.
     */
    private static final String WEB_PREFS = "vive_web";
    private static final String KEY_LAST_URL = "last_url";
    private static final String KEY_WEB_CACHE_VERSION = "web_cache_version";

    /**
     * Separate preferences used to hand a pushed call payload to the next activity instance when
     * none is running; the timestamp lets restorePendingCallPushFromPrefs drop entries older than
     * two minutes.
     */
    private static final String CALL_PUSH_PREFS = "vive_call_push";
    private static final String KEY_PENDING_CALL_JSON = "pending_json";
    private static final String KEY_PENDING_CALL_AT = "pending_at";

    private WebView webView;
    private View splashOverlay;
    private View biometricLockOverlay;
    private View biometricUnlockBtn;
    /**
     * pageLoaded and contentRevealed drive a one-way reveal: contentRevealed is only ever set to
     * true, so the splash fades at most once per activity instance.
     */
    private boolean pageLoaded = false;
    private boolean contentRevealed = false;
    /**
     * Set from the finished URL in onPageFinished and by showOfflineFallback; it gates call
     * flushing, push token registration and media permission prompts.
     */
    private boolean showingOfflinePage = false;
    /**
     * True once no lock is needed or the biometric prompt has succeeded; onStop clears it while
     * the lock setting is on, so the next onStart asks again.
     */
    private boolean sessionUnlocked = false;
    /**
     * Keeps a second prompt from stacking on an open one; both the success and failure callbacks
     * reset it.
     */
    private boolean biometricPromptActive = false;
    /**
     * Allows one cache-only retry per offline error; onPageStarted resets it only for loads not
     * already in cache-only mode, and reloadMainSite resets it too.
     */
    private boolean offlineCacheRetry = false;

    /**
     * Last main-frame URL that started loading, excluding the offline asset; seeded with the start
     * URL and used as the reload target.
     */
    private String pendingUrl;
    /**
     * Call payload waiting to be delivered to the page. pushedCallJson holds a copy only when the
     * payload came through push delivery, so string equality between them marks a push origin.
     */
    private String pendingIncomingCallJson;
    private String pushedCallJson;
    /**
     * Zero means no rejection is pending; a positive id is sent to the page once and then reset.
     */
    private int pendingRejectCallId;
    /**
     * Counts delivery retries in flushIncomingCallJson, capped at 50.
     */
    private int callIntentFlushAttempts;
    /**
     * When true, the first flush in this instance is delayed by 1250 ms; flushIncomingCallJson
     * clears it.
     */
    private boolean pendingIncomingFromNotification;
    /**
     * WebView expects each chooser callback answered exactly once, so a new chooser answers the
     * previous one with null.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String[]> mediaPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * At most one page permission request is held while the system permission dialog is open.
     */
    private PermissionRequest pendingPermissionRequest;

    /**
     * Volatile so that callers on other threads see the latest value; both fields are set in
     * onStart and cleared in onStop.
     */
    private static volatile boolean appInForeground;
    private static volatile MainActivity activeInstance;
    /**
     * Intent extra keys read by this activity and exposed to code that builds its launch intents.
     */
    public static final String EXTRA_FORCE_ONLINE = "force_online";
    public static final String EXTRA_INCOMING_CALL_JSON = "incoming_call_json";
    public static final String EXTRA_REJECT_CALL_ID = "reject_call_id";

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup shows a toast and closes the activity instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            // Draws edge to edge; the page gets the insets as CSS variables from injectSafeAreaCss
            // instead of view padding.
            setupFullScreenWindow();
            setContentView(R.layout.activity_main);
            // Reads call extras before the WebView is set up, so the reveal timer below can see
            // the pending call.
            handleCallIntentExtras(getIntent());
            initWebView(savedInstanceState);
            // initWebView recomputes sessionUnlocked from the biometric settings and would undo an
            // unlock granted by handleCallIntentExtras, so push-delivered calls are unlocked again
            // here.
            if (callCameByPush()) {
                sessionUnlocked = true;
                hideBiometricLock();
            }
        } catch (Throwable t) {
            Toast.makeText(this, "Ошибка запуска приложения", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Runs after setContentView; the overlay views may be missing and are null-checked, but the
     * WebView is used directly.
     */
    private void initWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.webview);
        splashOverlay = findViewById(R.id.splash_overlay);
        biometricLockOverlay = findViewById(R.id.biometric_lock_overlay);
        biometricUnlockBtn = findViewById(R.id.biometric_unlock_btn);
        if (biometricUnlockBtn != null) {
            biometricUnlockBtn.setOnClickListener(v -> requestBiometricUnlock());
        }
        bindCameraPreviewSurface();

        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result with no waiting callback is dropped; parseResult yields the picked
                    // URIs, or null on cancel, and the callback is cleared so it is not answered
                    // twice.
                    if (filePathCallback == null) {
                        return;
                    }
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(
                            result.getResultCode(),
                            result.getData()
                    );
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
        );

        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> { }
        );

        mediaPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                grants -> {
                    // The held request is taken and cleared before it is granted, so a request
                    // arriving later is not confused with this one.
                    PermissionRequest request = pendingPermissionRequest;
                    pendingPermissionRequest = null;
                    if (request != null) {
                        // Grants whatever subset is allowed now and warns only when some requested
                        // audio or video resource is still missing.
                        grantWebPermissionRequest(request);
                        if (!hasMediaPermissionForRequest(request)) {
                            Toast.makeText(this, "Разрешите камеру и микрофон в настройках приложения", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs even when no page request was held, so proactive requests from
                    // requestMediaPermissionsProactively also notify the page once both
                    // permissions are held.
                    if (webView != null
                            && hasAndroidPermission(Manifest.permission.RECORD_AUDIO)
                            && hasAndroidPermission(Manifest.permission.CAMERA)) {
                        webView.evaluateJavascript("window.__nativeMediaPermsGranted&&window.__nativeMediaPermsGranted()", null);
                    }
                }
        );

        // Kept invisible behind the splash until revealContent runs.
        webView.setVisibility(View.INVISIBLE);

        // Runs before any load, so a new app version starts with an emptied web cache.
        clearWebCacheIfNeeded();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File URLs may be loaded, but scripts on them may not read other file URLs or other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        String userAgent = settings.getUserAgentString();
        // A missing user agent is treated as empty, and the marker check keeps the suffix from
        // being appended twice.
        if (userAgent == null) {
            userAgent = "";
        }
        if (!userAgent.contains("BelnoRelApp/")) {
            settings.setUserAgentString(userAgent + APP_UA_SUFFIX);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Allows third-party cookies for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Exposed to the page as window.ViveNative; only methods marked @JavascriptInterface are
        // reachable from script.
        webView.addJavascriptInterface(new ViveNativeBridge(), "ViveNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The offline asset never overwrites pendingUrl, so reloadMainSite still targets
                // the real site page.
                if (isOfflineAssetUrl(url)) {
                    return;
                }
                pendingUrl = url;
                // Повтор из кэша после ошибки без сети сохраняет свой флаг и режим кэша
                if (view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ONLY) {
                    return;
                }
                // A load started in cache-only mode keeps that mode; it ends on the next
                // updateCacheMode call from link navigation, onResume or reloadMainSite.
                offlineCacheRetry = false;
                updateCacheMode();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // The first visible paint counts as loaded, which can reveal content before
                // onPageFinished.
                if (isOfflineAssetUrl(url)) {
                    return;
                }
                pageLoaded = true;
                maybeRevealContent();
                if (!showingOfflinePage) {
                    flushPendingCallIntents();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Follows the finished URL, so finishing a site page after the offline page clears
                // the flag.
                showingOfflinePage = isOfflineAssetUrl(url);
                if (!showingOfflinePage) {
                    saveLastSuccessfulUrl(url);
                    // Проверяем, не показал ли сайт свою ошибку соединения
                    view.evaluateJavascript(
                            "(function(){var t=(document.title||'');var b=(document.body&&document.body.innerText)||'';"
                                    + "return t.indexOf('Не удалось')>=0||b.indexOf('net::ERR_')>=0||b.indexOf('ERR_CONNECTION')>=0;})()",
                            serverErrorPage -> {
                                // The script result is the JSON text of a boolean, so "true" means
                                // an error marker was found; it is acted on only while the device
                                // reports a network.
                                if ("true".equals(serverErrorPage) && isNetworkAvailable()) {
                                    showOfflineFallback();
                                }
                            }
                    );
                }
                // Reinjected on every finish because a new document loses the CSS variables and
                // classes set on the previous one.
                injectSafeAreaCss(view);
                pageLoaded = true;
                maybeRevealContent();
                if (!showingOfflinePage) {
                    // Push token, media permission prompts and call delivery run only for site
                    // pages, never for the offline asset.
                    registerPushToken(view);
                    maybeRequestMediaPermissionsForUrl(url);
                    flushPendingCallIntents();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in images, scripts and other subresources are ignored; only the main
                // frame can trigger the fallback.
                if (request == null || !request.isForMainFrame()) {
                    return;
                }
                // A request without a URL becomes an empty string, which handleMainFrameLoadError
                // replaces with the last saved URL.
                String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                if (isOfflineAssetUrl(failedUrl)) {
                    return;
                }
                handleMainFrameLoadError(view, failedUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri == null) {
                    return false;
                }

                String host = uri.getHost();
                if (host != null && (host.equals(HOME_HOST) || host.equals("www." + HOME_HOST))) {
                    updateCacheMode();
                    return false;
                }

                if ("tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, R.string.link_open_failed, Toast.LENGTH_SHORT).show();
                    }
                    // The navigation is consumed even when no app can open the link, so the
                    // WebView never loads it.
                    return true;
                }

                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, R.string.link_open_failed, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread because it changes pendingPermissionRequest and may
                // launch the permission dialog.
                runOnUiThread(() -> handleWebPermissionRequest(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Compared by identity, so cancelling an older request does not drop the one
                    // now held.
                    if (pendingPermissionRequest == request) {
                        pendingPermissionRequest = null;
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams fileChooserParams
            ) {
                // Answers any earlier chooser with null so that page input is not left waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                Intent intent = fileChooserParams.createIntent();
                // Limits the picker to content that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                try {
                    fileChooserLauncher.launch(Intent.createChooser(intent, getString(R.string.choose_file)));
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this, R.string.file_picker_missing, Toast.LENGTH_SHORT).show();
                    // Returning false tells the WebView no chooser was shown, and the callback is
                    // released here.
                    return false;
                }
                return true;
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses are swallowed while the lock overlay is visible, so nothing behind
                // it can be navigated.
                if (isBiometricLockVisible()) {
                    return;
                }

                // On the offline page and on site pages alike, back walks WebView history and
                // closes the activity when history is empty.
                if (showingOfflinePage) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return;
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Unlocked at once when the lock is off or no hardware is present; otherwise the session
        // stays locked until a prompt succeeds.
        sessionUnlocked = !BiometricGuard.isEnabled(this) || !BiometricGuard.isHardwareAvailable(this);
        String startUrl = resolveStartUrl(getIntent());
        // Seeded before any load, so reloadMainSite has a target even if the first load fails
        // before onPageStarted runs.
        pendingUrl = startUrl;

        updateCacheMode();

        if (savedInstanceState != null) {
            // Restored history counts as loaded; content is revealed on the next frame only if
            // unlocked, otherwise after unlock through applyBiometricLockIfNeeded.
            webView.restoreState(savedInstanceState);
            pageLoaded = true;
            if (sessionUnlocked) {
                webView.post(this::revealContent);
            }
        } else {
            // Online, the resolved start URL loads; offline, the last saved URL loads under the
            // cache-preferring mode set above, so a deep link is not used while offline.
            boolean forceOnline = getIntent().getBooleanExtra(EXTRA_FORCE_ONLINE, false);
            if (forceOnline && isNetworkAvailable()) {
                webView.loadUrl(startUrl);
            } else if (isNetworkAvailable()) {
                webView.loadUrl(startUrl);
            } else {
                webView.loadUrl(getLastSuccessfulUrl());
            }
        }

        requestNotificationPermissionIfNeeded();
        // Posted so the decor view has its root insets by the time they are read.
        webView.post(this::applyWindowInsetsToWebView);

        // A pending call triggers a reveal attempt on the next frame and a second attempt at 300
        // ms instead of 3500 ms; both still require sessionUnlocked.
        if (hasPendingIncomingCall()) {
            webView.post(this::forceRevealIfNeeded);
        }

        // Запасной показ контента, если onPageCommitVisible/onPageFinished не сработали
        webView.postDelayed(this::forceRevealIfNeeded, hasPendingIncomingCall() ? 300 : 3500);

        // Runs last so the lock decision uses the final value of sessionUnlocked.
        applyBiometricLockIfNeeded();
    }

    private boolean hasPendingIncomingCall() {
        // Null and empty payloads both count as nothing pending.
        return pendingIncomingCallJson != null && !pendingIncomingCallJson.isEmpty();
    }

    /** Звонок из интента другого приложения не снимает биометрическую блокировку. */
    private boolean callCameByPush() {
        // pushedCallJson is set only by queueIncomingCallJson and restorePendingCallPushFromPrefs,
        // so a payload supplied only through an intent extra matches it only if the same text was
        // also pushed.
        return hasPendingIncomingCall() && pendingIncomingCallJson.equals(pushedCallJson);
    }

    private void maybeRequestMediaPermissionsForUrl(String url) {
        // Only URLs containing both the site host and "/messages" qualify, tested as substrings;
        // the prompt follows after 400 ms.
        if (url == null || !url.contains(HOME_HOST)) {
            return;
        }
        if (!url.contains("/messages")) {
            return;
        }
        webView.postDelayed(this::requestMediaPermissionsProactively, 400);
    }

    private boolean hasAndroidPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lists the Android permissions still missing, audio first; the list is empty when all
     * asked-for permissions are held or none were asked for.
     */
    private ArrayList<String> collectMissingMediaPermissions(boolean video, boolean audio) {
        ArrayList<String> needed = new ArrayList<>();
        if (audio && !hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (video && !hasAndroidPermission(Manifest.permission.CAMERA)) {
            needed.add(Manifest.permission.CAMERA);
        }
        return needed;
    }

    private void requestMediaPermissionsProactively() {
        // Skipped while a page request waits, because the launcher callback would take that
        // request and answer it.
        if (pendingPermissionRequest != null) {
            return;
        }
        ArrayList<String> needed = collectMissingMediaPermissions(true, true);
        if (needed.isEmpty()) {
            return;
        }
        mediaPermissionLauncher.launch(needed.toArray(new String[0]));
    }

    private boolean hasMediaPermissionForRequest(PermissionRequest request) {
        // Null counts as satisfied; non-media resources in the list are ignored.
        if (request == null) {
            return true;
        }
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
                return false;
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !hasAndroidPermission(Manifest.permission.CAMERA)) {
                return false;
            }
        }
        return true;
    }

    private void grantWebPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        // Collects each audio or video resource whose Android permission is held; for example, a
        // request for audio and video with only the microphone allowed grants audio alone.
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && hasAndroidPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            }
        }
        // Denies when nothing is grantable, including a request holding only non-media resources,
        // and grants the full original list when every audio and video resource is covered.
        if (granted.isEmpty()) {
            request.deny();
        } else if (canGrantAllWebResources(request)) {
            request.grant(request.getResources());
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    /**
     * Same test as hasMediaPermissionForRequest except for the null check, which this method
     * lacks.
     */
    private boolean canGrantAllWebResources(PermissionRequest request) {
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
                return false;
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !hasAndroidPermission(Manifest.permission.CAMERA)) {
                return false;
            }
        }
        return true;
    }

    private void handleWebPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        boolean wantsAudio = false;
        boolean wantsVideo = false;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                wantsAudio = true;
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                wantsVideo = true;
            }
        }
        // Video also asks for the microphone: a request for video alone with nothing held launches
        // both RECORD_AUDIO and CAMERA, yet only the video resource is granted later.
        ArrayList<String> missing = collectMissingMediaPermissions(wantsVideo, wantsAudio || wantsVideo);
        if (missing.isEmpty()) {
            grantWebPermissionRequest(request);
            return;
        }
        // A request already waiting is denied, so only the newest one is answered by the launcher
        // callback.
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
        }
        pendingPermissionRequest = request;
        mediaPermissionLauncher.launch(missing.toArray(new String[0]));
    }

    /**
     * Offline, the first error retries once from cache only, using the failing URL or the last
     * saved one; a second error shows the fallback only if nothing rendered and the view is not
     * already on the offline page. Online, the fallback is shown at once.
     */
    private void handleMainFrameLoadError(WebView view, String failingUrl) {
        if (!isNetworkAvailable()) {
            if (!offlineCacheRetry) {
                offlineCacheRetry = true;
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                String retryUrl = failingUrl == null || failingUrl.isEmpty() ? getLastSuccessfulUrl() : failingUrl;
                view.loadUrl(retryUrl);
                return;
            }
            if (view.getContentHeight() <= 0 && (view.getUrl() == null || !isOfflineAssetUrl(view.getUrl()))) {
                showOfflineFallback();
            }
            return;
        }
        showOfflineFallback();
    }

    private void updateCacheMode() {
        // Does nothing before the WebView exists; online loads skip the cache entirely.
        if (webView == null) {
            return;
        }
        boolean online = isNetworkAvailable();
        // LOAD_CACHE_ELSE_NETWORK — сначала кэш, сеть только если кэша ещё нет
        webView.getSettings().setCacheMode(
                online ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK
        );
    }

    private void clearWebCacheIfNeeded() {
        if (webView == null) {
            return;
        }
        int versionCode = getAppVersionCode();
        // The default of 0 makes a first launch clear the cache too, unless the version code is
        // itself 0.
        int savedVersion = getSharedPreferences(WEB_PREFS, MODE_PRIVATE).getInt(KEY_WEB_CACHE_VERSION, 0);
        if (savedVersion != versionCode) {
            // Clears memory and disk cache, flushes cookies to storage and records the version so
            // this happens once per version.
            webView.clearCache(true);
            CookieManager.getInstance().flush();
            getSharedPreferences(WEB_PREFS, MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_WEB_CACHE_VERSION, versionCode)
                    .apply();
        }
    }

    private int getAppVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The long version code is cast to int, dropping its high bits; a failed lookup
                // yields 0.
                return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            }
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void saveLastSuccessfulUrl(String url) {
        // Only finished site URLs are saved, matched by substring, so the offline asset and
        // external pages are never stored.
        if (url == null || isOfflineAssetUrl(url) || !url.contains(HOME_HOST)) {
            return;
        }
        getSharedPreferences(WEB_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_URL, url)
                .apply();
    }

    private String getLastSuccessfulUrl() {
        String cached = getSharedPreferences(WEB_PREFS, MODE_PRIVATE)
                .getString(KEY_LAST_URL, null);
        // With nothing saved, the home_url string resource is the fallback.
        if (cached == null || cached.isEmpty()) {
            return getString(R.string.home_url);
        }
        return cached;
    }

    private boolean isBiometricLockVisible() {
        return biometricLockOverlay != null && biometricLockOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Three outcomes: the lock does not apply, so unlock and reveal; the session is already
     * unlocked, so hide and reveal; or show the overlay and prompt.
     */
    private void applyBiometricLockIfNeeded() {
        if (!BiometricGuard.isEnabled(this) || !BiometricGuard.isHardwareAvailable(this)) {
            sessionUnlocked = true;
            hideBiometricLock();
            maybeRevealContent();
            return;
        }
        if (sessionUnlocked) {
            hideBiometricLock();
            maybeRevealContent();
            return;
        }
        showBiometricLock();
        requestBiometricUnlock();
    }

    private void showBiometricLock() {
        if (biometricLockOverlay != null) {
            biometricLockOverlay.setVisibility(View.VISIBLE);
            biometricLockOverlay.bringToFront();
        }
    }

    private void hideBiometricLock() {
        if (biometricLockOverlay != null) {
            biometricLockOverlay.setVisibility(View.GONE);
        }
    }

    private void requestBiometricUnlock() {
        // No prompt while one is open or the session is already unlocked.
        if (biometricPromptActive || sessionUnlocked) {
            return;
        }
        biometricPromptActive = true;
        BiometricGuard.requestUnlock(
                this,
                () -> {
                    biometricPromptActive = false;
                    sessionUnlocked = true;
                    hideBiometricLock();
                    maybeRevealContent();
                    // The update check runs after unlock because onResume skips it while locked.
                    AppUpdateHelper.checkOnResume(MainActivity.this);
                },
                () -> biometricPromptActive = false
        );
    }

    private void requestNotificationPermissionIfNeeded() {
        // Notification permission is only requested at runtime from Android 13 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Sends the push token to the page after each site page finishes.
     */
    private void registerPushToken(WebView view) {
        try {
            FcmRegistrar.sendTokenToWebView(view);
        } catch (Throwable ignored) {
            // Ошибки регистрации токена игнорируем
        }
    }

    private void applyWindowInsetsToWebView() {
        if (webView != null) {
            injectSafeAreaCss(webView);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps later getIntent calls in step with the newest intent.
        setIntent(intent);
        handleCallIntentExtras(intent);
        if (webView != null && intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                // A view intent with data loads its resolved URL; pending call data is flushed
                // even if no page has finished yet, and delivery retries cover that.
                webView.loadUrl(resolveStartUrl(intent));
            }
            flushPendingCallIntents();
        }
    }

    private void handleCallIntentExtras(Intent intent) {
        // Runs first so a stored push fills the pending slot when nothing else is pending; an
        // explicit extra below still replaces it.
        restorePendingCallPushFromPrefs();
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EXTRA_INCOMING_CALL_JSON)) {
            // The intent extra replaces any pending payload and stops ringing, since the activity
            // is now in front.
            pendingIncomingCallJson = intent.getStringExtra(EXTRA_INCOMING_CALL_JSON);
            pendingIncomingFromNotification = true;
            callIntentFlushAttempts = 0;
            IncomingCallHelper.stopAllCallAlerts(this);
            // Входящий звонок, пришедший пушем этому приложению, открывает его без биометрической блокировки
            if (callCameByPush()) {
                sessionUnlocked = true;
                hideBiometricLock();
            }
        } else {
            // Push-style extras are used only when the explicit extra is absent.
            absorbFirebaseCallExtras(intent);
        }
        if (intent.hasExtra(EXTRA_REJECT_CALL_ID)) {
            // The reject id is handled independently of any call payload; a missing value reads as
            // 0, meaning none.
            pendingRejectCallId = intent.getIntExtra(EXTRA_REJECT_CALL_ID, 0);
            IncomingCallHelper.stopAllCallAlerts(this);
        }
    }

    private void absorbFirebaseCallExtras(Intent intent) {
        // A call already pending is never replaced by push-style extras.
        if (intent == null || intent.getExtras() == null || hasPendingIncomingCall()) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Only extras whose "type" equals "incoming_call" are turned into a payload by
        // IncomingCallHelper.
        if (!"incoming_call".equals(extras.getString("type"))) {
            return;
        }
        pendingIncomingCallJson = IncomingCallHelper.jsonFromExtras(extras);
        pendingIncomingFromNotification = true;
        callIntentFlushAttempts = 0;
        IncomingCallHelper.stopAllCallAlerts(this);
        if (callCameByPush()) {
            sessionUnlocked = true;
            hideBiometricLock();
        }
    }

    private void flushPendingCallIntents() {
        if (webView == null) {
            return;
        }
        // A pending rejection takes priority and returns early, so a pending incoming call waits
        // for the next flush.
        if (pendingRejectCallId > 0) {
            int callId = pendingRejectCallId;
            pendingRejectCallId = 0;
            IncomingCallHelper.stopAllCallAlerts(this);
            webView.evaluateJavascript(
                    "window.__viveRejectCallById&&window.__viveRejectCallById(" + callId + ")",
                    null
            );
            return;
        }
        if (!hasPendingIncomingCall()) {
            return;
        }
        // The payload is captured now, so a delayed run delivers this payload even if the field
        // changes meanwhile.
        final String json = pendingIncomingCallJson;
        long delayMs = 0;
        // The 1250 ms delay applies once per activity instance, because incomingFlushDelayApplied
        // is never reset.
        if (pendingIncomingFromNotification && !incomingFlushDelayApplied) {
            incomingFlushDelayApplied = true;
            delayMs = 1250;
        }
        Runnable flush = () -> flushIncomingCallJson(json);
        if (delayMs > 0) {
            webView.postDelayed(flush, delayMs);
        } else {
            flush.run();
        }
    }

    /**
     * Once set, later flushes in this instance run without delay.
     */
    private boolean incomingFlushDelayApplied;

    /**
     * The payload is embedded as a quoted JSON string, parsed in the page, marked as coming from a
     * notification and handed to the page's handler; the script reports delivery only when the
     * element with the id msgIncomingCallModal has the active class.
     */
    private void flushIncomingCallJson(String json) {
        if (webView == null || json == null || json.isEmpty()) {
            return;
        }
        pendingIncomingFromNotification = false;
        String script =
                "(function(){try{var c=JSON.parse(" + JSONObject.quote(json) + ");c.__fromNotification=1;"
                        + "if(window.__viveShowIncomingCall)window.__viveShowIncomingCall(c);"
                        + "var m=document.getElementById('msgIncomingCallModal');"
                        + "return m&&m.classList.contains('active')?'1':'0';}catch(e){return '0';}})();";
        webView.evaluateJavascript(script, result -> {
            boolean delivered = "1".equals(result);
            // Delivery clears the pending and pushed payloads, so later flushes find nothing to
            // send.
            if (delivered) {
                pendingIncomingCallJson = null;
                pushedCallJson = null;
                callIntentFlushAttempts = 0;
                return;
            }
            // Otherwise it retries every 150 ms, up to 50 more attempts, about 7.5 seconds after
            // the first one.
            if (callIntentFlushAttempts < 50) {
                callIntentFlushAttempts++;
                webView.postDelayed(() -> flushIncomingCallJson(json), 150);
            }
        });
    }

    private String resolveStartUrl(Intent intent) {
        // Priority: any call intent opens the messages page, then view-intent data normalized by
        // DeepLinkHelper, then a pending URL from DeepLinkHelper, then the home URL.
        if (intent != null
                && (intent.hasExtra(EXTRA_INCOMING_CALL_JSON) || isIncomingCallIntent(intent))) {
            return "https://social-app.example/messages";
        }
        if (intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            return DeepLinkHelper.normalize(intent.getData().toString());
        }
        String pending = DeepLinkHelper.consumePendingUrl(this);
        if (pending != null && !pending.isEmpty()) {
            return pending;
        }
        return getString(R.string.home_url);
    }

    private boolean isIncomingCallIntent(Intent intent) {
        // Uses the same "type" test as absorbFirebaseCallExtras.
        if (intent == null || intent.getExtras() == null) {
            return false;
        }
        return "incoming_call".equals(intent.getExtras().getString("type"));
    }

    private void forceRevealIfNeeded() {
        // Still waits for sessionUnlocked; marking pageLoaded keeps later maybeRevealContent calls
        // consistent.
        if (!contentRevealed && sessionUnlocked) {
            pageLoaded = true;
            revealContent();
        }
    }

    private boolean isOfflineAssetUrl(String url) {
        return url != null && url.startsWith(OFFLINE_URL);
    }

    /**
     * Online means an active network that declares internet capability; whether it can actually
     * reach the site is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showOfflineFallback() {
        if (webView == null) {
            return;
        }
        // Не перекрываем экран ошибкой, если пользователь уже на сайте (есть куда вернуться)
        if (webView.canGoBack()) {
            return;
        }
        // Calls revealContent directly, so the offline page shows without waiting for a load
        // callback.
        showingOfflinePage = true;
        pageLoaded = true;
        revealContent();
        String currentUrl = webView.getUrl();
        // Skips reloading when the view is already on the offline asset.
        if (currentUrl != null && isOfflineAssetUrl(currentUrl)) {
            return;
        }
        webView.loadUrl(OFFLINE_URL);
    }

    /** Перезагружает сайт, если есть сеть; иначе возвращается назад или на последнюю сохранённую страницу. */
    private void reloadMainSite() {
        if (webView == null) {
            return;
        }
        // Refreshed first so an online reload bypasses the cache.
        updateCacheMode();
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.loadUrl(getLastSuccessfulUrl());
            }
            return;
        }
        // Resets both flags so a later offline error gets a fresh cache retry; the target is the
        // last site URL that started loading.
        showingOfflinePage = false;
        offlineCacheRetry = false;
        String target = pendingUrl != null ? pendingUrl : getString(R.string.home_url);
        webView.loadUrl(target);
    }

    private void setupFullScreenWindow() {
        // With Android 9 and later, short-edge cutout mode lets the window extend into display
        // cutouts along the short edges.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    private void injectSafeAreaCss(WebView view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // Before the decor view is attached, no insets exist and nothing is injected.
        if (insets == null) {
            return;
        }

        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        float density = getResources().getDisplayMetrics().density;
        // Top, left and right take the larger of status bar and cutout insets, while bottom uses
        // only the status bar; pixels become dp, for example 66 px at density 2.75 gives 24.
        int topDp = Math.round(Math.max(bars.top, cutout.top) / density);
        int bottomDp = Math.round(bars.bottom / density);
        int leftDp = Math.round(Math.max(bars.left, cutout.left) / density);
        int rightDp = Math.round(Math.max(bars.right, cutout.right) / density);

        // Помечаем html классом app-native и задаём переменные --app-safe-*
        String js = String.format(
                Locale.US,
                "document.documentElement.style.setProperty('--app-safe-top','%dpx');"
                        + "document.documentElement.style.setProperty('--app-safe-bottom','%dpx');"
                        + "document.documentElement.style.setProperty('--app-safe-left','%dpx');"
                        + "document.documentElement.style.setProperty('--app-safe-right','%dpx');"
                        + "document.documentElement.classList.add('app-native');"
                        + "document.body && document.body.classList.add('app-native');"
                        // Не даём viewport вылезать за ширину экрана телефона
                        + "(function(){var m=document.querySelector('meta[name=viewport]');"
                        + "if(m){m.setAttribute('content','width=device-width,initial-scale=1.0,viewport-fit=cover,interactive-widget=resizes-content');}"
                        + "var w=window.innerWidth||document.documentElement.clientWidth||0;"
                        + "if(w>900&&window.matchMedia&&window.matchMedia('(pointer:coarse)').matches){"
                        + "document.documentElement.classList.add('app-force-mobile');}}"
                        + ")();",
                topDp, bottomDp, leftDp, rightDp
        );
        view.evaluateJavascript(js, null);
    }

    private void maybeRevealContent() {
        // Waits for a load callback, then for the biometric gate when it is enabled and supported.
        if (contentRevealed || !pageLoaded) {
            return;
        }
        if (BiometricGuard.isEnabled(this) && BiometricGuard.isHardwareAvailable(this)
                && !sessionUnlocked) {
            return; // сначала биометрия, потом контент
        }
        revealContent();
    }

    private void revealContent() {
        // Runs once: it shows the WebView, reinjects insets and fades the splash over 180 ms
        // before removing it from layout.
        if (contentRevealed) {
            return;
        }
        contentRevealed = true;
        webView.setVisibility(View.VISIBLE);
        injectSafeAreaCss(webView);

        if (splashOverlay != null) {
            splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> splashOverlay.setVisibility(View.GONE))
                    .start();
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so UI work is posted with
     * runOnUiThread, while simple getters answer on the calling thread.
     */
    private final class ViveNativeBridge {

        @JavascriptInterface
        public void reloadPage() {
            runOnUiThread(MainActivity.this::reloadMainSite);
        }

        @JavascriptInterface
        public void haptic() {
            runOnUiThread(() -> {
                if (webView != null) {
                    webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
            });
        }

        @JavascriptInterface
        public void startIncomingCallRing() {
            runOnUiThread(() -> IncomingCallHelper.startVibration(MainActivity.this));
        }

        @JavascriptInterface
        public void stopIncomingCallRing() {
            runOnUiThread(() -> IncomingCallHelper.stopAllCallAlerts(MainActivity.this));
        }

        @JavascriptInterface
        public void onIncomingCallRejected(int callId) {
            // Rejecting and accepting both silence alerts for that call id.
            runOnUiThread(() -> IncomingCallHelper.suppressCallAlerts(MainActivity.this, callId));
        }

        @JavascriptInterface
        public void onIncomingCallAccepted(int callId) {
            runOnUiThread(() -> IncomingCallHelper.suppressCallAlerts(MainActivity.this, callId));
        }

        @JavascriptInterface
        public void openCachedFeed() {
            runOnUiThread(() ->
                    startActivity(new Intent(MainActivity.this, CachedFeedActivity.class)));
        }

        @JavascriptInterface
        public boolean hasCachedFeed() {
            // Answered on the bridge thread from FeedCacheStore.
            return FeedCacheStore.hasCache(MainActivity.this);
        }

        @JavascriptInterface
        public boolean isBiometricAvailable() {
            return BiometricGuard.isHardwareAvailable(MainActivity.this);
        }

        @JavascriptInterface
        public boolean isBiometricLockEnabled() {
            return BiometricGuard.isEnabled(MainActivity.this);
        }

        @JavascriptInterface
        public void setBiometricLockEnabled(boolean enabled) {
            runOnUiThread(() -> {
                // Enabling without biometric hardware shows a toast and leaves the setting
                // unchanged.
                if (enabled && !BiometricGuard.isHardwareAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this,
                            R.string.biometric_unavailable,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                BiometricGuard.setEnabled(MainActivity.this, enabled);
                // Enabling locks the session at once and prompts; disabling unlocks and reveals
                // content.
                if (enabled) {
                    sessionUnlocked = false;
                    applyBiometricLockIfNeeded();
                } else {
                    sessionUnlocked = true;
                    hideBiometricLock();
                    maybeRevealContent();
                }
            });
        }

        @JavascriptInterface
        public void requestMediaPermissions() {
            runOnUiThread(() -> requestMediaPermissionsProactively());
        }

        @JavascriptInterface
        public boolean hasMediaPermissions() {
            return hasAndroidPermission(Manifest.permission.RECORD_AUDIO)
                    && hasAndroidPermission(Manifest.permission.CAMERA);
        }

        @JavascriptInterface
        public boolean hasAudioPermission() {
            return hasAndroidPermission(Manifest.permission.RECORD_AUDIO);
        }

        @JavascriptInterface
        public boolean nativeAudioRecordStart() {
            // Without the microphone permission it requests permissions and returns false, so the
            // page has to call again.
            if (!hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
                runOnUiThread(() -> requestMediaPermissionsProactively());
                return false;
            }
            // Blocks the bridge thread for up to three seconds while recording starts on the UI
            // thread.
            return runRecordingOnUiThread(() -> NativeMediaCapture.startVoice(MainActivity.this));
        }

        @JavascriptInterface
        public boolean nativeVideoRecordStart() {
            if (!hasAndroidPermission(Manifest.permission.RECORD_AUDIO)
                    || !hasAndroidPermission(Manifest.permission.CAMERA)) {
                runOnUiThread(() -> requestMediaPermissionsProactively());
                return false;
            }
            return runRecordingOnUiThread(() -> NativeMediaCapture.startVideo(MainActivity.this));
        }

        @JavascriptInterface
        public void nativeMediaRecordCancel() {
            // Runs directly on the bridge thread.
            NativeMediaCapture.cancel();
        }

        /** Останавливает запись, загружает файл в фоне и сообщает результат странице. */
        @JavascriptInterface
        public void nativeMediaRecordStop(String mediaKind, String chatType) {
            if (webView == null) {
                return;
            }
            // The upload runs on a new thread so the bridge thread is not held; the result is
            // posted back to the UI thread.
            new Thread(() -> {
                NativeMediaCapture.UploadResult result = NativeMediaCapture.stopAndUpload(MainActivity.this, mediaKind);
                runOnUiThread(() -> {
                    if (webView == null) {
                        return;
                    }
                    // A failed upload or a missing URL only signals failure to the page.
                    if (!result.success || result.url == null) {
                        webView.evaluateJavascript(
                                "window.__nativeMediaUploadFail&&window.__nativeMediaUploadFail()",
                                null
                        );
                        return;
                    }
                    // Backslashes are escaped before quotes so the added escapes are not doubled;
                    // a quote in the URL becomes \' inside the single-quoted script argument, and
                    // a null chat type becomes "personal".
                    String safeUrl = result.url.replace("\\", "\\\\").replace("'", "\\'");
                    String safeChatType = (chatType == null ? "personal" : chatType)
                            .replace("\\", "\\\\").replace("'", "\\'");
                    webView.evaluateJavascript(
                            "window.__nativeMediaUploadDone&&window.__nativeMediaUploadDone('"
                                    + safeUrl + "','" + safeChatType + "','')",
                            null
                    );
                });
            }).start();
        }

        @JavascriptInterface
        public boolean isNativeApp() {
            return true;
        }
    }

    private boolean runRecordingOnUiThread(Callable<Boolean> fn) {
        // On the main thread the task runs directly; an exception or a non-true result yields
        // false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return Boolean.TRUE.equals(fn.call());
            } catch (Exception e) {
                return false;
            }
        }
        // Otherwise the task is posted and the caller waits up to three seconds; on timeout it
        // returns false, though the posted task may still run later.
        final AtomicBoolean result = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(() -> {
            try {
                result.set(Boolean.TRUE.equals(fn.call()));
            } catch (Exception e) {
                result.set(false);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * Entry point for push code: a running instance between onStart and onStop queues the payload
     * on its UI thread, otherwise the payload is stored with a timestamp for the next
     * handleCallIntentExtras.
     */
    static void deliverIncomingCallPush(Context context, String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        MainActivity active = activeInstance;
        if (active != null) {
            active.runOnUiThread(() -> active.queueIncomingCallJson(json));
            return;
        }
        // The application context is used for preferences so no activity context is kept.
        Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) {
            return;
        }
        ctx.getSharedPreferences(CALL_PUSH_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_CALL_JSON, json)
                .putLong(KEY_PENDING_CALL_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Marks the payload as pushed and flushes at once; it does not set
     * pendingIncomingFromNotification.
     */
    private void queueIncomingCallJson(String json) {
        pendingIncomingCallJson = json;
        pushedCallJson = json;
        callIntentFlushAttempts = 0;
        flushPendingCallIntents();
    }

    private void restorePendingCallPushFromPrefs() {
        if (hasPendingIncomingCall()) {
            return;
        }
        SharedPreferences prefs =
                getSharedPreferences(CALL_PUSH_PREFS, MODE_PRIVATE);
        long at = prefs.getLong(KEY_PENDING_CALL_AT, 0);
        // A missing timestamp or one older than 120000 ms clears the entry; for example, a payload
        // stored 90 seconds ago is used, while one stored 130 seconds ago is dropped.
        if (at <= 0 || System.currentTimeMillis() - at > 120_000) {
            prefs.edit().clear().apply();
            return;
        }
        String json = prefs.getString(KEY_PENDING_CALL_JSON, null);
        // Cleared before use, so each stored payload is read at most once.
        prefs.edit().clear().apply();
        if (json != null && !json.isEmpty()) {
            pendingIncomingCallJson = json;
            pushedCallJson = json;
            callIntentFlushAttempts = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        appInForeground = true;
        // Registers this instance so pushes are queued here instead of stored.
        activeInstance = this;
        // A pushed call bypasses the lock; otherwise the lock is reapplied when enabled and
        // supported.
        if (callCameByPush()) {
            sessionUnlocked = true;
            hideBiometricLock();
            maybeRevealContent();
            return;
        }
        if (BiometricGuard.isEnabled(this) && BiometricGuard.isHardwareAvailable(this)) {
            applyBiometricLockIfNeeded();
        }
    }

    @Override
    protected void onStop() {
        appInForeground = false;
        // Only clears the reference if no newer instance has replaced it, so pushes go to
        // preferences while stopped.
        if (activeInstance == this) {
            activeInstance = null;
        }
        // При следующем открытии снова спросим биометрию
        if (BiometricGuard.isEnabled(this)) {
            sessionUnlocked = false;
        }
        super.onStop();
        if (webView != null) {
            // Pauses WebView timers and media, and cookies are flushed so they persist.
            webView.onPause();
        }
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Connectivity may have changed while the activity was away, so the cache mode is
        // recomputed.
        updateCacheMode();
        if (sessionUnlocked) {
            AppUpdateHelper.checkOnResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves WebView history for restoreState in initWebView.
            webView.saveState(outState);
        }
    }

    private void bindCameraPreviewSurface() {
        SurfaceView preview = findViewById(R.id.camera_preview);
        if (preview != null) {
            // The preview surface holder is handed to NativeMediaCapture when created or changed
            // and cleared when destroyed.
            preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    NativeMediaCapture.setPreviewHolder(holder);
                }

                @Override
                public void surfaceChanged(
                        SurfaceHolder holder, int format, int width, int height
                ) {
                    NativeMediaCapture.setPreviewHolder(holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    NativeMediaCapture.setPreviewHolder(null);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        CookieManager.getInstance().flush();
        if (webView != null) {
            // The page is blanked and both clients detached before destroy, then the field is
            // nulled so null-checked callers do nothing.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Read by other components to learn whether an instance is started.
     */
    static boolean isAppInForeground() {
        return appInForeground;
    }
    /**
     * Appended once to the WebView user agent string in initWebView.
     */
    private static final String APP_UA_SUFFIX = " BelnoRelApp/1.1.7";
}
