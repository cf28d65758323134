/*
 * Exports one local file: copies it into cache/shared and opens the chooser through $47$1; a
 * missing file or a failed copy shows $47$2.
 */
package com.zentevel.app;

import java.io.File;

	class MainActivity$Bridge$47 implements Runnable {
		final MainActivity$Bridge this$1;
		final String val$path;

        MainActivity$Bridge$47(MainActivity$Bridge nope, String path) {
              this.this$1 = nope;
              this.val$path = path;
        }

        public void run() {
                try {
                        File f = new File(this.val$path);
                        this.this$1.this$0.runOnUiThread(new MainActivity$Bridge$47$1(this, this.this$1.shareCopy(f), f.getName()));
                } catch (java.lang.Exception e) {
                        this.this$1.this$0.runOnUiThread(new MainActivity$Bridge$47$2(this));
                }
        }

}
