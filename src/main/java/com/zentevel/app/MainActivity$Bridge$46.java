/*
 * Exports every local recording at once: newest first ($46$1), each copied into cache/shared and
 * offered in one ACTION_SEND_MULTIPLE chooser. Any failure, or nothing to export, shows $46$2.
 */
package com.zentevel.app;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

	class MainActivity$Bridge$46 implements Runnable {
		final MainActivity$Bridge this$1;

        MainActivity$Bridge$46(MainActivity$Bridge nope) {
              this.this$1 = nope;
        }

        public void run() {
                final MainActivity a = this.this$1.this$0;
                try {
                        File[] files = this.this$1.dvrDir().listFiles();
                        if (files == null || files.length == 0) throw new java.io.FileNotFoundException("no files");
                        Arrays.sort(files, new MainActivity$Bridge$46$1(this));
                        final ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (File f : files) if (f.isFile()) uris.add(this.this$1.shareCopy(f));
                        a.runOnUiThread(() -> {
                                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                share.setType("*/*");
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                a.busyIntent = true;
                                a.startActivity(Intent.createChooser(share, "保存或分享"));
                        });
                } catch (java.lang.Exception e) {
                        a.runOnUiThread(new MainActivity$Bridge$46$2(this));
                }
        }

}
