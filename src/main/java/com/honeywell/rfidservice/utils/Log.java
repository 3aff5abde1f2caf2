package com.honeywell.rfidservice.utils;

/**
 * The service's log, over android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * Logs the bytes as hex, 16 to a line; null is logged as such.
     */
    public static void hexViewer(String tag, byte[] data) {
        if (data == null) {
            d(tag, "null");
            return;
        }
        StringBuilder sb = new StringBuilder("[" + data.length + "]");
        for (int i = 0; i < data.length; i++) {
            sb.append(i % 16 == 0 ? "\n" : " ").append(String.format("%02X", data[i] & 0xFF));
        }
        d(tag, sb.toString());
    }
}
