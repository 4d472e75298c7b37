/*
 * Checks a remote JSON descriptor for a newer build, downloads the APK into cache, and offers to
 * install it. checkOnResume runs on the caller's thread and decides whether a check is due from an
 * in-process flag plus a stored timestamp. It then hands fetchUpdateInfo, downloadApk and the
 * signer comparison to one background thread. Only a file that passed matchesInstalledSigner
 * reaches promptInstall on the UI thread, and installApk passes it to the system installer through
 * a FileProvider URI. The static flags are shared by every activity in the process, so a second
 * check does not start while one is in progress.
 */
package ru.belnorel.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Проверка обновлений APK с сервера и установка по запросу пользователя. */
final class AppUpdateHelper {

    private static final String PREFS = "vive_app_update";
    private static final String KEY_LAST_CHECK = "last_check_ms";
    private static final String UPDATE_URL = "https://social-app.example/app_update.php";
    /**
     * 15 * 60 * 1000 = 900000 ms, so repeat checks within one process start at most once every
     * fifteen minutes.
     */
    private static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * Set before the worker starts and cleared in its finally block; volatile so the main thread
     * sees the worker's reset.
     */
    private static volatile boolean running;
    /**
     * Becomes true after the first finished fetch in this process, whether or not it returned
     * data; until then every call starts a check regardless of the stored timestamp.
     */
    private static volatile boolean sessionCheckDone;
    /**
     * Holds the prompt currently shown so a newer prompt can dismiss it; the dialog's dismiss
     * listener sets it back to null.
     */
    private static Dialog activePrompt;

    private AppUpdateHelper() {}

    /**
     * Returns at once; the network and file work happens on a new thread, and a prompt, if any, is
     * posted back with runOnUiThread.
     */
    static void checkOnResume(final AppCompatActivity activity) {
        if (activity == null || running) return;
        final int localCode = getLocalVersionCode(activity);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When the installed version code differs from the saved one, as on first run or after an
        // update, the last-check time is reset to 0 so the interval does not delay the next check.
        if (prefs.getInt("saved_version", 0) != localCode) {
            prefs.edit().putInt("saved_version", localCode).putLong(KEY_LAST_CHECK, 0L).apply();
        }
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong(KEY_LAST_CHECK, 0L);
        // Skips only when a check already finished in this process and the interval has not
        // passed; e.g. lastCheck 1000000 and now 1600000 give 600000 < 900000, so it returns. A
        // fresh process always checks once.
        if (sessionCheckDone && (now - lastCheck) < CHECK_INTERVAL_MS) return;
        running = true;
        new Thread(() -> {
            try {
                JSONObject info = fetchUpdateInfo();
                // Marked done even when info is null, so a failed fetch still counts toward the
                // interval.
                sessionCheckDone = true;
                prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
                if (info == null) return;
                int remoteCode = info.optInt("versionCode", 0);
                String versionName = info.optString("versionName", "");
                String apkUrl = info.optString("apkUrl", "");
                // Only a strictly higher remote code with a non-empty URL goes on; e.g. local 42
                // and remote 42 stop here.
                if (remoteCode <= localCode || apkUrl.isEmpty()) return;
                File apk = downloadApk(activity, apkUrl);
                if (apk == null) return;
                // The dialog must be built on the main thread; promptInstall checks again whether
                // the activity is alive, since it may have finished during the download.
                activity.runOnUiThread(() -> promptInstall(activity, apk, versionName));
            } catch (Exception ignored) {
            } finally {
                // Reset in finally so an exception or early return never leaves later checks
                // blocked.
                running = false;
            }
        }).start();
    }

    /**
     * Returns the parsed body, or null on any non-200 status, I/O error or malformed JSON; the
     * caller treats null as no update.
     */
    private static JSONObject fetchUpdateInfo() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = in.readAllBytes();
                return new JSONObject(new String(buf, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Falls back to 0 if the package lookup fails, which makes any positive remote code count as
     * newer.
     */
    private static int getLocalVersionCode(AppCompatActivity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode carries the major version in its upper 32 bits; the cast
                // keeps only the low 32 bits, matching the int versionCode of older releases.
                return (int) pi.getLongVersionCode();
            }
            // noinspection deprecation
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Streams the APK into the external cache directory, or the internal cache when external is
     * unavailable, and returns the file only if its signers match the installed app; otherwise
     * null.
     */
    private static File downloadApk(AppCompatActivity activity, String apkUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(20000);
            // The read timeout applies to each blocking read, and is longer here than for the
            // descriptor because a large file is being read.
            conn.setReadTimeout(120000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) return null;

            File dir = activity.getExternalCacheDir();
            if (dir == null) dir = activity.getCacheDir();
            // A fixed name means each download overwrites the previous one.
            File out = new File(dir, "belnorel-update.apk");
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) fos.write(chunk, 0, n);
            }
            // On a signer mismatch the file is deleted, so no rejected package stays in cache
            // under this name.
            if (!matchesInstalledSigner(activity, out)) {
                // noinspection ResultOfMethodCallIgnored
                out.delete();
                return null;
            }
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Accepts the archive only if its package name equals this app's and every signer of the
     * installed app appears among the archive's signers; any lookup failure or missing data gives
     * false.
     */
    private static boolean matchesInstalledSigner(AppCompatActivity activity, File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            String pkg = activity.getPackageName();
            PackageInfo archive;
            Signature[] installedSigners;
            Signature[] apkSigners;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || installed.signingInfo == null) return false;
                installedSigners = installed.signingInfo.getApkContentsSigners();
                // A single-signer archive is compared through its certificate history, so an
                // archive whose history includes the installed certificate passes; a multi-signer
                // archive is compared by its current signers.
                apkSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
            } else {
                // noinspection deprecation
                archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                // noinspection deprecation
                PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (archive == null) return false;
                // Before P the legacy signature arrays are compared directly.
                installedSigners = installed.signatures;
                apkSigners = archive.signatures;
            }
            if (!pkg.equals(archive.packageName)) return false;
            // An empty installed list would let the loop below pass with nothing checked, so it is
            // rejected here.
            if (installedSigners == null || installedSigners.length == 0 || apkSigners == null) return false;
            List<Signature> apkList = Arrays.asList(apkSigners);
            for (Signature s : installedSigners) {
                // Signature equality compares the encoded certificate bytes.
                if (!apkList.contains(s)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a non-cancelable dialog whose install button leads to installApk and whose later
     * button only closes it; the version name fills a formatted string resource.
     */
    private static void promptInstall(AppCompatActivity activity, File apk, String versionName) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Keeps one prompt at a time by dismissing an older one that is still showing.
        if (activePrompt != null && activePrompt.isShowing()) activePrompt.dismiss();
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_update_prompt, null, false);
        ((TextView) root.findViewById(R.id.update_dialog_version))
                .setText(activity.getString(R.string.update_version_badge, versionName));
        Dialog dialog = new Dialog(activity, R.style.Theme_BelnoRel_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Back press and taps outside do nothing; the user must pick a button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background and full-width layout leave the inflated layout to
            // draw its own background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        root.findViewById(R.id.update_dialog_install).setOnClickListener(v -> {
            dialog.dismiss();
            installApk(activity, apk);
        });
        root.findViewById(R.id.update_dialog_later).setOnClickListener(v -> dialog.dismiss());
        // Clears the shared reference on every dismissal, whether from either button or from a
        // newer prompt.
        dialog.setOnDismissListener(d -> activePrompt = null);
        activePrompt = dialog;
        // Checked again just before show, because showing a dialog over a finishing activity
        // throws.
        if (!activity.isFinishing() && !activity.isDestroyed()) dialog.show();
    }

    /**
     * Opens the system package installer through a content URI from the FileProvider whose
     * authority is the package name plus .fileprovider; getUriForFile throws if that provider or a
     * path covering the cache file is not configured.
     */
    static void installApk(AppCompatActivity activity, File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts the
            // installer in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no provider or no installer activity, ends in a toast instead
            // of a crash.
            Toast.makeText(activity, "Не удалось открыть установку обновления", Toast.LENGTH_LONG).show();
        }
    }
}
