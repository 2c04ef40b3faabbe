/*
 * Builds dex output for plugin apks off the calling thread. PluginManager.d() calls
 * clearOptimizeDirs before a forced reload and loadPlugins after a successful load. b() then runs
 * DexFile.loadDex for each plugin into the bundled or the download dir, logging a failed apk and
 * going on to the next.
 */
package cn.uc.gamesdk.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.sa.util.FileUtils;
import cn.uc.gamesdk.sa.util.Preconditions;

import dalvik.system.DexFile;

/**
 * Holds the dex optimize directories of the bundled and the downloaded plugins.
 */
public class PluginOptimizer {
  private static final String MD5_FILE_NAME = "pm";
  
  private String modulesOptimizePath;
  private String downloadOptimizePath;
  private Map<String, String> fileMd5Cache;
  private Map<String, String> fileMd5s;

  public PluginOptimizer(String modulesOptimizePath, String downloadOptimizePath) {
    this.modulesOptimizePath = modulesOptimizePath;
    this.downloadOptimizePath = downloadOptimizePath;
    
    // getOptimizedPath adds the separator itself, so the paths must not end with one.
    Preconditions.checkArgument(!modulesOptimizePath.endsWith(File.separator)
        && !downloadOptimizePath.endsWith(File.separator));
  }

  public void clearOptimizeDirs() {
    FileUtils.clearDir(modulesOptimizePath);
    FileUtils.clearDir(downloadOptimizePath);
  }

  /**
   * Returns at once while b runs on a new thread over the caller's map, which d() passes as a
   * copy.
   */
  public void loadPlugins(Map<String, PluginInfo> pluginInfos) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        b(pluginInfos);
      }
    }).start();
  }

  private String getOptimizedPath(PluginInfo pluginInfo) {
    String apkName = new File(pluginInfo.getApkPath()).getName();
    // e.g. a bundled "cn.x.apk" maps to modulesOptimizePath + "/cn.x.dex"; replace changes every
    // ".apk" in the name.
    String dexName = apkName.replace(".apk", ".dex");
    String optimizeBasePath = pluginInfo.isDownloaded() ? downloadOptimizePath : modulesOptimizePath;
    
    return optimizeBasePath + File.separator + dexName;
  }

  private native void Q();

  /**
   * Dex-optimise each plugin to its optimized path.
   */
  public void b(Map<String, PluginInfo> pluginInfos) {
    for (PluginInfo pluginInfo : pluginInfos.values()) {
      String optimizedPath = getOptimizedPath(pluginInfo);
      try {
        // Only the optimized file written as a side effect is wanted, so the DexFile is closed
        // right away.
        DexFile.loadDex(pluginInfo.getApkPath(), optimizedPath, 0).close();
      } catch (IOException e) {
        Logger.log("PluginOptimizer", "optimize", "INNER", pluginInfo.getApkPath(), e, 2);
      }
    }
  }
}
