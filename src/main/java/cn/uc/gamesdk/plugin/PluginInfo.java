/*
 * Holds one plugin's package info and splits its comma-separated function and dependency lists
 * into arrays once, at construction. The class loader is attached later, so getClassLoader returns
 * null until setClassLoader has run.
 */
package cn.uc.gamesdk.plugin;

import android.content.pm.PackageInfo;

import cn.uc.gamesdk.sa.iface.IModuleInfo;

/**
 * A released plugin: its package info, the functions it serves, the packages it depends on and,
 * once loaded, its class loader.
 */
public class PluginInfo implements IModuleInfo {
  private static final String SEPARATOR = ",";

  private PackageInfo packageInfo;
  private String[] functions;
  private String[] depends;
  private boolean downloaded;
  private PluginClassLoader classLoader;

  public PluginInfo(PackageInfo packageInfo, String functions, String depends, boolean downloaded) {
    this.packageInfo = packageInfo;
    this.functions = split(functions);
    this.depends = split(depends);
    this.downloaded = downloaded;
  }

  private static String[] split(String list) {
    // Null or empty input gives an empty array, so hasFunction and getDepends never see null.
    // "a,b" gives two entries, and blanks around commas are kept.
    return list == null || list.length() == 0 ? new String[0] : list.split(SEPARATOR);
  }

  public String getPackageName() {
    return packageInfo.packageName;
  }

  @Override
  public PackageInfo getPackageInfo() {
    return packageInfo;
  }

  @Override
  public String getApkPath() {
    // Reads through applicationInfo, so the package info must carry one.
    return packageInfo.applicationInfo.sourceDir;
  }

  public boolean hasFunction(String func) {
    // The match is exact and case-sensitive, and an empty function list always answers false.
    for (String f : functions) {
      if (f.equals(func))
        return true;
    }
    return false;
  }

  public String[] getDepends() {
    return depends;
  }

  public boolean isDownloaded() {
    return downloaded;
  }

  public void setClassLoader(PluginClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public PluginClassLoader getClassLoader() {
    return classLoader;
  }
}
