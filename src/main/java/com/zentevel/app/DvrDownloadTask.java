/*
 * Downloads one recording from the camera into the player's folder on its own thread, reporting
 * progress through DvrDownloadProgress and polling DvrDownloadCancel for the page's cancel, then
 * tells the page the result.
 */
package com.zentevel.app;

import java.io.File;

class DvrDownloadTask implements Runnable {
    final Bridge bridge;
    final String taskId;
    final String host;
    final int port;
    final String path;
    final long size;

    DvrDownloadTask(Bridge bridge, String taskId, String host, int port, String path, long size) {
        this.bridge = bridge;
        this.taskId = taskId;
        this.host = host;
        this.port = port;
        this.path = path;
        this.size = size;
    }

    public void run() {
        long[] lastTick = new long[]{0L};
        this.bridge.activity.dvrCancel.put(this.taskId, false);
        File got = DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry("", this.path, "", this.size, -1),
                this.bridge.dvrDir(), this.host, this.port,
                new DvrDownloadProgress(this, lastTick), new DvrDownloadCancel(this));
        this.bridge.activity.dvrCancel.remove(this.taskId);
        this.bridge.done(this.taskId, got);
    }

}
