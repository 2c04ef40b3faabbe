/*
 * Wraps one static CrashApi instance for crash reporting. init must come first: it records the SDK
 * version and the app package name, then creates the CrashApi with a custom log prefix and
 * directory and a version record. loadBreakpad then loads the native crash library, marks the main
 * process as foreground, flags a new install when asked and adds header fields. Apart from init
 * and loadBreakpad, the public methods forward to the CrashApi and do nothing when it is null, as
 * it is before init and after onExit.
 */
package cn.uc.gamesdk.sa.crash;

import android.content.Context;

import cn.uc.gamesdk.sa.logs.Logger;

import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;

public class CrashReporter {

	protected static final String TAG = "crashsdk";

	// 统一模块名：
	public static final String SDK_LOG_PREFIX = "ucgamesasdk";
	public static final String CRASH_MODULE = "crash";

	private static final String GAME_ID = "extra";
	private static final String PKG_NAME = "extra1";
	private static final String UPLOAD_URL = "http://crash-upload.example:8012/upload";

	public static final boolean ENABLE_CRASH_UPLOAD = true;
	public static final boolean ENABLE_NATIVE_CRASH = true;
	public static boolean debugMode = false;

	public static boolean testMode = false;

	/**
	 * testMode is not a constant, so this is copied from it once, when the class initializes, and
	 * later changes to testMode do not affect it. It is the last flag passed to createInstance.
	 */
	public static final boolean uploadEnabled = testMode;

	/**
	 * Null before init and after onExit; the null checks in the forwarding methods rely on this.
	 */
	private static CrashApi crashApi = null;

	private static String sdkVersion = "";
	private static String packageName = "";

	public static void init(Context context, String ver) {
		// Both fields must be set before buildVersionInfo runs in the createInstance call below;
		// packageName is later sent as a header by loadBreakpad.
		sdkVersion = ver;
		packageName = context.getPackageName();
		crashApi = CrashApi.createInstance(context, N(),
				buildVersionInfo(), null, UPLOAD_URL, ENABLE_CRASH_UPLOAD,
				ENABLE_NATIVE_CRASH, uploadEnabled);

		Logger.log("UCGameSdk", "init", "初始化CrashSDK." );
	}

	public static void setNewInstall() {
		if (crashApi != null) {
			crashApi.setNewInstall();
		}
	}

	public static void uploadPendingLogs() {
		if (crashApi != null) {
			Logger.log("UCGameSdk", "init", "初始化后立即检查crashlog上传.");
			crashApi.uploadCrashLogs();
		}
	}

	public static void setForeground(boolean fore) {
		if (crashApi != null) {
			crashApi.setForeground(fore);
		}
	}

	public static void onExit() {
		if (crashApi != null) {
			Logger.log("UCGameSdk", "init", "CrashSDK退出.");
			crashApi.onExit();
			// Cleared so that later calls do nothing until init runs again.
			crashApi = null;
		}
	}


	public static void registerThreadToNativeLog(String name) {
		if (crashApi != null) {
			crashApi.registerThreadToNativeLog(name);
		}
	}

	/**
	 * Unlike the other methods, this does not check crashApi, so it must follow init. The native
	 * library is loaded and crashSoLoaded is signalled before the calling thread is registered
	 * with a null name.
	 */
	public static void loadBreakpad(String path, boolean newInstall) {
		if (CrashReporter.ENABLE_NATIVE_CRASH) {
			loadBreakpadLibrary(path);
			crashApi.crashSoLoaded();
			CrashReporter.registerThreadToNativeLog(null);
		}

		crashApi.setMainProcess();
		crashApi.setForeground(true);
		if(newInstall){
			crashApi.setNewInstall();
		}
		crashApi.addHeaderInfo("AC Mode", "Software");
		crashApi.addHeaderInfo("country", "CN");
		// The game id header starts empty; setGameId later adds it again under the same key.
		crashApi.addHeaderInfo(GAME_ID, "");
		crashApi.addHeaderInfo(PKG_NAME, packageName);

	}

	public static void setGameId(String gameId) {
		if (crashApi != null) {
			Logger.log("UCGameSdk", "init", "为CrashSDK设置gameid.");
			crashApi.addHeaderInfo(GAME_ID, gameId);
		}
	}

	/**
	 * 报告自定义log.
	 * 
	 * @param content
	 *            日志内容
	 */
	public static void writeCustomLog(String content) {

		if (crashApi != null) {
			// Written as the "custom" log with the default header and extra log included, and
			// isSync false.
			String fileName = "custom";
			boolean useDefaultHeader = true;
			boolean useExtraLog = true;
			boolean isSync = false;
			crashApi.generateCustomLog(new StringBuffer(content),
					fileName, useDefaultHeader, useExtraLog, isSync);
		}
	}

	public static void reportCrashStats() {
		if (crashApi != null) {
			crashApi.reportCrashStats();
		}
	}

	public static void resetCrashStats() {
		if (crashApi != null) {
			crashApi.resetCrashStats();
		}
	}

	private static void loadBreakpadLibrary(String soPath) {
		String soName = soPath + "libbreakpad.so";
		File soFile = new File(soName);
		// 优先加载指定目录下的so，不存在时按库名加载
		if (soFile.exists()) {
			// System.load takes an absolute file path, whereas loadLibrary searches the app's
			// library path for libbreakpad.so.
			System.load(soName);
		} else {
			System.loadLibrary("breakpad");
		}
	}

	/**
	 * Builds the custom info that sets the log prefix and the log directory name for this SDK's
	 * crash logs.
	 */
	private static CustomInfo N() {
		CustomInfo info = new CustomInfo();
		info.mLogPrefix = SDK_LOG_PREFIX;
		info.mLogDirName = CRASH_MODULE;
		return info;
	}

	private static VersionInfo buildVersionInfo() {
		VersionInfo ret = new VersionInfo();
		// Reads sdkVersion, so the version passed to init appears here only because init sets the
		// field before calling this.
		ret.mVersion = sdkVersion;
		ret.mSubVersion = "release";
		ret.mBuildSeq = "150102001122";
		return ret;
	}

	private static String buildLogFileName(int type) {
		boolean condition = true;
		if (condition) {
			return null;
		}
		return SDK_LOG_PREFIX + "_" + String.valueOf(type) + "_"
				+ String.valueOf(System.currentTimeMillis()) + ".txt";
	}
}
