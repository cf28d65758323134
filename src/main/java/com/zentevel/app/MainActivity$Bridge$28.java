/*
 * A plain GET for the page, on its own thread: the status code and the body (the error body for a
 * status of 400 or more) go back through $28$1 to window.__netCb. A request that fails outright
 * reports status 0 and the exception's text.
 */
package com.zentevel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

	class MainActivity$Bridge$28 implements Runnable {
		final MainActivity$Bridge this$1;
		final String val$cbId;
		final String val$url;

        MainActivity$Bridge$28(MainActivity$Bridge nope, String cbId, String url) {
              this.this$1 = nope;
              this.val$cbId = cbId;
              this.val$url = url;
        }

        public void run() {
                String st;
                String body = "";
                HttpURLConnection conn = null;
                try {
                        conn = (HttpURLConnection) new URL(this.val$url).openConnection();
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(12000);
                        int code = conn.getResponseCode();
                        st = String.valueOf(code);
                        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                        if (in != null) {
                                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                                byte[] data = new byte[8192];
                                int len;
                                while ((len = in.read(data)) > 0) buf.write(data, 0, len);
                                in.close();
                                body = new String(buf.toByteArray(), "UTF-8");
                        }
                } catch (java.lang.Exception e) {
                        st = "0";
                        body = String.valueOf(e);
                } finally {
                        if (conn != null) conn.disconnect();
                }
                this.this$1.this$0.runOnUiThread(new MainActivity$Bridge$28$1(this, st, body));
        }

}
