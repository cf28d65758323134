package com.zentevel.app;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity behind its integrity check, as tests and tries begin. */
final class TestApp {
    private TestApp() {}

    static MainActivity begin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        a.begin();
        return a;
    }

    static Bridge bridge(MainActivity a) {
        return (Bridge) org.robolectric.Shadows.shadowOf(a.webView).getJavascriptInterface("Android");
    }

    /** Puts a WebView in place that keeps every script the bridge evaluates. */
    static java.util.List<String> recordScripts(MainActivity a) {
        final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<String>();
        a.webView = new android.webkit.WebView(a) {
            @Override public void evaluateJavascript(String script, android.webkit.ValueCallback<String> cb) { log.add(script); }
        };
        return log;
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** Runs what other threads posted to the main looper, waiting up to ms for cond. */
    static void idleUntil(long ms, java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }
}
