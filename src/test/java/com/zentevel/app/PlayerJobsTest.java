/*
 * Exercises DvrPlayerActivity, started from the intent that playRemote, playFile or playUrl
 * launches from MainActivity, or from an intent built by hand, with a DashcamStub serving a
 * temporary folder on loopback. Remote clips are expected to be fetched into a folder under the
 * app's external files directory and played from there. The fetch must resume when the stub cuts
 * responses short, and an already complete copy plays without the camera. Tests press buttons
 * found by their label text through find, and pump the main looper with TestApp.idleUntil while
 * background work runs.
 */
package com.zentevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.DashcamStub;

/** The player, started as the bridge starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private static VideoView video(DvrPlayerActivity p) {
        // The VideoView is taken as the first child of the content frame's first child, so a
        // layout that moves it breaks every test here.
        ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        return (VideoView) root.getChildAt(0);
    }

    @Test public void cameraPathIsFetchedThenPlayed() throws Exception {
        File folder = Files.createTempDirectory("dcim").toFile();
        Files.write(new File(folder, "A.ts").toPath(), DvrJobsTest.bytes(200_000, 3));
        // Each response is cut after 64_000 bytes, so the 200_000-byte file needs at least four
        // requests, resuming each time, to reach full length.
        DashcamStub cam = new DashcamStub(0, folder, 64_000);
        try {
            MainActivity a = TestApp.begin();
            TestApp.bridge(a).playRemote("127.0.0.1", cam.port(), "/DCIM/A.ts", "A", 200_000);
            Intent started = shadowOf(a).getNextStartedActivity();
            // The started intent carries the camera port as an int extra.
            assertEquals(cam.port(), started.getIntExtra("port", 0));
            DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, started).setup().get();
            File dest = new File(new File(p.getExternalFilesDir(null), "S9Pro"), "A.ts");
            // Fetching runs off the main thread, so the looper is pumped for up to 20 s until the
            // player sets a path.
            TestApp.idleUntil(20_000, () -> shadowOf(video(p)).getVideoPath() != null);
            assertEquals(dest.getAbsolutePath(), shadowOf(video(p)).getVideoPath());
            assertEquals(200_000, dest.length());
            // A second time, the complete copy plays without the camera.
            cam.stop();
            TestApp.bridge(a).playRemote("127.0.0.1", cam.port(), "/DCIM/A.ts", "A", 200_000);
            DvrPlayerActivity q = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals(dest.getAbsolutePath(), shadowOf(video(q)).getVideoPath());
        } finally {
            cam.stop();
        }
    }

    @Test public void localFileAndUrlPlay() {
        MainActivity a = TestApp.begin();
        TestApp.bridge(a).playFile("/sdcard/x.ts");
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("/sdcard/x.ts", shadowOf(video(p)).getVideoPath());
        // The time label follows playback every 500 ms, and again after a pause and resume.
        View screen = p.findViewById(android.R.id.content);
        shadowOf(video(p)).setDuration(60_000);
        // Giving a duration and firing onPrepared starts the time label; each seek followed by a
        // 500 ms idle lets one tick read the new position.
        shadowOf(video(p)).getOnPreparedListener().onPrepared(new MediaPlayer());
        for (int at : new int[]{5_000, 12_000}) { video(p).seekTo(at); ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); }
        // 12_000 ms shows as 0:12 and the 60_000 ms duration as 1:00.
        assertTrue(find(screen, "0:12") != null && find(screen, "1:00") != null);
        find(screen, "⏸").performClick();
        find(screen, "▶").performClick();
        video(p).seekTo(30_000);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After pause and resume, one tick shows 0:30, so resuming restarts the label updates.
        assertTrue(find(screen, "0:30") != null);
        // Nothing is expected to listen on port 1, yet a URL start keeps the player open with the
        // video visible.
        TestApp.bridge(a).playUrl("http://127.0.0.1:1/x.ts");
        DvrPlayerActivity q = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(!q.isFinishing());
        assertEquals(View.VISIBLE, video(q).getVisibility());
    }

    @Test public void cameraDownShowsFailureAndRetryFetchesAgain() throws Exception {
        File folder = Files.createTempDirectory("dcim").toFile();
        Files.write(new File(folder, "B.ts").toPath(), DvrJobsTest.bytes(50_000, 5));
        // The stub is started only to obtain a free port and is stopped at once, so the first
        // fetch fails and the failure label appears.
        DashcamStub gone = new DashcamStub(0, folder, 0);
        int port = gone.port();
        gone.stop();
        Intent i = new Intent().putExtra("path", "/DCIM/B.ts").putExtra("host", "127.0.0.1").putExtra("port", port);
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, i).setup().get();
        View root = p.findViewById(android.R.id.content);
        TestApp.idleUntil(15_000, () -> find(root, "取回失败") != null);
        // A new stub on the same port sends whole responses, so the retry must fetch again and
        // play all 50_000 bytes.
        DashcamStub cam = new DashcamStub(port, folder, 0);
        try {
            find(root, "重试").performClick();
            TestApp.idleUntil(15_000, () -> shadowOf(video(p)).getVideoPath() != null);
            assertEquals(50_000, new File(shadowOf(video(p)).getVideoPath()).length());
        } finally {
            cam.stop();
        }
    }

    @Test public void cancelStopsTheFetchAndCloses() throws Exception {
        File folder = Files.createTempDirectory("dcim").toFile();
        Files.write(new File(folder, "C.ts").toPath(), DvrJobsTest.bytes(640_000, 9));
        // 640_000 bytes would need ten cut responses; the test cancels once the first 64_000 have
        // landed.
        DashcamStub cam = new DashcamStub(0, folder, 64_000);
        try {
            Intent i = new Intent().putExtra("path", "/DCIM/C.ts").putExtra("host", "127.0.0.1").putExtra("port", cam.port());
            DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, i).setup().get();
            File dest = new File(new File(p.getExternalFilesDir(null), "S9Pro"), "C.ts");
            TestApp.idleUntil(15_000, () -> dest.length() >= 64_000);
            find(p.findViewById(android.R.id.content), "取消").performClick();
            assertTrue(p.isFinishing());
            // A condition that is never true makes this a plain 1.5 s wait that keeps pumping the
            // looper.
            TestApp.idleUntil(1_500, () -> false);
            // Staying under 200_000 bytes shows the fetch stopped soon after cancel, and no path
            // ever reaches the video.
            assertTrue(dest.length() < 200_000);
            assertNull(shadowOf(video(p)).getVideoPath());
        } finally {
            cam.stop();
        }
    }

    @Test public void shareCurrentSendsACopyThroughTheProvider() throws Exception {
        MainActivity a = TestApp.begin();
        File clip = new File(a.getCacheDir(), "D.ts");
        Files.write(clip.toPath(), DvrJobsTest.bytes(4_000, 11));
        TestApp.bridge(a).playFile(clip.getAbsolutePath());
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        find(p.findViewById(android.R.id.content), "↗").performClick();
        // The share finishes on another thread, so the test waits for the chooser, whose
        // EXTRA_INTENT holds the send intent.
        TestApp.idleUntil(5_000, () -> shadowOf(p).peekNextStartedActivity() != null);
        Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp2t", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zentevel.app.docs/D.ts", uri.toString());
        // The clip is copied byte for byte into the cache's shared folder and offered through the
        // app's docs provider as a content URI.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(new File(p.getCacheDir(), "shared"), "D.ts").toPath()));
    }

    @Test public void shareWithNothingOrAMissingFileSaysSo() {
        MainActivity a = TestApp.begin();
        TestApp.bridge(a).playUrl("http://127.0.0.1:1/x.ts");
        DvrPlayerActivity p = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // A URL start has no local file, so sharing shows one toast, while a missing local path
        // shows another.
        find(p.findViewById(android.R.id.content), "↗").performClick();
        assertEquals("还没有可分享的文件", ShadowToast.getTextOfLatestToast());
        TestApp.bridge(a).playFile("/sdcard/missing.ts");
        DvrPlayerActivity q = Robolectric.buildActivity(DvrPlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        find(q.findViewById(android.R.id.content), "↗").performClick();
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
    }

    private static TextView find(View v, String text) {
        // Depth-first search, in child order, for the first TextView whose text equals the label
        // exactly; it returns null when nothing matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) { TextView t = find(((ViewGroup) v).getChildAt(k), text); if (t != null) return t; }
        return null;
    }
}
