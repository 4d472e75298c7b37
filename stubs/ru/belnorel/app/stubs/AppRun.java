/*
 * Starts the app in its host here, Robolectric, with the site's replacement (SiteServer) serving
 * the folder given as the first argument (a new empty one if none): the host stand-in
 * HostApplication starts the manifest's providers and ViveApplication, then MainActivity is
 * launched with its launcher intent on a device that is online, a push token is handed to
 * ViveMessagingService as Firebase would, and the run prints what the app loaded and requested.
 */
package ru.belnorel.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.belnorel.app.MainActivity;
import ru.belnorel.app.R;
import ru.belnorel.app.ViveMessagingService;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    public static void main(String[] args) throws Exception {
        Path root = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("site");
        SiteServer site = new SiteServer(root);
        System.out.println("site replacement serving " + site.root);
        Result result = JUnitCore.runClasses(AppRun.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println("tokens stored by the site: " + site.tokens);
        site.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getSuperclass().getName());
        HostApplication.online(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        System.out.println("MainActivity loaded: " + shadowOf(web).getLastLoadedUrl());

        Robolectric.setupService(ViveMessagingService.class).onNewToken("run-token");
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        File cache = new File(app.getFilesDir(), "feed_cache.json");
        System.out.println("feed cache: " + (cache.exists() ? Files.readString(cache.toPath()) : "none"));
    }
}
