package cn.uc.gamesdk.sa.logs;

import android.util.Log;

/**
 * The SDK's log: class, method, code and message in one line of the system log.
 */
public class Logger {
	private static final String TAG = "UCGameSdk";

	public static void log(String className, String method, String message) {
		Log.d(TAG, className + "." + method + ": " + message);
	}

	public static void log(String className, String method, String code, String message, Exception e, int level) {
		Log.d(TAG, className + "." + method + " [" + code + "," + level + "]: " + message, e);
	}

	public static void error(String className, String method, String code, String message, Exception e, int level) {
		Log.e(TAG, className + "." + method + " [" + code + "," + level + "]: " + message, e);
	}
}
