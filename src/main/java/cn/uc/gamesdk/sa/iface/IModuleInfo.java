package cn.uc.gamesdk.sa.iface;

import android.content.pm.PackageInfo;

import dalvik.system.DexClassLoader;

/**
 * A loaded module (plugin): its apk, package info and class loader.
 */
public interface IModuleInfo {
	String getApkPath();

	PackageInfo getPackageInfo();

	DexClassLoader getClassLoader();
}
