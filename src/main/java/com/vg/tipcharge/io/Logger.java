package com.vg.tipcharge.io;

import android.util.Log;

/**
 * Writes the app's debug and error lines to the Android log; a null message is logged as "null".
 */
public final class Logger {

	private Logger() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
