/*
 * Answers device, package, storage and network queries and holds a process-wide singleton that
 * keeps a Context and a Handler. Build values such as version name, version code, platform,
 * channels and OTA version come from one map that BuildInfo.getAllInfos loads lazily into a static
 * cache, and the getters share that cache. Instance methods read the context field, so
 * init(context) must run first; init also prepares the shared VersionManager. setHandler installs
 * the Handler that sendMessage posts to. The channel info is the APK main channel number followed
 * by a suffix read from the installed package; it can be saved to and read back from preferences.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class GameUtil {
	
	public static GameUtil instance = null;
	final static public  Object lock = new Object();
	final static public Object syncLock = new Object();
	/**
	 * Entry paths under assets/ inside the package archive.
	 */
	final static public String[] assetFiles = {
		"assets/background.png",
		"assets/main.jar",
		"assets/kxqpplatform.jar",
		"assets/logid",
		"assets/lbpkid",
		"assets/origFiles.txt",
		"assets/origFilesVer.txt",
		"assets/extract"
	};

	/**
	 * Returns SDK_INT as a decimal string, or "" if reading it throws.
	 */
	static private String sdkVersion()
	{
		String version = "";
		try {
			version = Integer.toString(android.os.Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	static private String releaseVersion()
	{
		String version = "";
		try {
			version = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Brand and model joined by one space.
	 */
	static private String deviceModel()
	{
		String model = "";
		try {
			model = android.os.Build.BRAND + " " + android.os.Build.MODEL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * On API 8 (FROYO) or lower, free space is block size times available blocks, both as long, so
	 * 4096 * 25600 gives 104857600 bytes. On later APIs File.getFreeSpace is used, on the parent
	 * when the location is not a directory, such as a file path or a folder not yet created;
	 * getFreeSpace gives 0 for a path that names no partition.
	 */
	static public long freeSpace(File location) {
		long space = 0;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			StatFs statFs = new StatFs(location.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			space = blockSize * availableBlocks;
		} else {
			File f = location;
			if (!f.isDirectory()) {
				f = location.getParentFile();
			}
			space = f.getFreeSpace();
		}
		return space;
	}

	/**
	 * Follows the same rules as the File overload, but StatFs takes the path string directly.
	 */
	static public long freeSpace(String location) {
		long space = 0;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			StatFs statFs = new StatFs(location);
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			space = blockSize * availableBlocks;
		} else {
			File f = new File(location);
			if (!f.isDirectory()) {
				f = f.getParentFile();
			}
			space = f.getFreeSpace();
		}
		return space;
	}

	static public GameUtil getInstance() {
		if (instance == null) {
			instance = new GameUtil();
		}

		return instance;
	}

	static public native boolean a(final Context context,
			final String path);
	static public native void a(File srcDir, File destDir);

	/**
	 * The broadcast is limited to this app's own package, and the "result" extra carries the id.
	 * LBMain registers for this action in its dialog-state receiver.
	 */
	static public void sendUpdateInfo(Context context, int infoId) {
		Log.d("GameUtil", "sendUpdateInfo infoId:" + infoId);

		Intent intent = new Intent("com.galtenor.open.action.updateInfo");
		intent.setPackage(context.getPackageName());

		intent.putExtra("result", infoId);

		context.sendBroadcast(intent);
	}

	/**
	 * getUpdateInfo looks up info texts here by numeric id.
	 */
	static private final Map infoMap = new InfoMap();
	/**
	 * Null until the first loadInfos; after that, every build-value getter reads this one map.
	 */
	static private Map buildInfos;
	/**
	 * Loads only when nothing is cached or when reload is true. getCompVer and
	 * getCurrentMainVersion pass true so they always see fresh values, while the other getters
	 * reuse the cache.
	 */
	static private void loadInfos(Context context, boolean reload) {
		if (buildInfos == null || reload)
			buildInfos = BuildInfo.getAllInfos(context);
	}

	static private final Map platformMap = new PlatformMap();
	/**
	 * Only metaInfoFiles[0] is read, by k().
	 */
	static private final String[] metaInfoFiles = {
			"META-INF/cychannel", "META-INF/cyversion" };

	static private native void b(File src, ZipOutputStream zip,
			String name);

	static public native String b(final String str);

	private GameUtil() {
	}

	/**
	 * Must be called before getVersionCode, k, getPid, the channel getters and the other instance
	 * methods that use context, or they fail with a NullPointerException.
	 */
	public final void init(Context context) {
		this.context = context;
		versionManager.init(context);
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * When no handler has been set, the message is dropped.
	 */
	public final void sendMessage(Message msg) {
		if (handler != null)
			handler.sendMessage(msg);
	}

	public native boolean copyMetaInfo(final String srcPath,
			final String messagePath, final String destPath);

	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public static boolean isNetworkConnected(final Context context) {
		if (context != null) {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo != null)
				return netInfo.isConnected();
		}

		return false;
	}

	/**
	 * Gives "" when no infos were loaded; when the map lacks the key, Map.get returns null.
	 */
	public static String getVerName(Context context) {
		loadInfos(context, false);
		String verName = "";
		if (buildInfos != null) {
			verName = (String) buildInfos.get("vername");
		}
		return verName;
	}

	/**
	 * Any failure gives 0, including a file that cannot be parsed: getPackageArchiveInfo then
	 * returns null and the NullPointerException is caught.
	 */
	public final int getVersionCode(String path) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
		} catch (Exception e) {
		}

		return versionCode;
	}

	/**
	 * Returns null on failure or for an unparseable archive.
	 */
	public final PackageInfo getPackageArchiveInfo(String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pi;
	}

	/**
	 * The "0" default applies only when the map itself is null; a missing key gives null.
	 */
	public static String getVerCode(Context context) {
		loadInfos(context, false);
		String verCode = "0";
		if (buildInfos != null) {
			verCode = (String) buildInfos.get("vercode");
		}
		return verCode;
	}

	/**
	 * Because of the containsKey check, a missing key keeps the default "1".
	 */
	public static String getPlatform(Context context) {
		loadInfos(context, false);
		String platform = "1";
		if (buildInfos != null && buildInfos.containsKey("platform")) {
			platform = (String) buildInfos.get("platform");
		}
		return platform;
	}

	/**
	 * Any exception from the telephony service, such as a missing permission, leaves the result at
	 * "".
	 */
	public static String getDeviceId(Context context) {
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceId;
	}

	public final native String g();

	public final native String h();

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	static public String getSubscriberId(Context context) {
		String subscriberId = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = tm.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subscriberId;
	}

	/**
	 * From HONEYCOMB on, MODE_MULTI_PROCESS makes the preferences reload values written by other
	 * processes. Returns "" when the key is absent and null when an exception is caught.
	 */
	public static String getSpareDomain(Context context) {
		SharedPreferences prefs = null;
		String spareDomain = null;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				prefs = context.getSharedPreferences("excl_lb_domain",
						Context.MODE_PRIVATE);
			else
				prefs = context.getSharedPreferences("excl_lb_domain",
						Context.MODE_MULTI_PROCESS);

			spareDomain = prefs.getString("spareDomainOpen", "");
		} catch (Exception e) {
			Log.d("GameUtil", "getSpareDomain e:" + e);
		}
		return spareDomain;
	}

	private static native String z();

	public final native boolean b(boolean ready);

	public final void markPending() {
		pending = true;
	}

	public final native Bundle e(String type);

	/**
	 * The channel suffix: the text of metaInfoFiles[0] in the installed package, "" when absent.
	 */
	public final String k() {
		String suffix = "";
		ZipFile zip = null;
		try {
			// sourceDir is the path of the installed APK, opened here as a zip.
			zip = new ZipFile(context.getApplicationInfo().sourceDir);
			ZipEntry entry = zip.getEntry(metaInfoFiles[0]);
			if (entry != null) {
				InputStream in = zip.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				// Copies the entry in 1024-byte chunks; read returns -1 at the end, which stops
				// the loop.
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
				in.close();
				// The whole entry text, including any trailing newline, becomes the suffix.
				suffix = out.toString("UTF-8");
			}
		} catch (Exception e) {
			Log.d("GameUtil", "k e:" + e);
		} finally {
			// The zip is closed on success and on failure alike, and errors while closing are
			// ignored.
			try {
				if (zip != null)
					zip.close();
			} catch (Exception e) {
			}
		}
		return suffix;
	}

	public final void saveShellVersion(String version) {
		// A null or blank version is ignored, so a blank value never overwrites a stored one.
		if (version == null || version.trim().length() <= 0)
			return;

		SharedPreferences prefs = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			prefs = context.getSharedPreferences("excl_lb_shell",
					Context.MODE_PRIVATE);
		else
			prefs = context.getSharedPreferences("excl_lb_shell",
					Context.MODE_MULTI_PROCESS);

		// commit writes synchronously before returning.
		prefs.edit().putString("currentShellVersion", version).commit();
	}

	public static native void i(Context context);

	/**
	 * Finds the entry whose pid equals this process's pid and returns its name, or null when no
	 * entry matches.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				Log.d("GameUtil", "pid=" + pid + ", name="
						+ appProcess.processName);
				return appProcess.processName;
			}
		}
		return null;
	}

	/**
	 * Resets every receiver whose name does not start with com.galtenor to its manifest default
	 * state, without killing the app. Receivers with that prefix keep their current state.
	 */
	public static void disableReceivers(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		if (pm == null)
			return;

		PackageInfo pi = null;
		try {
			// GET_RECEIVERS is needed, or pi.receivers is not filled in.
			pi = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pi == null)
			return;
		ActivityInfo[] receivers = pi.receivers;
		ComponentName component = null;
		for (ActivityInfo receiver : receivers) {
			String name = receiver.name;
			if (!name.startsWith("com.galtenor")) {
				component = new ComponentName(packageName, receiver.name);
				pm.setComponentEnabledSetting(component,
						PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						PackageManager.DONT_KILL_APP);
			}
		}
	}

	/**
	 * Always reloads the infos. Integer.parseInt throws NumberFormatException for a missing (null)
	 * or non-numeric value.
	 */
	public static int getCompVer(Context context) {
		loadInfos(context, true);
		String compVerStr = "0";
		if (buildInfos != null) {
			compVerStr = (String) buildInfos.get("compver");
		}
		return Integer.parseInt(compVerStr);
	}

	/**
	 * Gives width "x" height in pixels, e.g. "1080x1920", or "" on failure.
	 */
	static private String getScreenSize(Context context) {
		String size = "";
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			size = dm.widthPixels + "x" + dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Looks only at the top running task (getRunningTasks(1)) and compares the package of its top
	 * activity with this app's package.
	 */
	public static boolean isForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		if (!runningTasks.isEmpty()
				&& runningTasks.get(0).topActivity.getPackageName().equals(
						context.getPackageName())) {
			Log.d("GameUtil", "is forwardground");
			return true;
		}

		Log.d("GameUtil", "is not forwardground");
		return false;
	}

	/**
	 * Returns the class name of the top task's top activity, or null when the list is empty.
	 */
	public static String getTopActivityName(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		if (!runningTasks.isEmpty()) {
			return runningTasks.get(0).topActivity.getClassName();
		}
		return null;
	}

	/**
	 * Concatenates the type name and the subtype name with no separator, e.g. "MOBILE" and "LTE"
	 * give "MOBILELTE"; gives "" without an active network.
	 */
	private static String getNetworkType(Context context) {
		String networkType = "";
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if (networkInfo != null) {
				networkType = networkInfo.getTypeName()
						+ networkInfo.getSubtypeName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkType;
	}

	/**
	 * Set by init and read by every instance method.
	 */
	private Context context = null;
	private Handler handler = null;
	private String channel = null;
	private String subChannel = null;
	private String version = null;
	private boolean ready = false;
	private boolean busy = false;
	private boolean pending = false;
	/**
	 * Shared singleton; init passes it the context.
	 */
	private VersionManager versionManager = VersionManager.getInstance();

	public final boolean isReady() {
		return ready;
	}

	public final boolean isPending() {
		return pending;
	}

	public final Context getContext() {
		return context;
	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	public final native void o();

	/**
	 * Stores getChannelInfo's result under "chinfo"; readChannelInfo returns null until this has
	 * run.
	 */
	public final void saveChannelInfo() {
		context.getSharedPreferences("excl_lb_chInfo", Context.MODE_PRIVATE)
				.edit().putString("chinfo", getChannelInfo()).commit();
	}

	public final String readChannelInfo() {
		return context.getSharedPreferences("excl_lb_chInfo",
				Context.MODE_PRIVATE).getString("chinfo", null);
	}

	/**
	 * Reads the cached "apkmainch" value and parses it; parseInt fails on a non-numeric value.
	 */
	public final int getApkMainChannel() {
		loadInfos(context, false);
		String apkMainCh = "0";
		if (buildInfos != null) {
			apkMainCh = (String) buildInfos.get("apkmainch");
		}
		if (apkMainCh.equals("0"))
			apkMainCh = "0";
		return Integer.parseInt(apkMainCh);
	}

	public final int getApkSubChannel() {
		loadInfos(context, false);
		String apkSubCh = "0";
		if (buildInfos != null) {
			apkSubCh = (String) buildInfos.get("apksubch");
		}
		return Integer.parseInt(apkSubCh);
	}

	public final int getOtaVersion() {
		loadInfos(context, false);
		String result = "0";
		if (buildInfos != null) {
			result = (String) buildInfos.get("otaver");
		}
		return Integer.parseInt(result);
	}

	/**
	 * True only for a connected network of TYPE_MOBILE; Wi-Fi and no network both give false.
	 */
	public final boolean isMobileNetwork() {
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				int networkType = netInfo.getType();
				if (networkType == ConnectivityManager.TYPE_MOBILE) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Matches by process name equal to the package name, which finds the app's main process rather
	 * than the calling one (unlike getProcessName). Returns -1 when no entry matches.
	 */
	public final int getPid() {
		final String packageName = context.getPackageName();
		int pid = -1;

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = procInfos.iterator();

		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			if (info.processName.equals(packageName)) {
				pid = info.pid;
				break;
			}
		}

		return pid;
	}

	public final native void s();

	public final native void t();

	public final native void u();

	public final native void x();

	/**
	 * Reloads the infos on every call. LBMain.check compares this value with the newest chapter's
	 * version.
	 */
	public final String getCurrentMainVersion() {
		loadInfos(context, true);
		String currMainVer = "0";
		if (buildInfos != null) {
			currMainVer = (String) buildInfos.get("currmainver");
		}
		return currMainVer;
	}

	/**
	 * The leading "" makes this string concatenation, e.g. main channel 12 and suffix "ab" give
	 * "12ab".
	 */
	public final String getChannelInfo() {
		int apkMainCh = getApkMainChannel();
		String suffix = k();
		return "" + apkMainCh + suffix;
	}

	/**
	 * Has an empty body.
	 */
	public static void reset() {
	}

	/**
	 * The text of an update-info id, or null for an unknown id.
	 */
	static String getUpdateInfo(int infoId) {
		// infoId is boxed to an Integer key for the lookup.
		return (String) infoMap.get(infoId);
	}
}
