/*
 * STAND-IN, not part of the app: a plain ELM327 OBD-II adapter for trying and testing ObdClient
 * without a car. It speaks ELM327 text (commands end in CR, each answer ends in CR CR '>') and
 * computes its answers from a small vehicle state: live mode 01 PIDs, stored trouble codes that
 * mode 04 clears (so 03 and 0101 change after it), a freeze frame, readiness, and VIN /
 * calibration id / CVN in multi-line mode 09 answers. What it does not know gets "?".
 *
 * Over TCP (the Wi-Fi link): java stubs/Elm327Stub.java [port]   (listens on 127.0.0.1, default 35000)
 * Its answering part, serve(in, out), runs over any pair of streams, so tests can put it behind
 * Robolectric's Bluetooth socket (SPP) and GATT (BLE) shadows.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Elm327Stub {
    // ===== the vehicle =====
    public volatile int rpm = 1726;
    public volatile int speed = 42;
    public volatile int coolant = 90;       // °C
    public volatile int intake = 31;        // °C
    public volatile int throttle = 64;      // raw 0..255
    public volatile int load = 102;         // raw 0..255
    public volatile int moduleMillivolts = 13800;
    public volatile int fuel = 191;         // raw 0..255
    public volatile int shortTrim = 138;    // raw 0..255, 128 is 0 %
    public volatile int o2Millivolts = 450; // bank 1 sensor 2
    /** Protocol code the car answers on; ATSP0 (auto) always finds it. */
    public volatile String vehicleProtocol = "6";
    public final List<String> storedCodes = new ArrayList<String>(List.of("P0420", "P0133"));
    /** Freeze frame kept with the first stored code: its code, rpm, speed, coolant. */
    private String freezeCode = "P0420";
    private int freezeRpm = 3000, freezeSpeed = 88, freezeCoolant = 95;
    /** Readiness bytes B, C, D of 01 01 (a set bit is a monitor not yet complete). */
    public volatile int readinessB = 0x00, readinessC = 0x00, readinessD = 0x21;
    public volatile String vin = "1ZVBP8AM5E5123456";
    public volatile String calibrationId = "ZTV-ECU-0042";
    public volatile byte[] cvn = {0x1A, 0x2B, 0x3C, 0x4D};
    /** When set, commands are read but never answered (a hung adapter). */
    public volatile boolean silent = false;

    // ===== adapter settings =====
    private boolean echo = true, spaces = true;
    private String protocol = "0";

    /** Answers one command line (without CR), as the adapter would print it, lines split by CR. */
    public synchronized String answer(String line) {
        String c = line.trim().toUpperCase().replace(" ", "");
        if (c.isEmpty()) return "";
        if (c.startsWith("AT")) return at(c.substring(2));
        if (!c.matches("[0-9A-F]+") || c.length() % 2 != 0) return "?";
        if (!protocol.equals("0") && !protocol.equals(vehicleProtocol)) return "UNABLE TO CONNECT";
        String head = protocol.equals("0") ? "SEARCHING...\r" : "";
        String body;
        switch (c.substring(0, 2)) {
            case "01": body = mode01(c.substring(2)); break;
            case "02": body = mode02(c.substring(2)); break;
            case "03": body = mode03(); break;
            case "04": body = mode04(); break;
            case "09": body = mode09(c.substring(2)); break;
            default: return "?";
        }
        return head + body;
    }

    private String at(String a) {
        if (a.equals("Z")) { echo = true; spaces = true; protocol = "0"; return "\rELM327 v1.5"; }
        if (a.equals("I")) return "ELM327 v1.5";
        if (a.equals("E0") || a.equals("E1")) { echo = a.equals("E1"); return "OK"; }
        if (a.equals("S0") || a.equals("S1")) { spaces = a.equals("S1"); return "OK"; }
        if (a.startsWith("SP")) {
            String p = a.substring(2);
            if (!p.matches("[0-9A-C]")) return "?";
            protocol = p;
            return "OK";
        }
        if (a.matches("L[01]|H[01]|AT[012]|D")) return "OK";
        return "?";
    }

    private String mode01(String pid) {
        switch (pid) {
            case "00": return bytes(0x41, 0x00, 0xBE, 0x3E, 0xB8, 0x11);
            case "01": return bytes(0x41, 0x01, (storedCodes.isEmpty() ? 0 : 0x80) | storedCodes.size(), readinessB, readinessC, readinessD);
            case "04": return bytes(0x41, 0x04, load);
            case "05": return bytes(0x41, 0x05, coolant + 40);
            case "06": return bytes(0x41, 0x06, shortTrim);
            case "0C": return bytes(0x41, 0x0C, (rpm * 4) >> 8, (rpm * 4) & 0xFF);
            case "0D": return bytes(0x41, 0x0D, speed);
            case "0F": return bytes(0x41, 0x0F, intake + 40);
            case "11": return bytes(0x41, 0x11, throttle);
            case "15": return bytes(0x41, 0x15, o2Millivolts / 5, shortTrim);
            case "2F": return bytes(0x41, 0x2F, fuel);
            case "42": return bytes(0x41, 0x42, moduleMillivolts >> 8, moduleMillivolts & 0xFF);
            default: return "NO DATA";
        }
    }

    /** Freeze frame: answered as 42 PID data, only while a code is stored. */
    private String mode02(String pid) {
        if (freezeCode == null) return "NO DATA";
        switch (pid) {
            case "00": return bytes(0x42, 0x00, 0x7E, 0x1A, 0x00, 0x00);
            case "02": { int[] d = dtcBytes(freezeCode); return bytes(0x42, 0x02, d[0], d[1]); }
            case "05": return bytes(0x42, 0x05, freezeCoolant + 40);
            case "0C": return bytes(0x42, 0x0C, (freezeRpm * 4) >> 8, (freezeRpm * 4) & 0xFF);
            case "0D": return bytes(0x42, 0x0D, freezeSpeed);
            default: return "NO DATA";
        }
    }

    private String mode03() {
        List<Integer> b = new ArrayList<Integer>();
        b.add(0x43);
        b.add(storedCodes.size());
        for (String code : storedCodes) { int[] d = dtcBytes(code); b.add(d[0]); b.add(d[1]); }
        return bytes(b.stream().mapToInt(Integer::intValue).toArray());
    }

    private String mode04() {
        storedCodes.clear();
        freezeCode = null;
        return bytes(0x44);
    }

    /** Mode 09 text answers over several numbered lines, 7 bytes a line. */
    private String mode09(String pid) {
        byte[] text;
        int item;
        switch (pid) {
            case "02": text = vin.getBytes(StandardCharsets.US_ASCII); item = 0x02; break;
            case "04": text = padded(calibrationId, 16); item = 0x04; break;
            case "06": text = cvn; item = 0x06; break;
            default: return "NO DATA";
        }
        int[] all = new int[3 + text.length];
        all[0] = 0x49; all[1] = item; all[2] = 0x01;
        for (int i = 0; i < text.length; i++) all[3 + i] = text[i] & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int start = 0, n = 0; start < all.length; start += (n == 0 ? 6 : 7), n++) {
            int end = Math.min(all.length, start + (n == 0 ? 6 : 7));
            int[] part = new int[end - start];
            System.arraycopy(all, start, part, 0, part.length);
            if (sb.length() > 0) sb.append('\r');
            sb.append(n).append(": ").append(bytes(part));
        }
        return sb.toString();
    }

    private static byte[] padded(String s, int len) {
        byte[] out = new byte[len];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(len, b.length));
        return out;
    }

    /** "P0420" -> {0x04, 0x20}: the letter takes the top two bits. */
    static int[] dtcBytes(String code) {
        int sys = "PCBU".indexOf(code.charAt(0));
        int v = Integer.parseInt(code.substring(1), 16);
        return new int[]{(sys << 6) | (v >> 8), v & 0xFF};
    }

    private String bytes(int... b) {
        StringBuilder sb = new StringBuilder();
        for (int x : b) {
            if (sb.length() > 0 && spaces) sb.append(' ');
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** Reads commands from in until it ends, writing each answer and the '>' prompt to out. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') continue;
            if (b != '\r') { line.append((char) b); continue; }
            String cmd = line.toString();
            line.setLength(0);
            if (silent) continue;
            String reply;
            boolean echoed;
            synchronized (this) { reply = answer(cmd); echoed = echo; }
            String text = (echoed && !cmd.trim().isEmpty() ? cmd.trim() + "\r" : "") + (reply.isEmpty() ? "" : reply + "\r") + "\r>";
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and serves each connection on its own thread. */
    public ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) { serve(c.getInputStream(), c.getOutputStream()); } catch (IOException ignored) { }
                    }, "elm327-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "elm327-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35000;
        ServerSocket s = new Elm327Stub().listen(port);
        System.out.println("ELM327 stand-in on 127.0.0.1:" + s.getLocalPort());
        Thread.currentThread().join();
    }
}
