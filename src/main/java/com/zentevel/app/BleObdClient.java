/*
 * Bridges a BLE GATT serial-passthrough adapter to plain byte streams, using static state shared
 * by the whole process. scanDevices runs a timed LE scan and returns a JSON list of devices.
 * connect blocks while its GATT callback discovers services, picks a write characteristic and a
 * notify characteristic, and turns on notifications, releasing a latch on success or failure.
 * Notification bytes go into one shared bounded queue, which BleInputStream drains.
 * BleOutputStream splits writes into 20-byte packets and waits on writeLatch for each write
 * callback. init must run before connect, and disconnect resets the fields that both streams read.
 */
package com.zentevel.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BLE（GATT）OBD 口 —— 连接只走 BLE 的 ELM327 类诊断接头，其串口透传位于 GATT 服务中。
 *
 * 一旦连上并发现服务，就把透传特征适配成 {@link InputStream}/{@link OutputStream}。
 * 写入按 ≤20 字节分包并逐包同步等写入完成；收到的通知字节进线程安全队列，
 * {@link BleInputStream#read} 带超时阻塞读。
 *
 * connect() 为同步调用，会阻塞等待服务发现 + 开通知完成。
 */
public class BleObdClient {

    /** 标准 GATT CCCD（开通知/指示用）。 */
    public static final UUID CCC_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // 已知 ELM327 BLE 的 [服务, 写特征, 通知特征]；都不中则走通用枚举兜底。
    private static final String[][] SERVICE_TABLE = {
            {"0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"},
            {"0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb"},
            {"6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e"}
    };

    /**
     * Set only by init; connect refuses to start while this is null because connectGatt needs a
     * Context.
     */
    private static Context appContext;
    /**
     * Current connection handle: assigned in connect, nulled by disconnect, and read by
     * writePacket on every packet.
     */
    private static volatile BluetoothGatt gatt;
    private static volatile BluetoothGattCharacteristic writeChar;
    private static volatile BluetoothGattCharacteristic notifyChar;
    /**
     * Holds the latch of the packet currently in flight; onCharacteristicWrite or disconnect
     * counts it down, and it is null between write attempts.
     */
    private static volatile CountDownLatch writeLatch;
    /**
     * Set once notification setup ends, and cleared on disconnect or link loss; BleInputStream
     * reads it to report a dropped link instead of a plain read timeout.
     */
    private static volatile boolean ready;
    /**
     * Every failing path stores a user-facing message here before returning, so callers read it
     * after a false result or an empty scan list.
     */
    private static volatile String lastError = "";
    /**
     * Reset to -1 before each write attempt, then replaced with the GATT status delivered by
     * onCharacteristicWrite.
     */
    private static volatile int writeStatus = -1;

    /**
     * One queue shared by every stream instance, holding up to 16384 bytes as Integers;
     * enqueueByte evicts the oldest byte when the queue is full.
     */
    private static final ArrayBlockingQueue<Integer> rxQueue = new ArrayBlockingQueue<>(16384);

    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final int CONNECT_TIMEOUT_SECONDS = 12;

    /**
     * Keeps the application context rather than the caller's context; a null argument leaves the
     * earlier value in place.
     */
    public static void init(Context ctx) {
        if (ctx != null) appContext = ctx.getApplicationContext();
    }

    /** 最近一次失败原因。 */
    public static String getLastError() { return lastError; }

    public static boolean isReady() { return ready; }

    /**
     * 扫描附近 BLE 设备 timeoutMs 毫秒，优先关键字名字在前，各组内按 RSSI 强度排序。
     * 同步返回 JSON 数组字符串：[{"name":..,"mac":..,"rssi":-50,"ble":true},...]
     */
    public static String scanDevices(long timeoutMs) {
        // Early failures still return this empty array as "[]", with the reason left in lastError.
        JSONArray out = new JSONArray();
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null) { lastError = "设备没有蓝牙模块"; return out.toString(); }
        if (!ad.isEnabled()) { lastError = "系统蓝牙未开启"; return out.toString(); }
        final BluetoothLeScanner scanner = ad.getBluetoothLeScanner();
        if (scanner == null) { lastError = "系统不支持 BLE 扫描"; return out.toString(); }

        // Keyed by MAC address, so repeated advertisements from one device collapse into a single
        // entry; insertion order holds until the sort. Synchronized, since results keep arriving on
        // the callback thread while this thread copies the entries out after the scan.
        final Map<String, JSONObject> found = Collections.synchronizedMap(new java.util.LinkedHashMap<String, JSONObject>());
        final ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) { recordScanResult(found, result); }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                if (results == null) return;
                for (ScanResult r : results) recordScanResult(found, r);
            }
            @Override public void onScanFailed(int errorCode) { lastError = "扫描失败 code=" + errorCode; }
        };
        try {
            lastError = "";
            // Starting a scan also discards any received bytes still waiting in the shared queue.
            rxQueue.clear();
            scanner.startScan(cb);
        } catch (SecurityException se) {
            lastError = "缺少「附近的设备」权限，点一下「蓝牙权限」授予"; return out.toString();
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName(); return out.toString();
        }
        // The calling thread is blocked for the whole scan window; an interrupt only cuts the wait
        // short, and the scan still stops and results are still returned.
        try { Thread.sleep(timeoutMs); } catch (InterruptedException ignored) {}
        try { scanner.stopScan(cb); } catch (Exception ignored) {}

        // Names that look like adapters go first whatever their signal strength, e.g. "OBDII" at
        // -80 is listed ahead of "Phone" at -40.
        List<JSONObject> prio = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        for (JSONObject d : new ArrayList<>(found.values())) {
            String nm = d.optString("name", "");
            if (isAdapterName(nm)) prio.add(d); else rest.add(d);
        }
        sortByRssi(prio);
        sortByRssi(rest);
        for (JSONObject d : prio) out.put(d);
        for (JSONObject d : rest) out.put(d);
        return out.toString();
    }

    /**
     * Keeps, for each MAC, the entry from the strongest report, e.g. a report at -70 then one at
     * -55 replaces the entry, while a later -60 is ignored.
     */
    private static void recordScanResult(Map<String, JSONObject> found, ScanResult result) {
        try {
            if (result == null || result.getDevice() == null) return;
            BluetoothDevice dev = result.getDevice();
            String mac = dev.getAddress();
            if (mac == null) return;
            String nm;
            // getName may throw without Bluetooth permission; a missing or blank name falls back
            // to the name carried in the advertisement record.
            try { nm = dev.getName(); } catch (Exception e) { nm = null; }
            if (nm == null || nm.trim().length() == 0) {
                try {
                    if (result.getScanRecord() != null) nm = result.getScanRecord().getDeviceName();
                } catch (Exception ignored) {}
            }
            if (nm == null) nm = "";
            JSONObject existing = found.get(mac);
            // The -999 default lets any real RSSI replace an entry that has no rssi value.
            if (existing == null || existing.optInt("rssi", -999) < result.getRssi()) {
                JSONObject o = new JSONObject();
                o.put("name", nm);
                o.put("mac", mac);
                o.put("rssi", result.getRssi());
                o.put("ble", true);
                found.put(mac, o);
            }
        } catch (Exception e) {
            // ignore single scan result parse failure
        }
    }

    /**
     * Case-insensitive substring match, e.g. "vLinker MC" becomes "VLINKER MC", which contains
     * "VLINK".
     */
    private static boolean isAdapterName(String nm) {
        if (nm == null) return false;
        String u = nm.toUpperCase();
        return u.contains("V-LINK") || u.contains("VLINK") || u.contains("VGATE")
                || u.contains("ICAR") || u.contains("OBD") || u.contains("ELM")
                || u.contains("VSCAN") || u.contains("XTOOL") || u.contains("KONNWEI");
    }

    private static void sortByRssi(List<JSONObject> list) {
        Collections.sort(list, new java.util.Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                // Orders by descending RSSI: for a=-80 and b=-50 the result is 30, so b sorts
                // first. Collections.sort is stable, so equal RSSI values keep their scan order.
                return b.optInt("rssi", -999) - a.optInt("rssi", -999);
            }
        });
    }

    /**
     * 连接 BLE OBD 口（阻塞式，最多 CONNECT_TIMEOUT_SECONDS 秒）。
     * @param address 扫描得到或用户指定的地址（如 "AA:BB:CC:DD:EE:FF"）。
     */
    public static boolean connect(String address) {
        // Preconditions run before any state changes, so a rejected call leaves an existing
        // connection in place.
        if (appContext == null) { lastError = "初始化失败"; return false; }
        if (address == null || address.trim().length() == 0) { lastError = "未指定设备地址"; return false; }
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null) { lastError = "设备没有蓝牙模块"; return false; }
        if (!ad.isEnabled()) { lastError = "系统蓝牙未开启"; return false; }

        // Drops any previous connection and clears ready and the queue, so state from an old link
        // cannot satisfy this connect.
        disconnect();
        lastError = "";

        // Count 1, so the first outcome releases connect and any later countDown calls from other
        // paths do nothing.
        final CountDownLatch latch = new CountDownLatch(1);
        final BluetoothGattCallback cb = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Connecting only starts service discovery; the outcome arrives in
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try { g.discoverServices(); } catch (Exception e) {
                        lastError = "服务发现启动失败"; latch.countDown();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A drop after setup keeps the existing lastError; a drop during setup records
                    // the status and releases the latch so connect does not wait out the full
                    // timeout.
                    if (!ready) lastError = "连接被断开 status=" + status;
                    ready = false;
                    latch.countDown();
                }
            }
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    lastError = "服务发现失败 status=" + status; latch.countDown(); return;
                }
                try {
                    // On success this has already stored writeChar and notifyChar, which
                    // enableNotifications then reads.
                    if (!selectCharacteristics(g)) {
                        lastError = "找不到可透传的读写特征（非 ELM327 设备？）";
                        latch.countDown(); return;
                    }
                    // Does not release the latch here: enableNotifications releases it directly,
                    // through its waiter thread, or later through onDescriptorWrite.
                    enableNotifications(g, latch);
                } catch (Exception e) {
                    lastError = "特征配置异常 " + e.getClass().getSimpleName();
                    latch.countDown();
                }
            }
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // Only CCCD writes end setup; writes to other descriptors are ignored.
                if (CCC_DESCRIPTOR_UUID.equals(d.getUuid())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        ready = true;
                        lastError = "";
                    } else {
                        // 描述符写入失败：通知没开，连接失败。
                        ready = false;
                        lastError = "开启通知失败 status=" + status;
                    }
                    latch.countDown();
                }
            }
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                enqueueValue(ch);
            }
            // API 33+ 回调重载
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
                // This overload delivers the bytes directly; a null value falls back to reading
                // the characteristic's stored value.
                if (value == null) { enqueueValue(ch); return; }
                // Masking maps signed bytes to 0..255, e.g. (byte)0x8F becomes 143, so -1 never
                // appears as data in the queue.
                for (int i = 0; i < value.length; i++) enqueueByte(value[i] & 0xFF);
            }
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // The status is stored before countDown, and the latch orders this write before
                // the writer's return from await, so writePacket sees the value.
                writeStatus = status;
                CountDownLatch l = writeLatch;
                if (l != null) l.countDown();
            }
        };

        try {
            // autoConnect is false and TRANSPORT_LE forces an LE link; the address is trimmed as
            // it was when validated above.
            gatt = ad.getRemoteDevice(address.trim()).connectGatt(appContext, false, cb, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException se) {
            lastError = "缺少蓝牙权限，点一下「蓝牙权限」授予"; return false;
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + " 连接发起失败"; return false;
        }
        if (gatt == null) { lastError = "连接发起失败（gatt 为空）"; return false; }

        try {
            // Waits at most 12 seconds for any outcome; on timeout the half-open GATT is closed
            // through disconnect.
            if (!latch.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                lastError = "连接超时（" + CONNECT_TIMEOUT_SECONDS + " 秒无响应）";
                disconnect(); return false;
            }
        } catch (InterruptedException ie) {
            lastError = "连接被中断"; disconnect(); return false;
        }
        // Failure paths release the latch with ready still false and lastError already set, so
        // only cleanup is left here.
        if (!ready) { disconnect(); return false; }
        return true;
    }

    // ── 特征选择 ─────────────────────────────────────────────────────────────

    private static boolean selectCharacteristics(BluetoothGatt g) {
        // Tries the known UUID table first, then any service that has both a writable and a
        // notifiable characteristic, and stores the first match in writeChar and notifyChar.
        List<BluetoothGattService> services = g.getServices();
        if (services == null) return false;

        // 先按已知 UUID 表匹配
        for (String[] row : SERVICE_TABLE) {
            UUID sUuid = UUID.fromString(row[0]);
            UUID wUuid = UUID.fromString(row[1]);
            UUID nUuid = UUID.fromString(row[2]);
            BluetoothGattService svc = g.getService(sUuid);
            if (svc == null) continue;
            BluetoothGattCharacteristic w = svc.getCharacteristic(wUuid);
            BluetoothGattCharacteristic n = svc.getCharacteristic(nUuid);
            // A listed characteristic that is missing or lacks the needed property is replaced by
            // the first suitable one in the same service.
            if (w == null || !isWritable(w)) w = pickCharacteristic(svc, true);
            if (n == null || !isNotifiable(n)) n = pickCharacteristic(svc, false);
            // With no separate notify characteristic, a write characteristic that also notifies
            // serves both roles; the ffe0 row names ffe1 for both.
            if (w != null && (n != null || isNotifiable(w))) {
                writeChar = w; notifyChar = (n != null) ? n : w; return true;
            }
        }

        // 通用兜底：首个同服务同时有「可写」与「可通知」的特征
        for (BluetoothGattService svc : services) {
            BluetoothGattCharacteristic w = pickCharacteristic(svc, true);
            if (w == null) continue;
            BluetoothGattCharacteristic n = pickCharacteristic(svc, false);
            if (n == null && isNotifiable(w)) n = w;
            if (n != null) { writeChar = w; notifyChar = n; return true; }
        }
        return false;
    }

    /**
     * Returns the first characteristic in service order with the wanted property, or null if none
     * has it.
     */
    private static BluetoothGattCharacteristic pickCharacteristic(BluetoothGattService svc, boolean wantWrite) {
        List<BluetoothGattCharacteristic> list = svc.getCharacteristics();
        if (list == null) return null;
        for (BluetoothGattCharacteristic c : list) {
            int p = c.getProperties();
            if (wantWrite) {
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) return c;
            } else {
                if (isNotifiable(c)) return c;
            }
        }
        return null;
    }

    private static boolean isNotifiable(BluetoothGattCharacteristic c) {
        int p = c.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    private static boolean isWritable(BluetoothGattCharacteristic c) {
        int p = c.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /** 开通知（同时写对应 CCCD）。有 CCCD 则等 onDescriptorWrite；否则本地开通知即视为就绪。 */
    private static void enableNotifications(final BluetoothGatt g, final CountDownLatch latch) {
        // When notifyChar is null, the latch is released without setting ready, so connect fails.
        if (notifyChar == null) { latch.countDown(); return; }   // 上面已保证非空，防御兜底
        // 最多等 2 秒，没有 descriptor 回调也视为就绪放行。
        final Thread waiter = new Thread(new Runnable() { public void run() {
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            if (latch.getCount() > 0) { ready = true; latch.countDown(); }
        }});
        // Daemon thread, so a pending waiter never keeps the process alive.
        waiter.setDaemon(true);
        waiter.start();
        try {
            g.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor d = notifyChar.getDescriptor(CCC_DESCRIPTOR_UUID);
            // Without a CCCD, enabling notification locally is the only step, so setup finishes
            // here.
            if (d == null) {
                ready = true;
                latch.countDown();
                return;
            }
            int p = notifyChar.getProperties();
            // Indication is chosen only when the characteristic indicates but does not notify; one
            // that supports both gets notifications.
            byte[] val = ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            d.setValue(val);
            // A false return means the write was not queued, so no callback will follow; setup is
            // marked ready at once.
            if (!g.writeDescriptor(d)) {
                ready = true;
                latch.countDown();
                return;
            }
            // 等 onDescriptorWrite 回调再置 ready
        } catch (Exception e) {
            ready = true;
            latch.countDown();
        }
    }

    // ── 收包：通知 → 队列 ────────────────────────────────────────────────────

    private static void enqueueValue(BluetoothGattCharacteristic ch) {
        try {
            byte[] value = ch.getValue();
            if (value == null) return;
            for (int i = 0; i < value.length; i++) enqueueByte(value[i] & 0xFF);
        } catch (Exception ignored) {}
    }

    private static void enqueueByte(int b) {
        // When the queue is full, the oldest byte is dropped to make room for the new one, so the
        // newest data is kept.
        if (!rxQueue.offer(b)) {            // 满了：丢最旧一个
            rxQueue.poll();
            rxQueue.offer(b);
        }
    }

    // ── 流：适配成 InputStream / OutputStream ────────────────────────────────

    /** InputStream 适配：阻塞读队列（带超时）。 */
    public static InputStream getInputStream() { return new BleInputStream(); }

    /** OutputStream 适配：按 ≤20 字节分包经 GATT 写透传特征。 */
    public static OutputStream getOutputStream() { return new BleOutputStream(); }

    /**
     * receivedAny is per instance, while the queue behind it is shared by all instances.
     */
    public static final class BleInputStream extends InputStream {
        private boolean receivedAny = false;
        @Override public void reset() { rxQueue.clear(); receivedAny = false; }
        @Override public int read() throws IOException {
            // The first byte of a response may take up to 7000 ms; after that, a 420 ms gap ends
            // the response. E.g. for a 5-byte reply, the sixth read waits 420 ms and returns -1.
            int timeout = receivedAny ? 420 : 7000;
            try {
                // 已开始收响应后，用短空闲超时判定响应结束；否则沿用首字节等待。
                Integer v = rxQueue.poll(timeout, TimeUnit.MILLISECONDS);
                if (v != null) { receivedAny = true; return v; }
                // Returning -1 marks the end of one response and resets the state, so the next
                // read waits up to 7000 ms for a new first byte.
                if (receivedAny) { receivedAny = false; return -1; }
                // Reached only when no byte arrived within the first-byte wait; ready tells a
                // dropped link apart from a silent device.
                if (!ready) throw new IOException("BLE 已断开");
                throw new IOException("BLE 读超时：诊断仪无响应");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("读取被中断");
            }
        }
        /**
         * Counts queued bytes in the shared queue, including bytes received before this stream was
         * created.
         */
        @Override public int available() { return rxQueue.size(); }
    }

    public static final class BleOutputStream extends OutputStream {
        @Override public void write(int b) throws IOException {
            byte[] one = new byte[]{(byte) b};
            write(one, 0, 1);
        }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            // A null array or a non-positive length is ignored without an exception.
            if (b == null || len <= 0) return;
            BluetoothGattCharacteristic wc = writeChar;
            if (wc == null) throw new IOException("BLE 未连接");
            // Packets are at most 20 bytes, e.g. 45 bytes go out as 20, 20 and 5, each fully
            // confirmed before the next is sent.
            final int MTU = 20;   // 默认 ATT MTU 23 减 3 字节头
            int pos = off;
            final int end = off + len;
            while (pos < end) {
                int chunk = Math.min(MTU, end - pos);
                byte[] pkt = new byte[chunk];
                System.arraycopy(b, pos, pkt, 0, chunk);
                writePacket(wc, pkt);
                pos += chunk;
            }
        }
        /**
         * Up to three attempts per packet: a non-success status or an unqueued write waits 60 ms
         * and retries, while a callback timeout throws at once.
         */
        private void writePacket(BluetoothGattCharacteristic wc, byte[] pkt) throws IOException {
            BluetoothGatt g = gatt;
            if (g == null) throw new IOException("BLE 未连接");
            final int MAX_RETRIES = 2;   // 写入失败或未能入队时稍等重试
            for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
                CountDownLatch latch = new CountDownLatch(1);
                // The latch is published before the write is queued, so the callback can always
                // find it.
                writeLatch = latch;
                writeStatus = -1;
                try {
                    wc.setValue(pkt);
                    boolean queued = g.writeCharacteristic(wc);
                    if (queued) {
                        boolean done = latch.await(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        if (!done) throw new IOException("写入超时");
                        if (writeStatus == BluetoothGatt.GATT_SUCCESS) return;
                        if (attempt == MAX_RETRIES) throw new IOException("写入失败 status=" + writeStatus);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("写入被中断");
                } finally {
                    // Cleared after each attempt, so a callback that arrives between attempts
                    // finds no latch to count down.
                    writeLatch = null;
                }
                try { Thread.sleep(60); } catch (InterruptedException ignored) {}   // 退避再试
            }
            // Reached only when all three writeCharacteristic calls returned false.
            throw new IOException("写入被拒绝（GATT 忙）");
        }
    }

    // ── 生命周期 ─────────────────────────────────────────────────────────────

    /** 断开并清理。 */
    public static void disconnect() {
        // Clears the characteristics first, so BleOutputStream throws from then on, and releases
        // any writer blocked on writeLatch.
        ready = false;
        writeChar = null;
        notifyChar = null;
        rxQueue.clear();
        CountDownLatch l = writeLatch;
        if (l != null) l.countDown();
        BluetoothGatt g = gatt;
        // The field is nulled before the handle is closed, so a concurrent writePacket sees no
        // connection instead of a closed handle.
        gatt = null;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
    }

    /** 仅关闭 GATT 释放资源。 */
    public static void closeGatt() {
        // Releases the GATT handle without changing gatt, ready, the characteristics or the queue.
        BluetoothGatt g = gatt;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
    }

    /** 发完命令后先等这么多毫秒再读回应（BLE 链路）。 */
    public static int getResponseDelayMs() { return 130; }
}
