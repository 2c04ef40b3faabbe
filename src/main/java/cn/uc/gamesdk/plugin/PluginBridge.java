package cn.uc.gamesdk.plugin;

/**
 * Type of PluginManager's log dispatcher holder; the files use it as a field type only.
 */
public class PluginBridge {
}
