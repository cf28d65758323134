/*
 * Lists the recordings in the player's folder, newest first (LocalFilesNewestFirst), and hands the
 * list to the page's window.localFiles as [{name, path, size, time}].
 */
package com.zentevel.app;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

class LocalFilesTask implements Runnable {
    final Bridge bridge;

    LocalFilesTask(Bridge bridge) {
        this.bridge = bridge;
    }

    public void run() {
        JSONArray arr = new JSONArray();
        File[] files = this.bridge.dvrDir().listFiles();
        if (files != null) {
            Arrays.sort(files, new LocalFilesNewestFirst(this));
            try {
                for (File f : files) {
                    if (!f.isFile()) continue;
                    arr.put(new JSONObject().put("name", f.getName()).put("path", f.getAbsolutePath())
                            .put("size", f.length()).put("time", f.lastModified()));
                }
            } catch (Exception unused) {
            }
        }
        this.bridge.js("window.localFiles&&localFiles(" + arr + ")");
    }

}
