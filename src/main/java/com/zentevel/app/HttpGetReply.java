/*
 * Sends one network result back into the web page: run calls window.__netCb on the activity's
 * webView with the callback id, the status and the body. Each value goes through String.valueOf
 * and JSONObject.quote, so a null arrives as the text null and quotes or newlines cannot break the
 * script.
 */
package com.zentevel.app;

import org.json.JSONObject;

class HttpGetReply implements Runnable {
    final HttpGetTask task;
    final String body;
    final String status;

    HttpGetReply(HttpGetTask task, String status, String body) {
        this.task = task;
        this.status = status;
        this.body = body;
    }

    public void run() {
        try {
            // Any exception thrown while building or evaluating the script is
            // swallowed, and the page callback is then simply not called.
            this.task.bridge.activity.webView.evaluateJavascript("window.__netCb&&__netCb(" + JSONObject.quote(String.valueOf(this.task.cbId)) + "," + JSONObject.quote(String.valueOf(this.status)) + "," + JSONObject.quote(String.valueOf(this.body)) + ");", null);
        } catch (Exception unused) {
        }
    }

}
