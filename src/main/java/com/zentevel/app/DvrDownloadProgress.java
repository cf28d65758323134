/*
 * Reports progress for one DVR task to the page through js, calling window.dvrProgress with the
 * quoted task id and the got and total counts. The shared one-element lastTick array keeps the
 * time of the last report between calls.
 */
package com.zentevel.app;

import org.json.JSONObject;

class DvrDownloadProgress implements DeviceFileClient.ProgressListener {
    final DvrDownloadTask task;
    final long[] lastTick;

    DvrDownloadProgress(DvrDownloadTask task, long[] lastTick) {
        this.task = task;
        this.lastTick = lastTick;
    }

    public void onProgress(long got, long total) {
        long now = System.currentTimeMillis();
        // Throttle updates, but always report the final one
        if (!((now - this.lastTick[0] < 260) && (total <= 0 || got < total))) {
            // The timestamp moves only when a report is actually sent, so skipped calls
            // never push the next report further away.
            this.lastTick[0] = now;
            this.task.bridge.js("window.dvrProgress&&dvrProgress(" + JSONObject.quote(this.task.taskId) + "," + got + "," + total + ")");
        }
    }

}
