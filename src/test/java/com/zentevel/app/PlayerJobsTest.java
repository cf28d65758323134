package com.zentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DashcamStub;

/** The player, started as the bridge starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private static VideoView video(DvrPlayerActivity p) {
        ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        return (VideoView) root.getChildAt(0);
    }

    @Test public void cameraPathIsFetchedThenPlayed() throws Exception {
        File folder = Files.createTempDirectory("dcim").toFile();
        Files.write(new File(folder, "A.ts").toPath(), DvrJobsTest.bytes(200_000, 3));
        DashcamStub cam = new DashcamStub(0, folder, 64_000);
        try {
            MainActivity a = TestApp.begin();
            TestApp.bridge(a).playRemote("127.0.0.1", cam.port(), "/DCIM/A.ts", "A");
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(cam.port(), started.getIntExtra("port", 0));
            DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, started).setup().get();
            File dest = new File(new File(p.getExternalFilesDir(null), "S9Pro"), "A.ts");
            TestApp.idleUntil(20_000, () -> shadowOf(video(p)).getVideoPath() != null);
            assertEquals(dest.getAbsolutePath(), shadowOf(video(p)).getVideoPath());
            assertEquals(200_000, dest.length());
        } finally {
            cam.stop();
        }
    }

    @Test public void localFileAndUrlPlay() {
        MainActivity a = TestApp.begin();
        TestApp.bridge(a).playFile("/sdcard/x.ts");
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("/sdcard/x.ts", shadowOf(video(p)).getVideoPath());
        TestApp.bridge(a).playUrl("http://127.0.0.1:1/x.ts");
        DvrPlayerActivity q = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(!q.isFinishing());
        assertEquals(View.VISIBLE, video(q).getVisibility());
    }

    @Test public void cameraDownShowsFailureScreen() throws Exception {
        Intent i = new Intent().putExtra("path", "/DCIM/none.ts").putExtra("host", "127.0.0.1").putExtra("port", 1);
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, i).setup().get();
        View root = p.findViewById(android.R.id.content);
        TestApp.idleUntil(15_000, () -> hasText(root, "取回失败"));
        assertTrue(hasText(root, "重试"));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) if (hasText(((ViewGroup) v).getChildAt(k), text)) return true;
        return false;
    }
}
