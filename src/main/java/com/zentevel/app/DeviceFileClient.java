/*
 * Talks HTTP to a camera device over its own Wi-Fi. It fetches status, config and version JSON,
 * finds a file-list endpoint that works, downloads recordings with Range-based resume, grabs file
 * prefixes and thumbnails, and builds a text diagnostic report. Each HTTP helper first takes the
 * single fair permit of connectionSlots and releases it in its finally block, so at most one
 * request runs at a time across the process; a caller that waits too long gets a failure value
 * instead. listFiles leaves the chosen endpoint and raw reply in static fields that
 * buildDiagnosticReport later reads. The Wi-Fi helpers bind the whole process to the camera
 * network so these plain HttpURLConnection calls go over it.
 */
package com.zentevel.app;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFileClient {

    /**
     * buildBaseUrl uses this whenever the host is null or empty; the port has no such fallback.
     */
    public static final String DEFAULT_HOST = "192.168.10.1";
    public static final int DEFAULT_PORT = 8082;
    private static final String USER_AGENT = "NetFox";
    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * The long read timeout applies to downloads, prefix fetches and speed tests; short text
     * requests use READ_TIMEOUT_MS.
     */
    private static final int LONG_READ_TIMEOUT_MS = 45000;

    // 全局串行化所有请求：任何请求都占这一把锁。
    public static final java.util.concurrent.Semaphore connectionSlots =
            new java.util.concurrent.Semaphore(1, true);

    /**
     * A counter rather than a flag, so nested pause/resume pairs balance. resume never drives it
     * below zero, so an extra resume has no effect. Only downloadPrefix checks it.
     */
    private static final java.util.concurrent.atomic.AtomicInteger pauseCount =
            new java.util.concurrent.atomic.AtomicInteger(0);
    public static void pause() { pauseCount.incrementAndGet(); }
    public static void resume() { if (pauseCount.get() > 0) pauseCount.decrementAndGet(); }
    public static boolean isPaused() { return pauseCount.get() > 0; }

    /**
     * Polled between reads and between download rounds. A true result makes the download code stop
     * at its next check and return null or a partial file.
     */
    public interface CancelSignal {
        boolean isCancelled();
    }

    public static String buildBaseUrl(String host, int port) {
        String h = (host == null || host.isEmpty()) ? DEFAULT_HOST : host;
        return "http://" + h + ":" + port;
    }

    /**
     * Plain GET with the normal read timeout; a negative range means no Range header is sent.
     */
    private static HttpURLConnection openGet(String url, long range) throws Exception {
        return openConnection(url, range, READ_TIMEOUT_MS);
    }

    /**
     * Only builds and configures the connection. Nothing is sent until the caller asks for the
     * response code or stream, so callers may still add headers, such as a custom Range, after
     * this returns.
     */
    private static HttpURLConnection openConnection(String url, long range, int readTimeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("User-Agent", USER_AGENT);
        // 每次请求用完即关，不复用连接
        conn.setRequestProperty("Connection", "close");
        // A range of 1048576 produces "Range: bytes=1048576-", asking for everything from that
        // offset to the end.
        if (range >= 0) {
            conn.setRequestProperty("Range", "bytes=" + range + "-");
        }
        return conn;
    }

    /** 抢连接位；等不到 waitSeconds 秒就放弃 */
    private static boolean tryAcquireSlot(long waitSeconds) {
        // Waiting instead of failing at once lets a request queue behind a long download. A false
        // return means the caller never got the permit and must not release it.
        try {
            return connectionSlots.tryAcquire(waitSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // this returns false.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Waits up to 120 s for the permit, then returns the whole body as UTF-8 text. It returns null
     * on any non-200 status, connection error or read failure. Once acquired, the permit is
     * released in finally on every path.
     */
    private static String fetchText(String urlString) {
        if (!tryAcquireSlot(120)) return null;
        HttpURLConnection conn = null;
        try {
            conn = openGet(urlString, -1);
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int len;
            // Reads until read returns -1 at end of stream; the whole body is buffered in memory.
            while ((len = in.read(data)) > 0) {
                buf.write(data, 0, len);
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
            connectionSlots.release();
        }
    }

    /** cmd=2001 */
    public static JSONObject fetchDeviceStatus(String host, int port) {
        // Null means either the request failed or the body was not a JSON object; callers cannot
        // tell which. The two methods below follow the same pattern with different cmd values.
        String json = fetchText(buildBaseUrl(host, port) + "/api/getdeviceinfo/?custom=1&cmd=2001");
        if (json == null) return null;
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    /** cmd=2004 */
    public static JSONObject fetchDeviceConfig(String host, int port) {
        String json = fetchText(buildBaseUrl(host, port) + "/api/getdeviceinfo/?custom=1&cmd=2004");
        if (json == null) return null;
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    /** cmd=3031 */
    public static JSONObject fetchDeviceVersion(String host, int port) {
        String json = fetchText(buildBaseUrl(host, port) + "/api/getdeviceinfo/?custom=1&cmd=3031");
        if (json == null) return null;
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    // 排查用：记下选中的列表接口和设备原样返回，诊断报告里显示
    public static volatile String lastPath = "";
    /** 选中的那次列表响应原样（超过 4000 字符就截断） */
    public static volatile String lastRawResponse = "";
    /**
     * Both counts describe the list chosen by the last listFiles call, and the diagnostic report
     * shows them.
     */
    public static volatile int lastFileCount = 0;
    public static volatile int lastPathHitCount = 0;

    /**
     * Tried in this order. Each attempt is a separate serialized request, so a device that answers
     * none of them costs up to four full request timeouts.
     */
    private static final String[] LIST_PATHS = {
            "/api/getdeviceinfo/?custom=1&cmd=3015",
            "/api/getdeviceinfo/?custom=1&cmd=3015&dir&property=DCIM&format=all",
            "/api/getdeviceinfo/?custom=1&cmd=3015&par=0",
            "/api/getfilelist/?custom=1&cmd=3015",
    };

    /**
     * Tries each endpoint in turn and keeps the parsed list with the most entries that carry a
     * path, stopping early once a reply is good enough. Returns null only if no endpoint produced
     * a list that parses.
     */
    public static List<FileEntry> listFiles(String host, int port) {
        List<FileEntry> best = null;
        int bestHits = -1;
        for (int i = 0; i < LIST_PATHS.length; i++) {
            String reply = fetchText(buildBaseUrl(host, port) + LIST_PATHS[i]);
            if (reply == null) continue;
            List<FileEntry> files = parseFileList(reply);
            if (files == null) continue;
            int withPath = 0;
            for (int j = 0; j < files.size(); j++) {
                if (files.get(j).path != null && !files.get(j).path.isEmpty()) withPath++;
            }
            // 保留第一个解析成功的、或带路径条目更多的接口及其原样响应
            if (best == null || withPath > bestHits) {
                // The comparison is strict greater-than, so a later endpoint must beat the earlier
                // count; a tie keeps the earlier endpoint and its raw reply.
                lastPath = LIST_PATHS[i];
                lastRawResponse = reply.length() > 4000 ? reply.substring(0, 4000) : reply;
                bestHits = withPath;
                best = files;
            }
            // Example: 10 entries with 3 paths gives 6 < 10, so the next endpoint is tried; 10
            // entries with 5 paths gives 10 >= 10 and the loop ends. A list in which no entry has
            // a path never triggers the break.
            if (withPath > 0 && withPath * 2 >= files.size()) break; // 至少一半带路径，不用再试别的接口
        }
        // When nothing parsed, both counts become 0, while lastPath and lastRawResponse keep
        // whatever an earlier call set.
        lastFileCount = best == null ? 0 : best.size();
        lastPathHitCount = bestHits >= 0 ? bestHits : 0;
        return best;
    }



    // ============================================================
    // JSON 列表解析
    // ============================================================
    private static List<FileEntry> parseFileList(String body) {
        // Anything before the first '{' is skipped, so a reply with a text prefix in front of the
        // JSON object still parses.
        if (body == null) return null;
        int i = body.indexOf('{');
        if (i < 0) return null;
        try {
            JSONObject obj = new JSONObject(body.substring(i));
            // The array may be named "List" or "list". Any other shape returns null, which
            // listFiles treats like a failed request.
            JSONArray list = obj.optJSONArray("List");
            if (list == null) list = obj.optJSONArray("list");
            if (list == null) return null;
            List<FileEntry> out = new ArrayList<FileEntry>();
            for (int k = 0; k < list.length(); k++) {
                JSONObject item = list.optJSONObject(k);
                // Non-object array elements are skipped silently, so the result can be shorter
                // than the array.
                if (item == null) continue;
                String name = getStringField(item, "name");
                String path = extractPath(item);
                String time = getStringField(item, "time");
                // A missing size reads as 0 and a missing type as -1. A zero size later makes
                // downloadFile treat the total as unknown.
                long size = item.optLong("size");
                int type = item.optInt("type", -1);
                out.add(new FileEntry(name, path, time, size, type));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    // 依次试原名、全大写、首字母大写；字面 "null" 当空串
    private static String getStringField(JSONObject obj, String key) {
        // Example for "name": tries "name", then "NAME", then "Name"; the first non-empty value
        // wins.
        String v = obj.optString(key, "");
        if (v.isEmpty()) v = obj.optString(key.toUpperCase(), "");
        if (v.isEmpty()) v = obj.optString(Character.toUpperCase(key.charAt(0)) + key.substring(1), "");
        if (v.equals("null")) return "";
        return v;
    }

    /**
     * Returns the first value that passes isMediaPath, normalized to start with '/', or "" when
     * none does. listFiles counts entries with "" as having no path, and downloadFile rejects
     * them.
     */
    private static String extractPath(JSONObject obj) {
        // 先认 "path"，再试常见别名，最后扫所有字段
        String direct = getStringField(obj, "path");
        if (isMediaPath(direct)) return withLeadingSlash(direct);

        // Each alias goes through getStringField, so upper-case and capitalized variants are tried
        // as well.
        String[] keys = {"filepath", "url", "vpath", "src", "file", "p", "vp", "fullpath", "absPath"};
        for (int i = 0; i < keys.length; i++) {
            String v = getStringField(obj, keys[i]);
            if (isMediaPath(v)) return withLeadingSlash(v);
        }
        try {
            java.util.Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String k = iter.next();
                // optString turns non-string values into their string form, so any field may
                // match; the first match in the order keys() yields wins.
                String v = obj.optString(k, "");
                if (isMediaPath(v)) return withLeadingSlash(v);
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Two checks must both pass: a known root prefix, and either a known media extension or a
     * "/mnt/" or "dcim/" segment anywhere. Example: "DCIM/a.mp4" passes; "/x/readme.txt" fails the
     * second check; "mnt/a.ts" passes through its extension.
     */
    private static boolean isMediaPath(String v) {
        if (v == null || v.length() < 4) return false;
        boolean ok = v.startsWith("/") || v.startsWith("mnt/") || v.startsWith("DCIM/") || v.startsWith("storage/");
        if (!ok) return false;
        String lower = v.toLowerCase();
        return lower.endsWith(".ts") || lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.contains("/mnt/") || lower.contains("dcim/");
    }

    /**
     * Lets the result be appended directly to the base URL; for example, "DCIM/a.mp4" becomes
     * "/DCIM/a.mp4".
     */
    private static String withLeadingSlash(String p) {
        return p.startsWith("/") ? p : "/" + p;
    }

    // ============================================================
    // 下载
    // ============================================================
    public interface ProgressListener {
        /**
         * receivedBytes counts the bytes in the file, including any resumed prefix. totalBytes is
         * the current estimate and may be 0 when the size is unknown.
         */
        void onProgress(long receivedBytes, long totalBytes);
    }

    /**
     * 把文件下载到 targetDir 下（文件名取自条目路径），断了就按已落盘的长度用 Range 续传。
     * 最多 200 轮；取消、连续 3 轮没有进展、或两次在已有数据时收到 200 都放弃并返回 null。
     */
    public static File downloadFile(FileEntry entry, File targetDir, String host, int port,
                                    ProgressListener listener, CancelSignal cancel) {
        // Without a path there is no URL to fetch, so null is returned before any directory or
        // file is touched.
        if (entry == null || entry.path == null || entry.path.isEmpty()) return null;
        targetDir.mkdirs();
        File targetFile = new File(targetDir, entry.fileName());

        // With a known size, a file of exactly that length counts as finished and no request is
        // made. A longer file is deleted so the download restarts from zero. With size 0, an
        // existing file is always resumed from its current length.
        if (entry.size > 0 && targetFile.exists()) {
            if (targetFile.length() == entry.size) return targetFile;
            if (targetFile.length() > entry.size) targetFile.delete();
        }

        long total = entry.size > 0 ? entry.size : 0;
        int badRounds = 0;   // 没有进展且续传时收到 200 的次数
        int staleRounds = 0; // 连续没有进展的轮数
        for (int round = 0; round < 200; round++) {
            if (cancel != null && cancel.isCancelled()) return null;
            long before = targetFile.exists() ? targetFile.length() : 0L;

            // r carries the total estimate, the end-of-stream flag and the status code from one
            // connection. total is only updated with positive values, so a failed round keeps the
            // last estimate.
            long[] r = downloadChunk(entry, targetFile, host, port, listener, cancel, total);
            if (r[0] > 0) total = r[0];
            boolean reachedEnd = (r[1] == 1);

            long after = targetFile.exists() ? targetFile.length() : 0L;
            if (cancel != null && cancel.isCancelled()) return null;
            // Example: with total 5,000,000 and the file now holding 5,000,000 bytes, the file is
            // returned even if the stream did not report its end.
            if (total > 0 && after >= total) return targetFile;
            // 大小未知、但这一轮读到了流尾 → 视作整文件取完
            if (total <= 0 && reachedEnd && after > 0) return targetFile;

            // badRounds grows only when a round made no progress and the device answered 200
            // although data was already on disk, meaning the resume offset was not honored.
            if (after > before) { staleRounds = 0; } else { staleRounds++; if (r[2] == 200 && before > 0) badRounds++; }
            if (badRounds >= 2) return null;
            if (staleRounds >= 3) return null;
            // Backs off after each round: 350 ms after progress, then 700 and 1050 ms as stale
            // rounds build up. The third stale round returns before sleeping, so staleRounds is at
            // most 2 here.
            try { Thread.sleep(350 * Math.min(staleRounds + 1, 4)); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null; }
        }
        // Reached only after 200 rounds in which none triggered one of the returns above.
        return null;
    }

    /**
     * 一轮传输：从已落盘的长度起请求 Range，写到文件末尾。
     * r[0] 文件总大小（推算）；
     * r[1] 1=读到了流尾；
     * r[2] 状态码
     */
    private static long[] downloadChunk(FileEntry entry, File targetFile, String host, int port,
                                        ProgressListener listener, CancelSignal cancel, long total) {
        // These defaults are returned when the permit is not obtained or the request fails early:
        // the passed-in total, no end-of-stream flag, and status -1.
        long[] out = new long[]{total, 0, -1};
        if (!tryAcquireSlot(180)) return out;
        FileOutputStream fileOut = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // The file length on disk is the resume offset; nothing else records progress between
            // rounds.
            long existing = targetFile.exists() ? targetFile.length() : 0L;

            conn = openConnection(buildBaseUrl(host, port) + entry.path,
                    existing > 0 ? existing : -1, LONG_READ_TIMEOUT_MS);
            int code = conn.getResponseCode();
            out[2] = code;
            // Any other status, 416 included, leaves the file unchanged and reports only the code.
            if (code != 200 && code != 206) return out;

            // 200 表示整文件从头发，覆盖重写
            if (code == 200) existing = 0;
            // getContentLength returns -1 when the length is unknown or too large for an int,
            // which is why both branches fall back to earlier totals.
            long cl = conn.getContentLength();
            // For 206 the body is only the remainder, so the total is the offset plus the body
            // length: 1,000,000 bytes on disk plus a Content-Length of 4,000,000 gives 5,000,000.
            if (code == 206) out[0] = cl > 0 ? existing + cl : (total > 0 ? total : 0);
            else out[0] = cl > 0 ? cl : total;

            in = conn.getInputStream();
            // The append flag is true only for a resumed 206. After a 200, existing is 0, so the
            // file is truncated.
            fileOut = new FileOutputStream(targetFile, existing > 0);

            byte[] buffer = new byte[65536];
            long written = existing;
            int n;
            int reachedEnd = 0;
            while (true) {
                // Cancelling breaks out without setting the end-of-stream flag, so downloadFile
                // does not treat a cancelled file of unknown size as complete.
                if (cancel != null && cancel.isCancelled()) break;
                n = in.read(buffer);
                // read returning -1 is the only way to set the flag; an exception or a cancel
                // leaves it at 0.
                if (n < 0) { reachedEnd = 1; break; }
                if (n == 0) continue;
                fileOut.write(buffer, 0, n);
                written += n;
                // Called on the downloading thread after every write, so the listener must return
                // quickly and hand off any UI work itself.
                if (listener != null) listener.onProgress(written, out[0]);
            }
            out[1] = reachedEnd;
        } catch (Exception e) {
            // 中途断开：已写入的部分保留，下一轮续传
        } finally {
            // Closing the file stream flushes what was written, so the next round's resume offset
            // matches the bytes actually on disk.
            if (fileOut != null) { try { fileOut.close(); } catch (Exception ignore) {} }
            if (in != null) { try { in.close(); } catch (Exception ignore) {} }
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
            // Released even after an exception, so the next round or another request can take the
            // permit.
            connectionSlots.release();
        }
        return out;
    }

    /**
     * 按顺序把各个片段拼成 targetFile；失败返回 null。
     */
    public static File concatFiles(List<File> parts, File targetFile) {
        // Parts are read in list order and none are deleted. Any failure returns null and may
        // leave targetFile partly written.
        if (parts == null || parts.isEmpty()) return null;
        FileOutputStream out;
        try {
            // Opens without append, so an existing targetFile is truncated first.
            out = new FileOutputStream(targetFile);
        } catch (Exception e) {
            return null;
        }
        try {
            for (File part : parts) {
                // A part that cannot be opened or read aborts the whole join through the outer
                // catch.
                InputStream in = new FileInputStream(part);
                try {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                } finally {
                    try { in.close(); } catch (Exception ignore) {}
                }
            }
            return targetFile;
        } catch (Exception e) {
            return null;
        } finally {
            try { out.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * 只下载文件开头 bytes 个字节到 targetFile，收到任何数据就返回 true。
     * 暂停中或等不到连接位时直接返回 false。
     */
    public static boolean downloadPrefix(String host, int port, String path, int bytes, File targetFile) {
        // The only public method that honors pause(); it also waits at most 60 s for the permit.
        if (isPaused()) return false;
        if (!tryAcquireSlot(60)) return false;

        HttpURLConnection conn = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            conn = openConnection(buildBaseUrl(host, port) + path, -1L, LONG_READ_TIMEOUT_MS);
            // Set after openConnection because passing -1 there skipped the open-ended Range.
            // Example: bytes 65536 asks for "bytes=0-65535".
            conn.setRequestProperty("Range", "bytes=0-" + Math.max(0, bytes - 1));
            int code = conn.getResponseCode();
            // A 200 means the device ignored the Range and is sending the whole file; the loop
            // below still stops after bytes bytes.
            if (code != 200 && code != 206) return false;
            in = conn.getInputStream();
            out = new FileOutputStream(targetFile);
            byte[] buf = new byte[65536];
            long got = 0;
            // Example: with bytes 100, a first read of 65536 writes only 100 bytes and stops.
            // bytes 0 or less skips the loop and returns false.
            while (got < bytes) {
                int n = in.read(buf);
                if (n <= 0) break;
                // The cast cannot lose data because the minimum is at most n, which is an int.
                int wn = (int) Math.min(n, bytes - got);
                out.write(buf, 0, wn);
                got += wn;
            }
            // A short read still counts as success, so targetFile may hold fewer than bytes bytes.
            // On a failure after opening, a partial or empty file may remain.
            return got > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignore) {}
            if (in != null) try { in.close(); } catch (Exception ignore) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
            connectionSlots.release();
        }
    }

    /** 从视频文件取一帧，缩到不超过 maxWidth 宽后存成 JPEG。返回缩略图存没存好 */
    public static boolean saveThumbnail(File videoFile, File thumbFile, int maxWidth) {
        // Rejects a missing or empty file before creating the retriever. A partial file, such as
        // one written by downloadPrefix, is attempted like any other.
        if (videoFile == null || !videoFile.exists() || videoFile.length() <= 0) return false;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        android.graphics.Bitmap frame = null;
        try {
            mmr.setDataSource(videoFile.getAbsolutePath());
            // Time values are in microseconds; the fallback below asks for 200,000 µs.
            frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // 0 取不到就退到 0.2s，再不行取任意帧
            if (frame == null) frame = mmr.getFrameAtTime(200 * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // A negative time lets the retriever pick any representative frame.
            if (frame == null) frame = mmr.getFrameAtTime(-1);
            if (frame == null) return false;
            int w = frame.getWidth(), h = frame.getHeight();
            if (w <= 0 || h <= 0) return false;
            if (w > maxWidth) {
                // The height is scaled in long arithmetic to keep the aspect ratio without int
                // overflow; 1920x1080 with maxWidth 320 gives 1080*320/1920 = 180. Frames no wider
                // than maxWidth are saved at their own size.
                int nh = (int) (((long) h * maxWidth) / w);
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(frame, maxWidth, Math.max(1, nh), true);
                // createScaledBitmap can return the same bitmap, so the original is recycled only
                // when a new one was made.
                if (scaled != frame) { frame.recycle(); frame = scaled; }
            }
            FileOutputStream fos = new FileOutputStream(thumbFile);
            try {
                // Quality 58 on the 0–100 JPEG scale.
                frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 58, fos);
            } finally { try { fos.close(); } catch (Exception ignore) {} }
            // Success is judged from the file on disk, not from the return value of compress.
            return thumbFile.exists() && thumbFile.length() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            // Recycles whichever bitmap frame now holds; the other was already recycled when
            // scaling replaced it. The Throwable catch above also turns decoder errors and
            // out-of-memory errors into false.
            try { if (frame != null) frame.recycle(); } catch (Exception ignore) {}
            try { mmr.release(); } catch (Exception ignore) {}
        }
    }

    // ============================================================
    // 诊断
    // ============================================================
    /**
     * 跑一轮自检并写成文字：1) 列表请求 2) 取一个真实文件连续三次读 512KB 测速。
     */
    public static String buildDiagnosticReport(String host, int port, String samplePath) {
        // Runs listFiles, then three ranged reads of one sample file, and returns a multi-line
        // report. It reads lastPath, lastPathHitCount, lastFileCount and lastRawResponse as left
        // by that listFiles call.
        StringBuilder s = new StringBuilder();
        String base = buildBaseUrl(host, port);
        s.append("地址：").append(base).append('\n');

        // The elapsed time covers every endpoint listFiles tried, including time spent waiting for
        // the connection permit.
        long t1 = System.currentTimeMillis();
        List<FileEntry> files = listFiles(host, port);
        long t2 = System.currentTimeMillis();
        if (files == null) {
            s.append("① 列表请求：失败（网络或地址不对）\n");
        } else {
            s.append("① 列表请求：OK，").append(files.size()).append(" 个文件，耗时 ").append(t2 - t1).append("ms\n");
            s.append("   接口 ").append(lastPath.isEmpty() ? "(无)" : lastPath)
                    .append("，带路径 ").append(lastPathHitCount).append("/").append(lastFileCount).append('\n');
        }

        // When no sample is given, the first listed entry that has a path and is not type 7
        // (labelled as a thumbnail by typeLabel) is used.
        if ((samplePath == null || samplePath.isEmpty()) && files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).type != 7 && files.get(i).path != null && !files.get(i).path.isEmpty()) {
                    samplePath = files.get(i).path;
                    break;
                }
            }
        }
        if (samplePath == null || samplePath.isEmpty()) {
            s.append("② 文件传输：没有可用样本，跳过\n");
            s.append("   设备没给出文件路径（下载/播放都要用它），下面是设备原样返回：\n");
            // With no usable path, the raw reply of the chosen endpoint is shown, flattened to one
            // line and cut to 900 characters.
            s.append(formatRawPreview(lastRawResponse, 900));
            return s.toString();
        }
        s.append("② 样本：").append(samplePath).append('\n');

        // 连读三次 512KB
        int okRounds = 0, lastCode = -1;
        long totalBytes = 0, totalMs = 0;
        for (int round = 0; round < 3; round++) {
            // Each round requests bytes 0 to 524287 of the sample and takes the permit separately,
            // so other requests may run between rounds.
            long[] r = measureSpeed(base + samplePath, 512 * 1024);
            lastCode = (int) r[0];
            totalBytes += r[1];
            totalMs += r[2];
            // A round counts as good if any bytes arrived, even fewer than 512 KB.
            if (r[1] > 0) okRounds++;
        }
        s.append("③ 连续 3 次取 512KB：成功 ").append(okRounds).append("/3，最后状态码 ").append(lastCode).append('\n');
        s.append("④ 共收 ").append(totalBytes / 1024).append(" KB，用时 ").append(totalMs).append("ms");
        // Example: 1,572,864 bytes in 3000 ms gives 1,572,864*1000/3000 = 524,288 B/s, shown as
        // 512 KB/s. The timing includes connection setup.
        if (totalMs > 0) s.append("，速度约 ").append((totalBytes * 1000L / Math.max(1, totalMs)) / 1024).append(" KB/s");
        s.append('\n');
        // The conclusion depends only on whether all three rounds received data.
        s.append(okRounds >= 3
                ? "结论：单次小段读取正常，问题在长连接被设备掐断（会自动续传）"
                : "结论：设备连小段读取都不稳定，检查热点信号/是否连着移动数据");
        return s.toString();
    }

    /**
     * Tabs and line breaks become spaces so the preview stays on one indented line. Longer text is
     * cut at maxChars and marked with an ellipsis.
     */
    private static String formatRawPreview(String raw, int maxChars) {
        if (raw == null || raw.isEmpty()) return "   (没有原始响应)\n";
        String one = raw.replace("\r", " ").replace("\n", " ").replace("\t", " ");
        if (one.length() > maxChars) one = one.substring(0, maxChars) + " …";
        return "   " + one + "\n";
    }

    /**
     * Returns {status code, bytes received, elapsed ms}. A permit timeout returns {-1, 0, 0}, and
     * an error after connecting keeps whatever code and time were reached.
     */
    private static long[] measureSpeed(String urlString, int bytes) {
        long[] r = new long[]{-1, 0, 0};
        if (!tryAcquireSlot(60)) return r;
        HttpURLConnection conn = null;
        InputStream in = null;
        long t0 = System.currentTimeMillis();
        try {
            conn = openConnection(urlString, -1, LONG_READ_TIMEOUT_MS);
            conn.setRequestProperty("Range", "bytes=0-" + (bytes - 1));
            r[0] = conn.getResponseCode();
            if (r[0] != 200 && r[0] != 206) return r;
            in = conn.getInputStream();
            byte[] buf = new byte[32768];
            long got = 0;
            int n;
            // Bytes are counted and discarded, capped at the requested amount even if the device
            // sends more.
            while (got < bytes && (n = in.read(buf)) > 0) {
                got += Math.min(n, bytes - got);
            }
            r[1] = got;
        } catch (Exception ignore) {
        } finally {
            // Measured in finally so failed attempts still report how long they took.
            r[2] = System.currentTimeMillis() - t0;
            if (in != null) try { in.close(); } catch (Exception ignore) {}
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
            connectionSlots.release();
        }
        return r;
    }

    // ============================================================
    // 手机连摄像头 Wi-Fi
    // ============================================================
    private static ConnectivityManager getConnectivityManager(Context ctx) {
        // Any failure to obtain the service becomes null, which every caller treats as a failure
        // result.
        try {
            return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) { return null; }
    }

    /**
     * 把当前进程的网络流量绑定到第一块带 Wi-Fi 传输的网络上。
     * 返回是否绑定成功（找不到 Wi-Fi 网络 → false）。
     */
    public static boolean bindToWifiNetwork(Context ctx) {
        // Binds to the first Wi-Fi network in getAllNetworks order. From then on, sockets the
        // process opens, including every request above, use that network until unbindNetwork.
        ConnectivityManager cm = getConnectivityManager(ctx);
        if (cm == null) return false;
        try {
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return cm.bindProcessToNetwork(n);
                }
            }
        } catch (Exception ignore) { }
        return false;
    }

    /** The request filed by the last connectToWifi; the next call releases it before filing its own. */
    private static ConnectivityManager.NetworkCallback wifiRequest;

    /**
     * Requires Android 10 or later and returns true once the request is filed, not when the
     * network is joined. The process is bound only later, in onAvailable on the connectivity
     * callback, so requests made before that may not reach the device.
     */
    public static boolean connectToWifi(Context ctx, String ssid, String password) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return false;
        ConnectivityManager cm = getConnectivityManager(ctx);
        if (cm == null) return false;
        try {
            WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // Without a password the specifier describes an open network; with one, a WPA2
            // passphrase is set.
            if (password != null && !password.isEmpty()) b.setWpa2Passphrase(password);
            // Removing the internet capability lets a local network without internet access
            // satisfy the request.
            NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(b.build()).build();
            if (wifiRequest != null) try { cm.unregisterNetworkCallback(wifiRequest); } catch (Exception ignore) { }
            wifiRequest = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    try { cm.bindProcessToNetwork(network); } catch (Exception ignore) { }
                }
            };
            cm.requestNetwork(req, wifiRequest);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Passing null to bindProcessToNetwork clears the binding, so traffic follows the system
     * default network again.
     */
    public static void unbindNetwork(Context ctx) {
        ConnectivityManager cm = getConnectivityManager(ctx);
        if (cm == null) return;
        try { cm.bindProcessToNetwork(null); } catch (Exception ignore) { }
    }

    /**
     * 取当前 Wi-Fi 的 SSID（去掉引号）。
     * Android 10+：逐个网络看 TRANSPORT_WIFI，从其 WifiInfo 取；
     * 更低版本：WifiManager.getConnectionInfo()。
     * 取不到返回 null。
     */
    public static String getCurrentSsid(Context ctx) {
        // Any exception, including a missing permission, yields null.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ConnectivityManager cm = getConnectivityManager(ctx);
                if (cm == null) return null;
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
                    // Returns from the first Wi-Fi network that exposes a WifiInfo with a non-null
                    // SSID.
                    WifiInfo info = (WifiInfo) caps.getTransportInfo();
                    if (info != null && info.getSSID() != null) {
                        return stripQuotes(info.getSSID());
                    }
                }
                return null;
            } else {
                WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return null;
                WifiInfo info = wm.getConnectionInfo();
                if (info == null) return null;
                return stripQuotes(info.getSSID());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: "\"Cam\"" becomes "Cam". The length check leaves a bare pair of quotes unchanged,
     * and unquoted names pass through as they are.
     */
    private static String stripQuotes(String s) {
        if (s == null) return null;
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 2) return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * 活动网络是否为已连接的 Wi-Fi。
     */
    public static boolean isOnWifi(Context ctx) {
        // Looks only at the active default network, unlike getCurrentSsid, which scans every
        // network.
        try {
            ConnectivityManager cm = getConnectivityManager(ctx);
            if (cm == null) return false;
            android.net.NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected()
                    && active.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plain mutable holder filled by parseFileList. path is "" when no media path was found; size
     * 0 or type -1 means the device omitted that field.
     */
    public static class FileEntry {
        public String name;
        public String path;
        public String time;
        public long size;
        public int type;

        public FileEntry(String name, String path, String time, long size, int type) {
            this.name = name;
            this.path = path;
            this.time = time;
            this.size = size;
            this.type = type;
        }

        /**
         * Unknown codes, including -1 for a missing type, all map to the same fallback label.
         */
        public String typeLabel() {
            switch (type) {
                case 0: return "前路";
                case 1: return "后路";
                case 5: return "事件";
                case 7: return "缩略";
                case 6: return "照片";
                default: return "其他";
            }
        }

        /**
         * Example: path "/DCIM/a.ts" gives "a.ts". A path ending in '/' or with no '/' falls back
         * to the last segment of name, and ".", ".." or nothing yields "unknown", so the result
         * never names the current or parent directory.
         */
        public String fileName() {
            int slash = path == null ? -1 : path.lastIndexOf('/');
            String n = (slash >= 0) ? path.substring(slash + 1) : "";
            if (n.isEmpty()) n = lastSegment(name);
            if (n == null || n.isEmpty() || n.equals(".") || n.equals("..")) return "unknown";
            return n;
        }

        /**
         * Splits on whichever of '/' or '\\' appears last; with neither, the whole string is
         * returned.
         */
        private static String lastSegment(String s) {
            if (s == null) return null;
            int cut = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
            return cut >= 0 ? s.substring(cut + 1) : s;
        }

        /**
         * Reads fixed positions of a 14-character string: characters 0-3, 4-5 and 6-7 joined by
         * '-', then 8-9, 10-11 and 12-13 joined by ':'. Shorter strings are returned unchanged,
         * and null becomes "".
         */
        public String timeText() {
            if (time == null || time.length() < 14) return time == null ? "" : time;
            return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8)
                    + " " + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
        }

        /**
         * Needs only the first 8 characters; anything shorter gives "" rather than the raw text.
         */
        public String dateText() {
            if (time == null || time.length() < 8) return "";
            return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8);
        }

        /**
         * Shows only hours and minutes, yet still requires all 14 characters.
         */
        public String clockText() {
            if (time == null || time.length() < 14) return "";
            return time.substring(8, 10) + ":" + time.substring(10, 12);
        }
    }

}
