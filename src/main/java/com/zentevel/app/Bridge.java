/*
 * The page's JavaScript object Android. Each @JavascriptInterface method hands straight on to
 * ObdClient, DeviceFileClient, GeoTrackService or DvrPlayerActivity and returns their JSON text as
 * they give it; long jobs run on their own threads (the Task classes beside it) and answer through
 * js. The camera's host and port come from the page on every call.
 */
package com.zentevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class Bridge {
    final MainActivity activity;

    Bridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Evaluates script in the page on the UI thread. */
    void js(final String code) {
        // evaluateJavascript must run on the UI thread, and js is also called from worker threads,
        // so the script is posted there; a missing webView or any failure silently drops the
        // script.
        this.activity.runOnUiThread(() -> {
            try {
                if (this.activity.webView != null) this.activity.webView.evaluateJavascript(code, null);
            } catch (Exception unused) {
            }
        });
    }

    /** The player's folder, where downloads and local recordings live. */
    File dvrDir() {
        // App-specific external storage; the mkdirs result is ignored, so the returned folder may
        // still be missing if creation failed.
        File d = new File(this.activity.getExternalFilesDir(null), "S9Pro");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Copies f into cache/shared and returns the content URI that DocProvider serves it under. */
    Uri shareCopy(File f) throws IOException {
        File dir = new File(this.activity.getCacheDir(), "shared");
        dir.mkdirs();
        File out = new File(dir, f.getName());
        // A one-element join acts as a plain copy; an earlier shared file with the same name is
        // truncated and overwritten.
        if (DeviceFileClient.concatFiles(Collections.singletonList(f), out) == null) throw new IOException("复制失败");
        // Uri.encode escapes the name so characters such as spaces or '/' stay inside one path
        // segment.
        return Uri.parse("content://" + DocProvider.AUTHORITY + "/" + Uri.encode(out.getName()));
    }

    /** Tells the page how a download task ended: dvrDone(taskId, ok, path or ""). */
    void done(String taskId, File got) {
        boolean ok = got != null && got.exists();
        // JSONObject.quote turns both strings into valid JavaScript string literals, and the
        // window.dvrDone&& guard makes the call a no-op when the page has not defined dvrDone.
        js("window.dvrDone&&dvrDone(" + JSONObject.quote(taskId) + "," + ok + "," + JSONObject.quote(ok ? got.getAbsolutePath() : "") + ")");
    }

    /**
     * A null result is passed on as null, so the page can tell a failed fetch from an empty
     * object.
     */
    private static String text(JSONObject o) { return o == null ? null : o.toString(); }

    // ===== OBD =====
    @JavascriptInterface public String obdScan(int seconds) { return ObdClient.scanDevices(seconds); }
    @JavascriptInterface public String obdPaired() { return ObdClient.getPairedDevices(); }
    @JavascriptInterface public boolean obdConnect(String address, String mode) { return ObdClient.connectWithProtocol(address, mode); }
    @JavascriptInterface public void obdDisconnect() { ObdClient.disconnect(); }
    @JavascriptInterface public String obdStatus() { return ObdClient.getStatusJson(); }
    @JavascriptInterface public String obdCommand(String cmd) { return ObdClient.sendCommand(cmd); }
    @JavascriptInterface public String obdPid(String pid) { return ObdClient.readPid(pid); }
    @JavascriptInterface public String obdDtcs() { return ObdClient.readDtcs(); }
    @JavascriptInterface public String obdDtcSummary() { return ObdClient.getDtcSummary(); }
    @JavascriptInterface public String obdClearDtcs() { return ObdClient.clearDtcs(); }
    @JavascriptInterface public String obdReadiness() { return ObdClient.readReadiness(); }
    @JavascriptInterface public String obdFreezeFrame() { return ObdClient.readFreezeFrame(); }
    @JavascriptInterface public String obdVehicleInfo() { return ObdClient.readVehicleInfo(); }
    @JavascriptInterface public String obdProtocols() { return ObdClient.listProtocols(); }
    @JavascriptInterface public String obdSetProtocol(String code) { return ObdClient.setProtocol(code); }
    @JavascriptInterface public String obdAutoProtocol() { return ObdClient.autoDetectProtocol(); }

    /** The 「蓝牙权限」 button: asks for Bluetooth (Android 12+) and location. */
    @JavascriptInterface public void requestPermissions() {
        // The two Bluetooth permissions exist from Android 12 (S); older versions request only the
        // two location permissions. Request code 1 identifies this request in the activity's
        // result callback.
        final String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}
                : new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        this.activity.runOnUiThread(() -> this.activity.requestPermissions(perms, 1));
    }

    // ===== camera =====
    @JavascriptInterface public String dvrStatus(String host, int port) { return text(DeviceFileClient.fetchDeviceStatus(host, port)); }
    @JavascriptInterface public String dvrConfig(String host, int port) { return text(DeviceFileClient.fetchDeviceConfig(host, port)); }
    @JavascriptInterface public String dvrVersion(String host, int port) { return text(DeviceFileClient.fetchDeviceVersion(host, port)); }

    /**
     * Returns null when listing fails, which the page can tell apart from "[]" for an empty list.
     */
    @JavascriptInterface public String dvrList(String host, int port) {
        List<DeviceFileClient.FileEntry> files = DeviceFileClient.listFiles(host, port);
        if (files == null) return null;
        JSONArray arr = new JSONArray();
        // An exception while building an entry ends the loop, and the array built so far is
        // returned.
        try {
            for (DeviceFileClient.FileEntry e : files) {
                JSONObject o = new JSONObject();
                o.put("name", e.name).put("path", e.path).put("time", e.time).put("size", e.size).put("type", e.type);
                o.put("typeLabel", e.typeLabel()).put("fileName", e.fileName()).put("timeText", e.timeText());
                o.put("dateText", e.dateText()).put("clockText", e.clockText());
                arr.put(o);
            }
        } catch (Exception unused) {
        }
        return arr.toString();
    }

    /** Fetches the head of a recording, grabs a frame from it and returns the JPEG's path, or null. */
    @JavascriptInterface public String dvrThumb(String host, int port, String path) {
        File dir = new File(this.activity.getCacheDir(), "dvr_thumbs");
        dir.mkdirs();
        // Flattens the path into one file name: "/DCIM/a.ts" gives "_DCIM_a.ts.part" and
        // "_DCIM_a.ts.jpg" in dvr_thumbs.
        String key = path.replace('/', '_');
        File prefix = new File(dir, key + ".part");
        File jpg = new File(dir, key + ".jpg");
        // Fetches 524,288 bytes again on every call, overwriting the .part file; it returns null
        // while paused or after 60 s without the connection permit.
        if (!DeviceFileClient.downloadPrefix(host, port, path, 512 * 1024, prefix)) return null;
        // 320 is the maximum thumbnail width; a wider frame is scaled down with its aspect ratio
        // kept.
        return DeviceFileClient.saveThumbnail(prefix, jpg, 320) ? jpg.getAbsolutePath() : null;
    }
    /**
     * Pauses are counted, so each dvrPause needs its own dvrResume before thumbnails load again.
     */
    @JavascriptInterface public void dvrPause() { DeviceFileClient.pause(); }
    @JavascriptInterface public void dvrResume() { DeviceFileClient.resume(); }
    @JavascriptInterface public String dvrDiag(String host, int port, String samplePath) { return DeviceFileClient.buildDiagnosticReport(host, port, samplePath); }

    @JavascriptInterface public boolean wifiConnect(String ssid, String password) { return DeviceFileClient.connectToWifi(this.activity, ssid, password); }
    @JavascriptInterface public boolean wifiBind() { return DeviceFileClient.bindToWifiNetwork(this.activity); }
    @JavascriptInterface public void wifiUnbind() { DeviceFileClient.unbindNetwork(this.activity); }
    @JavascriptInterface public String wifiSsid() { return DeviceFileClient.getCurrentSsid(this.activity); }
    @JavascriptInterface public boolean onWifi() { return DeviceFileClient.isOnWifi(this.activity); }

    /**
     * Returns at once; the download runs on a new thread, one thread per call.
     */
    @JavascriptInterface public void dvrDownload(String taskId, String host, int port, String path, long size) {
        new Thread(new DvrDownloadTask(this, taskId, host, port, path, size)).start();
    }
    /** pathsJson is a JSON array of {path, size} entries as dvrList lists them, joined in that order into outName. */
    @JavascriptInterface public void dvrDownloadJoin(String taskId, String host, int port, String pathsJson, String outName) {
        new Thread(new DvrJoinTask(this, taskId, host, port, pathsJson, outName)).start();
    }
    /**
     * Only stores true under taskId in the activity's dvrCancel map and returns; nothing here
     * stops a thread directly.
     */
    @JavascriptInterface public void dvrCancel(String taskId) { this.activity.dvrCancel.put(taskId, true); }

    @JavascriptInterface public void httpGet(String cbId, String url) { new Thread(new HttpGetTask(this, cbId, url)).start(); }

    // ===== player and local files =====
    /** Plays the copy in the player's folder when it has exactly the listed size, else fetches path first. */
    @JavascriptInterface public void playRemote(String host, int port, String path, String title, long size) {
        Intent i = new Intent(this.activity, DvrPlayerActivity.class).putExtra("title", title);
        // A throwaway FileEntry is built only to derive the local name: "/DCIM/a.ts" gives a.ts in
        // dvrDir, and an empty name fallback gives "unknown".
        File local = new File(dvrDir(), new DeviceFileClient.FileEntry("", path, "", size, -1).fileName());
        // File.length() is 0 for a missing file, so a missing copy, a size of 0 or any length
        // mismatch all stream from the device instead.
        if (size > 0 && local.length() == size) i.putExtra("file", local.getAbsolutePath());
        else i.putExtra("path", path).putExtra("host", host).putExtra("port", port);
        this.activity.startActivity(i);
    }
    @JavascriptInterface public void playFile(String file) { this.activity.startActivity(new Intent(this.activity, DvrPlayerActivity.class).putExtra("file", file)); }
    @JavascriptInterface public void playUrl(String url) { this.activity.startActivity(new Intent(this.activity, DvrPlayerActivity.class).putExtra("url", url)); }

    @JavascriptInterface public void localFiles() { new Thread(new LocalFilesTask(this)).start(); }
    @JavascriptInterface public void exportAll() { new Thread(new ExportAllTask(this)).start(); }
    @JavascriptInterface public void exportFile(String path) { new Thread(new ExportFileTask(this, path)).start(); }
    @JavascriptInterface public void shareJpeg(String path) { new Thread(new ShareJpegTask(this, path)).start(); }

    // ===== GPS ride recorder =====
    /** cmd is start/stop/pause/resume/delete/clear/query/auto; arg is the trigger, the track id or on. */
    @JavascriptInterface public void geo(String cmd, String arg) {
        // Locale.US keeps upper-casing independent of the device language; "start" becomes
        // "com.zentevel.app.geo.START", and a null cmd leaves the action ending in ".".
        String action = "com.zentevel.app.geo." + (cmd == null ? "" : cmd.toUpperCase(Locale.US));
        Intent i = new Intent(this.activity, GeoTrackService.class).setAction(action);
        // Extras are attached only when the built action equals CMD_START, CMD_DELETE or CMD_AUTO;
        // every other command sends the action alone.
        if (GeoTrackService.CMD_START.equals(action)) i.putExtra("trigger", arg);
        else if (GeoTrackService.CMD_DELETE.equals(action)) i.putExtra("id", arg);
        else if (GeoTrackService.CMD_AUTO.equals(action)) i.putExtra("on", Boolean.parseBoolean(arg));
        // Every command, query included, is delivered as a service start; any answer comes from
        // GeoTrackService, not from this method.
        this.activity.startService(i);
    }
    @JavascriptInterface public String geoTracks() { return GeoTrackService.pullTracks(this.activity); }
    @JavascriptInterface public boolean geoAlive() { return GeoTrackService.isAlive(); }

}
