package cn.uc.gamesdk.sa.util;

import java.io.File;

/**
 * File helpers of the plugin host.
 */
public class FileUtils {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean makeDirs(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes everything inside the folder, keeping the folder. */
	public static void clearDir(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					clearDir(f.getPath());
				}
				f.delete();
			}
		}
	}
}
