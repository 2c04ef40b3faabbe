/*
 * Runs SDK start-up with the activity's application context. It registers the crash listener with
 * the manager's preferences and then calls d. Only on success does it store the init plugin's
 * current version name. The outcome goes into UCGameSdk.initialized before the callback in slot 0
 * hears it.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.plugin.PluginInfo;
import cn.uc.gamesdk.plugin.PluginManager;

/**
 * The init task: releases, verifies and loads the plugins, with the listener that starts crash
 * reporting, then tells the init callback (type 0) the result.
 */
class InitTask implements Runnable {
    private static final String VERSION_NAME_KEY = "cn.uc.gamesdk.version.name";

    final Activity activity;

    InitTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Context context = activity.getApplicationContext();
        PluginManager manager = PluginManager.getInstance();
        SharedPreferences preferences = manager.getPrefs(context);
        manager.setListener(new CrashStartListener(this, preferences));

        boolean success = manager.d(context);
        if (success) {
            // 监听器已读取旧版本号，此后保存当前版本号
            PluginInfo initPlugin = manager.findPlugin(PluginManager.INIT_PLUGIN_PACKAGE);
            if (initPlugin != null) {
                // commit writes synchronously, so the new version is on disk before the callback
                // fires.
                preferences.edit().putString(VERSION_NAME_KEY,
                        initPlugin.getPackageInfo().versionName).commit();
            }
        }
        UCGameSdk.initialized = success;

        UCCallbackListener<String> callback = (UCCallbackListener<String>) UCGameSdk.callbacks.get(0);
        // The listener gets status 0 with a success message, or -1 with a failure message.
        callback.callback(success ? 0 : -1, success ? "初始化成功" : "初始化失败");
    }
}
