/*
 * Runs three environment checks in a fixed order and turns the first failure into a user-facing
 * message. check calls verifySignature, then isDebuggerAttached, then hasHookingTools, and returns
 * null only when all three pass. Every check catches Throwable itself. A lookup error therefore
 * counts as a signature mismatch, while an error in the debugger or process scan counts as nothing
 * found.
 */
package com.zentevel.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;

/** 发布包运行期自检：签名、调试器、Hook 工具。 */
public final class AppIntegrity {
    private AppIntegrity() {}

    /**
     * Later checks never run once an earlier one fails, so a bad signature is the message shown
     * even when a debugger is also attached.
     */
    public static String check(Context context) {
        if (!verifySignature(context)) {
            return "应用签名校验失败，请使用官方安装包";
        }
        if (isDebuggerAttached()) {
            return "检测到调试器，应用已停止";
        }
        if (hasHookingTools()) {
            return "检测到不安全运行环境";
        }
        return null;
    }

    /**
     * Passes when any one of the package's signing certificates, hashed with sha256Hex, equals
     * SIGNATURE_SHA256 ignoring case. A null or empty signature array, or any exception from the
     * package manager, gives false.
     */
    private static boolean verifySignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) return false;
            for (Signature signature : signatures) {
                String hash = sha256Hex(signature.toByteArray());
                if (SIGNATURE_SHA256.equalsIgnoreCase(hash)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isDebuggerAttached() {
        try {
            // 调试器连接
            if (Debug.isDebuggerConnected()) {
                return true;
            }
            // 等待调试器（某些场景）
            if (Debug.waitingForDebugger()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // This runs even when the Debug calls threw, and catches tracers that are not a Java
        // debugger.
        try {
            // TracerPid 检测
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // substring(10) strips the 10-character "TracerPid:" prefix. A trimmed value
                    // of "0" means no tracer; anything else, such as "1234", counts as attached.
                    String pid = line.substring(10).trim();
                    reader.close();
                    return !"0".equals(pid);
                }
            }
            reader.close();
        } catch (Throwable ignored) {
        }
        // If the status file has no TracerPid line or cannot be read, the result is false.
        return false;
    }

    /**
     * Stops at the first listed name found in any process command line. The order of the list only
     * decides which match ends the scan.
     */
    private static boolean hasHookingTools() {
        String[] tools = {"frida-server", "frida-agent", "xposed", "magisk"};
        try {
            for (String tool : tools) {
                if (isProcessRunning(tool)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isProcessRunning(String needle) {
        try {
            File procDir = new File("/proc");
            File[] children = procDir.listFiles();
            // listFiles returns null when /proc cannot be listed, and that counts as the process
            // not running.
            if (children == null) return false;
            for (File child : children) {
                // Only directories whose names start with a digit are process entries, so names
                // like self are skipped.
                if (!child.isDirectory() || !Character.isDigit(child.getName().charAt(0))) continue;
                File cmdline = new File(child, "cmdline");
                if (!cmdline.exists()) continue;
                byte[] data = readAll(cmdline);
                if (data == null || data.length == 0) continue;
                // cmdline separates arguments with NUL bytes. Turning them into spaces gives one
                // string to search, and lowercasing both sides in Locale.US lets Frida-Server
                // match frida-server.
                String command = new String(data, "UTF-8").replace('\0', ' ');
                if (command.toLowerCase(Locale.US).contains(needle.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks. The finally block closes the stream
     * even when a read throws.
     */
    private static byte[] readAll(File file) throws Exception {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    private static String sha256Hex(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            // The 0xff mask turns a negative byte such as -1 into 255, printed as ff. %02x pads
            // small values, so 10 becomes 0a and a SHA-256 digest always yields 64 lowercase hex
            // characters.
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Expected hex SHA-256 of the signing certificate, matched ignoring case by verifySignature.
     */
    private static final String SIGNATURE_SHA256 = "2ef8e0da3bb221342858c94a14464a4867e3625e3673b01bf8e30fe3e0c5129e";
}
