/*
 * Shows a short toast with a fixed export-failure message on the enclosing activity. As a
 * Runnable, its timing and thread are left to the caller.
 */
package com.zentevel.app;

	class MainActivity$Bridge$47$2 implements Runnable {
		final MainActivity$Bridge$47 this$2;

        MainActivity$Bridge$47$2(MainActivity$Bridge$47 nope) {
              this.this$2 = nope;
        }

        public void run() {
               android.widget.Toast.makeText(this.this$2.this$1.this$0, "导出失败", android.widget.Toast.LENGTH_SHORT).show();
        }

}
