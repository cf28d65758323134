/*
 * Starts MainActivity once as the launcher does, where the integrity check fails, shows its toast
 * and finishes without creating the WebView. It is started again through TestApp.begin, which runs
 * begin directly. Behind the check, the page loads from the index.html asset with a Bridge bound
 * as Android, and its protocol list has one entry per ObdClient.PROTOCOLS.
 */
package com.zentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The start: launched as the launcher does, and what lies behind the integrity check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Also the README's start command: prints what the screen shows. */
    @Test public void launcherStartShowsIntegrityMessageAndFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        String shown = ShadowToast.getTextOfLatestToast();
        // Printed so a run shows the toast text on the console.
        System.out.println("[screen] " + shown + (c.get().isFinishing() ? " (activity finished)" : ""));
        assertEquals("应用签名校验失败，请使用官方安装包", shown);
        assertTrue(c.get().isFinishing());
        // A null webView shows that the failed check stops start-up before the page is built.
        assertNull(c.get().webView);
    }

    @Test public void behindTheCheckThePageLoadsWithTheBridge() throws Exception {
        MainActivity a = TestApp.begin();
        WebView w = a.webView;
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        Object bridge = shadowOf(w).getJavascriptInterface("Android");
        assertTrue(bridge instanceof Bridge);
        JSONArray protocols = new JSONArray(((Bridge) bridge).obdProtocols());
        assertEquals(ObdClient.PROTOCOLS.length, protocols.length());
        assertNotNull(a.getAssets().open("index.html"));
    }
}
