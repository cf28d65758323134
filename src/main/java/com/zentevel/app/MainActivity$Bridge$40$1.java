/*
 * Sends progress for one DVR task to the page through js, calling window.dvrProgress with the
 * quoted task id and the got and total counts. The lastTick array holds the last report time
 * across calls.
 */
package com.zentevel.app;

import org.json.JSONObject;

	class MainActivity$Bridge$40$1 implements DeviceFileClient.ProgressListener {
		final MainActivity$Bridge$40 this$2;
		final long[] val$lastTick;

        MainActivity$Bridge$40$1(MainActivity$Bridge$40 nope, long[] longs) {
              this.this$2 = nope;
              this.val$lastTick = longs;
        }

        public void onProgress(long got, long total) {
                long now = 0;
               now = System.currentTimeMillis();
                // Throttle updates, but always report the final one
                if (!((now - this.val$lastTick[0] < 260) && (total <= 0 || got < total))) {
                     // The time is stored only when a report goes out, so skipped calls do not
                     // delay the next one.
                     this.val$lastTick[0] = now;
                     this.this$2.this$1.js(new StringBuilder().append("window.dvrProgress&&dvrProgress(").append(JSONObject.quote(this.this$2.val$taskId)).append(",").append(got).append(",").append(total).append(")").toString());
                }
        }

}
