/*
 * Downloads several recordings in the page's order into the player's folder, each with the size
 * the page gives for it ({path, size} entries, as dvrList lists them), then joins them into
 * one file named outName. Progress goes out through DvrJoinProgress and the page's cancel is
 * polled through DvrJoinCancel; a part that fails or a cancel ends the task without joining.
 */
package com.zentevel.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class DvrJoinTask implements Runnable {
    final Bridge bridge;
    final String taskId;
    final String host;
    final int port;
    final String pathsJson;
    final String outName;

    DvrJoinTask(Bridge bridge, String taskId, String host, int port, String pathsJson, String outName) {
        this.bridge = bridge;
        this.taskId = taskId;
        this.host = host;
        this.port = port;
        this.pathsJson = pathsJson;
        this.outName = outName;
    }

    public void run() {
        long[] lastTick = new long[]{0L};
        File joined = null;
        this.bridge.activity.dvrCancel.put(this.taskId, false);
        try {
            JSONArray paths = new JSONArray(this.pathsJson);
            List<File> parts = new ArrayList<File>();
            for (int i = 0; i < paths.length(); i++) {
                JSONObject part = paths.getJSONObject(i);
                File got = DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry("", part.getString("path"), "", part.optLong("size"), -1),
                        this.bridge.dvrDir(), this.host, this.port,
                        new DvrJoinProgress(this, lastTick), new DvrJoinCancel(this));
                if (got == null) { parts = null; break; }
                parts.add(got);
            }
            if (parts != null) joined = DeviceFileClient.concatFiles(parts, new File(this.bridge.dvrDir(), this.outName));
        } catch (Exception unused) {
        }
        this.bridge.activity.dvrCancel.remove(this.taskId);
        this.bridge.done(this.taskId, joined);
    }

}
