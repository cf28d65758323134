/*
 * Plays a dashcam recording from one of three sources, chosen in onCreate: a local file, a device
 * path that is first downloaded to app storage, or a direct URL. buildUi creates every view in
 * code, stacked as a FrameLayout: the video, then the top and bottom control bars, then a fetch
 * progress panel that can shrink to a small pill. A background thread downloads the file through
 * DeviceFileClient and posts progress to the main-thread Handler; on success play() hands the file
 * to the VideoView. The volatile stopped flag is the only way the fetch thread is told to stop.
 * Playback state is kept in the bars through the prepared, error and completion listeners, plus a
 * scrubber refresh every 500 ms while the video plays.
 */
package com.zentevel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DvrPlayerActivity extends Activity {
  /**
   * url, filePath and path are the three possible sources; filePath wins over path, and path wins
   * over url. stopped is volatile because the download thread reads it through CancelSignal and in
   * its final posted callback.
   */
  private String url, filePath, path, title, host; private int port; private volatile boolean stopped = false;
  private TextView btnBack, tvTitle, btnShare, btnRotate, tvCur, tvDur, tvPlay, fTip, fPct, btnCancel, btnMin;
  /**
   * dest is where startFetch saves the download; replay and shareCurrent reuse it once it exists.
   */
  private SeekBar seek; private ProgressBar fBar; private LinearLayout topBar, bottomBar; private FrameLayout fetchLayer, pill; private VideoView video; private File dest;
  /**
   * orientMode cycles through 0, 1 and 2, matching the branches of cycleOrientation. dragging is
   * true while the user holds the seek thumb.
   */
  private int orientMode = 0; private boolean dragging = false;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable hideTask = new Runnable() { public void run() { hideBars(); } };
  /**
   * Reschedules itself through tick() while the video plays, and stops once it is paused or done
   * (togglePlay starts it again). While dragging it leaves the seek bar and time labels alone, so
   * they don't fight the user's thumb position. The try/catch absorbs VideoView calls made before
   * the player is ready.
   */
  private final Runnable tickTask = new Runnable() { public void run() { try {
    if (!dragging && video != null && video.getDuration() > 0) { seek.setMax(video.getDuration()); seek.setProgress(video.getCurrentPosition()); tvCur.setText(fmt(video.getCurrentPosition())); tvDur.setText(fmt(video.getDuration())); }
    if (video != null && video.isPlaying()) { setPlayGlyph(true); tick(); }
  } catch (Exception e) {} } };
  /**
   * With no usable source at all, the activity finishes right after building its views.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b); requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
    // The port falls back to DEFAULT_PORT when the extra is missing. Missing host and title get fixed
    // fallbacks on the next line.
    url = getIntent().getStringExtra("url"); filePath = getIntent().getStringExtra("file"); path = getIntent().getStringExtra("path"); title = getIntent().getStringExtra("title"); host = getIntent().getStringExtra("host"); port = getIntent().getIntExtra("port", DeviceFileClient.DEFAULT_PORT);
    if (host == null || host.isEmpty()) host = DeviceFileClient.DEFAULT_HOST; if (title == null || title.isEmpty()) title = "录像回放";
    buildUi();
    if (filePath != null && !filePath.isEmpty()) play(filePath);
    else if (path != null && !path.isEmpty()) startFetch();
    else if (url != null && !url.isEmpty()) playUrlDirect(); else finish();
  }
  /**
   * ARGB colours shared by the drawables below. The primary pill uses the same accent as C_ACC
   * with a lower alpha byte.
   */
  private static final int C_GLASS = 0x8A11141A, C_GLASS2 = 0x66181C24, C_STROKE = 0x33FFFFFF, C_TXT = 0xFFE8EAED, C_SUB = 0xFF9AA0AA, C_ACC = 0xFFFF5A3C;
  /**
   * Converts dp to whole pixels by rounding; at density 3.0, dp(0.8f) gives 2.4, which rounds to
   * 2.
   */
  private int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }
  private GradientDrawable glass(int fill, float r) { GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE); d.setColor(fill); d.setCornerRadius(dp(r)); d.setStroke(dp(0.8f), C_STROKE); return d; }
  /**
   * Gives a square view of size dp with an oval glass background. It carries LinearLayout params,
   * so the caller must add it to a LinearLayout; btnRotate casts these params back to
   * LinearLayout.LayoutParams.
   */
  private TextView circleBtn(String label, int size, int ts, int color) { TextView t = new TextView(this); t.setText(label); t.setTextColor(color); t.setTextSize(ts); t.setGravity(Gravity.CENTER); GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(C_GLASS); d.setStroke(dp(0.8f), C_STROKE); t.setBackground(d); t.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size))); t.setClickable(true); return t; }
  private TextView pillBtn(String label, boolean primary) { TextView t = new TextView(this); t.setText(label); t.setTextColor(primary ? 0xFFFFFFFF : C_TXT); t.setTextSize(12.5f); t.setGravity(Gravity.CENTER); t.setPadding(dp(18), dp(10), dp(18), dp(10)); t.setBackground(glass(primary ? 0xCCFF5A3C : C_GLASS2, 14f)); t.setClickable(true); return t; }
  private FrameLayout.LayoutParams centerWrap() { FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); l.gravity = Gravity.CENTER; return l; }
  /**
   * Order of addView is drawing order: video at the bottom, then topBar, bottomBar, fetchLayer,
   * and pill on top. fetchLayer starts visible, so it covers the video until play() or onPrepared
   * hides it.
   */
  private void buildUi() {
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);
    video = new VideoView(this); FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); vlp.gravity = Gravity.CENTER; root.addView(video, vlp);
    topBar = new LinearLayout(this); topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setPadding(dp(12), dp(10), dp(12), dp(6));
    btnBack = circleBtn("‹", 38, 24, C_TXT); btnBack.setOnClickListener(new OnClickListener() { public void onClick(View v) { closeUp(); } }); topBar.addView(btnBack);
    tvTitle = new TextView(this); tvTitle.setText(title); tvTitle.setTextColor(C_TXT); tvTitle.setTextSize(13.5f); tvTitle.setSingleLine(true); tvTitle.setEllipsize(TextUtils.TruncateAt.END); tvTitle.setPadding(dp(12), 0, dp(12), 0);
    LinearLayout.LayoutParams tpLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); tvTitle.setLayoutParams(tpLp); topBar.addView(tvTitle);
    btnShare = circleBtn("↗", 38, 17, C_TXT); btnShare.setOnClickListener(new OnClickListener() { public void onClick(View v) { shareCurrent(); } }); topBar.addView(btnShare);
    // Adjusts the params created by circleBtn in place to add an 8dp left gap from the share
    // button.
    btnRotate = circleBtn("⤢", 38, 16, C_TXT); LinearLayout.LayoutParams rotLp = (LinearLayout.LayoutParams) btnRotate.getLayoutParams(); rotLp.setMargins(dp(8), 0, 0, 0); btnRotate.setLayoutParams(rotLp); btnRotate.setOnClickListener(new OnClickListener() { public void onClick(View v) { cycleOrientation(); } }); topBar.addView(btnRotate);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tlp.gravity = Gravity.TOP; root.addView(topBar, tlp);
    bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.HORIZONTAL); bottomBar.setGravity(Gravity.CENTER_VERTICAL); bottomBar.setPadding(dp(10), dp(8), dp(14), dp(8)); bottomBar.setBackground(glass(C_GLASS, 22f));
    tvPlay = circleBtn("▶", 36, 14, 0xFFFFFFFF); GradientDrawable acc = new GradientDrawable(); acc.setShape(GradientDrawable.OVAL); acc.setColor(C_ACC); tvPlay.setBackground(acc);
    tvPlay.setOnClickListener(new OnClickListener() { public void onClick(View v) { togglePlay(); } }); bottomBar.addView(tvPlay);
    tvCur = timeLabel(); LinearLayout.LayoutParams curLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); curLp.setMargins(dp(10), 0, dp(4), 0); tvCur.setLayoutParams(curLp); bottomBar.addView(tvCur);
    seek = new SeekBar(this); LinearLayout.LayoutParams skLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); skLp.setMargins(dp(4), 0, dp(4), 0); seek.setLayoutParams(skLp);
    seek.setProgressTintList(ColorStateList.valueOf(C_ACC)); seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x40FFFFFF)); seek.setThumbTintList(ColorStateList.valueOf(C_ACC)); seek.setPadding(dp(4), 0, dp(4), 0);
    // While the thumb is being dragged, only the current-time label follows it. The actual seek
    // happens once, on release, and tick() then refreshes from the player's real position.
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar b, int p, boolean f) { if (f) tvCur.setText(fmt(p)); }
      public void onStartTrackingTouch(SeekBar b) { dragging = true; }
      public void onStopTrackingTouch(SeekBar b) { dragging = false; try { video.seekTo(b.getProgress()); } catch (Exception e) {} tick(); } });
    bottomBar.addView(seek);
    tvDur = timeLabel(); LinearLayout.LayoutParams durLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); durLp.setMargins(dp(4), 0, 0, 0); tvDur.setLayoutParams(durLp); bottomBar.addView(tvDur);
    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); blp.gravity = Gravity.BOTTOM; blp.setMargins(dp(12), 0, dp(12), dp(14)); root.addView(bottomBar, blp);
    fetchLayer = new FrameLayout(this); fetchLayer.setBackgroundColor(0x66000000);
    LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(20), dp(18), dp(20), dp(16)); panel.setBackground(glass(0xD9181C24, 20f)); panel.setMinimumWidth(dp(240));
    fTip = new TextView(this); fTip.setText("正在从记录仪取回这段录像"); fTip.setTextColor(C_TXT); fTip.setTextSize(14f); fTip.setGravity(Gravity.CENTER); panel.addView(fTip);
    TextView fSub = new TextView(this); fSub.setText("取回后自动播放 · 保持连着车机热点"); fSub.setTextColor(C_SUB); fSub.setTextSize(11.5f); fSub.setGravity(Gravity.CENTER); fSub.setPadding(0, dp(6), 0, dp(14)); panel.addView(fSub);
    fBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); fBar.setMax(100); fBar.setProgressTintList(ColorStateList.valueOf(C_ACC)); fBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF)); LinearLayout.LayoutParams fbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)); fBar.setLayoutParams(fbLp); panel.addView(fBar);
    fPct = new TextView(this); fPct.setText("0%"); fPct.setTextColor(C_SUB); fPct.setTextSize(12f); fPct.setGravity(Gravity.CENTER); fPct.setPadding(0, dp(8), 0, dp(14)); panel.addView(fPct);
    LinearLayout fBtnRow = new LinearLayout(this); fBtnRow.setOrientation(LinearLayout.HORIZONTAL); fBtnRow.setGravity(Gravity.CENTER);
    // Setting stopped before finish() makes the download thread's CancelSignal report
    // cancellation, and makes its final callback return without playing.
    btnCancel = pillBtn("取消", false); btnCancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { stopped = true; finish(); } }); fBtnRow.addView(btnCancel);
    btnMin = pillBtn("最小化", true); LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); mLp.setMargins(dp(10), 0, 0, 0); btnMin.setLayoutParams(mLp);
    btnMin.setOnClickListener(new OnClickListener() { public void onClick(View v) { minimizeFetch(); } }); fBtnRow.addView(btnMin); panel.addView(fBtnRow);
    fetchLayer.addView(panel, centerWrap()); root.addView(fetchLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The pill holds exactly one child TextView at index 0, and setPillText relies on that. The
    // 82dp bottom margin places it above the bottom bar.
    pill = new FrameLayout(this); pill.setVisibility(View.GONE); TextView pillTv = pillBtn("取回 0% · 点开", false); pillTv.setOnClickListener(new OnClickListener() { public void onClick(View v) { restoreFetch(); } }); FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); plp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; plp.setMargins(0, 0, 0, dp(82)); pill.addView(pillTv); root.addView(pill, plp);
    setContentView(root);
    // Called once the VideoView has prepared the source. It hides both fetch overlays, takes the
    // duration for the seek bar when it is positive, starts playback and starts the auto-hide and
    // tick timers.
    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer mp) { fetchLayer.setVisibility(View.GONE); pill.setVisibility(View.GONE); video.setVisibility(View.VISIBLE); mp.setLooping(false); int d = 0; try { d = video.getDuration(); } catch (Exception e) {} if (d > 0) { seek.setMax(d); tvDur.setText(fmt(d)); } fBar.setProgress(100); video.start(); setPlayGlyph(true); showBars(); tick(); } });
    // Turns the fetch panel into an error screen showing both MediaPlayer codes. The buttons are
    // rewired to exit or replay, and the progress bar is hidden until replay restores it.
    // Returning true marks the error as handled by this listener.
    video.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mp, int w, int ex) { setPlayGlyph(false); fetchLayer.setVisibility(View.VISIBLE); pill.setVisibility(View.GONE); fTip.setText("这段解不开（" + w + "/" + ex + "）"); fPct.setText("本机解码器可能不吃这个 .ts，可以先下载再分享"); fBar.setVisibility(View.GONE); btnCancel.setText("退出"); btnCancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { finish(); } }); btnMin.setText("重试"); btnMin.setOnClickListener(new OnClickListener() { public void onClick(View v) { replay(); } }); return true; } });
    // After playback ends, the glyph returns to play and the bars stay reachable. A later start
    // from togglePlay restarts from the player's current position.
    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { setPlayGlyph(false); showBars(); } });
    // A finger lift toggles the bars; while the fetch panel is up it always shows them. Returning
    // false lets the VideoView keep handling the touch itself.
    View.OnTouchListener revealTap = new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) { if (e.getAction() == MotionEvent.ACTION_UP) { if (bottomBar.getVisibility() == View.VISIBLE && !fetchVisible()) hideBars(); else showBars(); } return false; } };
    video.setOnTouchListener(revealTap);
  }
  private boolean fetchVisible() { return fetchLayer != null && fetchLayer.getVisibility() == View.VISIBLE; }
  private TextView timeLabel() { TextView t = new TextView(this); t.setText("0:00"); t.setTextColor(C_SUB); t.setTextSize(11.5f); t.setSingleLine(true); t.setGravity(Gravity.CENTER); return t; }
  private void setPlayGlyph(boolean playing) { if (tvPlay != null) tvPlay.setText(playing ? "⏸" : "▶"); }
  /**
   * Cancels any pending hide and re-arms the 4 s auto-hide, except while the fetch panel is
   * visible, so the bars stay during a download.
   */
  private void showBars() { if (topBar == null) return; topBar.animate().alpha(1f).setDuration(160).start(); bottomBar.animate().alpha(1f).setDuration(160).start(); topBar.setVisibility(View.VISIBLE); bottomBar.setVisibility(View.VISIBLE); ui.removeCallbacks(hideTask); if (!fetchVisible()) ui.postDelayed(hideTask, 4000); }
  /**
   * Fades over 220 ms, then switches to INVISIBLE 20 ms after the fade ends. Both steps are
   * skipped if the fetch panel has appeared in the meantime.
   */
  private void hideBars() { if (fetchVisible()) return; ui.removeCallbacks(hideTask); topBar.animate().alpha(0f).setDuration(220).start(); bottomBar.animate().alpha(0f).setDuration(220).start(); ui.postDelayed(new Runnable() { public void run() { if (fetchVisible()) return; topBar.setVisibility(View.INVISIBLE); bottomBar.setVisibility(View.INVISIBLE); } }, 240); }
  /**
   * Replaces any pending tickTask run with a single run 500 ms from now.
   */
  private void tick() { ui.removeCallbacks(tickTask); ui.postDelayed(tickTask, 500); }
  /**
   * Formats milliseconds as m:ss with whole minutes unbounded: 75000 becomes 1:15 and 5000 becomes
   * 0:05. Negative input clamps to 0:00.
   */
  private String fmt(int ms) { int s = Math.max(0, ms / 1000); return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60); }
  private void togglePlay() { try { if (video.isPlaying()) { video.pause(); setPlayGlyph(false); showBars(); } else { video.start(); setPlayGlyph(true); showBars(); tick(); } } catch (Exception e) {} }
  /**
   * Shows the progress bar again, since the error handler hides it. It then tries the given file,
   * then an already downloaded dest, and only fetches again if neither is available.
   */
  private void replay() { fBar.setVisibility(View.VISIBLE); if (filePath != null && !filePath.isEmpty()) play(filePath); else if (dest != null && dest.exists()) play(dest.getAbsolutePath()); else startFetch(); }
  /**
   * Each press moves to the next mode, wrapping 2 back to 0. Because orientMode starts at 0, the
   * first press locks to portrait, not sensor mode.
   */
  private void cycleOrientation() { orientMode = (orientMode + 1) % 3; if (orientMode == 0) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); toast("跟随手机旋转"); } else if (orientMode == 1) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); toast("锁定竖屏"); } else { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); toast("锁定横屏"); } }
  /**
   * Landscape uses wider side margins (20dp) and a lower bottom margin (10dp). Portrait restores
   * the 12dp sides and 14dp bottom set in buildUi.
   */
  @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); boolean land = c.orientation == Configuration.ORIENTATION_LANDSCAPE; int barH = land ? 10 : 14; if (bottomBar != null) { FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams(); blp.setMargins(dp(land ? 20 : 12), 0, dp(land ? 20 : 12), dp(barH)); bottomBar.setLayoutParams(blp); } if (topBar != null) topBar.setPadding(dp(land ? 16 : 12), dp(land ? 6 : 10), dp(land ? 16 : 12), dp(6)); }
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
  /**
   * Seeds the pill with lastPct so it shows the latest percentage right away, not the text it was
   * built with.
   */
  private void minimizeFetch() { fetchLayer.setVisibility(View.GONE); pill.setVisibility(View.VISIBLE); setPillText(lastPct); }
  private void restoreFetch() { pill.setVisibility(View.GONE); fetchLayer.setVisibility(View.VISIBLE); }
  /**
   * Written only inside the progress runnable posted to ui, so it is read and written on the main
   * thread.
   */
  private int lastPct = 0;
  private void setPillText(int pct) { if (pill != null && pill.getChildCount() > 0) ((TextView) pill.getChildAt(0)).setText("取回 " + pct + "% · 点开"); }
  private void startFetch() {
    // Without a path there is nothing to fetch, so this falls back to the URL source, which
    // finishes the activity if the URL is also empty.
    if (path == null || path.isEmpty()) { playUrlDirect(); return; }
    // Keeps the text after the last slash as the saved file name. A path ending in a slash leaves
    // it empty, so a timestamp-based .ts name is used instead.
    String name = path.substring(path.lastIndexOf('/') + 1); if (name.isEmpty()) name = "dvr_" + System.currentTimeMillis() + ".ts"; dest = new File(dvrDir(), name);
    fetchLayer.setVisibility(View.VISIBLE); pill.setVisibility(View.GONE); video.setVisibility(View.GONE); fBar.setVisibility(View.VISIBLE); fTip.setText("正在取回 " + name); fPct.setText("0%"); fBar.setProgress(0);
    // Rebinds both buttons because an earlier failure or decode error may have turned them into
    // exit and retry.
    btnCancel.setText("取消"); btnCancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { stopped = true; finish(); } }); btnMin.setText("最小化"); btnMin.setOnClickListener(new OnClickListener() { public void onClick(View v) { minimizeFetch(); } });
    // Reports the size of an existing local file in whole megabytes, rounded down; a
    // 5,300,000-byte file shows as 5 MB.
    if (dest.exists() && dest.length() > 0) fPct.setText("发现已取回 " + (dest.length() / (1024 * 1024)) + " MB，接着续");
    // Progress arrives on the fetch thread and is posted to ui. The percentage is done times 100
    // over total, e.g. 30 MB of 120 MB gives 25. An unknown total (zero or less) shows only the
    // downloaded megabytes, and the bar stays at 0. A null or missing result counts as failure and
    // offers a retry.
    new Thread(new Runnable() { public void run() { final File got = DeviceFileClient.downloadFile(new DeviceFileClient.FileEntry(nameOf(), path, "", 0L, -1), dvrDir(), host, port, new DeviceFileClient.ProgressListener() { public void onProgress(final long done, final long total) { ui.post(new Runnable() { public void run() { int pct = total > 0 ? (int) (done * 100 / Math.max(1, total)) : 0; lastPct = pct; fBar.setProgress(pct); fPct.setText(total > 0 ? (pct + "% · " + (done / (1024 * 1024)) + " / " + (total / (1024 * 1024)) + " MB") : ((done / (1024 * 1024)) + " MB")); setPillText(pct); } }); } }, new DeviceFileClient.CancelSignal() { public boolean isCancelled() { return stopped; } }); final boolean ok = (got != null && got.exists()); ui.post(new Runnable() { public void run() { if (stopped) return; if (ok) play(got.getAbsolutePath()); else { fetchLayer.setVisibility(View.VISIBLE); pill.setVisibility(View.GONE); fTip.setText("取回失败"); fPct.setText("可能热点断了，或在别的页面又发起了请求"); btnCancel.setText("退出"); btnCancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { finish(); } }); btnMin.setText("重试"); btnMin.setOnClickListener(new OnClickListener() { public void onClick(View v) { startFetch(); } }); } } }); } }).start();
  }
  /**
   * Same last-segment rule as startFetch, but an empty name falls back to a fixed dvr.ts.
   */
  private String nameOf() { String n = path == null ? "" : path.substring(path.lastIndexOf('/') + 1); return n.isEmpty() ? "dvr.ts" : n; }
  /**
   * Creates the folder under app-specific external storage on first use. The mkdirs result is not
   * checked.
   */
  private File dvrDir() { File d = new File(getExternalFilesDir(null), "S9Pro"); if (!d.exists()) d.mkdirs(); return d; }
  /**
   * setVideoPath only begins preparing; playback starts later in onPrepared or fails in onError.
   * Only exceptions thrown synchronously reach the catch here.
   */
  private void play(String pathOrUrl) { fetchLayer.setVisibility(View.GONE); pill.setVisibility(View.GONE); video.setVisibility(View.VISIBLE); try { video.setVideoPath(pathOrUrl); video.requestFocus(); } catch (Exception e) { fTip.setText("打不开这个文件"); fPct.setText(String.valueOf(e)); fetchLayer.setVisibility(View.VISIBLE); } }
  private void playUrlDirect() { if (url == null || url.isEmpty()) { finish(); return; } fetchLayer.setVisibility(View.GONE); video.setVisibility(View.VISIBLE); try { video.setVideoURI(Uri.parse(url)); video.requestFocus(); } catch (Exception e) { finish(); } }
  /**
   * Shares a copy, not the original, so the file exposed through the content URI lives under the
   * app cache.
   */
  private void shareCurrent() {
    // Prefers the launch file, then a download that exists on disk and was handed to the video. A
    // download still in progress (the video still hidden) is not shared.
    final String p = (filePath != null && !filePath.isEmpty()) ? filePath : ((dest != null && dest.exists() && video.getVisibility() == View.VISIBLE) ? dest.getAbsolutePath() : null);
    if (p == null) { toast(fetchVisible() ? "取回完成后才能分享" : "还没有可分享的文件"); return; }
    final File f = new File(p); if (!f.exists()) { toast("文件不存在"); return; }
    // The copy runs off the main thread because recordings can be large. Both results, the chooser
    // and the failure toast, are posted back to ui.
    new Thread(new Runnable() { public void run() { try {
      File cacheDir = new File(getCacheDir(), "shared"); cacheDir.mkdirs(); File out = new File(cacheDir, f.getName());
      // Copies in 64 KiB chunks until read returns end of stream; both files are closed on failure too.
      try (InputStream in = new FileInputStream(f); OutputStream os = new FileOutputStream(out)) { byte[] buf = new byte[65536]; int rd; while ((rd = in.read(buf)) > 0) os.write(buf, 0, rd); }
      // The file name is URI-encoded so spaces or special characters form a single path segment.
      final Uri uri = Uri.parse("content://" + DocProvider.AUTHORITY + "/" + Uri.encode(out.getName()));
      // The read grant lets the receiving app open the URI without holding a permission of its
      // own. MIME type video/mp2t matches the .ts recordings.
      ui.post(new Runnable() { public void run() { try { Intent sh = new Intent(Intent.ACTION_SEND); sh.setType("video/mp2t"); sh.putExtra(Intent.EXTRA_STREAM, uri); sh.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(sh, "保存或分享")); } catch (Exception e) { toast("没有可用的应用"); } } });
    } catch (Exception e) { ui.post(new Runnable() { public void run() { toast("导出失败"); } }); } }
    }).start();
  }
  /**
   * Sets stopped so a running download is cancelled, then pauses before finishing.
   */
  private void closeUp() { stopped = true; try { if (video != null && video.isPlaying()) video.pause(); } catch (Exception e) {} finish(); }
  @Override public void onBackPressed() { closeUp(); super.onBackPressed(); }
  /**
   * Pauses whenever the activity leaves the foreground and resets the glyph. Playback does not
   * resume on its own when the activity comes back.
   */
  @Override protected void onPause() { super.onPause(); try { if (video != null && video.isPlaying()) video.pause(); } catch (Exception e) {} setPlayGlyph(false); }
  /**
   * Clears every pending ui callback (hide, tick, posted progress) so none runs against a
   * destroyed activity, and sets stopped so the download thread stops and skips its final post.
   */
  @Override protected void onDestroy() { stopped = true; ui.removeCallbacksAndMessages(null); try { if (video != null) video.stopPlayback(); } catch (Exception e) {} super.onDestroy(); }
}
