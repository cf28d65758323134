/*
 * Exports every local recording at once: newest first (ExportAllNewestFirst), each copied into
 * cache/shared and offered in one ACTION_SEND_MULTIPLE chooser. Any failure, or nothing to export,
 * shows ExportAllFailed.
 */
package com.zentevel.app;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Copies each regular file in the DVR folder, newest first, through shareCopy into a list of Uris,
 * then on the UI thread opens one chooser that sends them all with read permission granted; a
 * missing, unreadable or empty folder, or any exception while copying, posts ExportAllFailed
 * instead.
 */
class ExportAllTask implements Runnable {
    final Bridge bridge;

    ExportAllTask(Bridge bridge) {
        this.bridge = bridge;
    }

    public void run() {
        final MainActivity a = this.bridge.activity;
        try {
            File[] files = this.bridge.dvrDir().listFiles();
            // Throwing here sends a null listing and an empty folder into the same catch as a
            // failed copy, so every failure shows the one toast.
            if (files == null || files.length == 0) throw new FileNotFoundException("no files");
            Arrays.sort(files, new ExportAllNewestFirst(this));
            // The list is filled completely before the UI-thread lambda captures it, so the
            // chooser sees every copied file.
            final ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File f : files) if (f.isFile()) uris.add(this.bridge.shareCopy(f));
            a.runOnUiThread(() -> {
                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("*/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.busyIntent = true;
                a.startActivity(Intent.createChooser(share, "保存或分享"));
            });
        } catch (Exception e) {
            a.runOnUiThread(new ExportAllFailed(this));
        }
    }

}
