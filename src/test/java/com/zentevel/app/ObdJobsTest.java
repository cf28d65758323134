/*
 * Drives each OBD entry point of the Bridge the way the web page calls it, against an Elm327Stub
 * reached three ways: a loopback TCP server for WiFi, a Robolectric RFCOMM socket for SPP, and a
 * wrapped GATT callback for BLE. setUp starts the stub's server on a free port, builds the
 * activity through TestApp, enables the shadow adapter and grants the two Bluetooth runtime
 * permissions. tearDown disconnects before closing the server. Tests change the stub's public
 * fields (rpm, storedCodes, vehicleProtocol, silent) between bridge calls to steer its answers,
 * and read results back as JSON from obdStatus and the job methods.
 */
package com.zentevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Elm327Stub;

/** Every OBD job, run from the bridge as the page calls it, against the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdJobsTest {
    /**
     * One fixed Bluetooth address is shared by the bonded device, the BLE device and the address
     * passed to obdConnect, so each connect reaches the device the helpers set up.
     */
    static final String MAC = "00:11:22:33:44:55";
    /**
     * FFE0 and FFE1 are 16-bit UUIDs expanded over the Bluetooth base UUID; carOnBle builds its
     * service and characteristic from them, and the BLE tests pass only if the client uses that
     * pair.
     */
    static final UUID FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Tests change this stub's public fields mid-test, so the next command gets a different
     * answer.
     */
    Elm327Stub car;
    ServerSocket server;
    MainActivity activity;
    Bridge bridge;
    BluetoothAdapter adapter;
    /** The status the GATT shadow reports for the CCCD write. */
    int cccdStatus = BluetoothGatt.GATT_SUCCESS;

    @Before public void setUp() throws Exception {
        car = new Elm327Stub();
        // Port 0 takes a free ephemeral port, which connectWifi reads back with getLocalPort.
        server = car.listen(0);
        activity = TestApp.begin();
        bridge = TestApp.bridge(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enables the shadow adapter and grants BLUETOOTH_CONNECT and BLUETOOTH_SCAN, the runtime
        // permissions that apply from API 31 on, before any Bluetooth job runs.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    }

    @After public void tearDown() throws Exception {
        // Drops the bridge's link before the server socket closes; it also runs after tests that
        // never connected.
        bridge.obdDisconnect();
        server.close();
    }

    private void connectWifi() {
        // The address is host:port on loopback, and the test stops at once if the bridge reports
        // failure.
        assertTrue(bridge.obdConnect("127.0.0.1:" + server.getLocalPort(), "wifi"));
    }

    private BluetoothDevice pairedAdapter(String name) {
        // Marks the device at MAC as bonded under the given name and makes it the adapter's only
        // bonded device, replacing any earlier set; the scan and auto-connect tests rely on this.
        BluetoothDevice d = adapter.getRemoteDevice(MAC);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(d));
        return d;
    }

    /** The stand-in behind the RFCOMM socket that the device hands out. */
    private void carOnSpp(BluetoothDevice d) throws IOException {
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(ObdClient.SPP_UUID);
        // The sink carries what the app writes and the feeder carries what the app reads, so the
        // stub reads the first and answers into the second.
        PipedInputStream fromApp = shadowOf(s).getOutputStreamSink();
        PipedOutputStream toApp = shadowOf(s).getInputStreamFeeder();
        serveInBackground(fromApp, toApp);
    }

    private void serveInBackground(InputStream in, OutputStream out) {
        // The serve loop blocks on its input, so it runs on a daemon thread that cannot keep the
        // JVM alive; an IOException from a pipe closed at the end of a test is dropped.
        Thread t = new Thread(() -> { try { car.serve(in, out); } catch (IOException ignored) { } });
        t.setDaemon(true);
        t.start();
    }

    /** The stand-in behind a GATT service ffe0 / ffe1 (write + notify, with its CCCD). */
    private void carOnBle(BluetoothDevice d) throws IOException {
        BluetoothGattService svc = new BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(FFE1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(BleObdClient.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        svc.addCharacteristic(ch);
        // Values the app writes to FFE1 are copied into this 4096-byte pipe for the stub to read;
        // a writer blocks while the pipe is full.
        PipedInputStream toCar = new PipedInputStream(4096);
        PipedOutputStream written = new PipedOutputStream(toCar);
        // Runs when the app opens a GATT connection to this device, so the wiring uses the gatt
        // object the app itself holds.
        shadowOf(d).setGattConnectionInterceptor(gatt -> {
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Stub replies leave through this stream as FFE1 notifications of at most 20 bytes,
            // the payload of a default 23-byte ATT MTU; for example, 45 bytes at off 0 go out as
            // 20, 20 and 5.
            OutputStream notify = new OutputStream() {
                // Single bytes take the array path, so they are notified too.
                @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) {
                    for (int i = off; i < off + len; i += 20) {
                        app.onCharacteristicChanged(gatt, ch, Arrays.copyOfRange(b, i, Math.min(off + len, i + 20)));
                    }
                }
            };
            // The app's callback is replaced before connection is signalled, so every event passes
            // through this wrapper, which forwards most of them unchanged.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
                @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
                // The real status is dropped and cccdStatus is reported instead, which lets a test
                // make enabling notifications fail.
                @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor x, int s) { app.onDescriptorWrite(g, x, cccdStatus); }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                    // The written value reaches the stub before the app hears that the write
                    // completed; a failed pipe write is ignored and the callback still fires.
                    try { written.write(c.getValue()); written.flush(); } catch (IOException ignored) { }
                    app.onCharacteristicWrite(g, c, s);
                }
            });
            // The service is made discoverable before the connection is reported, so a discovery
            // started from the connection callback finds ffe0.
            shadowOf(gatt).addDiscoverableService(svc);
            shadowOf(gatt).notifyConnection(MAC);
            // Serving starts only once the GATT wiring is done: writes come in from the pipe and
            // answers go out as notifications.
            serveInBackground(toCar, notify);
        });
    }

    // ===== one test a job =====

    @Test public void wifiConnectAndStatus() throws Exception {
        connectWifi();
        JSONObject st = new JSONObject(bridge.obdStatus());
        assertTrue(st.getBoolean("connected"));
        assertEquals("WiFi", st.getString("mode"));
        // Before any protocol is set, proto starts with the auto text; the message argument shows
        // the actual value on failure.
        assertTrue(st.getString("proto"), st.getString("proto").startsWith("auto / ELM327"));
    }

    @Test public void rawCommandAnswersWithoutSpaces() {
        connectWifi();
        // The reply comes back with spaces removed. 41 is the mode 01 response, 0D the PID and 2A
        // the data byte, which is 42: the value obdPid("0x0d") decodes below.
        assertEquals("410D2A", bridge.obdCommand("010d"));
    }

    @Test public void livePidsAreDecoded() throws Exception {
        connectWifi();
        // Set before the query, so the decoder must return exactly 2500 rpm.
        car.rpm = 2500;
        JSONObject rpm = new JSONObject(bridge.obdPid("0C"));
        assertTrue(rpm.getBoolean("ok"));
        assertEquals(2500.0, rpm.getDouble("value"), 0.01);
        assertEquals("rpm", rpm.getString("unit"));
        // PID input is accepted with a 0x prefix, in lower case, and as a single hex digit,
        // besides the plain two-digit form.
        assertEquals(42.0, new JSONObject(bridge.obdPid("0x0d")).getDouble("value"), 0.01);
        assertEquals(90.0, new JSONObject(bridge.obdPid("5")).getDouble("value"), 0.01);
        JSONObject trim = new JSONObject(bridge.obdPid("06"));
        // Checked to three decimals, so the decoder must keep the fractional percent.
        assertEquals(7.81, trim.getDouble("value"), 0.001);
        assertEquals("短期燃油修正(B1)", trim.getString("name"));
        JSONObject o2 = new JSONObject(bridge.obdPid("15"));
        // PID 15 is expected as a sensor voltage in V, not as the raw byte.
        assertEquals(0.45, o2.getDouble("value"), 0.001);
        assertEquals("V", o2.getString("unit"));
    }

    @Test public void troubleCodesAndSummary() throws Exception {
        connectWifi();
        JSONArray codes = new JSONArray(bridge.obdDtcs());
        assertEquals(2, codes.length());
        // code holds the lettered form while raw keeps the four hex digits; the second entry's raw
        // 0133 appears as P0133 in the summary below.
        assertEquals("P0420", codes.getJSONObject(0).getString("code"));
        assertEquals("0133", codes.getJSONObject(1).getString("raw"));
        // Adding a code after the first read shows that obdDtcSummary queries the codes again
        // rather than reusing the earlier list.
        car.storedCodes.add("U0123");
        assertEquals("P0420\nP0133\nU0123", bridge.obdDtcSummary());
    }

    @Test public void clearingCodesChangesCodesAndReadiness() throws Exception {
        connectWifi();
        // Readiness carries the MIL flag and a count that matches the two stored codes, so a clear
        // must update both.
        JSONObject before = new JSONObject(bridge.obdReadiness());
        assertTrue(before.getBoolean("mil"));
        assertEquals(2, before.getInt("dtcCount"));
        assertTrue(new JSONObject(bridge.obdClearDtcs()).getBoolean("ok"));
        // After a clear, obdDtcs gives an empty JSON array and the summary gives a fixed no-codes
        // text.
        assertEquals("[]", bridge.obdDtcs());
        assertEquals("无故障码", bridge.obdDtcSummary());
        JSONObject after = new JSONObject(bridge.obdReadiness());
        assertFalse(after.getBoolean("mil"));
        assertEquals(0, after.getInt("dtcCount"));
    }

    @Test public void readinessMonitors() throws Exception {
        connectWifi();
        JSONObject r = new JSONObject(bridge.obdReadiness());
        assertTrue(r.getBoolean("ok"));
        // Nineteen monitor entries with two not ready; entry 11 is one of those two.
        assertEquals(19, r.getJSONArray("monitors").length());
        assertEquals(2, r.getInt("notReady"));
        assertFalse(r.getJSONArray("monitors").getJSONObject(11).getBoolean("ready"));
    }

    @Test public void freezeFrameItems() throws Exception {
        connectWifi();
        JSONObject f = new JSONObject(bridge.obdFreezeFrame());
        assertTrue(f.getBoolean("ok"));
        JSONArray items = f.getJSONArray("items");
        // Items are read by position, and the first holds the stored trouble code; clearing codes
        // also removes the frame, so ok turns false.
        assertEquals("P0420", items.getJSONObject(0).getString("value"));
        assertEquals("95", items.getJSONObject(1).getString("value"));
        assertEquals("3000", items.getJSONObject(2).getString("value"));
        assertEquals("88", items.getJSONObject(3).getString("value"));
        bridge.obdClearDtcs();
        assertFalse(new JSONObject(bridge.obdFreezeFrame()).getBoolean("ok"));
    }

    @Test public void vehicleInfoOverSeveralLines() throws Exception {
        connectWifi();
        // VIN and calibration ID arrive over several response lines, and the joined result must
        // equal the stub's strings exactly.
        JSONObject v = new JSONObject(bridge.obdVehicleInfo());
        assertTrue(v.getBoolean("ok"));
        assertEquals(car.vin, v.getString("vin"));
        assertEquals(car.calibrationId, v.getString("calId"));
    }

    @Test public void protocolsListSetAndAutoDetect() throws Exception {
        connectWifi();
        // Entry 0 of the protocol list is the automatic choice.
        assertEquals("自动侦测", new JSONArray(bridge.obdProtocols()).getJSONObject(0).getString("name"));
        JSONObject set = new JSONObject(bridge.obdSetProtocol("8"));
        assertTrue(set.getBoolean("ok"));
        // After code 8 is set, status reports that protocol's name instead of the auto text.
        assertEquals(ObdClient.protocolName("8"), new JSONObject(bridge.obdStatus()).getString("proto"));
        // With the stub on protocol 5, the test expects five attempts to be reported: the first
        // fails and the last is code 5 with ok true.
        car.vehicleProtocol = "5";
        JSONArray tried = new JSONArray(bridge.obdAutoProtocol());
        JSONObject last = tried.getJSONObject(tried.length() - 1);
        assertEquals(5, tried.length());
        assertEquals("5", last.getString("code"));
        assertTrue(last.getBoolean("ok"));
        assertFalse(tried.getJSONObject(0).getBoolean("ok"));
    }

    @Test public void disconnectDropsTheLink() throws Exception {
        connectWifi();
        bridge.obdDisconnect();
        JSONObject st = new JSONObject(bridge.obdStatus());
        assertFalse(st.getBoolean("connected"));
        // After a disconnect, status shows not connected with an empty mode.
        assertEquals("", st.getString("mode"));
    }

    @Test public void sppConnectRunsCommands() throws Exception {
        // No rpm is set here, so the stub's default reads as 1726: the same value as the raw reply
        // 410C1AF8 in the BLE test, since 0x1AF8 = 6904 and 6904 / 4 = 1726.
        carOnSpp(pairedAdapter("OBDII"));
        assertTrue(bridge.obdConnect(MAC, "spp"));
        assertEquals("SPP", new JSONObject(bridge.obdStatus()).getString("mode"));
        assertEquals(1726.0, new JSONObject(bridge.obdPid("0C")).getDouble("value"), 0.01);
    }

    @Test public void autoConnectTakesSppForABondedAdapter() throws Exception {
        carOnSpp(pairedAdapter("OBDII"));
        // An empty mode leaves the choice to the bridge; for a bonded device it picks SPP and
        // reports the bonded name.
        assertTrue(bridge.obdConnect(MAC, ""));
        JSONObject st = new JSONObject(bridge.obdStatus());
        assertEquals("SPP", st.getString("mode"));
        assertEquals("OBDII", st.getString("name"));
    }

    @Test public void bleConnectRunsCommands() throws Exception {
        // No bonding here; the device is reached only over GATT.
        carOnBle(adapter.getRemoteDevice(MAC));
        assertTrue(bridge.obdConnect(MAC, "ble"));
        assertEquals("BLE", new JSONObject(bridge.obdStatus()).getString("mode"));
        // The raw reply travels through the 20-byte notification path and still comes back whole,
        // without spaces.
        assertEquals("410C1AF8", bridge.obdCommand("010C"));
        // The multi-line DTC reply also survives chunking, giving the same two codes as over WiFi.
        assertEquals(2, new JSONArray(bridge.obdDtcs()).length());
    }

    @Test public void bleConnectFailsWhenNotificationsCannotBeEnabled() throws Exception {
        // Set before connecting. The wrapper reports this status for the CCCD write, so connect
        // must return false, leave the link down and set lastErr with the BLE failure prefix.
        cccdStatus = BluetoothGatt.GATT_FAILURE;
        carOnBle(adapter.getRemoteDevice(MAC));
        assertFalse(bridge.obdConnect(MAC, "ble"));
        JSONObject st = new JSONObject(bridge.obdStatus());
        assertFalse(st.getBoolean("connected"));
        assertTrue(st.getString("lastErr").startsWith("BLE 连接失败："));
    }

    @Test public void scanListsPairedAndBleDevicesAdapterNamesFirst() throws Exception {
        pairedAdapter("Car Audio");
        addScanResult("AA:BB:CC:DD:EE:01", "Phone", -40);
        // The device at -80 is expected ahead of Phone at -40, so order is not by signal strength
        // alone; the bonded Car Audio comes first with mode spp.
        addScanResult("AA:BB:CC:DD:EE:02", "vLinker MC", -80);
        long t0 = System.currentTimeMillis();
        // The argument is in seconds and the call blocks that long; 900 ms out of 1 s leaves slack
        // for timer granularity.
        JSONArray found = new JSONArray(bridge.obdScan(1));
        assertTrue("the scan lasts its seconds", System.currentTimeMillis() - t0 >= 900);
        assertEquals(3, found.length());
        assertEquals("spp", found.getJSONObject(0).getString("mode"));
        assertEquals("vLinker MC", found.getJSONObject(1).getString("name"));
        assertEquals("ble", found.getJSONObject(1).getString("mode"));
        assertEquals("Phone", found.getJSONObject(2).getString("name"));
    }

    @Test public void scanReportsNoStaleErrorWhenDevicesAreFound() throws Exception {
        // Nothing is expected to listen on loopback port 1, so this connect fails and leaves
        // lastErr set.
        assertFalse(bridge.obdConnect("127.0.0.1:1", "wifi"));
        assertFalse(new JSONObject(bridge.obdStatus()).getString("lastErr").isEmpty());
        pairedAdapter("OBDII");
        // A zero-second scan still lists the bonded device, and finding devices clears the earlier
        // error.
        bridge.obdScan(0);
        assertEquals("", new JSONObject(bridge.obdStatus()).getString("lastErr"));
    }

    private void addScanResult(String mac, String name, int rssi) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // The scan record is null and the timestamp is 0, so the listed name must come from the
        // device itself.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(d, null, rssi, 0));
    }

    @Test public void pairedList() throws Exception {
        pairedAdapter("OBDII");
        JSONArray paired = new JSONArray(bridge.obdPaired());
        assertEquals(1, paired.length());
        assertEquals(MAC, paired.getJSONObject(0).getString("mac"));
        assertEquals("OBDII", paired.getJSONObject(0).getString("name"));
    }

    @Test public void permissionsAskForBluetoothAndLocation() {
        bridge.requestPermissions();
        // The request is posted to the main looper, so idle() runs it before the shadow's last
        // request is read.
        TestApp.idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION")));
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31, so the test also checks
        // that it runs at that level or above.
        assertTrue(Build.VERSION.SDK_INT >= 31);
    }

    // ===== error paths =====

    @Test public void malformedPidIsRejectedBeforeSending() throws Exception {
        // No link was opened, so getting the format error rather than the not-connected error
        // shows the PID is checked before anything is sent; G is not a hex digit.
        JSONObject r = new JSONObject(bridge.obdPid("0G"));
        assertFalse(r.getBoolean("ok"));
        assertEquals("PID 格式不对", r.getString("err"));
    }

    @Test public void commandsWithoutALinkSayNotConnected() throws Exception {
        // Without a link, raw commands return null. The same not-connected text appears in status
        // and in a PID result's err, and the summary gives a longer hint.
        assertNull(bridge.obdCommand("0100"));
        assertEquals("诊断仪未连接", new JSONObject(bridge.obdStatus()).getString("lastErr"));
        assertEquals("诊断仪未连接", new JSONObject(bridge.obdPid("0C")).getString("err"));
        assertEquals("未连接，请先搜索并连接诊断仪。", bridge.obdDtcSummary());
    }

    @Test public void badProtocolCodeAndBlankAddress() throws Exception {
        assertEquals("协议代码不对", new JSONObject(bridge.obdSetProtocol("D")).getString("err"));
        // A blank address is refused and sets its own lastErr text.
        assertFalse(bridge.obdConnect("  ", "wifi"));
        assertEquals("未指定设备地址", new JSONObject(bridge.obdStatus()).getString("lastErr"));
    }

    @Test public void adapterAnsweringQuestionMarkIsARejection() throws Exception {
        connectWifi();
        // A ? reply is returned to the caller as it is, and lastErr also records it with the
        // rejected command.
        assertEquals("?", bridge.obdCommand("ATXYZ"));
        assertEquals("ELM327 拒绝命令: ATXYZ", new JSONObject(bridge.obdStatus()).getString("lastErr"));
        // 99 is well formed, so it reaches the adapter, and the adapter's rejection makes the PID
        // result fail.
        JSONObject unknownPid = new JSONObject(bridge.obdPid("99"));
        assertFalse(unknownPid.getBoolean("ok"));
    }

    @Test public void silentAdapterTimesOutAndDropsTheLink() throws Exception {
        connectWifi();
        // With the stub silent, the command waits at least 8 s before returning null, and the
        // timeout closes the link, so status shows no mode.
        car.silent = true;
        long t0 = System.currentTimeMillis();
        assertNull(bridge.obdCommand("0100"));
        assertTrue(System.currentTimeMillis() - t0 >= 8000);
        JSONObject st = new JSONObject(bridge.obdStatus());
        assertFalse(st.getBoolean("connected"));
        assertEquals("", st.getString("mode"));
    }
}
