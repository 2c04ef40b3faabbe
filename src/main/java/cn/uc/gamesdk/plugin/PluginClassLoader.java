package cn.uc.gamesdk.plugin;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin's classes from its apk; a class of another plugin is loaded by that plugin's
 * class loader, found through the manager.
 */
public class PluginClassLoader extends DexClassLoader {
  private PluginManager manager;

  public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
      ClassLoader parent) {
    super(dexPath, optimizedDirectory, librarySearchPath, parent);
  }

  public void setManager(PluginManager manager) {
    this.manager = manager;
  }

  @Override
  public Class<?> findClass(String name) throws ClassNotFoundException {
    try {
      return super.findClass(name);
    } catch (ClassNotFoundException e) {
      PluginInfo owner = manager.findPluginByClassName(name);
      if (owner == null || owner.getClassLoader() == this) {
        throw e;
      }
      return owner.getClassLoader().loadClass(name);
    }
  }
}
