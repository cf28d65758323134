/*
 * Drives GeoTrackService through Bridge.geo under Robolectric, feeding GPS fixes through the
 * LocationManager shadow and moving time forward by idling the main looper. geo hands each service
 * intent the bridge starts to a single ServiceController, and then idles the looper. Results are
 * read from bridge.geoTracks and bridge.geoAlive, and from the onGeo scripts that MainActivity's
 * receiver passes to the page; lastState picks the newest state broadcast out of those scripts.
 * The cases cover manual rides, the stillness pause, the Bluetooth-audio auto mode, deletion,
 * draft restore, fix filtering and the paused-ride timeout.
 */
package com.zentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The GPS ride recorder, driven from the bridge, fed fixes through the LocationManager shadow.
 * The app's package is instrumented so the service's System.currentTimeMillis follows the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zentevel.app")
public class GeoJobsTest {
    /**
     * Null until the first command; the controller is then reused so every intent reaches the same
     * service instance, and draftIsRestoredWhenServiceIsCreatedAgain sets it back to null to build
     * a new one.
     */
    MainActivity activity;
    Bridge bridge;
    List<String> scripts;
    LocationManager lm;
    ServiceController<GeoTrackService> service;

    @Before public void setUp() {
        activity = TestApp.begin();
        bridge = TestApp.bridge(activity);
        scripts = TestApp.recordScripts(activity);
        lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the service can take fixes from the shadow.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Sends a page command and runs the intent the bridge started through the service. */
    private void geo(String cmd, String arg) {
        // The intent the bridge starts is taken from the application shadow and delivered with
        // startCommand; idling the looper afterwards lets the resulting broadcasts reach the
        // recorded scripts.
        bridge.geo(cmd, arg);
        Intent i = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(GeoTrackService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the looper clock; with the package instrumented, the service's
     * System.currentTimeMillis follows it.
     */
    private void after(int seconds) { ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS); }

    private void fix(double lat, double lng, float speed, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setSpeed(speed); l.setAccuracy(acc);
        // Both timestamps come from the clock that after has advanced, so each fix carries the
        // test's current time.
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
        // Four fixes one STEP apart leave three gaps of about 55.6 m, about 166.8 m in all, which
        // is why dist must be 167 within 2.
        for (int k = 0; k < 4; k++) { fix(31 + k * STEP, 121, 10f, 5f); after(5); }
        geo("pause", "");
        geo("resume", "");
        geo("stop", "");
        JSONArray tracks = new JSONArray(bridge.geoTracks());
        assertEquals(1, tracks.length());
        JSONObject t = tracks.getJSONObject(0);
        assertEquals("man", t.getString("trigger"));
        // Pause and resume add nothing and drop nothing, so all four fixes are kept.
        assertEquals(4, t.getJSONArray("pts").length());
        assertEquals(167, t.getLong("dist"), 2);
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"saved\":true")));
    }

    @Test public void rideWithOnePointIsNotSaved() throws Exception {
        geo("start", "");
        fix(31, 121, 10f, 5f);
        geo("stop", "");
        // A single point is too few to save, so no track is stored and GEO_SAVED reports saved
        // false with a reason.
        assertEquals("[]", bridge.geoTracks());
        assertTrue(scripts.contains("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"saved\":false,\"reason\":\"点数不足\"})"));
    }


    @Test public void stillnessPausesAndMovementResumes() {
        geo("start", "man");
        for (int k = 0; k < 3; k++) { fix(31 + k * STEP, 121, 10f, 5f); after(5); }
        double lat = 31 + 2 * STEP;
        // Steps of 0.00004°, about 4.4 m, at 0.5 m/s every 5 s; six of them keep the phase at rec
        // and the seventh turns it to pause.
        for (int k = 1; k <= 6; k++) { fix(lat + k * 0.00004, 121, 0.5f, 5f); after(5); }
        assertTrue(lastState().contains("\"phase\":\"rec\""));
        fix(lat + 7 * 0.00004, 121, 0.5f, 5f);
        assertTrue(lastState().contains("\"phase\":\"pause\""));
        after(5);
        // Two fast fixes one STEP apart return the phase to rec, and the last script then reports
        // 4 points.
        fix(lat + STEP, 121, 10f, 5f); after(3);
        fix(lat + 2 * STEP, 121, 10f, 5f);
        assertTrue(lastState().contains("\"phase\":\"rec\""));
        assertTrue(scripts.get(scripts.size() - 1).contains("\"points\":4"));
    }

    @Test public void bluetoothAudioArmsRecordsAndSavesAutomatically() throws Exception {
        // A manual ride is saved first, so the Bluetooth-triggered track becomes index 1.
        ride(30);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothA2dpOn(true);
        geo("auto", "true");
        // Eleven seconds after auto is switched on the phase is still idle; by thirteen seconds it
        // is ready with Bluetooth audio seen as on.
        after(11);
        assertTrue(lastState().contains("\"phase\":\"idle\""));
        after(2);
        assertTrue(lastState().contains("\"phase\":\"ready\",\"btOn\":true,\"btRaw\":true,\"btName\":\"蓝牙音频\",\"auto\":true"));
        for (int k = 0; k < 3; k++) { fix(31 + k * STEP, 121, 10f, 5f); after(5); }
        assertTrue(lastState().contains("\"phase\":\"rec\""));
        fix(31 + 3 * STEP, 121, 10f, 5f);
        am.setBluetoothA2dpOn(false);
        // Twenty-nine seconds after Bluetooth audio goes off only the first track exists; by
        // thirty-one seconds the ride is saved with trigger bt and two points.
        after(29);
        assertEquals(1, new JSONArray(bridge.geoTracks()).length());
        after(2);
        JSONObject t = new JSONArray(bridge.geoTracks()).getJSONObject(1);
        assertEquals("bt", t.getString("trigger"));
        assertEquals(2, t.getJSONArray("pts").length());
        assertTrue(lastState().contains("\"phase\":\"idle\""));
    }

    /**
     * Records a two-fix manual ride starting at latitude at, one STEP apart, and returns the id of
     * the newest stored track.
     */
    private String ride(int at) throws Exception {
        geo("start", "man");
        fix(at, 121, 10f, 5f); after(5);
        fix(at + STEP, 121, 10f, 5f); after(5);
        geo("stop", "");
        JSONArray tracks = new JSONArray(bridge.geoTracks());
        return tracks.getJSONObject(tracks.length() - 1).getString("id");
    }

    @Test public void tracksAreDeletedByIdAndClearedAndStateIsQueried() throws Exception {
        String first = ride(31), second = ride(32);
        geo("delete", first);
        JSONArray tracks = new JSONArray(bridge.geoTracks());
        assertEquals(1, tracks.length());
        assertEquals(second, tracks.getJSONObject(0).getString("id"));
        // Deleting by id keeps only the second ride and broadcasts the deleted id in GEO_SAVED.
        assertTrue(scripts.contains("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"deleted\":\"" + first + "\"})"));
        scripts.clear();
        geo("query", "");
        assertTrue(lastState().contains("\"phase\":\"idle\""));
        // After query, the fix report carries the last fix of ride(32), whose latitude is 32 +
        // 0.0005.
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_FIX\",{\"hasFix\":true,\"lat\":32.0005,\"lng\":121")));
        geo("clear", "");
        assertEquals("[]", bridge.geoTracks());
        assertTrue(scripts.contains("window.onGeo&&onGeo(\"com.zentevel.app.GEO_SAVED\",{\"cleared\":true})"));
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_LOG\"") && s.contains("轨迹已清空")));
    }

    @Test public void draftIsRestoredWhenServiceIsCreatedAgain() throws Exception {
        geo("start", "man");
        for (int k = 0; k < 3; k++) { fix(31 + k * STEP, 121, 10f, 5f); after(5); }
        // Destroying the service makes geoAlive false; clearing the controller makes the next
        // command create a new service, which must come back recording with its 3 points.
        service.destroy();
        assertFalse(bridge.geoAlive());
        service = null;
        geo("query", "");
        assertTrue(bridge.geoAlive());
        assertTrue(lastState().contains("\"phase\":\"rec\""));
        assertTrue(lastState().contains("\"points\":3"));
        geo("stop", "");
        assertEquals(3, new JSONArray(bridge.geoTracks()).getJSONObject(0).getJSONArray("pts").length());
    }

    @Test public void jitterAndInaccurateFixesAreNotStoredAndJumpAddsNoDistance() throws Exception {
        geo("start", "man");
        fix(31, 121, 10f, 5f); after(5);
        // 0.00009° is about 10 m from the first point, so the fix is not stored and points stays
        // at 1.
        fix(31.00009, 121, 10f, 5f);
        assertTrue(scripts.get(scripts.size() - 1).contains("\"points\":1,\"dist\":0,\"waiting\":false"));
        after(5);
        // An accuracy of 100 m is rejected as well, and the state then reports waiting true.
        fix(31 + STEP, 121, 10f, 100f);
        assertTrue(scripts.get(scripts.size() - 1).contains("\"points\":1,\"dist\":0,\"waiting\":true"));
        after(5);
        // 0.03° is about 3336 m, sixty STEPs; this jump is stored as a second point but adds
        // nothing to dist, which stays 0.
        fix(31.03, 121, 10f, 5f);
        geo("stop", "");
        JSONObject t = new JSONArray(bridge.geoTracks()).getJSONObject(0);
        assertEquals(2, t.getJSONArray("pts").length());
        assertEquals(0, t.getLong("dist"));
    }

    @Test public void pausedRideWithoutFixesIsSavedAfterTenMinutes() throws Exception {
        geo("start", "man");
        fix(31, 121, 10f, 5f); after(5);
        fix(31 + STEP, 121, 10f, 5f);
        geo("pause", "");
        // After 599 seconds paused no track exists; by 601 seconds the ride has been saved, so the
        // limit falls between the two.
        after(599);
        assertEquals("[]", bridge.geoTracks());
        after(2);
        assertEquals(1, new JSONArray(bridge.geoTracks()).length());
    }

    /**
     * Returns the newest GEO_STATE script, or an empty string if none has arrived, so the contains
     * checks fail instead of throwing.
     */
    private String lastState() {
        return scripts.stream().filter(s -> s.startsWith("window.onGeo&&onGeo(\"com.zentevel.app.GEO_STATE\"")).reduce((a, b) -> b).orElse("");
    }
}
