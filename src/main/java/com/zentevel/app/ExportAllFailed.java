/*
 * Shows a short toast with a fixed export-failure message on the enclosing activity. It is a
 * Runnable, so the caller decides when and where it runs.
 */
package com.zentevel.app;

import android.widget.Toast;

class ExportAllFailed implements Runnable {
    final ExportAllTask task;

    ExportAllFailed(ExportAllTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(this.task.bridge.activity, "导出失败", Toast.LENGTH_SHORT).show();
    }

}
