/*
 * Sends one network result back into the web page: run calls window.__netCb on the activity's
 * webView with the callback id, the status and the body. Each value goes through String.valueOf
 * and JSONObject.quote, so a null arrives as the text null and quotes or newlines cannot break the
 * script.
 */
package com.zentevel.app;

import org.json.JSONObject;

	class MainActivity$Bridge$28$1 implements Runnable {
		final MainActivity$Bridge$28 this$2;
		final String body;
		final String st;

        MainActivity$Bridge$28$1(MainActivity$Bridge$28 nope, String string, String string2) {
              this.this$2 = nope;
              this.st = string;
              this.body = string2;
        }

        public void run() {
                try {
                       // Any exception thrown while building or evaluating the script is
                       // swallowed, and the page callback is then simply not called.
                       this.this$2.this$1.this$0.webView.evaluateJavascript(new StringBuilder().append("window.__netCb&&__netCb(").append(JSONObject.quote(String.valueOf(this.this$2.val$cbId))).append(",").append(JSONObject.quote(String.valueOf(this.st))).append(",").append(JSONObject.quote(String.valueOf(this.body))).append(");").toString(), null);
                } catch (java.lang.Exception unused) {
                }
        }

}
