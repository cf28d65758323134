/*
 * Downloads several recordings in the page's order into the player's folder, each with the size
 * the page gives for it ({path, size} entries, as dvrList lists them), then joins them into
 * one file named outName. Progress goes out through $40$1 and the page's cancel is polled through
 * $40$2; a part that fails or a cancel ends the task without joining.
 */
package com.zentevel.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

	class MainActivity$Bridge$40 implements Runnable {
		final MainActivity$Bridge this$1;
		final String val$taskId;
		final String val$host;
		final int val$port;
		final String val$pathsJson;
		final String val$outName;

        MainActivity$Bridge$40(MainActivity$Bridge nope, String taskId, String host, int port, String pathsJson, String outName) {
              this.this$1 = nope;
              this.val$taskId = taskId;
              this.val$host = host;
              this.val$port = port;
              this.val$pathsJson = pathsJson;
              this.val$outName = outName;
        }

        public void run() {
                long[] lastTick = new long[]{0L};
                File joined = null;
                this.this$1.this$0.dvrCancel.put(this.val$taskId, false);
                try {
                        JSONArray paths = new JSONArray(this.val$pathsJson);
                        List<File> parts = new ArrayList<File>();
                        for (int i = 0; i < paths.length(); i++) {
                                JSONObject part = paths.getJSONObject(i);
                                File got = DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry("", part.getString("path"), "", part.optLong("size"), -1),
                                        this.this$1.dvrDir(), this.val$host, this.val$port,
                                        new MainActivity$Bridge$40$1(this, lastTick), new MainActivity$Bridge$40$2(this));
                                if (got == null) { parts = null; break; }
                                parts.add(got);
                        }
                        if (parts != null) joined = DeviceFileClient.concatFiles(parts, new File(this.this$1.dvrDir(), this.val$outName));
                } catch (java.lang.Exception unused) {
                }
                this.this$1.this$0.dvrCancel.remove(this.val$taskId);
                this.this$1.done(this.val$taskId, joined);
        }

}
