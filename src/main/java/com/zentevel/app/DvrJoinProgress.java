/*
 * Sends progress for one DVR task to the page through js, calling window.dvrProgress with the
 * quoted task id and the got and total counts. The lastTick array holds the last report time
 * across calls.
 */
package com.zentevel.app;

import org.json.JSONObject;

class DvrJoinProgress implements DeviceFileClient.ProgressListener {
    final DvrJoinTask task;
    final long[] lastTick;

    DvrJoinProgress(DvrJoinTask task, long[] lastTick) {
        this.task = task;
        this.lastTick = lastTick;
    }

    public void onProgress(long got, long total) {
        long now = System.currentTimeMillis();
        // Throttle updates, but always report the final one
        if (!((now - this.lastTick[0] < 260) && (total <= 0 || got < total))) {
            // The time is stored only when a report goes out, so skipped calls do not
            // delay the next one.
            this.lastTick[0] = now;
            this.task.bridge.js("window.dvrProgress&&dvrProgress(" + JSONObject.quote(this.task.taskId) + "," + got + "," + total + ")");
        }
    }

}
