/*
 * The app's start: a WebView that loads the bundled page and hands it Bridge as the
 * JavaScript object Android. AppIntegrity.check runs first; its message is shown and the activity
 * finishes, and only behind it does begin() build the page, the BLE context and the receiver that
 * passes GeoTrackService's broadcasts on to the page.
 */
package com.zentevel.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {
    WebView webView;
    /** Task id to cancel flag, polled by the bridge's downloads. */
    final Map<String, Boolean> dvrCancel = new ConcurrentHashMap<String, Boolean>();
    /** Set when the activity hands the user to another app's chooser. */
    boolean busyIntent;
    private BroadcastReceiver geoReceiver;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String problem = AppIntegrity.check(this);
        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        begin();
    }

    /** Everything behind the integrity check. */
    void begin() {
        BleObdClient.init(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        final Bridge bridge = new Bridge(this);
        webView.addJavascriptInterface(bridge, "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");

        // Each broadcast's JSON goes to window.onGeo(action, json) as an object literal.
        geoReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String json = i.getStringExtra(GeoTrackService.EXTRA_JSON);
                bridge.js("window.onGeo&&onGeo(" + org.json.JSONObject.quote(i.getAction()) + "," + (json == null ? "null" : json) + ")");
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(GeoTrackService.ACTION_STATE);
        f.addAction(GeoTrackService.ACTION_FIX);
        f.addAction(GeoTrackService.ACTION_SAVED);
        f.addAction(GeoTrackService.ACTION_LOG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(geoReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(geoReceiver, f);
    }

    @Override protected void onDestroy() {
        if (geoReceiver != null) {
            try { unregisterReceiver(geoReceiver); } catch (Exception ignored) {}
            geoReceiver = null;
        }
        super.onDestroy();
    }
}
