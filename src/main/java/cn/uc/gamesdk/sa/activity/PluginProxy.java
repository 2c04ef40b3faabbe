/*
 * Lets a host activity run an activity class that lives in a plugin APK. loadPlugin must come
 * first. It finds the plugin module holding the class name, takes that module's class loader,
 * package info and the manifest entry for the class, then builds an AssetManager over the APK,
 * Resources over that, and a theme. onCreate loads and constructs the class through that loader,
 * attaches it to the host activity and passes on the saved state. The remaining lifecycle and key
 * methods forward to that instance, doing nothing or returning false when it was never created.
 */
package cn.uc.gamesdk.sa.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import cn.uc.gamesdk.sa.iface.IModuleInfo;
import cn.uc.gamesdk.sa.iface.activity.PluginImpl;
import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.plugin.PluginManager;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * desc: 算是proxy
 */

public class PluginProxy {
	private static final String LOG_TAG = "ProxyImpl";
	/**
	 * Null until loadPlugin finds a module for the class; when none is found, the loader,
	 * resources and theme fields are never set.
	 */
	private IModuleInfo moduleInfo = null;

	/**
	 * Set only when onCreate loads and constructs the class; every forwarding method checks it for
	 * null.
	 */
	private PluginImpl pluginImpl;
	private DexClassLoader dexClassLoader;
	private Resources resources;
	private AssetManager assetManager;
	private Resources.Theme theme;

	private ActivityInfo activityInfo;
	private Activity hostActivity;
	private String className;
	private PackageInfo packageInfo;

	public PluginProxy(Activity hostActivity) {
		this.hostActivity = hostActivity;
	}

	/**
	 * Order matters: G sets the class loader and activityInfo, createResources needs the asset
	 * manager, and createTheme needs both the resources and activityInfo.
	 */
	public void loadPlugin(String className) {
		this.className = className;
		moduleInfo = PluginManager.getInstance().findPluginByClassName(
				className);
		if (null != moduleInfo) {
			G();
			createAssetManager();
			createResources();
			createTheme();
		}
	}

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The class needs a public no-argument constructor and must implement PluginImpl;
			// otherwise the exception is logged and pluginImpl stays null.
			Class<?> pluginClass = getClassLoader().loadClass(className);
			Constructor<?> constructor = pluginClass.getConstructor();
			Object instance = constructor.newInstance();
			pluginImpl = (PluginImpl) instance;
			// attach comes first, so the host activity is attached before the plugin's onCreate
			// runs.
			pluginImpl.attach(hostActivity);
			pluginImpl.onCreate(savedInstanceState);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "onCreate", "INNER", "", e, 2);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, leaving the key to the host, when no plugin instance exists.
		return null == pluginImpl ? false : pluginImpl.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return null == pluginImpl ? false : pluginImpl.onKeyUp(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (null != pluginImpl) {
			// The plugin's own Resources are updated with the new configuration before the plugin
			// is notified, so lookups in its callback see the new values.
			DisplayMetrics metrics = resources.getDisplayMetrics();
			resources.updateConfiguration(newConfig, metrics);
			pluginImpl.onConfigurationChanged(newConfig);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return null != pluginImpl && pluginImpl.dispatchKeyEvent(event);
	}

	protected void onNewIntent(Intent intent) {
		if (null != pluginImpl) {
			pluginImpl.onNewIntent(intent);
		}
	}

	public void onDestroy() {
		if (null != pluginImpl) {
			pluginImpl.onDestroy();
		}
	}

	public void onResume() {
		if (null != pluginImpl) {
			pluginImpl.onResume();
		}
	}

	public void onPause() {
		if (null != pluginImpl) {
			pluginImpl.onPause();
		}
	}

	private void createAssetManager() {
		try {
			// A new AssetManager is created by reflection and given the plugin APK path through
			// addAssetPaths, also found by reflection. On failure the error is logged, and the
			// field may stay null or hold a manager without the path.
			assetManager = AssetManager.class.newInstance();
			Method addAssetPathMethod = assetManager.getClass().getMethod(
					"addAssetPaths", String[].class);
			addAssetPathMethod.invoke(assetManager, new Object[] { new String[] {moduleInfo.getApkPath() } });
		} catch (Exception e) {
			Logger.error(LOG_TAG, "createAssetManager", "INNER", "", e, 2);
		}
	}

	private void createResources() {
		try {
			Resources superRes = hostActivity.getApplicationContext()
					.getResources();
			// The plugin resources use the host application's display metrics and configuration,
			// so they match the host's screen.
			resources = new Resources(assetManager,
					superRes.getDisplayMetrics(), superRes.getConfiguration());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "createResource", "INNER", "", e, 2);
		}
	}

	private void createTheme() {
		try {
			// A theme id above 0 is first set on the host activity. The plugin theme then copies
			// the host's current theme and applies the manifest style over it, with force true so
			// that style's attributes override the copied ones.
			if (activityInfo.theme > 0) {
				hostActivity.setTheme(activityInfo.theme);
			}
			Resources.Theme superTheme = hostActivity.getTheme();
			theme = resources.newTheme();
			theme.setTo(superTheme);
			theme.applyStyle(activityInfo.theme, true);
		} catch (Exception e) {
			Logger.error(LOG_TAG, "createTheme", "INNER", "", e, 2);
		}
	}

	public DexClassLoader getClassLoader() {
		return dexClassLoader;
	}

	public Resources getResources2() {
		return this.resources;
	}

	public AssetManager getAssetManager() {
		return this.assetManager;
	}

	public Resources.Theme getTheme() {
		return this.theme;
	}

	/**
	 * Takes the class loader and package info of the plugin that holds className, and the
	 * activity info that the plugin's manifest gives className.
	 */
	private void G() {
		dexClassLoader = moduleInfo.getClassLoader();
		packageInfo = moduleInfo.getPackageInfo();
		// activityInfo stays unchanged when the package lists no activities or none has exactly
		// this class name.
		if (packageInfo.activities != null) {
			for (ActivityInfo info : packageInfo.activities) {
				if (className.equals(info.name)) {
					activityInfo = info;
					break;
				}
			}
		}
	}

}
