package com.quanero.iconnect.utils;

/**
 * Thin wrapper over android.util.Log. A message is written when the log level reaches its
 * priority: 1 errors, 2 warnings, 3 info, 4 debug, 5 verbose; 0 writes nothing.
 */
public class Log {
	/**
	 * Only errors are written by default.
	 */
	private static int mLogLevel = 1;

	/**
	 * Any level above 5 writes everything; any level below 1 writes nothing.
	 */
	public static void setLogLevel(int nLevel) {
		mLogLevel = nLevel;
	}

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into "null", since android.util.Log rejects null.
		if (mLogLevel >= 5) android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (mLogLevel >= 4) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (mLogLevel >= 3) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (mLogLevel >= 2) android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (mLogLevel >= 2) android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		if (mLogLevel >= 1) android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (mLogLevel >= 1) android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
