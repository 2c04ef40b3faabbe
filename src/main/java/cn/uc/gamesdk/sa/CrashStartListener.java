/*
 * Starts crash reporting once plugins are released. When the map holds the init plugin package, it
 * initializes CrashReporter with that plugin's version name. It then loads the native crash
 * library from the app's lib directory, flagging a new install when no version name was saved in
 * the given preferences.
 */
package cn.uc.gamesdk.sa;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.uc.gamesdk.sa.crash.CrashReporter;
import cn.uc.gamesdk.sa.host.HostContext;
import cn.uc.gamesdk.plugin.PluginManager;

import java.util.Map;

class CrashStartListener implements PluginManager.PluginListener {
    final InitTask outer;
    final SharedPreferences preferences;

    CrashStartListener(InitTask outer, SharedPreferences preferences) {
        this.outer = outer;
        this.preferences = preferences;
    }

    @Override
    public void onPluginsReleased(Map<String, PackageInfo> plugins) {
        if (plugins != null) {
            PackageInfo initPlugin = plugins.get(PluginManager.INIT_PLUGIN_PACKAGE);
            if (initPlugin != null) {
                // 未保存过版本号时视为新安装
                boolean newInstall = preferences.getString("cn.uc.gamesdk.version.name", null) == null;
                CrashReporter.init(HostContext.appContext, initPlugin.versionName);
                // init must run first: loadBreakpad uses the CrashApi that init creates without
                // checking it for null.
                CrashReporter.loadBreakpad(HostContext.appContext.getApplicationInfo().dataDir + "/lib/", newInstall);
            }
        }
    }
}
