/*
 * Caches one IDispatcher per plugin package name, built by loading <package>.Dispatcher through
 * the plugin's class loader and calling its no-argument constructor. Both synchronized methods
 * guard the shared static map.
 */
package cn.uc.gamesdk.sa.util;

import cn.uc.gamesdk.plugin.PluginInfo;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.logs.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates each plugin's Dispatcher (the class "Dispatcher" in the plugin's package) once, through
 * the plugin's class loader, and keeps it until clear().
 */
public class DispatcherFactory {
	private static final String DISPATCHER_CLASS = ".Dispatcher";

	private static Map<String, IDispatcher> dispatchers = new HashMap<String, IDispatcher>();

	public static synchronized IDispatcher createDispatcher(PluginInfo pi) {
		IDispatcher dispatcher = dispatchers.get(pi.getPackageName());
		if (dispatcher == null) {
			try {
				// For package com.x this loads com.x.Dispatcher. A plugin whose class loader is
				// still null throws here, is logged and yields null, and failures are not cached.
				Class<?> clazz = pi.getClassLoader().loadClass(pi.getPackageName() + DISPATCHER_CLASS);
				dispatcher = (IDispatcher) clazz.getConstructor().newInstance();
				dispatchers.put(pi.getPackageName(), dispatcher);
			} catch (Exception e) {
				Logger.error("DispatcherFactory", "createDispatcher", "INNER", pi.getPackageName(), e, 2);
			}
		}
		return dispatcher;
	}

	public static List<IDispatcher> createDispatchers(List<PluginInfo> pis) {
		List<IDispatcher> list = new ArrayList<IDispatcher>();
		for (PluginInfo pi : pis) {
			// A failed plugin leaves a null entry, so the list stays aligned index by index with
			// pis.
			list.add(createDispatcher(pi));
		}
		return list;
	}

	public static synchronized void clear() {
		dispatchers.clear();
	}
}
