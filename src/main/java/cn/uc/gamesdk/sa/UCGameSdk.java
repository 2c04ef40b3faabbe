/*
 * Exposes a process-wide singleton through which a game registers callbacks, starts the SDK,
 * forwards activity lifecycle events and runs plugin actions. init needs a listener under callback
 * index 0; it records the application context and the current activity in a shared SdkCore, then
 * posts an InitTask to the UI thread. The static initialized flag is package-visible, so other
 * classes here can set it; lifeCycle reads it and exit clears it. exec and lifeCycle look up a
 * dispatcher by name from PluginManager and pass it their arguments. exit unplugs all plugins,
 * clears the current activity and shuts down crash reporting before calling back.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import cn.uc.gamesdk.sa.core.SdkCore;
import cn.uc.gamesdk.sa.crash.CrashReporter;
import cn.uc.gamesdk.sa.host.HostContext;
import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.logs.Logger;
import cn.uc.gamesdk.plugin.PluginManager;

import org.json.JSONObject;

/**
 * 游戏开放平台对接SDK
 */
public class UCGameSdk {

	private static final String className = UCGameSdk.class.getSimpleName();

	/**
	 * Created by the first init and kept for later calls; exec reads it without a null check, so
	 * exec expects init to have run.
	 */
	static SdkCore sdkCore;

	private static UCGameSdk instance = null;

	/**
	 * volatile so a write made on one thread is seen by lifeCycle and exit running on another.
	 */
	static volatile boolean initialized = false;

	/**
	 * Callbacks keyed by the index given to setCallback; a later put under the same index replaces
	 * the earlier entry.
	 */
	static SparseArray<Object> callbacks = new SparseArray<Object>();

	/**
	 * Guards the context write, SdkCore creation and current-activity update in init, so
	 * concurrent init calls create one SdkCore.
	 */
	private static final Object lock = new Object();

	private static boolean newInstall = false;

	private JSONObject debugConfig = null;

	/**
	 * 获取SDK操作单例
	 * 
	 * @return SDK单例
	 */
	public static UCGameSdk defaultSdk() {
		// Synchronizing on the class lets concurrent first calls create just one instance.
		synchronized (UCGameSdk.class) {
			if (instance == null)
				instance = new UCGameSdk();
		}
		return instance;
	}

	private UCGameSdk() {
	}

	/**
	 * 设置SDK动作回调接口
	 * 
	 * @param index
	 *            回调类型
	 * @param callback
	 *            回调对象
	 */
	public void setCallback(int index, Object callback) {
		callbacks.put(index, callback);
	}

	private void checkInitCallback() throws IllegalArgumentException {
		// 类型0为初始化回调
		Object obj = callbacks.get(0);
		// Rejects both a missing entry and an object of another type stored under index 0.
		if (!(obj != null && obj instanceof UCCallbackListener<?>))
			throw new IllegalArgumentException(
					"must call setCallback(CallbackType.SDK_INIT_LISTENER, new UCCallbackListener<String>(){}).");
	}

	/**
	 * 初始化SDK
	 * 
	 * @param activity
	 *            主activity
	 * @param gameParams
	 *            初始化参数
	 */
	public void init(Activity activity, Bundle gameParams)
			throws IllegalArgumentException {
		// Checked before any state changes, so a missing listener leaves the context and SdkCore
		// untouched.
		checkInitCallback();
		synchronized (lock) {
			// The application context is stored rather than the activity, so the static field does
			// not hold on to one activity.
			HostContext.appContext = activity.getApplicationContext();
			if (sdkCore == null)
				sdkCore = new SdkCore();
			sdkCore.setCurrent(activity);
		}
		// 在UI线程中加载插件，结果通过类型0回调通知
		activity.runOnUiThread(new InitTask(activity));
	}

	/**
	 * 上报未找到支付模块的统计事件
	 */
	private void reportPaymentNotFound() {
		try {
			// Any failure here, including a missing "peg" dispatcher, is caught and dropped, so
			// reporting never reaches the caller of exec.
			IDispatcher dispatcher = PluginManager.getInstance().getDispatcher(
					"peg");
			Bundle data = new Bundle();
			data.putString("stat_event", "sg_app_payment_not_found");
			data.putString("stat_content", "");
			dispatcher.invoke("peg", data, null, null);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置调试配置参数
	 * 
	 * @param config
	 *            调试配置
	 */
	public void setDebugConfig(JSONObject config) {
		debugConfig = config;
	}

	/**
	 * 游戏退出回调
	 * 
	 */
	public void exit(UCCallbackListener<String> exitListener) {
		// Teardown runs only when initialized, so a second exit, or an exit before init, just
		// invokes the listener.
		if(initialized){
			PluginManager.getInstance().unplugAll();
			initialized = false;
			if (sdkCore.hasCurrent()) {
				sdkCore.setCurrent(null);
			}
			CrashReporter.onExit();
		}

		// The listener gets code 0 whether or not teardown ran.
		if (exitListener != null)
			exitListener.callback(0, "游戏退出");
	}

	/**
	 * 生命周期回调
	 */
	public void lifeCycle(Activity activity, ActivityLifeCycle state) {
		if (!initialized)
			return;
		IDispatcher lifeCycleDispatcher = PluginManager.getInstance()
				.getDispatcher("lifeCycle");
		if (lifeCycleDispatcher != null) {
			Bundle data = new Bundle();
			// The enum's ordinal is sent, so reordering ActivityLifeCycle constants changes the
			// numbers plugins receive.
			data.putInt("life_state", state.ordinal());
			lifeCycleDispatcher.invoke("lifeCycle", data,
					activity, null);
		} else {
			Logger.log(className, "lifeCycle", "获取不到Dispatcher：lifeCycle");
		}
	}

	/**
	 * Passes the action to the plugin that serves it.
	 * 
	 * @return false when no plugin serves the action
	 */
	public boolean exec(String action, Bundle args,
			UCCallbackListener<String> callback) {
		IDispatcher dispatcher = PluginManager.getInstance().getDispatcher(action);
		if (dispatcher == null) {
			Logger.log(className, "exec", "获取不到Dispatcher：" + action);
			// A missing dispatcher for any action is reported under the payment-not-found event.
			reportPaymentNotFound();
			return false;
		}
		// The activity last given to sdkCore.setCurrent is passed as the plugin's host.
		dispatcher.invoke(action, args, sdkCore.getCurrent(), callback);
		return true;
	}
}
