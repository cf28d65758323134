/*
 * A plain GET for the page, on its own thread: the status code and the body (the error body for a
 * status of 400 or more) go back through HttpGetReply to window.__netCb. A request that fails
 * outright reports status 0 and the exception's text.
 */
package com.zentevel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetTask implements Runnable {
    final Bridge bridge;
    final String cbId;
    final String url;

    HttpGetTask(Bridge bridge, String cbId, String url) {
        this.bridge = bridge;
        this.cbId = cbId;
        this.url = url;
    }

    public void run() {
        String status;
        String body = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(12000);
            int code = conn.getResponseCode();
            status = String.valueOf(code);
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int len;
                while ((len = in.read(data)) > 0) buf.write(data, 0, len);
                in.close();
                body = new String(buf.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            status = "0";
            body = String.valueOf(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        this.bridge.activity.runOnUiThread(new HttpGetReply(this, status, body));
    }

}
