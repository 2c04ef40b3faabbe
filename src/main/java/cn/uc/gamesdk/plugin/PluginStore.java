package cn.uc.gamesdk.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import cn.uc.gamesdk.sa.util.FileUtils;
import cn.uc.gamesdk.sa.util.Md5Utils;
import cn.uc.gamesdk.sa.util.Preconditions;
import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.sa.logs.StatReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages the plugin apk files of the assets, the store folder and the
 * download folder, and verifies them against the md5 sums recorded in the
 * "pm" file.
 */
public class PluginStore {
	private static final String MD5_FILE_NAME = "pm";
	private static final String MODULES_LIST_FILE = "modules.list";
	public static final int STATE_NEW = 1;
	public static final int STATE_LOADED = 2;
	public static final int STATE_VERIFIED = 3;
	public static final int STATE_READY = 4;

	private Map<String, PluginEntry> assetEntries;
	private Map<String, String> downloadMd5s;
	private Map<String, String> currentMd5s;
	private String assetPath;
	private String storePath;
	private String downloadPath;
	private int state;

	public PluginStore(String assetPath, String storePath, String downloadPath) {
		this.state = STATE_LOADED;
		this.assetPath = assetPath;
		this.storePath = storePath;
		this.downloadPath = downloadPath;

		Preconditions.checkArgument(assetPath != null && storePath != null);
	}

	public boolean needsUpdate(Context c,
			Map<String, PackageInfo> releasedPkgs) {
		this.loadAssetEntries(c);
		Set<Map.Entry<String, PluginEntry>> entries = assetEntries.entrySet();
		for (Map.Entry<String, PluginEntry> item : entries) {
			final PackageInfo pi = releasedPkgs.get(item.getKey());
			if (pi == null) {
				return true;
			}
			if (item.getValue().versionCode > pi.versionCode) {
				return true;
			}
		}

		return false;
	}

	public int getState() {
		return state;
	}

	private void loadAssetEntries(Context context) {
		if (assetEntries == null) {
			assetEntries = b(context, assetPath);
		}
	}

	/** version code and md5 of a bundled plugin */
	class PluginEntry {
		public int versionCode;
		public String md5;

		PluginEntry(int versionCode, String md5) {
			this.versionCode = versionCode;
			this.md5 = md5;
		}
	}

	private boolean hasStore() {
		File store = new File(storePath);

		if (!store.exists() || !FileUtils.exists(storePath + File.separator + MD5_FILE_NAME))
			return false;

		String[] fileNames = store.list();

		if (fileNames == null || fileNames.length < 2)
			return false;

		return true;
	}

	/**
	 * Verify download plugins.
	 */
	private boolean verifyDownloadPlugins(Context context) {
		// verify download plugins
		boolean ret = true;
		String md5FilePath = downloadPath + File.separator + MD5_FILE_NAME;
		File md5File = new File(md5FilePath);
		if (!md5File.exists()) {
			ret = false;
		} else {
			downloadMd5s = Md5Reader.read(md5File);
			File[] fileArray = new File(downloadPath).listFiles();
			ret = checkMd5s(fileArray, downloadMd5s);
			StatReporter.report(ret ? "sg_shell_apk_verify_succ"
					: "sg_shell_apk_verify_failed",
					"VerifyDownloadPlugins");
		}
		return ret;
	}

	/**
	 * Release the bundled plugins listed in modules.list and the "pm" md5 file
	 * from the assets into destPath.
	 */
	private boolean a(Context context, String assetPath, String destPath) {
		loadAssetEntries(context);
		FileUtils.makeDirs(destPath);
		AssetManager assetManager = context.getAssets();
		for (String pkgName : assetEntries.keySet()) {
			String fileName = pkgName + ".apk";
			if (!a(assetManager, assetPath + "/" + fileName, destPath
					+ File.separator + fileName)) {
				return false;
			}
		}
		return a(assetManager, assetPath + "/" + MD5_FILE_NAME, destPath
				+ File.separator + MD5_FILE_NAME);
	}

	private void loadStoreMd5s() {
		if (currentMd5s == null) {
			File pluginMd5File = new File(storePath + File.separator
					+ MD5_FILE_NAME);
			currentMd5s = Md5Reader.read(pluginMd5File);
		}
	}

	/**
	 * Verify all the local plugins's signature by calculating the md5 and
	 * compare with them saved in the "pm" file.
	 */
	private boolean verifyCurrentPlugins(Map<String, PackageInfo> plugins) {
		Collection<PackageInfo> pis = plugins.values();

		File[] pluginFiles = new File[plugins.size()];
		int n = 0;
		for (PackageInfo pi : pis) {
			pluginFiles[n++] = new File(pi.applicationInfo.sourceDir);
		}

		loadStoreMd5s();
		boolean v = checkMd5s(pluginFiles, currentMd5s);
		StatReporter.report(v ? "sg_shell_apk_verify_succ"
				: "sg_shell_apk_verify_failed", "VerifyCurrentPlugins");

		return v;
	}

	private boolean checkMd5s(File[] pluginFiles,
			Map<String, String> fileMd5Set) {
		if (pluginFiles != null) {
			for (File f : pluginFiles) {
				String fileName = f.getName();

				if (!fileName.endsWith(".apk") && !fileName.endsWith(".APK")) {
					continue;
				}

				String fileMd5 = Md5Utils.computeMd5(f);

				String md5Record = fileMd5Set.get(fileName);

				// md5 record in file must exist
				Preconditions.checkArgument(md5Record != null);
				if (md5Record == null)
					return false;

				if (!md5Record.equals(fileMd5)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Release the bundled plugins into the store when forced, when there is no
	 * store or when the assets hold newer ones, verify the store's plugins
	 * (skipped in fast mode) and add the newer verified downloads.
	 *
	 * @return the plugins' package infos by package name, null on failure
	 */
	public Map<String, PackageInfo> a(Context context,
			boolean fastmode, boolean forceReload) {
		Map<String, PackageInfo> released = c(context, storePath);
		if (forceReload || !hasStore() || needsUpdate(context, released)) {
			FileUtils.clearDir(storePath);
			currentMd5s = null;
			if (!a(context, assetPath, storePath)) {
				return null;
			}
			released = c(context, storePath);
			state = STATE_NEW;
		}

		if (!fastmode) {
			if (!verifyCurrentPlugins(released)) {
				return null;
			}
			state = STATE_VERIFIED;
		}

		released = a(released, g(context));
		state = STATE_READY;
		return released;
	}

	/**
	 * The entries of modules.list in the assets: "package versionCode md5"
	 * per line.
	 */
	private Map<String, PluginEntry> b(Context context,
			String assetPath) {
		Map<String, PluginEntry> entries = new HashMap<String, PluginEntry>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context
					.getAssets().open(assetPath + "/" + MODULES_LIST_FILE)));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 3) {
					entries.put(fields[0], new PluginEntry(
							Integer.parseInt(fields[1]), fields[2]));
				}
			}
		} catch (IOException e) {
			Logger.log("PluginStore", "loadAssetEntries", "INNER", assetPath, e, 2);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return entries;
	}

	/**
	 * The package infos of the plugin apks in pluginPath.
	 */
	private Map<String, PackageInfo> c(Context context,
			String pluginPath) {
		Map<String, PackageInfo> infos = new HashMap<String, PackageInfo>();
		File[] files = new File(pluginPath).listFiles();
		if (files != null) {
			PackageManager pm = context.getPackageManager();
			for (File f : files) {
				if (!f.getName().endsWith(".apk")) {
					continue;
				}
				PackageInfo pi = pm.getPackageArchiveInfo(f.getPath(),
						PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					pi.applicationInfo.sourceDir = f.getPath();
					pi.applicationInfo.publicSourceDir = f.getPath();
					infos.put(pi.packageName, pi);
				}
			}
		}
		return infos;
	}

	/**
	 * The package infos of the downloaded plugins, when they pass the md5 check.
	 */
	private Map<String, PackageInfo> g(Context context) {
		if (!verifyDownloadPlugins(context)) {
			return new HashMap<String, PackageInfo>();
		}
		return c(context, downloadPath);
	}

	private native void a(Map<String, String> md5s, String file);

	/**
	 * Put the plugins of src that dest lacks or holds in an older version into
	 * dest.
	 */
	private Map<String, PackageInfo> a(
			Map<String, PackageInfo> dest, Map<String, PackageInfo> src) {
		for (Map.Entry<String, PackageInfo> item : src.entrySet()) {
			PackageInfo old = dest.get(item.getKey());
			if (old == null || item.getValue().versionCode > old.versionCode) {
				dest.put(item.getKey(), item.getValue());
			}
		}
		return dest;
	}

	/**
	 * Copy one asset file to destPath.
	 */
	private boolean a(AssetManager assetManager,
			String assetPath, String destPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(assetPath);
			out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			Logger.log("PluginStore", "release", "INNER", assetPath, e, 2);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
