package cn.uc.gamesdk.plugin;

import cn.uc.gamesdk.sa.iface.IDispatcher;

import java.util.Collection;

/**
 * The loaded plugins, looked up by package name or by the function they serve.
 */
public interface PluginRegistry {
  Collection<PluginInfo> getAllPlugins();

  PluginInfo getPlugin(String pkgName);

  IDispatcher getDispatcher(String action);
}
