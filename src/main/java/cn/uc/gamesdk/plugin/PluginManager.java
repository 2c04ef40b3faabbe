/*
 * Brings up the plugin apks and routes actions to them. d() has PluginStore release and check the
 * apks, builds a PluginInfo per package from its meta-data, then starts one PluginLoadTask thread
 * per plugin to give it a class loader and add its apk to the host's assets. Success resets the
 * failure count in the shared prefs, saves the process id, passes the Context to the root plugin
 * and starts background dex optimization. Failure raises the count, which the next d() reads to
 * decide on a forced reload. The plugins map is shared by every lookup, and those return null
 * before d() succeeds or after it fails.
 */
package cn.uc.gamesdk.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;

import cn.uc.gamesdk.sa.util.DispatcherFactory;
import cn.uc.gamesdk.sa.util.FileUtils;
import cn.uc.gamesdk.sa.util.Preconditions;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.logs.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * PluginManager class is responsible for dealing with all the plugin related
 * things, including load/unload the plugins, provide the API to retrieve plugin
 * information and dispatch the plugin command to the corresponding plugin, etc.
 */
public class PluginManager implements PluginRegistry {

  /**
   * Fired by d() right after PluginStore releases the plugins and before they get class loaders;
   * the map is null when releasing failed.
   */
  public interface PluginListener {
    /**
     * Called with the package infos of the released plugins.
     *
     * @param releasedPkgInfos
     */
    void onPluginsReleased(Map<String, PackageInfo> releasedPkgInfos);
  }

  // package binding information
  private static final String ROOT_PLUGIN_PACKAGE = "cn.uc.gamesdk.sa.plugin.root";
  /**
   * Keys into the plugins map, which is keyed by each apk's package name.
   */
  private static final String LOG_PLUGIN_PACKAGE = "cn.uc.gamesdk.sa.plugin.log";
  public static final String INIT_PLUGIN_PACKAGE = "cn.uc.gamesdk.sa.plugin.init";

  /**
   * Prefs file that keeps the init failure count and the last process id across runs.
   */
  private static final String PREF_NAME = "cn.uc.gamesdk.pref";
  public static final String INIT_FAILED_TIMES_KEY = "cn.uc.gamesdk.init.failed.times";
  public static final String LAST_PROCESS_ID_KEY = "cn.uc.gamesdk.last.process.id";
  private static final String DEPEND_PACKAGES_KEY = "depend_packages";
  private static final String FUNCTIONS_KEY = "functions";
  /**
   * Failure count at which isInitFailedTooMany trips; it counts up from 0 and is reset by each
   * successful d().
   */
  private static final int MAX_INIT_FAILED_TIMES = 3;
  /**
   * How long a() waits for all PluginLoadTask threads; on expiry d() counts a failure.
   */
  private static final int LOAD_TIMEOUT_SECONDS = 30;
  private static final String MODULES_DOWNLOAD_DIR = "modules_download";
  private static final String SDK_DIR = "ucgamesdk";
  private static final String MODULES_DIR = "modules";
  /**
   * Used in three places: the asset folder, the store under the files dir, and the bundled dex
   * output under the app data dir.
   */
  private static final String MODULES_PATH = SDK_DIR + File.separator + MODULES_DIR;
  private static PluginManager instance = null;

  /**
   * Created by d(), nulled by reset(false), emptied by unplugAll.
   */
  private Map<String, PluginInfo> plugins;
  private Map<String, PackageInfo> releasedPkgInfos;
  private PluginStore pluginStore;
  private PluginListener listener;
  /**
   * Dex output dirs for bundled and downloaded apks; downloadOptimizePath and downloadOptimizeDir
   * hold the same value.
   */
  private String modulesOptimizePath;
  private String downloadOptimizePath;
  private String downloadOptimizeDir;
  PluginBridge logDispatcherHolder;
  private Context mContext;
  private boolean initialized = false;

  public static PluginManager getInstance() {
    synchronized (PluginManager.class) {
      if (instance == null) {
        instance = new PluginManager();
      }
    }
    return instance;
  }

  @Override
  public Collection<PluginInfo> getAllPlugins() {
    return plugins == null ? null : plugins.values();
  }

  @Override
  public PluginInfo getPlugin(String pkgName) {
    return plugins == null ? null : plugins.get(pkgName);
  }

  public void setListener(PluginListener listener) {
    this.listener = listener;
  }

  /**
   * Only the plugins that getDispatchers returns receive "unplug", so the utils and root plugins
   * get none. With pluginStore null, isPluginsReady stays false until the next d().
   */
  public void unplugAll() {
    List<IDispatcher> dispatchers = getDispatchers();
    final String action = "unplug";
    if (dispatchers != null) {
      for (IDispatcher d : dispatchers) {
        d.invoke(action, null, null, null);
      }
    }

    if (plugins != null) {
      plugins.clear();
    }

    DispatcherFactory.clear();

    pluginStore = null;
  }

  @Override
  public IDispatcher getDispatcher(String action) {
    // The first plugin whose hasFunction(action) is true wins, and HashMap order decides among
    // several.
    PluginInfo pi = findPluginByFunc(action);
    return pi != null ? DispatcherFactory.createDispatcher(pi) : null;
  }

  public IDispatcher getLogDispatcher() {
    if (plugins != null) {
      PluginInfo pi = plugins.get(LOG_PLUGIN_PACKAGE);
      if (pi != null) {
        return DispatcherFactory.createDispatcher(pi);
      }
    }
    return null;
  }

  public PluginInfo findPlugin(String pkgName) {
    return plugins == null ? null : plugins.get(pkgName);
  }

  /**
   * Matches on package-name prefix, e.g. "cn.uc.gamesdk.sa.plugin.log.Foo" finds the log plugin;
   * if two keys are prefixes of each other, the entry the HashMap yields first wins.
   */
  public PluginInfo findPluginByClassName(String className) {
    if (plugins != null) {
      Set<Map.Entry<String, PluginInfo>> set = plugins.entrySet();
      for (Map.Entry<String, PluginInfo> entry : set) {
        if (className.startsWith(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }

  public List<IDispatcher> getDispatchers() {
    if (plugins == null)
      return null;

    // Works on a copy so the removal leaves the plugins map intact; packages ending in ".utils" or
    // ".root" get no dispatcher.
    List<PluginInfo> pis = new ArrayList<PluginInfo>(plugins.values());
    Iterator<PluginInfo> iter = pis.iterator();

    while (iter.hasNext()) {
      final PluginInfo pi = iter.next();
      final String n = pi.getPackageName();
      if (n.endsWith(".utils") || n.endsWith(".root")) {
        iter.remove();
      }
    }

    return DispatcherFactory.createDispatchers(pis);
  }

  public boolean isPluginsReady() {
    // PluginStore.a is the only place that sets STATE_READY, and it does so only when it runs to
    // the end.
    return pluginStore != null && pluginStore.getState() == PluginStore.STATE_READY;
  }

  /**
   * Releases, verifies and loads the plugins: the store is verified once per process and
   * released again from the assets after too many failed inits.
   *
   * @return false on failure, which is counted in the prefs
   */
  public boolean d(Context context) {
    mContext = context;
    // Drops any earlier run's results so that a failure below leaves the lookups returning null.
    reset(false);
    DispatcherFactory.clear();

    final String filesDir = mContext.getFilesDir().getAbsolutePath();
    modulesOptimizePath = mContext.getFilesDir().getParent() + File.separator + MODULES_PATH;
    downloadOptimizeDir = getDownloadOptimizeDir();
    // The dex dirs sit under the app data dir, beside files/, while the apk store and downloads
    // live inside files/ucgamesdk.
    downloadOptimizePath = downloadOptimizeDir;
    pluginStore = new PluginStore(MODULES_PATH, filesDir + File.separator + MODULES_PATH,
      filesDir + File.separator + SDK_DIR + File.separator + MODULES_DOWNLOAD_DIR);
    PluginOptimizer optimizer = new PluginOptimizer(modulesOptimizePath, downloadOptimizePath);

    final boolean forceReload = isInitFailedTooMany();
    // The forced release replaces the apks, so their old dex output is cleared too.
    if (forceReload) {
      optimizer.clearOptimizeDirs();
    }
    // Fast mode skips the store's md5 check when the saved pid equals the current one, i.e. this
    // process already got through d().
    releasedPkgInfos = pluginStore.a(mContext, !isNewProcess(), forceReload);
    if (listener != null) {
      listener.onPluginsReleased(releasedPkgInfos);
    }

    boolean ok = releasedPkgInfos != null;
    if (ok) {
      plugins = new HashMap<String, PluginInfo>();
      // Each PluginInfo takes the functions and depend_packages strings from the meta-data, null
      // when absent, and is flagged as downloaded when its path contains modules_download.
      for (PackageInfo pkg : releasedPkgInfos.values()) {
        Bundle metaData = pkg.applicationInfo.metaData;
        plugins.put(pkg.packageName, new PluginInfo(pkg,
          metaData == null ? null : metaData.getString(FUNCTIONS_KEY),
          metaData == null ? null : metaData.getString(DEPEND_PACKAGES_KEY),
          pkg.applicationInfo.sourceDir.contains(MODULES_DOWNLOAD_DIR)));
      }
      // Class loaders are built on worker threads; ok turns false on timeout or interrupt.
      ok = a(plugins.values(), mContext.getClassLoader());
    }

    SharedPreferences prefs = getPrefs(mContext);
    if (ok) {
      prefs.edit().putInt(INIT_FAILED_TIMES_KEY, 0).commit();
      // A later d() in this same process then takes fast mode.
      saveProcessId();
      PluginInfo root = plugins.get(ROOT_PLUGIN_PACKAGE);
      if (root != null) {
        // Builds the root plugin's Dispatcher with the Context through that plugin's own loader;
        // errors are only logged.
        registerGlobalContext(root.getClassLoader());
      }
      // The optimizer's background thread gets a copy, so it shares no map with unplugAll or
      // reset.
      optimizer.loadPlugins(new HashMap<String, PluginInfo>(plugins));
    } else {
      // e.g. 2 stored failures become 3, which reaches MAX_INIT_FAILED_TIMES for the next d().
      prefs.edit().putInt(INIT_FAILED_TIMES_KEY, prefs.getInt(INIT_FAILED_TIMES_KEY, 0) + 1)
        .commit();
    }
    // Keeps plugins on success and nulls it on failure; releasedPkgInfos is dropped either way.
    reset(ok);
    return ok;
  }

  private native void Z();

  /**
   * Gives each plugin its class loader and asset path, one PluginLoadTask per plugin.
   *
   * @return false when the tasks did not all finish in time
   */
  private boolean a(Collection<PluginInfo> plugins, ClassLoader baseClassLoader) {
    // With no plugins the latch starts at zero and await returns true at once.
    CountDownLatch latch = new CountDownLatch(plugins.size());
    for (PluginInfo plugin : plugins) {
      new Thread(new PluginLoadTask(plugin, baseClassLoader, latch)).start();
    }
    try {
      // A timeout does not stop the threads, so late ones still set their loaders.
      return latch.await(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      return false;
    }
  }

  private native boolean ae();

  private native boolean af();
  
  public SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  private boolean isInitFailedTooMany() {
    int initFailedTimes = getPrefs(mContext).getInt(INIT_FAILED_TIMES_KEY, 0);
    final boolean tooMany = initFailedTimes >= MAX_INIT_FAILED_TIMES;
    if (tooMany) {
      Preconditions.checkArgument(false);
    }
    return tooMany;
  }

  /**
   * A first run reads the default 0, which myPid does not return, so it counts as a new process.
   */
  private boolean isNewProcess() {
    SharedPreferences prefs = getPrefs(mContext);
    Preconditions.checkArgument(prefs != null);
    int lastPid = prefs.getInt(LAST_PROCESS_ID_KEY, 0);
    int currentPid = android.os.Process.myPid();

    return lastPid != currentPid;
  }

  private void saveProcessId() {
    SharedPreferences prefs = getPrefs(mContext);
    Preconditions.checkArgument(prefs != null);
    prefs.edit().putInt(LAST_PROCESS_ID_KEY, android.os.Process.myPid()).commit();
  }

  private void reset(boolean keepPlugins) {
    releasedPkgInfos = null;
    if (!keepPlugins) {
      plugins = null;
    }
  }

  private String getDownloadOptimizeDir() {
    // will return /data/data/<pkg>/ucgamesdk/modules_download
    return mContext.getFilesDir().getParent() + File.separator + SDK_DIR + File.separator
      + MODULES_DOWNLOAD_DIR;
  }

  @SuppressLint("NewApi")
  private void registerGlobalContext(PluginClassLoader classLoader) {
    final String rootDispatcherClass = "cn.uc.gamesdk.sa.plugin.root.Dispatcher";

    try {
      final Class<?> clazz = classLoader.findClass(rootDispatcherClass);
      Constructor<?> constructor = clazz.getConstructor(Context.class);

      constructor.newInstance(mContext);

    } catch (Exception e) {
      Logger.log("", "setGlobalContext", "INNER", "", e, 2);
    }
  }

  private PluginInfo findPluginByFunc(String func) {
    final Collection<PluginInfo> allPlugins = getAllPlugins();
    if (allPlugins != null) {
      // find the plugin that has the function registered.
      for (PluginInfo pi : allPlugins) {
        if (pi.hasFunction(func))
          return pi;
      }
    }
    return null;
  }

  /**
   * Depth-first walk over getDepends; the map is both the result and the visited set, so each
   * package is entered once and cycles end.
   */
  private void collectDependencies(PluginInfo plugin, Map<String, PluginInfo> dependencies) {

    final String[] children = plugin.getDepends();

    for (String child : children) {
      if (!dependencies.containsKey(child)) {
        PluginInfo childPlugin = plugins.get(child);
        dependencies.put(child, childPlugin);
        collectDependencies(childPlugin, dependencies);
      }
    }
  }

  /**
   * One runs per plugin on its own thread; it counts the latch down only after the loader is set
   * and the asset path added.
   */
  class PluginLoadTask implements Runnable {
    private PluginInfo plugin;
    private ClassLoader parentLoader;
    private CountDownLatch latch;

    PluginLoadTask(PluginInfo plugin, ClassLoader parentLoader, CountDownLatch latch) {
      this.plugin = plugin;
      this.parentLoader = parentLoader;
      this.latch = latch;
    }

    private String getOptimizePath() {
      // Downloaded apks compile into the download dir, all others into the bundled dir, and the
      // path always ends with a separator.
      String optimizePath = plugin.getApkPath().contains(MODULES_DOWNLOAD_DIR) ? downloadOptimizeDir
        : modulesOptimizePath;
      if (!optimizePath.endsWith(File.separator))
        optimizePath += File.separator;
      return optimizePath;
    }

    private void addAssetPath() {

      AssetManager assetManager = mContext.getAssets();

      try {
        // addAssetPath is a hidden AssetManager method, so it is reached by reflection; this lets
        // the host Context's assets also resolve the plugin's resources.
        Method method = assetManager.getClass().getMethod("addAssetPath", String.class);
        method.invoke(assetManager, plugin.getApkPath());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void run() {
      String optimizePath = getOptimizePath();
      FileUtils.makeDirs(optimizePath);

      // Its parent is the host class loader passed in from d().
      PluginClassLoader cl = new PluginClassLoader(
              plugin.getApkPath(),
              optimizePath,
              null,
              parentLoader);
      cl.setManager(PluginManager.this);
      plugin.setClassLoader(cl);

      addAssetPath();
      if (latch != null)
        latch.countDown();
    }
  }
}
