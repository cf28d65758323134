/*
 * Records rides as GPS tracks from a long-lived foreground service, driven by CMD_* intents and by
 * two internal event sources: a one-second ticker that debounces Bluetooth audio and applies
 * timeouts, and location callbacks that move a phase machine (idle, ready, rec, pause) and append
 * points. The ride in progress lives in one JSONObject that is written to a draft file each second
 * while recording, so onCreate can resume it after a kill. Finished rides are appended to a JSON
 * array file, which other components can read with pullTracks without binding. Every state change
 * is reported as a package-local broadcast whose JSON string is in EXTRA_JSON.
 */
package com.zentevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native GPS track recorder.
 *
 * Runs as a foreground service with a persistent notification, holds a PARTIAL_WAKE_LOCK so the CPU keeps
 * running with the screen off, and persists the ride in progress to disk so a kill can be recovered from.
 *
 * Callers send CMD_* intents and receive ACTION_* broadcasts with a JSON payload in EXTRA_JSON.
 */
public class GeoTrackService extends Service {

  // ===== commands in =====
  public static final String CMD_START  = "com.zentevel.app.geo.START";
  public static final String CMD_STOP   = "com.zentevel.app.geo.STOP";   // end the ride -> save to file
  public static final String CMD_PAUSE  = "com.zentevel.app.geo.PAUSE";
  public static final String CMD_RESUME = "com.zentevel.app.geo.RESUME";
  public static final String CMD_DELETE = "com.zentevel.app.geo.DELETE"; // extra: id
  public static final String CMD_CLEAR  = "com.zentevel.app.geo.CLEAR";
  public static final String CMD_QUERY  = "com.zentevel.app.geo.QUERY";  // push state + last fix
  public static final String CMD_AUTO   = "com.zentevel.app.geo.AUTO";   // extra: on (bool)

  // ===== broadcast out =====
  public static final String ACTION_STATE = "com.zentevel.app.GEO_STATE"; // {phase, btOn, btRaw, btName, auto, trigger, tracking, points, dist, t0, waiting}
  public static final String ACTION_FIX   = "com.zentevel.app.GEO_FIX";   // {hasFix, lat, lng, acc, spd, t, points, dist, waiting, phase}
  public static final String ACTION_SAVED = "com.zentevel.app.GEO_SAVED"; // {saved, id, reason} | {deleted} | {cleared}
  public static final String ACTION_LOG   = "com.zentevel.app.GEO_LOG";   // {t, msg}
  public static final String EXTRA_JSON   = "json";

  /**
   * SharedPreferences name; autoOn and trigger are read back in onCreate, so they outlive service
   * restarts.
   */
  private static final String PREF = "ml_geo_prefs";
  private static final String KEY_AUTO = "auto";
  private static final String KEY_TRIGGER = "trigger"; // "bt" | "man"

  // ===== recording parameters =====
  private static final double MOVE_SPEED    = 2.2;      // m/s ≈ 8 km/h, above this we count as moving
  private static final long   MOVE_MS       = 10_000L;  // sustained movement before auto-start
  private static final long   STOP_MS       = 30_000L;  // sustained stillness before auto-pause
  private static final long   RESUME_MS     = 3_000L;   // movement confirmed this short after pause => resume
  private static final float  MAX_ACC       = 80f;      // drop noisy fixes (m)
  private static final long   BT_STABLE_MS  = 12_000L;  // BT audio connected this long before arming
  private static final long   BT_END_MS     = 30_000L;  // BT disconnected this long before ending the ride

  /**
   * Static and volatile so other components can ask whether an instance is running; it is set only
   * after onCreate finishes its setup and cleared first in onDestroy.
   */
  private static volatile boolean serviceAlive = false;
  public static boolean isAlive() { return serviceAlive; }

  /**
   * Created on the thread that runs onCreate, so the ticker and every state change posted through
   * it run on that thread, the same one that receives location callbacks and commands.
   */
  private final Handler handler = new Handler();
  private LocationManager lm;
  private NotificationManager nm;
  private PowerManager.WakeLock wakeLock;

  // ===== state =====
  private String phase = "idle";          // idle | ready | rec | pause
  private boolean autoOn = false;         // auto record on Bluetooth
  private String trigger = "bt";          // "bt" | "man" (how the current/next ride was started)
  private boolean btRaw = false;          // BT audio connected right now (instant, for UI)
  private boolean btConfirmed = false;    // BT connected for >= BT_STABLE_MS and not disconnected for >= BT_END_MS
  /**
   * Start times of the current unbroken run of connected or disconnected ticks; 0 means no run is
   * being timed.
   */
  private long btOnSince = 0, btOffSince = 0;
  private String btName = "";

  // ===== motion / hysteresis state =====
  private long moveStart = 0;             // when sustained movement started (for auto-start / resume)
  private long stopStart = 0;             // when sustained stillness started (for auto-pause)
  private double lastLat = 0, lastLng = 0;
  private long lastFixT = 0;
  /**
   * Last speed in m/s, or -1 when neither the provider nor the displacement gave one.
   */
  private float lastSpd = -1f;
  private boolean waitingFix = false;     // last fix too poor to store

  // ===== live ride =====
  private JSONObject live = null;         // {id,t0,t1,trigger,pts:[[t,lat,lng,acc],...],dist}
  private double liveDist = 0;

  /**
   * Cleared first in onDestroy so that a ticker run or location fix arriving during teardown
   * returns at once.
   */
  private volatile boolean running = false;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    // Keep the CPU alive with the screen off.
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zentevel:geo_track");
      // Not reference counted, so the single release in onDestroy frees the lock however often
      // acquire was called.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    } catch (Exception ignored) {}

    SharedPreferences sp = getSharedPreferences(PREF, Context.MODE_PRIVATE);
    autoOn  = sp.getBoolean(KEY_AUTO, false);
    trigger = sp.getString(KEY_TRIGGER, "bt");

    // Runs before startForeground so a restored ride already shows as recording in the first
    // notification.
    restoreLive();           // recover a ride the system killed mid-segment
    startForeground(1001, buildNotification()); // run as a foreground service
    startLocating();
    startTicker();

    running = true;
    serviceAlive = true;
    log("服务已启动 · 前台保活 + GPS 采样");
    pushState();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts the sticky service; onCreate has already
    // restored state, so there is nothing to dispatch.
    if (intent == null) return START_STICKY;
    String cmd = intent.getAction();
    // The trigger is read under the extra name "trigger"; a missing or empty value makes cmdStart
    // record the ride as "man".
    if (CMD_START.equals(cmd))        cmdStart(intent.getStringExtra(KEY_TRIGGER));
    else if (CMD_STOP.equals(cmd))    cmdStop();
    else if (CMD_PAUSE.equals(cmd))   cmdPause();
    else if (CMD_RESUME.equals(cmd))  cmdResume();
    else if (CMD_DELETE.equals(cmd))  cmdDelete(intent.getStringExtra("id"));
    else if (CMD_CLEAR.equals(cmd))   cmdClear();
    else if (CMD_QUERY.equals(cmd))   { pushState(); pushFix(null); }
    else if (CMD_AUTO.equals(cmd))    cmdSetAuto(intent.getBooleanExtra("on", true));
    return START_STICKY; // sticky: restarted if the system kills us, restore + resume
  }

  @Override public void onDestroy() {
    running = false;
    serviceAlive = false;
    // Writes the draft before listeners and timers are removed, so restoreLive can pick the ride
    // up on the next start.
    if (live != null) saveLiveDraft(); // keep whatever we have for recovery
    try { if (lm != null) lm.removeUpdates(locListener); } catch (Exception ignored) {}
    try { handler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    try { stopForeground(true); } catch (Exception ignored) {}
    super.onDestroy();
  }

  // ===== commands =====
  private void cmdStart(String trig) {
    // The trigger is persisted so a restarted service knows whether a Bluetooth disconnect may end
    // the ride.
    trigger = (trig == null || trig.isEmpty()) ? "man" : trig;
    getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_TRIGGER, trigger).apply();
    // Any ride already in progress is replaced by the new object without being saved to the track
    // list.
    live = newLive(System.currentTimeMillis(), trigger);
    liveDist = 0;
    moveStart = 0; stopStart = 0;
    setPhase("rec");
    log("手动开始记录");
    saveLiveDraft();
    pushState();
  }
  private void cmdStop() {
    // With no ride there is nothing to save; the phase falls back to ready when Bluetooth is
    // confirmed and to idle otherwise, whatever autoOn is.
    if (live == null) { setPhase(btConfirmed ? "ready" : "idle"); pushState(); return; }
    finishLive(true);
  }
  private void cmdPause() {
    // Clearing moveStart means an automatic resume needs a fresh RESUME_MS of movement counted
    // from after the pause.
    if (phase.equals("rec")) { moveStart = 0; setPhase("pause"); pushState(); }
  }
  private void cmdResume() {
    if (phase.equals("pause")) { moveStart = 0; stopStart = 0; setPhase("rec"); pushState(); }
  }
  private void cmdSetAuto(boolean on) {
    autoOn = on;
    getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO, on).apply();
    // Turning auto on only arms when Bluetooth is already confirmed; otherwise tickBluetooth arms
    // later when the link becomes stable.
    if (!on) { if (phase.equals("ready")) setPhase("idle"); }
    else { if (btConfirmed && phase.equals("idle")) setPhase("ready"); }
    log("自动记录：" + (on ? "开" : "关"));
    pushState();
  }
  private void cmdDelete(String id) {
    if (id == null) return;
    try {
      // Deletion rewrites the whole file with every entry whose id differs; if no id matches, the
      // same list is written back and the deleted broadcast is still sent.
      JSONArray arr = readTracks(); JSONArray keep = new JSONArray();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject t = arr.getJSONObject(i);
        if (!id.equals(t.optString("id"))) keep.put(t);
      }
      writeTracks(keep);
      // JSONObject.quote adds the quotes and escapes the id, so any id string yields valid JSON.
      broadcast(ACTION_SAVED, "{\"deleted\":" + JSONObject.quote(id) + "}");
    } catch (Exception e) { log("删除失败：" + e.getMessage()); }
  }
  private void cmdClear() {
    try { writeTracks(new JSONArray()); broadcast(ACTION_SAVED, "{\"cleared\":true}"); log("轨迹已清空"); }
    catch (Exception e) { log("清空失败：" + e.getMessage()); }
  }

  // ===== phase machine =====
  private void setPhase(String p) {
    // A repeated phase is ignored, so no duplicate state broadcast and no notification rebuild.
    if (!phase.equals(p)) {
      phase = p;
      // Entering ready clears both timers so movement measured in an earlier phase cannot count
      // toward the MOVE_MS auto-start.
      if (p.equals("ready")) { moveStart = 0; stopStart = 0; }
      pushState();
      // Calling startForeground again with the same id 1001 replaces the notification text; it is
      // rebuilt only here, so while recording it keeps the distance and point count from when rec
      // was entered.
      try { startForeground(1001, buildNotification()); } catch (Exception ignored) {}
    }
  }

  // ===== periodic tick: bluetooth evaluation + timed transitions =====
  private void startTicker() {
    // The runnable posts itself again one second later, giving roughly 1 Hz debouncing and draft
    // saves until running turns false.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (!running) return;
        try {
          tickBluetooth();
          tickTimeout();
          // Periodically persist the live draft so a SIGKILL loses seconds, not the ride.
          if (live != null && phase.equals("rec")) saveLiveDraft();
        } catch (Exception ignored) {}
        // The reschedule sits outside the try, so an exception in one tick never stops the loop.
        handler.postDelayed(this, 1000);
      }
    }, 1000);
  }

  /** Debounced Bluetooth audio detection from the audio routing flags and the list of output devices.
   *  Requires a stable connection before arming and a sustained disconnect before ending the ride. */
  private void tickBluetooth() {
    // Two sources are checked and either one marks the link as connected; a product name from the
    // device list replaces the generic label.
    boolean raw = false; String name = "";
    AudioManager am = null;
    try { am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); } catch (Exception ignored) {}
    if (am != null) {
      try {
        if (am.isBluetoothA2dpOn() || am.isBluetoothScoOn()) { raw = true; name = "蓝牙音频"; }
      } catch (Exception ignored) {}
      try {
        // Only the first Bluetooth A2DP or SCO output is used for the name, then the loop breaks.
        AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devs != null) {
          for (AudioDeviceInfo d : devs) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
              try { CharSequence pn = d.getProductName(); if (pn != null && pn.length() > 0) name = pn.toString(); } catch (Exception ignored) {}
              raw = true;
              break;
            }
          }
        }
      } catch (Exception ignored) {}
    }
    btRaw = raw;
    btName = name;

    long now = System.currentTimeMillis();
    if (raw) {
      btOffSince = 0;
      // Any off tick resets btOnSince, so stability is timed from the latest reconnect: off at 5 s
      // and back on at 6 s confirms at 18 s, not 12 s.
      if (btOnSince == 0) btOnSince = now;
      // Promote after the link is stable for BT_STABLE_MS.
      if (!btConfirmed && (now - btOnSince) >= BT_STABLE_MS) {
        btConfirmed = true;
        if (autoOn && phase.equals("idle")) setPhase("ready");
        pushState();
      }
    } else {
      // Symmetric to the on side: one connected tick clears btOffSince, so BT_END_MS needs 30
      // unbroken seconds without audio.
      btOnSince = 0;
      if (btOffSince == 0) btOffSince = now;
      // End the ride only after BT has been gone for BT_END_MS.
      if (btConfirmed && (now - btOffSince) >= BT_END_MS) {
        btConfirmed = false; btOffSince = 0;
        // Only rides begun with trigger "bt" end on disconnect; a manual ride continues and only
        // leaves Bluetooth marked unconfirmed.
        if (live != null && "bt".equals(trigger)) { finishLive(true); log("蓝牙断开 " + (BT_END_MS / 1000) + " 秒，已保存"); }
        else if (phase.equals("ready")) setPhase("idle");
        pushState();
      }
    }
  }

  /** No fix for 10 min while paused => give up the ride (saves what we have). */
  private void tickTimeout() {
    long now = System.currentTimeMillis();
    // lastFixT advances on every fix, accurate or not, so this fires only after fixes stop
    // arriving entirely for more than 600000 ms while paused.
    if (phase.equals("pause") && lastFixT > 0 && (now - lastFixT) > 10 * 60 * 1000 && live != null) {
      finishLive(true);
    }
  }

  // ===== GPS acquisition =====
  private void startLocating() {
    try {
      lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) { log("无法获取定位服务"); return; }
      boolean gps = false, net = false;
      try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
      try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
      try {
        // GPS asks for updates every 2 s or 3 m and network every 3 s or 10 m; both feed the same
        // listener, so fixes from the two providers interleave in onFix.
        if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, locListener);
        if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locListener);
        // Nothing retries later; onProviderEnabled only logs, so enabling location afterwards has
        // no effect until the service is created again.
        if (!gps && !net) { log("GPS 和网络定位都关闭，请在系统设置里打开定位"); return; }
        log("定位已启动 · GPS=" + gps + " 网络=" + net);
      } catch (SecurityException se) { log("定位权限未授予：" + se.getMessage()); }
    } catch (SecurityException se) { log("定位权限未授予：" + se.getMessage()); }
    catch (Exception e) { log("定位启动失败：" + e.getMessage()); }
  }

  private final LocationListener locListener = new LocationListener() {
    @Override public void onLocationChanged(Location loc) { onFix(loc); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) { log("定位已开启：" + provider); }
    @Override public void onProviderDisabled(String provider) { log("定位已关闭：" + provider); }
  };

  /**
   * Every fix updates the last-known position and speed, advances the phase machine through its
   * movement timers, then stores a point only while recording, moving and accurate enough.
   */
  private void onFix(Location loc) {
    if (loc == null || !running) return;
    double lat = loc.getLatitude(), lng = loc.getLongitude();
    float acc = loc.getAccuracy();
    long t = System.currentTimeMillis();
    float spd = loc.hasSpeed() ? loc.getSpeed() : -1f;
    // A provider speed of exactly MOVE_SPEED counts as moving; without a provider speed, moving
    // stays false unless the displacement check below sets it.
    boolean moving = spd >= MOVE_SPEED;
    // No speed from the provider — derive it from displacement instead.
    if (spd < 0 && lastFixT > 0) {
      // dt uses whole seconds, so fixes 900 ms apart give 0 and keep spd at -1; fixes 4 s apart
      // and 20 m apart give 5 m/s, which is moving.
      long dt = (t - lastFixT) / 1000; if (dt > 0 && dt < 10) { double d = dist(lastLat, lastLng, lat, lng); spd = (float)(d / dt); moving = spd >= MOVE_SPEED; }
    }
    lastLat = lat; lastLng = lng; lastSpd = spd; lastFixT = t;

    // auto-arm on sustained movement once BT is confirmed
    if (phase.equals("ready")) {
      // A ride that already exists is kept; otherwise the new one is stamped with this fix time
      // and tagged "bt", and the trigger is set and persisted as cmdStart does, so a Bluetooth
      // disconnect ends it. Example: moving fixes at 0, 2, 4 and onward reach 10 s and switch to rec.
      if (moving) { if (moveStart == 0) moveStart = t; if (t - moveStart >= MOVE_MS) { if (live == null) { trigger = "bt"; getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_TRIGGER, trigger).apply(); live = newLive(t, trigger); liveDist = 0; log("检测到骑行，自动开始记录"); } moveStart = 0; stopStart = 0; setPhase("rec"); } }
    } else if (phase.equals("pause")) {
      // Movement at 0 s and then at 3 s is enough to resume; a still fix in between resets the
      // count through the line below.
      if (moving) { if (moveStart == 0) moveStart = t; if (t - moveStart >= RESUME_MS) { moveStart = 0; stopStart = 0; setPhase("rec"); log("继续记录"); } }
    } else if (phase.equals("rec")) {
      // Points are not stored while stopped, so the last stored point stays in place while the 30
      // s are counted.
      if (!moving) { if (stopStart == 0) stopStart = t; if (t - stopStart >= STOP_MS) { moveStart = 0; setPhase("pause"); log("停车 30 秒，轨迹保留"); } }
    }
    // only a contiguous run counts; any lull breaks accumulation
    if (moving) stopStart = 0; else moveStart = 0;

    // store the point
    if (phase.equals("rec") && live != null && moving) {
      // An inaccurate fix is still reported to the UI with waiting set, but it neither stores a
      // point nor adds distance.
      if (acc > MAX_ACC) { waitingFix = true; pushFix(loc); return; }
      waitingFix = false;
      try {
        JSONArray pts = live.getJSONArray("pts");
        if (pts.length() > 0) {
          JSONArray last = pts.getJSONArray(pts.length() - 1);
          long dt = (t - last.getLong(0)) / 1000;
          double d = dist(last.getDouble(1), last.getDouble(2), lat, lng);
          // A fix less than 15 m and less than 10 s after the last stored point is dropped, so
          // stored points are at least 15 m or 10 s apart.
          if (d < 15 && dt < 10) { pushFix(loc); return; } // dedupe jitter
          // A jump of 3000 m or more is stored as a point but adds nothing to the distance.
          if (d < 3000) liveDist += d;                    // reject impossible jumps
        }
        JSONArray pt = new JSONArray(); pt.put(t).put(round6(lat)).put(round6(lng)).put(Math.round(acc));
        pts.put(pt);
        live.put("t1", t); live.put("dist", Math.round(liveDist));
        // Dropping the oldest point leaves liveDist and t0 unchanged, so the distance still
        // includes the part that was removed.
        if (pts.length() > 5000) pts.remove(0); // ~1.4 h @1Hz hard cap, keep tail
      } catch (Exception e) { log("落点失败：" + e.getMessage()); }
    }
    pushFix(loc);
  }

  /**
   * Rounds to six decimals, for example 31.2345678 becomes 31.234568, about 0.1 m of latitude.
   */
  private static double round6(double x) { return Math.round(x * 1e6) / 1e6; }
  /** Haversine, meters. */
  private static double dist(double lat1, double lng1, double lat2, double lng2) {
    double R = 6371000, p = Math.PI / 180;
    double dLat = (lat2 - lat1) * p, dLng = (lng2 - lng1) * p;
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
      + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    // Clamping to 1 stops floating-point rounding from pushing the asin argument past its domain
    // for antipodal points.
    return 2 * R * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  // ===== persistence =====
  private JSONObject newLive(long t0, String trig) {
    JSONObject j = new JSONObject();
    // The id is "g" followed by the start time in milliseconds; t1 of 0 marks a ride with no
    // stored point yet, which finishLive replaces on save.
    try { j.put("id", "g" + t0); j.put("t0", t0); j.put("t1", 0); j.put("trigger", trig); j.put("pts", new JSONArray()); j.put("dist", 0); } catch (Exception ignored) {}
    return j;
  }
  private File liveFile() { return new File(getFilesDir(), "geo_live.json"); }
  private File tracksFile() { return new File(getFilesDir(), "geo_tracks.json"); }

  /**
   * The whole file is overwritten with the current ride on each call; write failures are ignored,
   * so the previous draft stays on disk.
   */
  private void saveLiveDraft() {
    if (live == null) return;
    try (Writer w = new OutputStreamWriter(new FileOutputStream(liveFile()), "UTF-8")) {
      w.write(live.toString());
    } catch (Exception ignored) {}
  }
  private void restoreLive() {
    File f = liveFile();
    if (!f.exists()) return;
    try {
      Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
      StringBuilder sb = new StringBuilder(); char[] buf = new char[4096]; int n;
      while ((n = r.read(buf)) > 0) sb.append(buf, 0, n); r.close();
      JSONObject d = new JSONObject(sb.toString());
      // Age is measured from the ride start t0, not from the last point, so a ride that began over
      // two hours ago is never restored.
      long t0 = d.optLong("t0"); long age = System.currentTimeMillis() - t0;
      // A draft is resumed only if it is recent and has at least two points; otherwise, or if it
      // cannot be parsed, the file is deleted.
      if (age < 2 * 60 * 60 * 1000 && d.optJSONArray("pts") != null && d.getJSONArray("pts").length() >= 2) {
        // The phase is assigned directly rather than through setPhase because no notification has
        // been posted yet at this point in onCreate.
        live = d; liveDist = d.optDouble("dist", 0); phase = "rec"; // resume recording
        log("已恢复上次未保存的轨迹（" + d.getJSONArray("pts").length() + " 点）");
      } else { f.delete(); }
    } catch (Exception e) { f.delete(); }
  }

  private JSONArray readTracks() {
    File f = tracksFile();
    if (!f.exists()) return new JSONArray();
    try {
      Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
      StringBuilder sb = new StringBuilder(); char[] buf = new char[4096]; int n;
      while ((n = r.read(buf)) > 0) sb.append(buf, 0, n); r.close();
      String s = sb.toString().trim();
      // A missing, empty or unparseable file reads as an empty list, so the next write replaces
      // unreadable content.
      return s.isEmpty() ? new JSONArray() : new JSONArray(s);
    } catch (Exception e) { return new JSONArray(); }
  }
  private void writeTracks(JSONArray arr) {
    try (Writer w = new OutputStreamWriter(new FileOutputStream(tracksFile()), "UTF-8")) {
      w.write(arr.toString());
    } catch (Exception e) { log("写轨迹失败：" + e.getMessage()); }
  }

  /** Finalize the live ride into the saved list (or discard). Used by STOP / timeout / BT-off. */
  private void finishLive(boolean save) {
    // Without a ride this only falls back to ready or idle and reports state.
    if (live == null) { setPhase(btConfirmed ? "ready" : "idle"); pushState(); return; }
    // The ride is detached before setPhase so the state broadcast and notification already show
    // that no ride is in progress.
    JSONObject done = live; live = null; liveDist = 0;
    setPhase(btConfirmed ? "ready" : "idle");
    // Removing the draft keeps restoreLive from reviving a ride that has been finalized.
    try { if (liveFile().exists()) liveFile().delete(); } catch (Exception ignored) {}
    if (save) {
      try {
        JSONArray pts = done.getJSONArray("pts");
        // Rides with fewer than two points are discarded; the broadcast then says saved false with
        // a reason.
        if (pts.length() >= 2) {
          if (done.optLong("t1") == 0) done.put("t1", System.currentTimeMillis());
          JSONArray arr = readTracks(); arr.put(done); writeTracks(arr);
          // The id is inserted without escaping; ids made by newLive contain only "g" and digits.
          broadcast(ACTION_SAVED, "{\"saved\":true,\"id\":\"" + done.optString("id") + "\"}");
          log("已保存 · " + pts.length() + " 点");
        } else { broadcast(ACTION_SAVED, "{\"saved\":false,\"reason\":\"点数不足\"}"); log("点数不足，未保存"); }
      } catch (Exception e) { log("保存失败：" + e.getMessage()); }
    }
    pushState();
  }

  // ===== broadcasts out =====
  private void pushState() {
    JSONObject j = new JSONObject();
    try {
      j.put("phase", phase);
      j.put("btOn", btConfirmed);      // debounced connection state
      j.put("btRaw", btRaw);           // instant reading
      j.put("btName", btName);
      j.put("auto", autoOn);
      j.put("trigger", trigger);
      j.put("tracking", live != null);
      // points, dist and t0 report 0 when there is no ride, so listeners cannot tell no ride from
      // a ride with no data from these fields alone.
      j.put("points", live != null ? live.getJSONArray("pts").length() : 0);
      j.put("dist", Math.round(liveDist));
      j.put("t0", live != null ? live.optLong("t0", 0) : 0);
      j.put("waiting", waitingFix);
    } catch (Exception ignored) {}
    broadcast(ACTION_STATE, j.toString());
  }
  private void pushFix(Location loc) {
    JSONObject j = new JSONObject();
    try {
      j.put("hasFix", lastFixT > 0);
      j.put("lat", lastLat); j.put("lng", lastLng);
      // A CMD_QUERY passes null, so acc is 0 there even though lat and lng hold the last fix.
      j.put("acc", Math.round(loc == null ? 0 : loc.getAccuracy()));
      // Converts m/s to km/h with one decimal: 5 m/s gives 180 and then 18.0; the unknown speed -1
      // comes out as -3.6.
      j.put("spd", Math.round(lastSpd * 36f) / 10.0);
      j.put("t", lastFixT);
      j.put("points", live != null ? live.getJSONArray("pts").length() : 0);
      j.put("dist", Math.round(liveDist));
      j.put("waiting", waitingFix);
      j.put("phase", phase);
    } catch (Exception ignored) {}
    broadcast(ACTION_FIX, j.toString());
  }
  private void broadcast(String action, String json) {
    // setPackage limits delivery to receivers in this app.
    try { Intent i = new Intent(action); i.setPackage(getPackageName()); i.putExtra(EXTRA_JSON, json); sendBroadcast(i); } catch (Exception ignored) {}
  }
  private void log(String msg) {
    try {
      JSONObject j = new JSONObject();
      // Only a wall-clock time with no date is attached to log lines.
      j.put("t", new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
      j.put("msg", msg);
      broadcast(ACTION_LOG, j.toString());
    } catch (Exception ignored) {}
  }

  // ===== static: saved track list =====
  /** Reads the saved-track file directly (no service round trip). */
  public static String pullTracks(Context ctx) {
    // Reads the same file name as tracksFile, so the result matches what writeTracks last wrote.
    try {
      File f = new File(ctx.getFilesDir(), "geo_tracks.json");
      if (!f.exists()) return "[]";
      Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
      StringBuilder sb = new StringBuilder(); char[] buf = new char[4096]; int n;
      while ((n = r.read(buf)) > 0) sb.append(buf, 0, n); r.close();
      // Returns the untrimmed text when it has content, and "[]" when the file is missing, blank
      // or unreadable.
      return sb.toString().trim().isEmpty() ? "[]" : sb.toString();
    } catch (Exception e) { return "[]"; }
  }

  // ===== foreground notification =====
  private Notification buildNotification() {
    Intent open = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases; FLAG_UPDATE_CURRENT
    // reuses the same request code 0 each time.
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String text, title; int pts = 0;
    try { if (live != null) pts = live.getJSONArray("pts").length(); } catch (Exception ignored) {}
    if (phase.equals("rec")) { text = geoDistText(liveDist) + " · " + pts + " 个点"; title = "正在记录骑行轨迹"; }
    else if (phase.equals("pause")) { text = "停车中，恢复移动会自动续记"; title = "轨迹已暂停"; }
    else if (phase.equals("ready")) { text = btConfirmed ? "蓝牙已连接，骑出去自动记录" : "等待蓝牙耳机连接"; title = "骑行记录待命"; }
    else { text = "连上蓝牙耳机后自动就绪"; title = "骑行记录待机"; }
    // From Android O a channel is required; creating it again with the same id on each rebuild
    // updates its name and description.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel("geo_track", "骑行轨迹记录", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("锁屏后持续记录手机 GPS 轨迹");
      nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.createNotificationChannel(ch);
      return new Notification.Builder(this, "geo_track")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(title).setContentText(text)
        .setContentIntent(pi).setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE).build();
    }
    return new Notification.Builder(this)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title).setContentText(text)
      .setContentIntent(pi).setOngoing(true).build();
  }
  /**
   * Uses two decimals from 1000 m upward: 1234.5 shows "1.23 km" and 987.4 shows "987 m".
   */
  private static String geoDistText(double m) { return m >= 1000 ? String.format(Locale.CHINA, "%.2f km", m / 1000) : Math.round(m) + " m"; }
}
