/*
 * Downloads one recording from the camera into the player's folder on its own thread, reporting
 * progress through $39$1 and polling $39$2 for the page's cancel, then tells the page the result.
 */
package com.zentevel.app;

import java.io.File;

	class MainActivity$Bridge$39 implements Runnable {
		final MainActivity$Bridge this$1;
		final String val$taskId;
		final String val$host;
		final int val$port;
		final String val$path;
		final long val$size;

        MainActivity$Bridge$39(MainActivity$Bridge nope, String taskId, String host, int port, String path, long size) {
              this.this$1 = nope;
              this.val$taskId = taskId;
              this.val$host = host;
              this.val$port = port;
              this.val$path = path;
              this.val$size = size;
        }

        public void run() {
                long[] lastTick = new long[]{0L};
                this.this$1.this$0.dvrCancel.put(this.val$taskId, false);
                File got = DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry("", this.val$path, "", this.val$size, -1),
                        this.this$1.dvrDir(), this.val$host, this.val$port,
                        new MainActivity$Bridge$39$1(this, lastTick), new MainActivity$Bridge$39$2(this));
                this.this$1.this$0.dvrCancel.remove(this.val$taskId);
                this.this$1.done(this.val$taskId, got);
        }

}
