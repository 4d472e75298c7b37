/*
 * Tests how MainActivity handles the update offer that the site serves. Each test writes a
 * temporary site folder holding a tiny APK and an app_update.json with the given versionCode,
 * starts SiteServer (which routes the app's https site URLs to it), creates the activity and waits
 * for the manifest request. The tests then check three outcomes: a newer version signed by an
 * unknown signer leaves no cached file and no dialog, a matching signer opens the dialog whose
 * install button launches the installer, and versionCode 117 fetches no APK.
 */
package ru.belnorel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.belnorel.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private SiteServer site;

    /**
     * Waits up to five seconds for the manifest fetch, so the returned activity has already asked
     * for the offer.
     */
    private MainActivity resumeWithSiteOffering(int versionCode) throws Exception {
        Path root = Files.createTempDirectory("site");
        Files.createDirectories(root.resolve("files"));
        // Only four bytes, so no package info can be read from the file itself; the second test
        // supplies the archive's signer through the shadow package manager instead.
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
        // Stops this test's server; the next SiteServer records its own port, which the shared
        // https handler reads.
        site.stop();
    }

    @Test
    public void newerVersionIsDownloadedAndForeignSignerRefused() throws Exception {
        MainActivity activity = resumeWithSiteOffering(118);
        assertTrue(TestHost.await(() -> site.requests.contains("GET /files/update.apk -> 200")));
        // An absent file or dialog can't be awaited, so the test gives the download and check half
        // a second, then runs whatever they posted to the main thread.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(activity.getExternalCacheDir(), "belnorel-update.apk").exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void matchingSignerShowsDialogAndInstallHandsFileToInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signing = new SigningInfo();
        ShadowSigningInfo shadowSigning = Shadow.extract(signing);
        shadowSigning.setSignatures(new Signature[] {new Signature("0102")});
        shadowSigning.setPastSigningCertificates(new Signature[] {new Signature("0102")});
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signing;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getExternalCacheDir(), "belnorel-update.apk").getPath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;

        resumeWithSiteOffering(118);
        assertTrue(TestHost.await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The badge is formatted from the offer's versionName "2.0".
        assertEquals(app.getString(R.string.update_version_badge, "2.0"),
                ((TextView) dialog.findViewById(R.id.update_dialog_version)).getText().toString());
        dialog.findViewById(R.id.update_dialog_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ru.belnorel.app.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        resumeWithSiteOffering(117);
        Thread.sleep(500);
        // Checks only the APK request; the manifest request was already confirmed in
        // resumeWithSiteOffering.
        assertFalse(site.requests.contains("GET /files/update.apk -> 200"));
    }
}
