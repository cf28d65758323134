/*
 * Saves or shares one JPEG (a camera photo or a thumbnail): copies it into cache/shared and hands
 * its content URI to $5$1, which opens the chooser. A failed copy shows a short toast.
 */
package com.zentevel.app;

import java.io.File;

	class MainActivity$Bridge$5 implements Runnable {
		final MainActivity$Bridge this$1;
		final String val$path;

        MainActivity$Bridge$5(MainActivity$Bridge nope, String path) {
              this.this$1 = nope;
              this.val$path = path;
        }

        public void run() {
                final MainActivity a = this.this$1.this$0;
                try {
                        a.runOnUiThread(new MainActivity$Bridge$5$1(this, this.this$1.shareCopy(new File(this.val$path))));
                } catch (java.lang.Exception e) {
                        a.runOnUiThread(() -> android.widget.Toast.makeText(a, "导出失败", android.widget.Toast.LENGTH_SHORT).show());
                }
        }

}
