package cn.uc.gamesdk.plugin;

import java.io.File;
import java.util.Map;

import cn.uc.gamesdk.sa.util.FileUtils;
import cn.uc.gamesdk.sa.util.Preconditions;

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
    
    Preconditions.checkArgument(!modulesOptimizePath.endsWith(File.separator)
        && !downloadOptimizePath.endsWith(File.separator));
  }

  public void clearOptimizeDirs() {
    FileUtils.clearDir(modulesOptimizePath);
    FileUtils.clearDir(downloadOptimizePath);
  }

  public void loadPlugins(Map<String, PluginInfo> pluginInfos) {
    new Thread(new Runnable() {
      @Override
      public native void run();
    }).start();
  }

  private String getOptimizedPath(PluginInfo pluginInfo) {
    String apkName = new File(pluginInfo.getApkPath()).getName();
    String dexName = apkName.replace(".apk", ".dex");
    String optimizeBasePath = pluginInfo.isDownloaded() ? downloadOptimizePath : modulesOptimizePath;
    
    return optimizeBasePath + File.separator + dexName;
  }

  private native void Q();
  public native void b(Map<String, PluginInfo> pluginInfos);
}
