/*
 * Opens the system chooser to save or share one JPEG image. run builds an ACTION_SEND intent with
 * the Uri as EXTRA_STREAM, lets the chosen app read that Uri, sets the activity's busyIntent flag
 * and starts the chooser.
 */
package com.zentevel.app;

	class MainActivity$Bridge$5$1 implements Runnable {
		final MainActivity$Bridge$5 this$2;
		final android.net.Uri val$uri;

        MainActivity$Bridge$5$1(MainActivity$Bridge$5 nope, android.net.Uri uri) {
              this.this$2 = nope;
              this.val$uri = uri;
        }

        public void run() {
                try {
                        android.content.Intent share = null;
                       share = new android.content.Intent("android.intent.action.SEND");
                        share.setType("image/jpeg");
                        share.putExtra("android.intent.extra.STREAM", this.val$uri);
                        // FLAG_GRANT_READ_URI_PERMISSION
                        share.addFlags(1);
                        // The flag is set before startActivity, so it is already true by the time
                        // the chooser starts.
                        this.this$2.this$1.this$0.busyIntent = true;
                        this.this$2.this$1.this$0.startActivity(android.content.Intent.createChooser(share, "保存或分享"));
                } catch (java.lang.Exception unused) {
                        // An exception anywhere in building or launching the intent ends in a
                        // short toast saying that no app is available, instead of propagating.
                        android.widget.Toast.makeText(this.this$2.this$1.this$0, "没有可用的应用", android.widget.Toast.LENGTH_SHORT).show();
                }
        }

}
