package com.galtenor.open;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The shell's build info, read from the application's meta-data in the manifest.
 */
final class BuildInfo {

	static private final String[] infoKeys = { "vername", "vercode",
			"platform", "compver", "apkmainch", "apksubch", "otaver",
			"currmainver" };

	private BuildInfo() {
	}

	/**
	 * Each key present in the meta-data maps to its value as a string (aapt stores numbers as
	 * numbers). Returns null when the meta-data cannot be read.
	 */
	static public Map getAllInfos(Context context) {
		Map infos = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				infos = new HashMap();
				for (String key : infoKeys) {
					Object value = metaData.get(key);
					if (value != null)
						infos.put(key, String.valueOf(value));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infos;
	}
}
