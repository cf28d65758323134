/*
 * Shows a short toast with a fixed export-failure message on the enclosing activity. It is a
 * Runnable, so the caller decides when and where it runs.
 */
package com.zentevel.app;

	class MainActivity$Bridge$46$2 implements Runnable {
		final MainActivity$Bridge$46 this$2;

        MainActivity$Bridge$46$2(MainActivity$Bridge$46 nope) {
              this.this$2 = nope;
        }

        public void run() {
               android.widget.Toast.makeText(this.this$2.this$1.this$0, "导出失败", android.widget.Toast.LENGTH_SHORT).show();
        }

}
