/*
 * Exports one local file: copies it into cache/shared and opens the chooser through
 * ExportFileChooser; a missing file or a failed copy shows ExportFileFailed.
 */
package com.zentevel.app;

import java.io.File;

class ExportFileTask implements Runnable {
    final Bridge bridge;
    final String path;

    ExportFileTask(Bridge bridge, String path) {
        this.bridge = bridge;
        this.path = path;
    }

    public void run() {
        try {
            File f = new File(this.path);
            this.bridge.activity.runOnUiThread(new ExportFileChooser(this, this.bridge.shareCopy(f), f.getName()));
        } catch (Exception e) {
            this.bridge.activity.runOnUiThread(new ExportFileFailed(this));
        }
    }

}
