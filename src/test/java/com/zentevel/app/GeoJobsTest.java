package com.zentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The GPS ride recorder, driven from the bridge, fed fixes through the LocationManager shadow. */
@RunWith(RobolectricTestRunner.class)
public class GeoJobsTest {
    MainActivity activity;
    MainActivity$Bridge bridge;
    List<String> scripts;
    LocationManager lm;
    ServiceController<GeoTrackService> service;

    @Before public void setUp() {
        activity = TestApp.begin();
        bridge = TestApp.bridge(activity);
        scripts = TestApp.recordScripts(activity);
        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Sends a page command and runs the intent the bridge started through the service. */
    private void geo(String cmd, String arg) {
        bridge.geo(cmd, arg);
        Intent i = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(GeoTrackService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void after(int seconds) { ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS); }

    private void fix(double lat, double lng, float speed, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setSpeed(speed); l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** 0.0005° of latitude is about 55.6 m. */
    private static final double STEP = 0.0005;

    @Test public void manualRideIsRecordedAndSaved() throws Exception {
        geo("start", "man");
        assertTrue(bridge.geoAlive());
        for (int k = 0; k < 4; k++) { fix(31 + k * STEP, 121, 10f, 5f); after(5); }
        geo("pause", "");
        geo("resume", "");
        geo("stop", "");
        JSONArray tracks = new JSONArray(bridge.geoTracks());
        assertEquals(1, tracks.length());
        JSONObject t = tracks.getJSONObject(0);
        assertEquals("man", t.getString("trigger"));
        assertEquals(4, t.getJSONArray("pts").length());
        assertEquals(167, t.getLong("dist"), 2);
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"saved\":true")));
    }

    @Test public void rideWithOnePointIsNotSaved() throws Exception {
        geo("start", "");
        fix(31, 121, 10f, 5f);
        geo("stop", "");
        assertEquals("[]", bridge.geoTracks());
        assertTrue(scripts.contains("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"saved\":false,\"reason\":\"点数不足\"})"));
    }



    private String lastState() {
        return scripts.stream().filter(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_STATE\"")).reduce((a, b) -> b).orElse("");
    }
}
