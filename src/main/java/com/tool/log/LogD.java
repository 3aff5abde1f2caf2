package com.tool.log;

import android.util.Log;

/**
 * Debug log of the module SDK and the Bluetooth layer, under one tag.
 */
public class LogD {
	private static final String TAG = "LogD";
	/** Logcat truncates longer lines, so LOGD_long splits below this size. */
	private static final int CHUNK = 3000;

	public static void LOGD(String msg) {
		// String.valueOf logs a null msg as "null" instead of throwing.
		Log.d(TAG, String.valueOf(msg));
	}

	/** Logs a long text, such as a whole receive buffer, in pieces that logcat keeps whole. */
	public static void LOGD_long(String msg) {
		String s = String.valueOf(msg);
		// An empty text logs nothing; 7000 characters log as pieces of 3000, 3000 and 1000.
		for (int i = 0; i < s.length(); i += CHUNK) {
			Log.d(TAG, s.substring(i, Math.min(s.length(), i + CHUNK)));
		}
	}
}
