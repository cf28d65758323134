/*
 * Drives the camera and local-file jobs of Bridge under Robolectric against a local HTTP server,
 * cam, that serves two clips from a temporary folder. Results are read from four places: the
 * scripts the activity evaluates, the files left in the recordings folder, the chooser intents the
 * activity starts and the latest toast. Jobs that finish on worker threads are awaited by polling
 * the recorded scripts through TestApp.idleUntil. Download tests set cam.cutAfter or
 * cam.rangeStatus to change how the server answers, then check what the bridge reports and what it
 * writes.
 */
package com.zentevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.DashcamStub;

/** Every camera and local-file job, run from the bridge against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DvrJobsTest {
    /**
     * Temporary folder served by cam; its name is what dvrConfig reports back as the folder.
     */
    File folder;
    DashcamStub cam;
    MainActivity activity;
    Bridge bridge;
    List<String> scripts;
    /**
     * The two clips differ in length and byte pattern, so a resumed or joined file can be compared
     * byte for byte and in order.
     */
    byte[] clipA, clipB;

    /**
     * Each test gets a new temporary folder, a new server and a new activity, so counts such as
     * the two listed files do not depend on earlier tests.
     */
    @Before public void setUp() throws Exception {
        folder = Files.createTempDirectory("dcim").toFile();
        clipA = bytes(300_000, 7);
        clipB = bytes(120_000, 13);
        Files.write(new File(folder, "20261201083000_A.ts").toPath(), clipA);
        // listRecordingsWithLabels expects clip A, written first, at index 0 of the listing.
        Files.write(new File(folder, "20261201083100_B.ts").toPath(), clipB);
        cam = new DashcamStub(0, folder, 0);
        activity = TestApp.begin();
        bridge = TestApp.bridge(activity);
        scripts = TestApp.recordScripts(activity);
    }

    /**
     * Stops the camera server after each test.
     */
    @After public void tearDown() { cam.stop(); }

    /**
     * Fills n bytes with i * seed truncated to a byte; with seed 7 the values run 0, 7, 14, and at
     * i = 37 the product 259 wraps to 3.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed);
        return b;
    }

    /**
     * Polls until a recorded script starts with the prefix or ms runs out, then returns the last
     * matching script, or null if none arrived, so a caller sees the newest callback rather than
     * the first.
     */
    private String waitForScript(String prefix, long ms) throws InterruptedException {
        TestApp.idleUntil(ms, () -> scripts.stream().anyMatch(s -> s.startsWith(prefix)));
        return scripts.stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * The folder where these tests expect downloads, joins and exports: a fixed subfolder of the
     * activity's external files directory.
     */
    private File dvrDir() { return new File(activity.getExternalFilesDir(null), "S9Pro"); }

    @Test public void statusConfigAndVersion() throws Exception {
        // Two files were written in setUp, so the status info must count 2.
        assertEquals(2, new JSONObject(bridge.dvrStatus("127.0.0.1", cam.port())).getJSONObject("info").getInt("files"));
        assertEquals(folder.getName(), new JSONObject(bridge.dvrConfig("127.0.0.1", cam.port())).getJSONObject("info").getString("folder"));
        assertEquals("stand-in", new JSONObject(bridge.dvrVersion("127.0.0.1", cam.port())).getJSONObject("info").getString("model"));
    }

    @Test public void listRecordingsWithLabels() throws Exception {
        JSONArray list = new JSONArray(bridge.dvrList("127.0.0.1", cam.port()));
        assertEquals(2, list.length());
        JSONObject a = list.getJSONObject(0);
        assertEquals("/DCIM/20261201083000_A.ts", a.getString("path"));
        assertEquals(clipA.length, a.getLong("size"));
        assertEquals("前路", a.getString("typeLabel"));
        assertEquals("20261201083000_A.ts", a.getString("fileName"));
        // Only the first four characters of time are compared, and dateText must carry them
        // followed by a dash.
        assertEquals(a.getString("time").substring(0, 4) + "-", a.getString("dateText").substring(0, 5));
    }

    @Test public void downloadResumesAcrossCutsAndReportsProgress() throws Exception {
        // cutAfter changes how the server answers; the download must still end with all 300,000
        // bytes equal to clipA and a last progress call reporting size over size.
        cam.cutAfter = 100_000;
        bridge.dvrDownload("t1", "127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts", clipA.length);
        String done = waitForScript("window.dvrDone", 20_000);
        File got = new File(dvrDir(), "20261201083000_A.ts");
        // dvrDone receives the task id, true and the JSON-quoted absolute path of the saved file.
        assertEquals("window.dvrDone&&dvrDone(\"t1\",true," + JSONObject.quote(got.getAbsolutePath()) + ")", done);
        assertArrayEquals(clipA, Files.readAllBytes(got.toPath()));
        assertTrue(scripts.contains("window.dvrProgress&&dvrProgress(\"t1\"," + clipA.length + "," + clipA.length + ")"));
        // The same clip again, with the listed size: the complete copy is kept as it is.
        scripts.clear();
        // Downloading again with the listed size must produce the same dvrDone script and leave
        // the file's bytes unchanged.
        bridge.dvrDownload("t1", "127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts", clipA.length);
        assertEquals(done, waitForScript("window.dvrDone", 20_000));
        assertArrayEquals(clipA, Files.readAllBytes(got.toPath()));
    }

    @Test public void downloadIsCancelledFromThePage() throws Exception {
        // A small cutAfter keeps the transfer in progress long enough for the first progress
        // script to arrive before the cancel.
        cam.cutAfter = 20_000;
        bridge.dvrDownload("t2", "127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts", clipA.length);
        waitForScript("window.dvrProgress", 10_000);
        // Sets the cancel flag for task t2, which the running download polls through the
        // activity's cancel map.
        bridge.dvrCancel("t2");
        // A cancelled download reports false with an empty path, and the partial file stays
        // shorter than the clip.
        assertEquals("window.dvrDone&&dvrDone(\"t2\",false,\"\")", waitForScript("window.dvrDone", 10_000));
        assertTrue(new File(dvrDir(), "20261201083000_A.ts").length() < clipA.length);
    }

    @Test public void downloadSeveralAndJoinInOrder() throws Exception {
        dvrDir().mkdirs();
        // Clip A is already complete locally, while the join list names B first; the joined file
        // must be B's bytes followed by A's.
        Files.write(new File(dvrDir(), "20261201083000_A.ts").toPath(), clipA);
        bridge.dvrDownloadJoin("t3", "127.0.0.1", cam.port(), "[{\"path\":\"/DCIM/20261201083100_B.ts\",\"size\":" + clipB.length
                + "},{\"path\":\"/DCIM/20261201083000_A.ts\",\"size\":" + clipA.length + "}]", "ride.ts");
        assertTrue(waitForScript("window.dvrDone", 20_000).contains(",true,"));
        byte[] joined = Files.readAllBytes(new File(dvrDir(), "ride.ts").toPath());
        byte[] want = new byte[clipB.length + clipA.length];
        System.arraycopy(clipB, 0, want, 0, clipB.length);
        System.arraycopy(clipA, 0, want, clipB.length, clipA.length);
        assertArrayEquals(want, joined);
    }

    @Test public void thumbnailFromTheRecordingHead() throws Exception {
        // The thumbnail job's head file sits under cache/dvr_thumbs, named after the remote path
        // with each slash replaced by an underscore plus .part; the shadow is given a frame for
        // exactly that path so a frame can be extracted.
        File prefix = new File(new File(activity.getCacheDir(), "dvr_thumbs"), "_DCIM_20261201083000_A.ts.part");
        ShadowMediaMetadataRetriever.addFrame(prefix.getAbsolutePath(), 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        String jpg = bridge.dvrThumb("127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts");
        assertNotNull(jpg);
        assertTrue(new File(jpg).length() > 0);
        // The head file ends up the full 300,000 bytes of clip A.
        assertEquals(clipA.length, prefix.length());
        // While paused, dvrThumb returns null; after dvrResume the same call yields a path again.
        bridge.dvrPause();
        assertNull(bridge.dvrThumb("127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts"));
        bridge.dvrResume();
        assertNotNull(bridge.dvrThumb("127.0.0.1", cam.port(), "/DCIM/20261201083000_A.ts"));
    }

    @Test public void diagnosticReport() {
        String r = bridge.dvrDiag("127.0.0.1", cam.port(), "");
        // The report is matched on two fixed lines: one with the listing result and file count 2,
        // and one with the count 3/3.
        assertTrue(r, r.contains("① 列表请求：OK，2 个文件"));
        assertTrue(r, r.contains("成功 3/3"));
    }

    @Test public void pageGetCallsNetCb() throws Exception {
        // The request goes through HttpGetTask, and the reply is delivered on the UI thread by
        // HttpGetReply.
        bridge.httpGet("c1", "http://127.0.0.1:" + cam.port() + "/api/getdeviceinfo/?custom=1&cmd=3031");
        String cb = waitForScript("window.__netCb", 10_000);
        // Every argument is passed through JSONObject.quote, so the status arrives as the string
        // "200" and the body's own quotes arrive escaped.
        assertTrue(cb, cb.startsWith("window.__netCb&&__netCb(\"c1\",\"200\",\"{\\\"result\\\":0"));
    }

    @Test public void cameraWifiIsJoinedBoundReadAndUnbound() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        // With no networks and no active network info, onWifi and wifiBind must be false and
        // wifiSsid null.
        net.clearAllNetworks();
        net.setActiveNetworkInfo(null);
        assertFalse(bridge.onWifi());
        assertFalse(bridge.wifiBind());
        assertNull(bridge.wifiSsid());

        // wifiConnect registers exactly one network callback with the connectivity shadow.
        assertTrue(bridge.wifiConnect("S9Pro-CAM", "12345678"));
        assertEquals(1, net.getNetworkCallbacks().size());
        // The shadow files the active network under its type's number, so the camera's network takes it.
        Network camNet = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        // Firing onAvailable on that callback binds the process to camNet, and wifiUnbind clears
        // that binding.
        net.getNetworkCallbacks().iterator().next().onAvailable(camNet);
        assertEquals(camNet, cm.getBoundNetworkForProcess());
        bridge.wifiUnbind();
        assertNull(cm.getBoundNetworkForProcess());

        // An active connected Wi-Fi network whose capabilities carry the SSID in their transport
        // info lets onWifi, wifiSsid and wifiBind succeed without a new wifiConnect.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        net.setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("S9Pro-CAM");
        shadowOf(caps).setTransportInfo(wifi);
        net.setNetworkCapabilities(camNet, caps);
        assertTrue(bridge.onWifi());
        assertEquals("S9Pro-CAM", bridge.wifiSsid());
        assertTrue(bridge.wifiBind());
        assertEquals(camNet, cm.getBoundNetworkForProcess());
    }

    @Test public void localRecordingsNewestFirst() throws Exception {
        dvrDir().mkdirs();
        File old = new File(dvrDir(), "old.ts"), fresh = new File(dvrDir(), "new.ts");
        Files.write(old.toPath(), clipB);
        Files.write(fresh.toPath(), clipB);
        // Both files are written at nearly the same moment, so old is moved back to 1,000,000 ms;
        // LocalFilesNewestFirst then puts new.ts first.
        old.setLastModified(1_000_000L);
        bridge.localFiles();
        String s = waitForScript("window.localFiles", 5_000);
        // The array is cut out of window.localFiles&&localFiles([...]): from just after the first
        // '(' to just before the closing ')'.
        JSONArray list = new JSONArray(s.substring(s.indexOf('(') + 1, s.length() - 1));
        assertEquals("new.ts", list.getJSONObject(0).getString("name"));
        assertEquals("old.ts", list.getJSONObject(1).getString("name"));
    }

    /**
     * Waits with peek so the queue is untouched, then takes the intent with getNext, which removes
     * it from the queue.
     */
    private Intent waitForChooser() throws InterruptedException {
        TestApp.idleUntil(5_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void exportOneFileThroughTheProvider() throws Exception {
        dvrDir().mkdirs();
        File f = new File(dvrDir(), "clip.ts");
        Files.write(f.toPath(), clipB);
        // ExportFileTask copies the file through bridge.shareCopy and opens the chooser through
        // ExportFileChooser, whose ACTION_SEND is the chooser's EXTRA_INTENT.
        bridge.exportFile(f.getAbsolutePath());
        Intent chooser = waitForChooser();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // For a .ts name, DocProvider.guess gives video/mp2t, and the provider reports the same
        // type for the content URI.
        assertEquals("video/mp2t", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zentevel.app.docs/clip.ts", uri.toString());
        assertEquals("video/mp2t", activity.getContentResolver().getType(uri));
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(clipB, in.readAllBytes());
        }
        // ExportFileChooser sets busyIntent before it starts the chooser.
        assertTrue(activity.busyIntent);
    }

    @Test public void exportAllInOneChooser() throws Exception {
        dvrDir().mkdirs();
        Files.write(new File(dvrDir(), "a.ts").toPath(), clipB);
        Files.write(new File(dvrDir(), "b.ts").toPath(), clipB);
        bridge.exportAll();
        Intent send = waitForChooser().getParcelableExtra(Intent.EXTRA_INTENT);
        // Exporting all files sends one ACTION_SEND_MULTIPLE carrying one URI per file in the
        // recordings folder, two here.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test public void saveOrShareAJpeg() throws Exception {
        File jpg = new File(activity.getCacheDir(), "photo.jpg");
        // The content is not a real JPEG; only the intent type and the content URI are checked.
        Files.write(jpg.toPath(), clipB);
        bridge.shareJpeg(jpg.getAbsolutePath());
        Intent send = waitForChooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("content://com.zentevel.app.docs/photo.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    // ===== error paths =====

    @Test public void exportOfAMissingFileOrAnEmptyFolderFails() throws Exception {
        // The file does not exist, so ExportFileTask catches the failure and posts
        // ExportFileFailed's export-failure toast.
        bridge.exportFile(new File(folder, "gone.ts").getAbsolutePath());
        TestApp.idleUntil(5_000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("导出失败", ShadowToast.getTextOfLatestToast());
        // Reset so the second wait sees only a toast raised by exportAll.
        ShadowToast.reset();
        // The recordings folder is never created in this test, so exportAll has nothing to send
        // and must show the same failure toast.
        bridge.exportAll();
        TestApp.idleUntil(5_000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("导出失败", ShadowToast.getTextOfLatestToast());
    }

    @Test(expected = FileNotFoundException.class)
    public void providerRefusesANameNotShared() throws Exception {
        // A name that was never copied for sharing must make the provider throw
        // FileNotFoundException.
        activity.getContentResolver().openInputStream(Uri.parse("content://com.zentevel.app.docs/nothing.ts"));
    }

    @Test public void emptyPathAndRefusedResumeGiveNoFile() throws Exception {
        // An entry whose path, the second argument, is empty gives null without touching the
        // server.
        assertNull(DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry("x", "", "", 0, -1), dvrDir(), "127.0.0.1", cam.port(), null, null));
        dvrDir().mkdirs();
        Files.write(new File(dvrDir(), "20261201083000_A.ts").toPath(), new byte[1000]);
        // A 1000-byte local copy of clip A exists; with range requests answered 416, the download
        // returns null.
        cam.rangeStatus = 416;
        DeviceFileClient.FileEntry e = new DeviceFileClient.FileEntry("", "/DCIM/20261201083000_A.ts", "", clipA.length, -1);
        assertNull(DeviceFileClient.downloadFile(e, dvrDir(), "127.0.0.1", cam.port(), null, null));
        cam.rangeStatus = 200;
        cam.cutAfter = 500;
        // With status 200 but cutAfter at 500, the download again returns null.
        assertNull(DeviceFileClient.downloadFile(e, dvrDir(), "127.0.0.1", cam.port(), null, null));
    }
}
