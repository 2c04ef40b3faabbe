/*
 * Reads package version codes and starts APK installs. Version codes come from installed packages
 * via getPackageInfo, or from an APK file via getPackageArchiveInfo, with INVALID_VERSION_CODE
 * (-1) on failure. installAPK hands a file to the system installer through doInstall, optionally
 * only when the file's version code matches the expected one.
 */
package cn.uc.paysdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.CommonVars;

import java.io.File;

public class PackageUtil {
	public static final int INVALID_VERSION_CODE = -1;

	/**
	 * 打开系统安装界面安装filePath；doPkgCheck时只在文件的版本号等于versionCode时安装
	 */
	private static void doInstall(Activity context, String filePath,
			boolean doPkgCheck, int versionCode) {
		// The check reads the file's own version code. For example, if 120 is expected but the
		// file reports 119, the method returns silently. An unreadable file gives -1 and only
		// matches when versionCode is also -1.
		if (doPkgCheck && getPackageVersionCode(context, filePath) != versionCode)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private static final String logTag = "PackageUtil";

	/**
	 * 获取当前应用的版本号
	 * 
	 * @param context
	 *            外部调用方上下文
	 * @return
	 */
	public static int getPackageVersionCode(Context context) {
		return getPackageVersionCodeByName(context, context.getPackageName());
	}

	/**
	 * 获取指定文件的包名的版本号
	 * 
	 * @param context
	 * @param apkFullFilePath
	 *            apk安装文件路径
	 * @return
	 */
	public static int getPackageVersionCode(Context context,
			String apkFullFilePath) {
		int versionCode = INVALID_VERSION_CODE;
		if (context != null && !TextUtils.isEmpty(apkFullFilePath)) {
			PackageManager pm = context.getPackageManager();
			// A file that cannot be parsed as a package yields null info, so the result stays at
			// -1.
			PackageInfo info = pm.getPackageArchiveInfo(apkFullFilePath, 0);
			if (info != null) {
				if (!CommonVars.release) {
					Log.d(logTag, "" + apkFullFilePath + "" + info.versionCode);
				}
				versionCode = info.versionCode;
			}
		}
		return versionCode;
	}

	/**
	 * 获取指定包名的版本号
	 * 
	 * @param context
	 * @param packageName
	 *            要获取版本号的包名
	 * @return
	 */
	public static int getPackageVersionCodeByName(Context context,
			String packageName) {
		int versionCode = INVALID_VERSION_CODE;
		if (context != null) {
			// A package that is not installed throws NameNotFoundException; it is swallowed, so
			// the method returns INVALID_VERSION_CODE.
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						packageName, 0);
				if (info != null) {
					versionCode = info.versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionCode;
	}

	/**
	 * 获取当前应用的包名
	 * 
	 * @param context
	 * @return 包名
	 */
	public static String getPkgName(Context context) {
		String packageName = "unKnown";
		// A null context throws inside the try, so the method falls back to "unKnown" instead of
		// failing.
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {

		}

		return packageName;
	}

	/**
	 * 安装本地APK文件
	 * 
	 * @param context
	 *            Activity
	 * @param apkFilePath
	 *            APK 文件路径
	 */
	public static void installAPK(Activity context, String apkFilePath) {
		// doPkgCheck is false, so the version code argument 0 is never consulted.
		doInstall(context, apkFilePath, false, 0);
	}

	/**
	 * 安装本地APK文件
	 * 
	 * @param context
	 *            Activity
	 * @param apkFilePath
	 *            APK 文件路径
	 * @param versionCode
	 *            新版本版本号
	 */
	public static void installAPK(Activity context, String apkFilePath,
			int versionCode) {
		doInstall(context, apkFilePath, true, versionCode);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                // Any lookup failure, including a missing package, is caught and reported as not
                // installed.
                if (packageInfo != null && packageInfo.packageName.equals(packageName)) {
                    isInstalled = true;
                }
            }
            catch (Exception e) {
            }
        }
        return isInstalled;
    }

}
