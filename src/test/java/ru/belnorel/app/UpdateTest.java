package ru.belnorel.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.belnorel.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private SiteServer site;

    private MainActivity resumeWithSiteOffering(int versionCode) throws Exception {
        Path root = Files.createTempDirectory("site");
        Files.createDirectories(root.resolve("files"));
        Files.write(root.resolve("files/update.apk"), new byte[] {'P', 'K', 3, 4});
        Files.writeString(root.resolve("app_update.json"), "{\"versionCode\":" + versionCode
                + ",\"versionName\":\"2.0\",\"apkUrl\":\"https://social-app.example/files/update.apk\"}");
        site = new SiteServer(root);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHost.await(() -> site.requests.contains("GET /app_update.php -> 200")));
        return activity;
    }

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndForeignSignerRefused() throws Exception {
        MainActivity activity = resumeWithSiteOffering(118);
        assertTrue(TestHost.await(() -> site.requests.contains("GET /files/update.apk -> 200")));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(activity.getExternalCacheDir(), "belnorel-update.apk").exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        resumeWithSiteOffering(117);
        Thread.sleep(500);
        assertFalse(site.requests.contains("GET /files/update.apk -> 200"));
    }
}
