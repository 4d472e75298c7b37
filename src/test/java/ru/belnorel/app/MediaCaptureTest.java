package ru.belnorel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import ru.belnorel.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {
    private SiteServer site;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        site = new SiteServer(Files.createTempDirectory("site"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        site.stop();
    }

    private String recordVoiceAndStop() throws Exception {
        assertEquals(true, TestHost.bridge(activity, "nativeAudioRecordStart"));
        TestHost.bridge(activity, "nativeMediaRecordStop", "voice", "personal");
        TestHost.await(() -> TestHost.web(activity).getLastEvaluatedJavascript().contains("__nativeMediaUpload"));
        return TestHost.web(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void voiceRecordingIsUploadedAndPageGetsItsUrl() throws Exception {
        String script = recordVoiceAndStop();
        assertTrue(script, script.contains("__nativeMediaUploadDone('https://social-app.example/uploads/voice"));
        String name = script.substring(script.indexOf("/uploads/") + 9, script.indexOf("','personal'"));
        assertTrue(Files.exists(site.root.resolve("uploads").resolve(name)));
    }

    @Test
    public void failedUploadTellsThePage() throws Exception {
        site.stop();
        assertTrue(recordVoiceAndStop().contains("__nativeMediaUploadFail"));
    }
}
