package com.calvotor.sdk.util;

import android.util.Log;

/**
 * The SDK's logging, to android.util.Log. A null message is logged as "null".
 */
public final class SGLog {
	public static void logDebug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void logWarn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void logError(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
