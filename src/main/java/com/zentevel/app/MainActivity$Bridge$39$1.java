/*
 * Reports progress for one DVR task to the page through js, calling window.dvrProgress with the
 * quoted task id and the got and total counts. The shared one-element lastTick array keeps the
 * time of the last report between calls.
 */
package com.zentevel.app;

import org.json.JSONObject;

	class MainActivity$Bridge$39$1 implements DeviceFileClient.ProgressListener {
		final MainActivity$Bridge$39 this$2;
		final long[] val$lastTick;

        MainActivity$Bridge$39$1(MainActivity$Bridge$39 nope, long[] longs) {
              this.this$2 = nope;
              this.val$lastTick = longs;
        }

        public void onProgress(long got, long total) {
                long now = 0;
               now = System.currentTimeMillis();
                // Throttle updates, but always report the final one
                if (!((now - this.val$lastTick[0] < 260) && (total <= 0 || got < total))) {
                     // The timestamp moves only when a report is actually sent, so skipped calls
                     // never push the next report further away.
                     this.val$lastTick[0] = now;
                     this.this$2.this$1.js(new StringBuilder().append("window.dvrProgress&&dvrProgress(").append(JSONObject.quote(this.this$2.val$taskId)).append(",").append(got).append(",").append(total).append(")").toString());
                }
        }

}
