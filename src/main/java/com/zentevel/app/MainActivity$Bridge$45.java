/*
 * Lists the recordings in the player's folder, newest first ($45$1), and hands the list to the
 * page's window.localFiles as [{name, path, size, time}].
 */
package com.zentevel.app;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

	class MainActivity$Bridge$45 implements Runnable {
		final MainActivity$Bridge this$1;

        MainActivity$Bridge$45(MainActivity$Bridge nope) {
              this.this$1 = nope;
        }

        public void run() {
                JSONArray arr = new JSONArray();
                File[] files = this.this$1.dvrDir().listFiles();
                if (files != null) {
                        Arrays.sort(files, new MainActivity$Bridge$45$1(this));
                        try {
                                for (File f : files) {
                                        if (!f.isFile()) continue;
                                        arr.put(new JSONObject().put("name", f.getName()).put("path", f.getAbsolutePath())
                                                .put("size", f.length()).put("time", f.lastModified()));
                                }
                        } catch (java.lang.Exception unused) {
                        }
                }
                this.this$1.js("window.localFiles&&localFiles(" + arr + ")");
        }

}
