/*
 * Opens the system chooser for one exported file, typed by DocProvider.guess from its name, and
 * lets the chosen app read the content URI.
 */
package com.zentevel.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class ExportFileChooser implements Runnable {
    final ExportFileTask task;
    final Uri uri;
    final String name;

    ExportFileChooser(ExportFileTask task, Uri uri, String name) {
        this.task = task;
        this.uri = uri;
        this.name = name;
    }

    public void run() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(DocProvider.guess(this.name));
            share.putExtra(Intent.EXTRA_STREAM, this.uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.task.bridge.activity.busyIntent = true;
            this.task.bridge.activity.startActivity(Intent.createChooser(share, "保存或分享"));
        } catch (Exception unused) {
            Toast.makeText(this.task.bridge.activity, "没有可用的应用", Toast.LENGTH_SHORT).show();
        }
    }

}
