/*
 * Opens the system chooser to save or share one JPEG image. run builds an ACTION_SEND intent with
 * the Uri as EXTRA_STREAM, lets the chosen app read that Uri, sets the activity's busyIntent flag
 * and starts the chooser.
 */
package com.zentevel.app;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class ShareJpegChooser implements Runnable {
    final ShareJpegTask task;
    final Uri uri;

    ShareJpegChooser(ShareJpegTask task, Uri uri) {
        this.task = task;
        this.uri = uri;
    }

    public void run() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, this.uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The flag is set before startActivity, so it is already true by the time
            // the chooser starts.
            this.task.bridge.activity.busyIntent = true;
            this.task.bridge.activity.startActivity(Intent.createChooser(share, "保存或分享"));
        } catch (Exception unused) {
            // An exception anywhere in building or launching the intent ends in a
            // short toast saying that no app is available, instead of propagating.
            Toast.makeText(this.task.bridge.activity, "没有可用的应用", Toast.LENGTH_SHORT).show();
        }
    }

}
