package cn.uc.gamesdk.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import cn.uc.gamesdk.sa.util.FileUtils;
import cn.uc.gamesdk.sa.util.Md5Utils;
import cn.uc.gamesdk.sa.util.Preconditions;
import cn.uc.gamesdk.sa.logs.StatReporter;

import java.io.File;
import java.util.Collection;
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

	private native boolean a(Context context, String assetPath, String destPath);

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

	public native Map<String, PackageInfo> a(Context context,
			boolean fastmode, boolean forceReload);

	private native Map<String, PluginEntry> b(Context context,
			String assetPath);

	private native Map<String, PackageInfo> c(Context context,
			String pluginPath);

	private native Map<String, PackageInfo> g(Context context);

	private native void a(Map<String, String> md5s, String file);

	private native Map<String, PackageInfo> a(
			Map<String, PackageInfo> dest, Map<String, PackageInfo> src);

	private native boolean a(AssetManager assetManager,
			String assetPath, String destPath);
}
