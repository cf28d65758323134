/*
 * Drives an ELM327-style OBD-II adapter over one of three links: classic Bluetooth RFCOMM, BLE
 * through BleObdClient, or TCP. Results are returned as JSON strings. connectWithProtocol opens a
 * link, stores its streams in static fields and runs initElm. Every later query (PIDs, trouble
 * codes, readiness, freeze frame, vehicle info, protocol selection) goes through sendAndRead,
 * which writes one text command and reads until the '>' prompt. All link state is static and
 * shared, so one fair semaphore serialises connect, disconnect and every command: public methods
 * take it, and private helpers assume the caller already holds it. Failures are reported through
 * lastError, and most public methods return an empty or partial JSON result instead of throwing.
 */
package com.zentevel.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OBD-II 客户端：支持三种链路——
 *   - SPP（经典蓝牙串口，RFCOMM）
 *   - BLE（低功耗蓝牙，走 BleObdClient）
 *   - WiFi（TCP）
 * 命令用 ELM327 文本方式（AT + hex），各链路上层完全一样。
 */
public class ObdClient {

    // SPP 的标准 UUID
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 互斥锁：同一时刻只允许一条命令在空中（并发读写一个流会把 '>' 吃掉）。
    private static final java.util.concurrent.Semaphore commandLock =
            new java.util.concurrent.Semaphore(1, true);

    /**
     * These fields are volatile because the timeout guard thread started in sendAndRead reads
     * btSocket and wifiSocket to close them while the command thread is blocked in a read. On BLE,
     * inputStream and outputStream come from BleObdClient and neither socket field is set.
     */
    private static volatile android.bluetooth.BluetoothSocket btSocket;
    private static volatile java.net.Socket wifiSocket;
    private static volatile java.io.InputStream inputStream;
    private static volatile java.io.OutputStream outputStream;
    /**
     * isBle selects the BLE branches in isConnected, sendAndRead and closeConnections. Only the
     * connect helpers set it, and closeConnections clears it.
     */
    private static volatile boolean isBle = false;
    /**
     * mode, mac, deviceName and protocol are only reported by getStatusJson, and closeConnections
     * resets all of them to empty.
     */
    private static volatile String mode = "";         // SPP / BLE / WiFi
    private static volatile String mac = "";
    private static volatile String deviceName = "";
    private static volatile String protocol = "";
    /**
     * lastRaw holds the cleaned text of the most recent response. lastError is overwritten by
     * almost every operation, and an empty string means the last step succeeded.
     */
    private static volatile String lastRaw = "";
    private static volatile String lastError = "";
    /**
     * The counter rises twice per command, once at the start and once in the finally block, so a
     * guard thread's captured value matches only while that command is still running. Example: a
     * command takes seq 5; when it finishes the counter is 6, and the guard's check 6 == 5 fails.
     */
    private static volatile long commandSeq = 0;   // 每发一条命令 +1，用来识别哪条命令超时了

    /**
     * This is the read window used by sendRaw; setProtocol, autoDetectProtocol, clearDtcs,
     * readFreezeFrame and readMode09Text pass their own windows to sendAndRead instead.
     */
    private static final int defaultTimeoutMs = 7000;
    /**
     * Only the SPP and WiFi links use this pause; the BLE path sleeps for a value taken from
     * BleObdClient instead.
     */
    private static final int responseDelayMs = 60; // 发完命令先等这么久再读

    /**
     * Not instantiable: all state and operations are static.
     */
    private ObdClient() {
    }

    /**
     * org.json's put declares a checked JSONException, hence the empty catch, which can leave the
     * snapshot partly filled.
     */
    public static String getStatusJson() {
        JSONObject r = new JSONObject();
        try {
            r.put("connected", isConnected());
            r.put("mac", mac);
            r.put("name", deviceName);
            r.put("proto", protocol);
            r.put("mode", mode);
            r.put("lastRaw", lastRaw);
            r.put("lastErr", lastError);
        } catch (Exception ignored) {
        }
        return r.toString();
    }

    /**
     * On BLE the link counts as up when BleObdClient reports ready and both streams are set.
     * Otherwise both streams must be present and at least one socket must report connected. The
     * Bluetooth socket is checked first, then the TCP socket, which must also not be closed.
     */
    public static boolean isConnected() {
        if (isBle) {
            return BleObdClient.isReady() && inputStream != null && outputStream != null;
        }
        if (inputStream == null || outputStream == null) {
            return false;
        }
        // Each socket field is read once into a local, so another thread nulling the field between
        // the null check and the call cannot cause a NullPointerException.
        BluetoothSocket s = btSocket;
        if (s != null && s.isConnected()) {
            return true;
        }
        java.net.Socket ws = wifiSocket;
        return ws != null && ws.isConnected() && !ws.isClosed();
    }

    public static String getLastError() {
        return lastError;
    }

    /** 列出已配对的蓝牙设备，出错时返回 [] 并写 lastError。 */
    public static String getPairedDevices() {
        JSONArray arr = new JSONArray();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                lastError = "设备没有蓝牙模块";
                return arr.toString();
            }
            if (!adapter.isEnabled()) {
                lastError = "系统蓝牙未开启";
                return arr.toString();
            }
            // Each bonded device becomes {name, mac}, and a null or empty name is replaced by a
            // placeholder.
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            for (BluetoothDevice d : bonded) {
                JSONObject o = new JSONObject();
                String name = d.getName();
                o.put("name", name == null || name.length() == 0 ? "(未知设备)" : name);
                o.put("mac", d.getAddress());
                arr.put(o);
            }
            // lastError is cleared only after the whole list is built. A failure part way through
            // returns the partial array with an error text instead.
            lastError = "";
        } catch (SecurityException e) {
            lastError = "缺少 BLUETOOTH_CONNECT 权限";
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName();
        }
        return arr.toString();
    }

    /**
     * 一键扫描：已配对（SPP）+ BLE 搜到的设备合成一个列表返回。
     * BLE 扫描时长为 bleSeconds，期间阻塞调用方。
     * 每项多一个 mode 字段（"spp" 或 "ble"）和 paired 字段。
     */
    public static String scanDevices(long bleSeconds) {
        // seen is keyed by MAC. Bonded devices are added first, so a device found both ways is
        // listed once, as spp.
        JSONArray arr = new JSONArray();
        java.util.Map<String, String> seen = new java.util.LinkedHashMap<>();
        lastError = "";
        // 1) 已配对经典蓝牙
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    String name = d.getName();
                    JSONObject o = new JSONObject();
                    o.put("name", name == null || name.length() == 0 ? "(未知设备)" : name);
                    o.put("mac", d.getAddress());
                    o.put("mode", "spp");
                    o.put("paired", true);
                    arr.put(o);
                    seen.put(d.getAddress(), "spp");
                }
            }
        } catch (SecurityException e) {
            lastError = "读取已配对设备被拒，缺「附近的设备」权限";
        } catch (Exception e) {
            // 忽略，继续扫 BLE
        }
        // The bonded step's own error is kept aside here and is put back at the end when the list
        // is non-empty.
        String sppError = lastError;
        // 2) BLE 扫描
        String bleError;
        try {
            // BleObdClient.scanDevices takes milliseconds, blocks for bleSeconds and returns a JSON
            // array string. Any exception here, including malformed JSON, adds no BLE entries and
            // leaves the BLE error empty.
            String bleJson = BleObdClient.scanDevices(bleSeconds * 1000L);
            JSONArray bleArr = new JSONArray(bleJson);
            for (int i = 0; i < bleArr.length(); i++) {
                JSONObject o = bleArr.getJSONObject(i);
                String mac = o.optString("mac", "");
                // Entries with no MAC, or with a MAC already listed, are skipped.
                if (mac.length() == 0 || seen.containsKey(mac)) continue;
                o.put("mode", "ble");
                o.put("paired", false);
                arr.put(o);
                seen.put(mac, "ble");
            }
            bleError = BleObdClient.getLastError();
        } catch (Exception e) {
            // 忽略
            bleError = "";
        }
        // When nothing was found, the error precedence is: the BLE scanner's error first, then a
        // permission error from the bonded step, then a generic hint to power the adapter. Finding
        // any device clears the error.
        if (arr.length() > 0) {
            lastError = "";
        } else if (bleError.length() > 0) {
            lastError = bleError;
        } else if (lastError.length() == 0) {
            lastError = "没扫到设备：确认诊断仪已插上车并通电（KEY ON）";
        }
        // The bonded step's error is restored whenever the list is non-empty, after the clear
        // above.
        if (sppError.length() > 0 && arr.length() > 0) {
            lastError = sppError;
        }
        return arr.toString();
    }

    /**
     * 拿读写锁（超时单位：秒）。
     * 拿不到锁返回 false，调用方要降级返回。
     */
    private static boolean acquireLock(long secs) {
        try {
            // The semaphore is fair, so waiters acquire in arrival order. A timeout returns false
            // instead of blocking further.
            return commandLock.tryAcquire(secs, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag swallowed by tryAcquire, so the calling thread can still
            // see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 不指定链路类型连接（自动判断）。 */
    public static boolean connect(String macAddr) {
        return connectWithProtocol(macAddr, "");
    }

    /**
     * 连接 OBD-II 诊断仪。
     * protocolType：spp / ble / wifi；空串则自动判断（已配对先试 SPP，不行再 BLE；未配对直接 BLE）。
     */
    public static boolean connectWithProtocol(String macAddr, String protocolType) {
        // A null or blank address fails before the lock is touched.
        if (macAddr == null || macAddr.trim().length() == 0) {
            lastError = "未指定设备地址";
            return false;
        }
        // The lock is held for the whole connect, including initElm's eight commands of up to
        // seven seconds each, so no other command can interleave with initialisation. The
        // 90-second wait leaves room for a connect already in progress.
        if (!acquireLock(90)) {
            lastError = "上一条命令还没结束";
            return false;
        }
        try {
            // Any previous link is torn down first, which also resets mode, mac, name and
            // protocol.
            closeConnections();
            lastError = "";
            // protocolType is case-insensitive. Anything other than wifi, ble or spp, including
            // null, falls through to automatic selection.
            String p = protocolType == null ? "" : protocolType.trim().toLowerCase();
            // WiFi：地址当成 host[:port] 连 TCP
            if (p.equals("wifi")) {
                // For WiFi the address string goes to connectWifi as host[:port] and is never
                // checked as a Bluetooth MAC.
                deviceName = "WiFi ELM327";
                mac = macAddr.trim();
                if (!connectWifi(macAddr.trim())) {
                    closeConnections();
                    return false;
                }
                // mode is set before initElm, so a status read during initialisation already shows
                // the link type; a failed init clears it again through closeConnections.
                mode = "WiFi";
                if (!initElm()) {
                    closeConnections();
                    return false;
                }
                return true;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                lastError = "设备没有蓝牙模块";
                return false;
            }
            if (!adapter.isEnabled()) {
                lastError = "系统蓝牙未开启";
                return false;
            }
            BluetoothDevice device;
            try {
                // getRemoteDevice throws on a string that is not a valid Bluetooth MAC, which is
                // reported here as an invalid address.
                device = adapter.getRemoteDevice(macAddr.trim());
            } catch (Exception e) {
                lastError = "设备地址无效：" + macAddr;
                return false;
            }
            String name = "";
            try {
                // The name lookup may throw or return null. Either way the name stays empty and
                // the connect continues.
                name = device.getName();
            } catch (Exception ignored) {
            }
            deviceName = name == null ? "" : name;
            mac = macAddr.trim();

            boolean connected;
            if (p.equals("ble")) {
                connected = connectBle(macAddr.trim());
            } else if (p.equals("spp")) {
                connected = connectSpp(device);
            } else {
                // 自动：已配对（BONDED）先试 SPP，失败再试 BLE；其余直接 BLE。
                int bond = BluetoothDevice.BOND_NONE;
                try {
                    bond = device.getBondState();
                } catch (Exception ignored) {
                }
                // Example: a bonded adapter whose RFCOMM connect throws ends with connectBle's
                // result, and connectBle's error replaces the cleared SPP one. An unbonded device
                // never tries SPP.
                if (bond == BluetoothDevice.BOND_BONDED) {
                    connected = connectSpp(device);
                    if (!connected) {
                        // SPP 失败：清掉它的错误再试 BLE
                        lastError = "";
                        connected = connectBle(macAddr.trim());
                    }
                } else {
                    connected = connectBle(macAddr.trim());
                }
            }
            if (!connected) {
                closeConnections();
                return false;
            }
            // isBle was set by whichever helper succeeded, so in auto mode this reports the link
            // actually used.
            mode = isBle ? "BLE" : "SPP";
            if (!initElm()) {
                closeConnections();
                return false;
            }
            return true;
        } catch (SecurityException e) {
            // Bluetooth calls made without the runtime permission throw SecurityException. The
            // link is closed so no half-open streams remain.
            lastError = "缺少蓝牙权限，点一下「蓝牙权限」授予";
            closeConnections();
            return false;
        } catch (Exception e) {
            // Any other exception becomes its class name plus message in lastError.
            lastError = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
            closeConnections();
            return false;
        } finally {
            // Released on every path, including the early returns for a missing or disabled
            // adapter.
            commandLock.release();
        }
    }

    /** 经典蓝牙 SPP 连接。成功置好流并 isBle=false，失败返回 false 并写 lastError。 */
    private static boolean connectSpp(BluetoothDevice device) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                try {
                    // A running discovery slows RFCOMM connections, so it is cancelled first; a
                    // failure to cancel is ignored.
                    adapter.cancelDiscovery();
                } catch (Exception ignored) {
                }
            }
            // connect() blocks until the link is up or throws, and the streams are taken only
            // after it returns.
            btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            btSocket.connect();
            inputStream = btSocket.getInputStream();
            outputStream = btSocket.getOutputStream();
            isBle = false;
            return true;
        } catch (SecurityException e) {
            lastError = "SPP 连接被拒（缺权限，或该设备已被别的 App 占用）";
            return false;
        } catch (Exception e) {
            // Any other failure, such as an IOException from connect, is reported with a hint to
            // retry over BLE. The auto path in connectWithProtocol does that retry itself.
            lastError = "SPP 连接失败 " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage())
                    + "（该设备可能是 BLE 版，改用 BLE 连接）";
            return false;
        }
    }

    /** BLE 连接。 */
    private static boolean connectBle(String mac) {
        try {
            // On failure, BleObdClient's own error is wrapped into lastError and no stream fields
            // are touched.
            if (!BleObdClient.connect(mac)) {
                lastError = "BLE 连接失败：" + BleObdClient.getLastError();
                return false;
            }
            inputStream = BleObdClient.getInputStream();
            outputStream = BleObdClient.getOutputStream();
            isBle = true;
            // 先发一个回车，稍等后清掉缓冲
            try {
                // A bare carriage return is sent, and after 180 ms the receive buffer is reset, so
                // whatever the adapter answers to it is discarded before the first real command.
                // Errors in these three steps are ignored.
                outputStream.write("\r".getBytes("US-ASCII"));
                outputStream.flush();
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(180);
            } catch (InterruptedException ignored) {
            }
            try {
                if (inputStream instanceof BleObdClient.BleInputStream) {
                    ((BleObdClient.BleInputStream) inputStream).reset();
                }
            } catch (Exception ignored) {
            }
            return true;
        } catch (Exception e) {
            lastError = "BLE 连接异常 " + e.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * 标准 ELM327 初始化，各链路共用（前提：inputStream / outputStream 已接好）。
     * ATZ 无响应即失败；其余命令回不回来都照常往下走。
     */
    private static boolean initElm() {
        // ATZ must produce a non-null reply. sendRaw returns null only when the link is down or
        // the exchange threw, and in the second case the link has already been closed.
        if (sendRaw("ATZ") == null) {
            return false;
        }
        sendRaw("ATE0");   // 关回显
        sendRaw("ATL0");   // 关换行
        sendRaw("ATS0");   // 关响应之间的空格
        sendRaw("ATH0");   // 关报文头
        // ATSP0 usually answers OK, which appendLine drops, so sp is often empty and no bracket is
        // added.
        String sp = sendRaw("ATSP0"); // 自动选协议
        String version = sendRaw("ATI");
        // The protocol label is built from the replies. Example: an empty ATSP0 reply and ATI text
        // X give "auto / X".
        protocol = "auto";
        if (sp != null && sp.trim().length() > 0) {
            protocol += " (" + sp.trim() + ")";
        }
        if (version != null && version.trim().length() > 0) {
            protocol += " / " + version.trim();
        }
        // 0100 有回应但没有 4100 时，在协议说明里标注
        String p01 = sendRaw("0100");
        // A null reply to 0100 adds nothing; only a non-null reply without 4100 adds the note.
        // Initialisation succeeds either way.
        if (p01 != null && p01.indexOf("4100") < 0) {
            protocol += " / 0100无响应(疑私有CAN)";
        }
        return true;
    }

    public static void disconnect() {
        // 拿不到锁就不关
        if (!acquireLock(20)) {
            return;
        }
        try {
            closeConnections();
        } finally {
            commandLock.release();
        }
    }

    /**
     * Closes whatever may be open without knowing the link type, each step in its own try so one
     * failure does not skip the rest, then clears all link and status fields. Every caller in this
     * class holds the lock when calling it.
     */
    private static void closeConnections() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (wifiSocket != null) {
                wifiSocket.close();
            }
        } catch (Exception ignored) {
        }
        try {
            // BleObdClient.disconnect is called only while isBle is still true, which is why isBle
            // is cleared after this step.
            if (isBle) {
                BleObdClient.disconnect();
            }
        } catch (Exception ignored) {
        }
        btSocket = null;
        wifiSocket = null;
        inputStream = null;
        outputStream = null;
        isBle = false;
        mode = "";
        mac = "";
        deviceName = "";
        protocol = "";
    }

    /**
     * 发一条 AT 命令，拿回完整响应（已去回显/换行）。
     * 自带锁。
     */
    public static String sendCommand(String cmd) {
        // Public entry for raw commands. null means either the lock stayed busy for 30 s or
        // sendRaw failed, and lastError is updated only in the second case.
        if (!acquireLock(30)) {
            return null; // 拿不到锁就不等了
        }
        try {
            return sendRaw(cmd);
        } finally {
            commandLock.release();
        }
    }

    /** 用默认读超时发命令。锁由调用方拿。 */
    private static String sendRaw(String cmd) {
        return sendAndRead(cmd, defaultTimeoutMs);
    }

    /**
     * 实际往诊断仪写命令、读回完整响应（不止一行），直到收到 '>' 提示符或 readMs 到期。锁由调用方拿。
     * BLE 读前先清掉旧缓冲。
     */
    private static String sendAndRead(String cmd, int readMs) {
        // Returns null at once when no link is up. A blank command returns an empty string without
        // writing anything.
        if (inputStream == null || outputStream == null || !isConnected()) {
            lastError = "诊断仪未连接";
            return null;
        }
        if (cmd == null || cmd.trim().length() == 0) {
            return "";
        }
        // 命令序号：监控线程醒来时序号没变，说明这条命令还没结束。
        final long seq = ++commandSeq;
        try {
            // Commands are upper-cased and end with a carriage return, the ELM327 line terminator.
            // On BLE the receive buffer is reset just below, so leftover bytes from an earlier
            // reply are not read into this one.
            String clean = cmd.trim().toUpperCase();
            // BLE 发送前清掉残留数据
            if (isBle && inputStream instanceof BleObdClient.BleInputStream) {
                ((BleObdClient.BleInputStream) inputStream).reset();
            }
            // The command and its terminator are written as ASCII in one write and flushed at
            // once.
            outputStream.write((clean + "\r").getBytes("US-ASCII"));
            outputStream.flush();
            // 超时监控：超出读窗 1.2 秒仍未结束就断开连接
            final int timeoutMs = readMs;
            // The read below uses blocking InputStream.read(), and the deadline is checked only
            // between bytes, so a silent adapter could block forever. The guard sleeps readMs plus
            // 1.2 s. If this command is still running, it closes the GATT or socket, which makes
            // the pending read fail so the catch below closes the link. Example: readMs 7000 gives
            // an 8.2 s limit.
            Thread guard = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeoutMs + 1200L);
                    } catch (Exception ignored) {
                        return;
                    }
                    if (commandSeq == seq) {
                        lastError = "读超时：诊断仪无响应，已断开";
                        if (isBle) {
                            BleObdClient.closeGatt();
                        }
                        try {
                            BluetoothSocket bs = btSocket;
                            if (bs != null) {
                                bs.close();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            java.net.Socket ws = wifiSocket;
                            if (ws != null) {
                                ws.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            // A daemon thread, so a sleeping guard never keeps the process alive.
            guard.setDaemon(true);
            guard.start();

            // 发完命令先等一会再读
            try {
                // The pause lets the adapter start replying before the byte loop. On BLE its
                // length comes from BleObdClient.getResponseDelayMs(); on the other links it is 60 ms.
                Thread.sleep(isBle ? BleObdClient.getResponseDelayMs() : responseDelayMs);
            } catch (InterruptedException ignored) {
            }
            // 逐字节读到 '>' 为止
            StringBuilder all = new StringBuilder();
            StringBuilder line = new StringBuilder();
            // If the deadline passes between bytes, the loop exits with the lines completed so
            // far. A partial line not yet ended by CR or '>' is discarded.
            long deadline = System.currentTimeMillis() + readMs;
            while (System.currentTimeMillis() < deadline) {
                int b = inputStream.read();
                // On BLE, end of stream after some data has arrived ends the read normally. In
                // every other case it is treated as a dropped link.
                if (b < 0) {
                    if (isBle && all.length() > 0) {
                        break; // BLE 已有数据时读到流尾就收工
                    }
                    throw new java.io.IOException("连接已断开");
                }
                char ch = (char) b;
                // The '>' prompt marks the end of a reply, so the pending line is flushed before
                // stopping.
                if (ch == '>') {
                    if (line.length() > 0) {
                        appendLine(all, line.toString());
                        line.setLength(0);
                    }
                    break;
                }
                // Trace: bytes "41 0C\r1A F8\r\r>" give lines "410C" and "1AF8", so the response
                // is "410C 1AF8". Spaces inside a line are dropped, and repeated CRs add nothing.
                if (ch == '\r') {
                    if (line.length() > 0) {
                        appendLine(all, line.toString());
                        line.setLength(0);
                    }
                } else if (ch == '\n' || ch == ' ' || ch == '\t') {
                    // 空格丢掉，换行/制表符换成单空格
                    if (ch != ' ') {
                        line.append(' ');
                    }
                } else {
                    line.append(ch);
                }
            }
            // lastRaw is updated even when the reply is then judged a rejection.
            String resp = all.toString().trim();
            lastRaw = resp;
            // 响应含 STOPPED 或 ? 视为命令被拒
            if (resp.toUpperCase().indexOf("STOPPED") >= 0
                    || resp.toUpperCase().indexOf("?") >= 0) {
                // A rejected command still returns its text and only lastError changes;
                // setProtocol and autoDetectProtocol check for '?' themselves.
                lastError = "ELM327 拒绝命令: " + cmd;
            } else {
                lastError = "";
            }
            return resp;
        } catch (SecurityException e) {
            // A permission failure returns null without closing the link. In the generic case
            // below, any I/O error, including the one forced by the guard, drops the connection.
            lastError = "缺少 BLUETOOTH_CONNECT 权限";
            return null;
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
            closeConnections();
            return null;
        } finally {
            // 无论怎样结束都推进序号，监控线程就不会把这条判为超时
            commandSeq++;
        }
    }

    /** 把一行清洗后加入；SEARCHING/BUS INIT/OK/AT回显 等杂行丢掉。 */
    private static void appendLine(StringBuilder sb, String raw) {
        // Lines are trimmed and compared upper-case. A line is dropped if it starts with one of
        // the listed status words or an echoed AT command, or equals the bare banner. Kept lines
        // are joined with single spaces, so "SEARCHING..." followed by "410C1AF8" yields just
        // "410C1AF8".
        String l = raw.trim();
        if (l.length() == 0) {
            return;
        }
        String u = l.toUpperCase();
        if (u.startsWith("SEARCHING") || u.startsWith("BUS INIT") || u.startsWith("OK")
                || u.equals("ELM327") || u.startsWith("AT") || u.startsWith("STOPPED")) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(l);
    }

    /** hex 串转字节（忽略空格与非 hex 字符）。 */
    private static byte[] hexToBytes(String hex) {
        // A null string gives an empty array.
        if (hex == null) {
            return new byte[0];
        }
        // Multi-line ELM replies carry line indices ("0:" "1:" ...) before each chunk.
        // Strip those at token boundaries so the indices are never mistaken for data.
        String cleaned = hex.replaceAll("(?<!\\S)[0-9]{1,2}\\s*:", " ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            // Every non-hex character is dropped, so separators and leftover words vanish, and hex
            // letters are upper-cased.
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                out.append(Character.toUpperCase(c));
            }
        }
        // An odd digit count drops the last digit. Example: "410C1AF" gives three bytes, 41 0C 1A.
        int len = out.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(out.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns the first index whose unsigned value equals v, or -1. The mask with 0xFF is needed
     * because Java bytes are signed.
     */
    private static int indexOfByte(byte[] b, int v) {
        for (int i = 0; i < b.length; i++) {
            if ((b[i] & 0xFF) == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 读取所有当前故障码（模式 03）。返回 JSON 数组：
     * [{"code":"P0420","raw":"0420"}, ...]。出错时返回已读到的部分。
     */
    public static String readDtcs() {
        JSONArray arr = new JSONArray();
        // A busy lock returns an empty array, which looks the same as a car with no stored codes.
        if (!acquireLock(30)) {
            return arr.toString();
        }
        try {
            // The mode 03 reply is parsed from its first 0x43 byte onward.
            String resp = sendRaw("03");
            if (resp == null) {
                return arr.toString();
            }
            byte[] b = hexToBytes(resp);
            // 在响应里找 43
            int i = indexOfByte(b, 0x43);
            if (i < 0 || i + 1 >= b.length) {
                return arr.toString();
            }
            // Normally the byte after 0x43 is a code count and the codes follow it. Example: 43 02
            // 04 20 01 33 gives count 2 and the codes 0420 and 0133.
            int count = b[i + 1] & 0xFF;
            int start = i + 2;
            // 计数字节超出实际数据时，把 43 之后的字节都当成故障码数据
            int maxDtc = (b.length - i - 2) / 2;
            if (count > maxDtc) {
                start = i + 1;
                count = (b.length - i - 1) / 2;
            }
            for (int k = 0; k < count; k++) {
                int p = start + k * 2;
                int hi = b[p] & 0xFF;
                int lo = b[p + 1] & 0xFF;
                // All-zero pairs are treated as padding and skipped.
                if (hi == 0 && lo == 0) {
                    continue;
                }
                String code = formatDtc(hi, lo);
                JSONObject o = new JSONObject();
                o.put("code", code);
                o.put("raw", String.format("%02X%02X", hi, lo));
                arr.put(o);
            }
        } catch (Exception e) {
            // 忽略，返回已有部分
        } finally {
            commandLock.release();
        }
        return arr.toString();
    }

    /** 两字节 DTC 转标准码，如 P0420。 */
    private static String formatDtc(int hi, int lo) {
        // The two bytes form a 16-bit value. Bits 15–14 pick the letter, bits 13–12 give the first
        // digit (0–3), and three hex nibbles follow. Example: 04 20 gives P0420, and C1 23 gives
        // U0123.
        int v = (hi << 8) | lo;
        // 高两位：系统字母 P/C/B/U
        char system;
        switch ((v >> 14) & 0x03) {
            case 0:
                system = 'P';
                break;
            case 1:
                system = 'C';
                break;
            case 2:
                system = 'B';
                break;
            default:
                system = 'U';
                break;
        }
        int d1 = (v >> 12) & 0x03; // 第1位数字
        int d2 = (v >> 8) & 0x0F;  // 第2位数字
        return "" + system + d1 + Integer.toHexString(d2).toUpperCase()
                + Integer.toHexString((v >> 4) & 0x0F).toUpperCase()
                + Integer.toHexString(v & 0x0F).toUpperCase();
    }

    /**
     * 实时读一个 PID。pid 二字大写 hex（如 "0C"）。
     * 返回 JSON：{pid, ok, value, unit, name, dataBytes}，失败时 {pid, ok, err}
     */
    public static String readPid(String pid) {
        JSONObject out = new JSONObject();
        // The PID is trimmed, upper-cased, stripped of a leading 0X and padded from one digit, so
        // "0xc" becomes "0C".
        String p = pid == null ? "" : pid.trim().toUpperCase().replaceFirst("^0X", "");
        if (p.length() == 1) {
            p = "0" + p; // 补成两位
        }
        try {
            out.put("pid", p);
            out.put("ok", false);
            // Validation happens before the lock, so malformed input never waits.
            if (!p.matches("[0-9A-F]{2}")) {
                out.put("err", "PID 格式不对");
                return out.toString();
            }
            // A busy lock returns ok false with no err field.
            if (!acquireLock(30)) {
                return out.toString();
            }
            String resp;
            // The lock is released right after the exchange, so decoding runs outside it.
            try {
                resp = sendRaw("01" + p);
            } finally {
                commandLock.release();
            }
            if (resp == null) {
                out.put("err", lastError);
                return out.toString();
            }
            byte[] b = hexToBytes(resp);
            // 在响应里找 "41 pid"
            int want = Integer.parseInt(p, 16);
            int found = -1;
            for (int i = 0; i + 1 < b.length; i++) {
                if ((b[i] & 0xFF) == 0x41 && (b[i + 1] & 0xFF) == want) {
                    found = i + 2; // 数据起始位置
                    break;
                }
            }
            if (found < 0 || found >= b.length) {
                out.put("err", "ECU 未给出该 PID（摩托车常见：私有 CAN）");
                return out.toString();
            }
            // a is the first data byte. bb is the second, or 0 when the reply has only one, so the
            // two-byte formulas still compute.
            int a = b[found] & 0xFF;
            int bb = (found + 1 < b.length) ? (b[found + 1] & 0xFF) : 0;
            double value;
            String unit, name;
            // Example for 0C: 41 0C 1A F8 gives a = 26, bb = 248, and (26·256 + 248)/4 = 1726 rpm.
            if (p.equals("0C")) {
                value = (a * 256.0 + bb) / 4.0;
                unit = "rpm";
                name = "发动机转速";
            } else if (p.equals("0D")) {
                value = a;
                unit = "km/h";
                name = "车速";
            } else if (p.equals("05")) {
                // Temperatures subtract 40 from a single byte, so 0x5A (90) reads 50 °C.
                value = a - 40;
                unit = "°C";
                name = "冷却液温度";
            } else if (p.equals("0F")) {
                value = a - 40;
                unit = "°C";
                name = "进气温度";
            } else if (p.equals("11")) {
                // Percentages scale 0–255 to 0–100, so 128 gives 50.196…, stored as 50.2.
                value = a * 100.0 / 255.0;
                unit = "%";
                name = "节气门开度";
            } else if (p.equals("04")) {
                value = a * 100.0 / 255.0;
                unit = "%";
                name = "发动机负荷";
            } else if (p.equals("42")) {
                value = (a * 256.0 + bb) / 1000.0;
                unit = "V";
                name = "控制模块电压";
            } else if (p.equals("2F")) {
                value = a * 100.0 / 255.0;
                unit = "%";
                name = "燃油油位";
            } else if (p.equals("10")) {
                value = (a * 256.0 + bb) / 100.0;
                unit = "g/s";
                name = "空气流量";
            } else if (p.equals("0E")) {
                value = a / 2.0 - 64.0;
                unit = "°";
                name = "点火正时提前";
            } else if (p.equals("1F")) {
                value = a * 256.0 + bb;
                unit = "s";
                name = "发动机运行时间";
            } else if (p.equals("21")) {
                value = a * 256.0 + bb;
                unit = "km";
                name = "MIL后行驶距离";
            } else if (p.equals("0B")) {
                value = a;
                unit = "kPa";
                name = "进气歧管绝对压力";
            } else if (p.equals("06")) {
                // This trim maps 128 to 0 %, 0 to −100 % and 255 to about +99.2 %.
                value = a * 100.0 / 128.0 - 100.0;
                unit = "%";
                name = "短期燃油修正(B1)";
            } else if (p.equals("14") || p.equals("15")) {
                value = a / 200.0;
                unit = "V";
                name = p.equals("14") ? "氧传感器电压(B1S1)" : "氧传感器电压(B1S2)";
            } else if (p.equals("46")) {
                value = a - 40;
                unit = "°C";
                name = "环境空气温度";
            } else if (p.equals("5C")) {
                value = a - 40;
                unit = "°C";
                name = "机油温度";
            } else if (p.equals("5E")) {
                value = (a * 256.0 + bb) / 20.0;
                unit = "L/h";
                name = "燃油流量";
            } else if (p.equals("33")) {
                value = a;
                unit = "kPa";
                name = "大气压力";
            } else {
                // 未知 PID：取第一个数据字节原值
                value = a;
                unit = "";
                name = "PID " + p;
            }
            out.put("ok", true);
            // The value is rounded to two decimals. dataBytes counts every byte after the 41 PID
            // pair, not only those the formula used; for 41 0C 1A F8 it is 2.
            out.put("value", Math.round(value * 100.0) / 100.0);
            out.put("unit", unit);
            out.put("name", name);
            out.put("dataBytes", b.length - found);
        } catch (Exception e) {
            try {
                out.put("err", e.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
        }
        return out.toString();
    }

    // ATSP 协议代码与名称
    public static final String[][] PROTOCOLS = {
        {"0", "自动侦测"},
        {"6", "ISO 15765-4 CAN 11bit / 500k"},
        {"8", "ISO 15765-4 CAN 11bit / 250k"},
        {"7", "ISO 15765-4 CAN 29bit / 500k"},
        {"9", "ISO 15765-4 CAN 29bit / 250k"},
        {"3", "ISO 9141-2"},
        {"5", "ISO 14230-4 KWP 快启"},
        {"4", "ISO 14230-4 KWP 5 波特"},
        {"1", "SAE J1850 PWM"},
        {"2", "SAE J1850 VPW"},
        {"A", "SAE J1939 CAN 29bit / 250k"},
        {"B", "User1 CAN 11bit / 125k"},
        {"C", "User2 CAN 11bit / 50k"},
    };

    /** 某个 ATSP 代码对应的文字名（code 为 null 返回空串，找不到返回 "协议 x"）。 */
    public static String protocolName(String code) {
        // The code is trimmed and upper-cased and then looked up linearly, so "a" finds the A
        // entry. An unknown code gets a generic label rather than null.
        if (code == null) {
            return "";
        }
        String c = code.trim().toUpperCase();
        for (String[] p : PROTOCOLS) {
            if (p[0].equals(c)) {
                return p[1];
            }
        }
        return "协议 " + c;
    }

    /** 内置协议表。返回 [{code,name},...] JSON。 */
    public static String listProtocols() {
        // Entries keep the order of PROTOCOLS.
        JSONArray arr = new JSONArray();
        for (String[] p : PROTOCOLS) {
            JSONObject o = new JSONObject();
            try {
                o.put("code", p[0]);
                o.put("name", p[1]);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        return arr.toString();
    }

    /**
     * 手动指定协议（发 ATSP x）。
     * 返回 JSON：{ok, code, name, raw}，代码不对或忙时 {ok, err}
     */
    public static String setProtocol(String code) {
        JSONObject out = new JSONObject();
        try {
            // A null code means 0, automatic detection. Anything other than a single 0–9 or A–C is
            // rejected before the lock.
            String c = code == null ? "0" : code.trim().toUpperCase();
            if (!c.matches("[0-9ABC]")) {
                out.put("ok", false);
                out.put("err", "协议代码不对");
                return out.toString();
            }
            if (!acquireLock(30)) {
                out.put("ok", false);
                out.put("err", "上一条命令还没结束");
                return out.toString();
            }
            String resp;
            try {
                // Uses a 4 s read window, shorter than sendRaw's default.
                resp = sendAndRead("ATSP" + c, 4000);
            } finally {
                commandLock.release();
            }
            // Success means a reply came back without '?'. An empty reply also counts, since
            // appendLine strips the OK line. The stored protocol label changes only on success.
            boolean ok = resp != null && resp.indexOf("?") < 0;
            out.put("ok", ok);
            out.put("code", c);
            out.put("name", protocolName(c));
            out.put("raw", resp == null ? lastError : resp);
            if (ok) {
                protocol = protocolName(c);
            }
        } catch (Exception e) {
            try {
                out.put("ok", false);
            } catch (Exception ignored) {
            }
        }
        return out.toString();
    }

    /**
     * 逐个试协议，0100 有有效回应即停。
     * 返回 [{code,name,ok,sample?},...]。
     */
    public static String autoDetectProtocol() {
        // The lock is held for the entire sweep. With twelve codes and up to three commands each,
        // the sweep can run for minutes at worst.
        JSONArray arr = new JSONArray();
        if (!acquireLock(90)) {
            return arr.toString();
        }
        try {
            // CAN variants are tried first, then KWP, ISO 9141, J1850 and the remaining codes.
            // Code 0 (automatic) is not tried.
            String[] tries = {"6", "8", "7", "9", "5", "4", "3", "1", "2", "A", "B", "C"};
            for (String p : tries) {
                String set = sendAndRead("ATSP" + p, 3000);
                // A null or '?' reply to ATSP skips the code without adding it to the result.
                if (set == null || set.indexOf("?") >= 0) {
                    continue;
                }
                sendAndRead("ATAT1", 2000);   // 开自适应时序
                String probe = sendAndRead("0100", 3200);
                // Spaces are removed before matching, so the checks work on one run of hex text.
                String raw = probe == null ? "" : probe.replace(" ", "").toUpperCase();
                // 有 4100 且支持位不全为 0 才算通
                boolean ok = raw.indexOf("4100") >= 0 && !raw.endsWith("410000000000");
                JSONObject o = new JSONObject();
                o.put("code", p);
                o.put("name", protocolName(p));
                o.put("ok", ok);
                if (ok) {
                    o.put("sample", probe);
                }
                arr.put(o);
                if (ok) {                                 // 找到即停
                    protocol = protocolName(p);
                    break;
                }
            }
            // ATAT2 is sent after the sweep whether or not a protocol was found, and the adapter
            // stays on the last code tried.
            sendAndRead("ATAT2", 1500);
        } catch (Exception ignored) {
        } finally {
            commandLock.release();
        }
        return arr.toString();
    }

    /**
     * 连接 WiFi 型 ELM327，地址为 host[:port]，端口默认 35000。
     */
    private static boolean connectWifi(String hostPort) {
        String host = hostPort;
        int port = 35000;
        // Only a colon after the first character splits off a port, and a non-numeric port keeps
        // 35000. Example: "host:abc" connects to host on 35000, while ":123" is used whole as the
        // host.
        int colon = hostPort.indexOf(':');
        if (colon > 0) {
            String hp = hostPort.substring(colon + 1).trim();
            try {
                port = Integer.parseInt(hp);
            } catch (Exception ignored) {
            }
            host = hostPort.substring(0, colon);
        }
        try {
            wifiSocket = new java.net.Socket();
            // The connect times out after 6 s. Nagle's algorithm is disabled so each short command
            // is sent at once.
            wifiSocket.connect(new java.net.InetSocketAddress(host, port), 6000);
            wifiSocket.setTcpNoDelay(true);
            inputStream = wifiSocket.getInputStream();
            outputStream = wifiSocket.getOutputStream();
            isBle = false;
            return true;
        } catch (Exception e) {
            lastError = "WiFi 连接失败 " + host + ":" + port
                    + " —— " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                    + "（先让手机连上诊断仪发出的热点）";
            // The half-made socket is closed and cleared, so isConnected and closeConnections
            // never see it.
            try {
                if (wifiSocket != null) wifiSocket.close();
            } catch (Exception ignored) {
            }
            wifiSocket = null;
            return false;
        }
    }

    /**
     * 清除所有故障码（模式 04）。回应含 44 视为成功。
     */
    public static String clearDtcs() {
        JSONObject out = new JSONObject();
        // Unlike readDtcs, a busy lock here reports ok false with an error.
        if (!acquireLock(30)) {
            try {
                out.put("ok", false);
                out.put("err", "上一条命令还没结束");
            } catch (Exception ignored) {
            }
            return out.toString();
        }
        try {
            out.put("ok", false);
            // Mode 04 gets a 9 s read window.
            String resp = sendAndRead("04", 9000);
            String cleaned = resp == null ? "" : resp.replace(" ", "").toUpperCase();
            // Success is any occurrence of 44 in the compacted reply.
            boolean ok = resp != null && cleaned.indexOf("44") >= 0;
            out.put("ok", ok);
            out.put("raw", resp == null ? lastError : resp);
            if (ok) {
                // 清码后稍等 ECU
                try {
                    // The 1.5 s pause runs while the lock is still held, so the next command waits
                    // until it ends.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            } else if (resp != null) {
                // A null reply adds no err field; raw then carries lastError.
                out.put("err", "ECU 没有返回 44，可能不支持清码");
            }
        } catch (Exception e) {
            try {
                out.put("err", e.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
        } finally {
            commandLock.release();
        }
        return out.toString();
    }

    /** 一个就绪监测项。 */
    private static JSONObject buildMonitor(String name, int bit) {
        // A bit of 0 gives ready true, and 1 gives ready false.
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            // 位为 0 视为就绪
            o.put("ready", (bit == 0));
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * 就绪状态（模式 01 PID 01）：故障灯、故障码数量和各监测项。
     * 返回 {ok, mil, dtcCount, monitors, notReady}，失败时 {ok, err}。
     */
    public static String readReadiness() {
        JSONObject out = new JSONObject();
        // A busy lock returns an empty object without an ok field.
        if (!acquireLock(30)) {
            return out.toString();
        }
        try {
            out.put("ok", false);
            String resp = sendRaw("0101");
            if (resp == null) {
                out.put("err", lastError);
                return out.toString();
            }
            byte[] b = hexToBytes(resp);
            // 在响应里找 "41 01"
            int found = -1;
            for (int i = 0; i + 1 < b.length; i++) {
                if ((b[i] & 0xFF) == 0x41 && (b[i + 1] & 0xFF) == 0x01) {
                    found = i + 2;
                    break;
                }
            }
            // At least four data bytes must follow 41 01.
            if (found < 0 || found + 3 >= b.length) {
                out.put("err", "ECU 未返回 PID 01（该车可能不支持就绪状态）");
                return out.toString();
            }
            byte first = b[found];
            int second = b[found + 1] & 0xFF;
            int third = b[found + 2] & 0xFF;
            int fourth = b[found + 3] & 0xFF;
            out.put("ok", true);
            // Bit 7 of the first data byte is the MIL flag, and the low seven bits are the code
            // count. Example: 0x81 gives mil true and dtcCount 1.
            out.put("mil", (first & 0x80) != 0);
            out.put("dtcCount", first & 0x7F);
            JSONArray monitors = new JSONArray();
            // The low three bits of the second byte feed three monitors. The third and fourth
            // bytes feed eight each, with bit i paired with names[i], for 19 monitors in all.
            monitors.put(buildMonitor("失火监测", second & 1));
            monitors.put(buildMonitor("燃油系统", (second >> 1) & 1));
            monitors.put(buildMonitor("综合部件", (second >> 2) & 1));
            String[] names = {"催化器", "加热催化器", "蒸发系统", "二次空气",
                    "氧传感器", "氧传感器加热", "EGR 系统", "其它"};
            for (int i = 0; i < 8; i++) {
                monitors.put(buildMonitor("压燃·" + names[i], (third >> i) & 1));
            }
            for (int i = 0; i < 8; i++) {
                monitors.put(buildMonitor("点燃·" + names[i], (fourth >> i) & 1));
            }
            out.put("monitors", monitors);
            // notReady counts monitors whose bit was 1. Example: a third byte of 0x65 has bits 0,
            // 2, 5 and 6 set, adding four to the count for that group.
            int notReady = 0;
            for (int i = 0; i < monitors.length(); i++) {
                if (!monitors.getJSONObject(i).optBoolean("ready", true)) {
                    notReady++;
                }
            }
            out.put("notReady", notReady);
        } catch (Exception e) {
            try {
                out.put("err", e.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
        } finally {
            commandLock.release();
        }
        return out.toString();
    }

    /** 冻结帧里一项的 {名称, 数值文本, 单位}。 */
    private static String[] freezeFrameItem(String pid, int a, int b) {
        // a is the first data byte and b the second, or 0 when absent. Example: 0C with 0F A0
        // gives (15·256 + 160)/4 = 1000 rpm.
        if ("0C".equals(pid)) {
            return new String[]{"转速", String.valueOf(Math.round((a * 256.0 + b) / 4.0)), "rpm"};
        }
        if ("0D".equals(pid)) {
            return new String[]{"车速", String.valueOf(a), "km/h"};
        }
        if ("05".equals(pid)) {
            return new String[]{"冷却液温度", String.valueOf(a - 40), "°C"};
        }
        if ("0F".equals(pid)) {
            return new String[]{"进气温度", String.valueOf(a - 40), "°C"};
        }
        if ("11".equals(pid)) {
            return new String[]{"节气门开度", String.format("%.1f", a * 100.0 / 255.0), "%"};
        }
        if ("04".equals(pid)) {
            return new String[]{"发动机负荷", String.format("%.1f", a * 100.0 / 255.0), "%"};
        }
        if ("42".equals(pid)) {
            return new String[]{"控制模块电压", String.format("%.2f", (a * 256.0 + b) / 1000.0), "V"};
        }
        if ("2F".equals(pid)) {
            return new String[]{"燃油液位", String.format("%.1f", a * 100.0 / 255.0), "%"};
        }
        if ("10".equals(pid)) {
            return new String[]{"空气流量", String.format("%.2f", (a * 256.0 + b) / 100.0), "g/s"};
        }
        if ("0E".equals(pid)) {
            return new String[]{"点火提前角", String.format("%.1f", a / 2.0 - 64.0), "°"};
        }
        if ("1F".equals(pid)) {
            return new String[]{"运行时长", String.valueOf(a * 256 + b), "s"};
        }
        if ("21".equals(pid)) {
            return new String[]{"故障灯点亮里程", String.valueOf(a * 256 + b), "km"};
        }
        if ("31".equals(pid)) {
            return new String[]{"清码后里程", String.valueOf(a * 256 + b), "km"};
        }
        // Unlisted PIDs show the raw first byte with no unit.
        return new String[]{"PID " + pid, String.valueOf(a), ""};
    }

    /**
     * 读冻结帧（模式 02）。0200 有 4200 回应才逐项读取。
     * 返回 {ok, items:[{name,value,unit},...]}，失败时带 err。
     */
    public static String readFreezeFrame() {
        JSONObject out = new JSONObject();
        if (!acquireLock(30)) {
            return out.toString();
        }
        try {
            out.put("ok", false);
            // 0200 acts as a gate: without 4200 in the compacted reply, no per-item requests are
            // sent.
            String marker = sendRaw("0200");
            if (marker == null || marker.replace(" ", "").toUpperCase().indexOf("4200") < 0) {
                out.put("err", "没有冻结帧（未存故障码，或该车不支持）");
                return out.toString();
            }
            // Only the first column of this table is read. Each PID is requested as 02 plus the
            // PID with a 4 s window, and missing or unparsable replies are skipped.
            String[][] pids = {{"02", "触发故障码", ""}, {"04", "", ""}, {"05", "", ""},
                    {"0C", "", ""}, {"0D", "", ""}, {"0F", "", ""}, {"11", "", ""}};
            JSONArray items = new JSONArray();
            for (int i = 0; i < pids.length; i++) {
                String pid = pids[i][0];
                String resp = sendAndRead("02" + pid, 4000);
                if (resp == null) {
                    continue;
                }
                byte[] b = hexToBytes(resp);
                // 在响应里找 "42 pid"
                int want = Integer.parseInt(pid, 16);
                int found = -1;
                for (int j = 0; j + 1 < b.length; j++) {
                    if ((b[j] & 0xFF) == 0x42 && (b[j + 1] & 0xFF) == want) {
                        found = j + 2;
                        break;
                    }
                }
                if (found < 0 || found >= b.length) {
                    continue;
                }
                JSONObject item = new JSONObject();
                // PID 02 holds the code that stored the frame, so its two bytes go through
                // formatDtc. The entry is skipped if fewer than two data bytes follow.
                if ("02".equals(pid)) {
                    if (found + 1 >= b.length) {
                        continue;
                    }
                    int hi = b[found] & 0xFF;
                    int lo = b[found + 1] & 0xFF;
                    item.put("name", "触发故障码");
                    item.put("value", formatDtc(hi, lo));
                    item.put("unit", "");
                } else {
                    int a = b[found] & 0xFF;
                    int next = found + 1;
                    String[] parts = freezeFrameItem(pid, a, next < b.length ? b[next] & 0xFF : 0);
                    item.put("name", parts[0]);
                    item.put("value", parts[1]);
                    item.put("unit", parts[2]);
                }
                items.put(item);
            }
            // ok is true when at least one item was decoded.
            out.put("ok", items.length() > 0);
            out.put("items", items);
            if (items.length() == 0) {
                out.put("err", "读到冻结帧标记，但取不到具体数据");
            }
        } catch (Exception e) {
            try {
                out.put("err", e.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
        } finally {
            commandLock.release();
        }
        return out.toString();
    }

    /**
     * 车辆信息（模式 09）：VIN、标定 ID、CVN。
     * 返回 {ok, vin?, calId?, cvn?, err?}。
     */
    public static String readVehicleInfo() {
        JSONObject out = new JSONObject();
        if (!acquireLock(30)) {
            return out.toString();
        }
        try {
            out.put("ok", false);
            // VIN
            String vin = readMode09Text("0902", 0x49, 2);
            if (vin != null && vin.length() >= 11) {
                out.put("vin", vin);
                out.put("ok", true);
            }
            // 标定 ID
            String cal = readMode09Text("0904", 0x49, 4);
            if (cal != null && cal.length() > 0) {
                out.put("calId", cal);
            }
            // 标定校验码 CVN
            String cvn = readMode09Text("0906", 0x49, 6);
            if (cvn != null && cvn.length() > 0) {
                out.put("cvn", cvn);
            }
            if (!out.optBoolean("ok", false)) {
                out.put("err", "该车不支持 09 模式读取 VIN（很多摩托车确实没有）");
            }
        } catch (Exception e) {
            try {
                out.put("err", e.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
        } finally {
            commandLock.release();
        }
        return out.toString();
    }

    /**
     * 发一条 09 模式命令，找到 (hiWant, loWant) 后跳过一个字节，取其后的可打印字符。
     * 找不到或没有文字返回 null。
     */
    private static String readMode09Text(String cmd, int hiWant, int loWant) {
        // Each mode 09 request gets a 9 s read window.
        String resp = sendAndRead(cmd, 9000);
        if (resp == null) {
            return null;
        }
        byte[] b = hexToBytes(resp);
        int found = -1;
        for (int i = 0; i + 1 < b.length; i++) {
            if ((b[i] & 0xFF) == hiWant && (b[i + 1] & 0xFF) == loWant) {
                found = i + 2;
                break;
            }
        }
        if (found < 0 || found >= b.length) {
            return null;
        }
        // 跳过数据项序号字节
        found += 1;
        StringBuilder sb = new StringBuilder();
        // Everything after the skipped byte is filtered to printable ASCII 0x20–0x7E, and all
        // other bytes are dropped from the text.
        for (int i = found; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 0x20 && c < 0x7F) {
                sb.append((char) c);
            }
        }
        String t = sb.toString().trim();
        // An all-blank result becomes null, the same as a missing reply.
        return t.length() == 0 ? null : t;
    }

    /**
     * 故障码简短汇总：已连接就读故障码逐行列出，未连接则提示先连接。
     */
    public static String getDtcSummary() {
        // isConnected is checked without the lock; readDtcs takes the lock itself.
        if (!isConnected()) {
            return "未连接，请先搜索并连接诊断仪。";
        }
        String dtcJson = readDtcs();
        try {
            JSONArray arr = new JSONArray(dtcJson);
            // An empty array also results when the lock was busy or the read failed, so those
            // cases read as no codes.
            if (arr.length() == 0) {
                return "无故障码";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                // Codes are joined with newlines, with no trailing newline.
                sb.append(arr.getJSONObject(i).optString("code", "?"));
                if (i < arr.length() - 1) {
                    sb.append('\n');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Reached only if the output of readDtcs cannot be parsed.
            return "读取失败" + (lastError.isEmpty() ? "" : "：" + lastError);
        }
    }
}
