/*
 * Opens the system chooser for one exported file, typed by DocProvider.guess from its name, and
 * lets the chosen app read the content URI.
 */
package com.zentevel.app;

	class MainActivity$Bridge$47$1 implements Runnable {
		final MainActivity$Bridge$47 this$2;
		final android.net.Uri val$uri;
		final String val$name;

        MainActivity$Bridge$47$1(MainActivity$Bridge$47 nope, android.net.Uri uri, String name) {
              this.this$2 = nope;
              this.val$uri = uri;
              this.val$name = name;
        }

        public void run() {
                try {
                        android.content.Intent share = new android.content.Intent("android.intent.action.SEND");
                        share.setType(DocProvider.guess(this.val$name));
                        share.putExtra("android.intent.extra.STREAM", this.val$uri);
                        share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        this.this$2.this$1.this$0.busyIntent = true;
                        this.this$2.this$1.this$0.startActivity(android.content.Intent.createChooser(share, "保存或分享"));
                } catch (java.lang.Exception unused) {
                        android.widget.Toast.makeText(this.this$2.this$1.this$0, "没有可用的应用", android.widget.Toast.LENGTH_SHORT).show();
                }
        }

}
