package ru.belnorel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.belnorel.app.stubs.HostApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private String loadedAfterLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity.class);
        return TestHost.web(launch(intent)).getLastLoadedUrl();
    }

    @Test
    public void deepLinksOpenNormalizedOnSiteHost() {
        HostApplication.online(true);
        assertEquals("https://social-app.example/post?type=user&id=5", loadedAfterLink("belnorel://post?type=user&id=5"));
        assertEquals("https://social-app.example/messages", loadedAfterLink("https://social-app.example/messages"));
        assertEquals("https://social-app.example/feed", loadedAfterLink("https://other.example/page"));
    }

    @Test
    public void pendingUrlIsUsedOnce() {
        HostApplication.online(true);
        DeepLinkHelper.rememberPendingUrl(app, "/notifications");
        assertEquals("https://social-app.example/notifications", TestHost.web(launch(null)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.home_url), TestHost.web(launch(null)).getLastLoadedUrl());
    }

    @Test
    public void linkToAnotherHostOpensOutside() {
        HostApplication.online(true);
        MainActivity activity = launch(null);
        WebView web = activity.findViewById(R.id.webview);
        assertFalse(TestHost.web(activity).getWebViewClient().shouldOverrideUrlLoading(web, request("https://social-app.example/feed")));
        assertTrue(TestHost.web(activity).getWebViewClient().shouldOverrideUrlLoading(web, request("https://other.example/")));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void offlineShowsFallbackPageAndBridgeReachesCacheAndSite() throws Exception {
        HostApplication.online(false);
        MainActivity activity = launch(null);
        WebView web = activity.findViewById(R.id.webview);
        String home = app.getString(R.string.home_url);
        TestHost.web(activity).getWebViewClient().onReceivedError(web, request(home), null);
        TestHost.web(activity).getWebViewClient().onPageStarted(web, home, null);
        TestHost.web(activity).getWebViewClient().onReceivedError(web, request(home), null);
        assertEquals("file:///android_asset/offline.html", TestHost.web(activity).getLastLoadedUrl());

        assertEquals(false, TestHost.bridge(activity, "hasCachedFeed"));
        FeedCacheStore.save(app, new JSONObject("{\"items\":[{\"id\":1,\"text\":\"hi\"}]}"));
        assertEquals(true, TestHost.bridge(activity, "hasCachedFeed"));
        TestHost.bridge(activity, "openCachedFeed");
        assertEquals(CachedFeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        HostApplication.online(true);
        TestHost.bridge(activity, "reloadPage");
        assertEquals(home, TestHost.web(activity).getLastLoadedUrl());
    }

    @Test
    public void forceOnlineStartLoadsSite() {
        HostApplication.online(true);
        Intent intent = new Intent(app, MainActivity.class).putExtra("force_online", true);
        assertEquals(app.getString(R.string.home_url), TestHost.web(launch(intent)).getLastLoadedUrl());
    }

    @Test
    public void biometricLockShowsOverlayOnReturnAndUnlockAsksGuard() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestHost.bridge(activity, "setBiometricLockEnabled", true);
        assertTrue(BiometricGuard.isEnabled(app));
        controller.pause().stop().restart().start().resume();
        View overlay = activity.findViewById(R.id.biometric_lock_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.biometric_unlock_btn).performClick();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    @Test
    public void withoutBiometricHardwareLockIsRefused() throws Exception {
        ShadowBiometricManager noHardware = Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        noHardware.setCanAuthenticate(false);
        MainActivity activity = launch(null);
        assertEquals(false, TestHost.bridge(activity, "isBiometricAvailable"));
        TestHost.bridge(activity, "setBiometricLockEnabled", true);
        assertFalse(BiometricGuard.isEnabled(app));
        assertEquals(app.getString(R.string.biometric_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageMediaRequestIsGrantedWithPermissionsAndAskedOtherwise() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(null);
        FakePermissionRequest asked = new FakePermissionRequest();
        TestHost.web(activity).getWebChromeClient().onPermissionRequest(asked);
        ShadowLooper.idleMainLooper();
        assertEquals(null, asked.granted);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FakePermissionRequest granted = new FakePermissionRequest();
        TestHost.web(activity).getWebChromeClient().onPermissionRequest(granted);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(granted.getResources()), granted.granted);
    }

    @Test
    public void fileInputOpensChooserOrTellsThatNoneIsThere() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = TestHost.web(activity).getWebChromeClient();
        WebView web = activity.findViewById(R.id.webview);
        List<Uri[]> picked = new ArrayList<>();
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(web, picked::add, new FakeChooserParams()));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(Uri.parse("content://media/photo/15")));
        }
        assertEquals(Arrays.asList(Uri.parse("content://media/photo/15")), Arrays.asList(picked.get(0)));
        assertEquals(null, picked.get(1));

        shadowOf(app).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, uris -> { }, new FakeChooserParams()));
        assertEquals(app.getString(R.string.file_picker_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeBasicsAndSafeAreaCss() throws Exception {
        MainActivity activity = launch(null);
        assertNotNull(activity.findViewById(R.id.webview));
        assertEquals(true, TestHost.bridge(activity, "isNativeApp"));
        TestHost.bridge(activity, "haptic");
        WebView web = activity.findViewById(R.id.webview);
        TestHost.web(activity).getWebViewClient().onPageFinished(web, "file:///android_asset/offline.html");
        assertTrue(TestHost.web(activity).getLastEvaluatedJavascript().contains("--app-safe-top"));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static final class FakePermissionRequest extends PermissionRequest {
        List<String> granted;

        public Uri getOrigin() { return Uri.parse("https://social-app.example/"); }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = new ArrayList<>(Arrays.asList(resources)); }
        public void deny() { granted = new ArrayList<>(); }
    }

    static final class FakeChooserParams extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
