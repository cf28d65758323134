/*
 * Saves or shares one JPEG (a camera photo or a thumbnail): copies it into cache/shared and hands
 * its content URI to ShareJpegChooser, which opens the chooser. A failed copy shows a short toast.
 */
package com.zentevel.app;

import android.widget.Toast;

import java.io.File;

class ShareJpegTask implements Runnable {
    final Bridge bridge;
    final String path;

    ShareJpegTask(Bridge bridge, String path) {
        this.bridge = bridge;
        this.path = path;
    }

    public void run() {
        final MainActivity a = this.bridge.activity;
        try {
            a.runOnUiThread(new ShareJpegChooser(this, this.bridge.shareCopy(new File(this.path))));
        } catch (Exception e) {
            a.runOnUiThread(() -> Toast.makeText(a, "导出失败", Toast.LENGTH_SHORT).show());
        }
    }

}
