/*
 * Shows a short toast with a fixed export-failure message on the enclosing activity. As a
 * Runnable, its timing and thread are left to the caller.
 */
package com.zentevel.app;

import android.widget.Toast;

class ExportFileFailed implements Runnable {
    final ExportFileTask task;

    ExportFileFailed(ExportFileTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(this.task.bridge.activity, "导出失败", Toast.LENGTH_SHORT).show();
    }

}
