package cn.uc.gamesdk.sa;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.uc.gamesdk.sa.crash.CrashReporter;
import cn.uc.gamesdk.sa.host.HostContext;
import cn.uc.gamesdk.plugin.PluginManager;

import java.util.Map;

/**
 * Starts crash reporting once the plugin "cn.uc.gamesdk.sa.plugin.init" is released, using its
 * versionName as the SDK version.
 */
class UCGameSdk$2$1 implements PluginManager.PluginListener {
    final UCGameSdk$2 outer;
    final SharedPreferences preferences;

    UCGameSdk$2$1(UCGameSdk$2 outer, SharedPreferences preferences) {
        this.outer = outer;
        this.preferences = preferences;
    }

    @Override
    public void onPluginsReleased(Map<String, PackageInfo> plugins) {
        if (plugins != null) {
            PackageInfo crashSdk = plugins.get("cn.uc.gamesdk.sa.plugin.init");
            if (crashSdk != null) {
                // 未保存过版本号时视为新安装
                boolean installed = preferences.getString("cn.uc.gamesdk.version.name", null) == null;
                // init must come first, because loadBreakpad uses the crash API without a null
                // check.
                CrashReporter.init(HostContext.appContext, crashSdk.versionName);
                CrashReporter.loadBreakpad(HostContext.appContext.getApplicationInfo().dataDir + "/lib/", installed);
            }
        }
    }
}
