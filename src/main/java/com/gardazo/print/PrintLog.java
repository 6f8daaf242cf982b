/*
 * Sends every SDK message to android.util.Log under the tag POS_SDK; debug, log, info, warn and
 * error forward to the short-named d, i, w and e, and verbose calls Log.v directly.
 */
package com.gardazo.print;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class PrintLog {
	private static final String TAG = "POS_SDK";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void debug(String msg) {
		d(msg);
	}

	public static void info(String msg) {
		i(msg);
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void warn(String msg) {
		w(msg);
	}

	public static void error(String msg) {
		e(msg);
	}

	public static void log(String msg) {
		d(msg);
	}
}
