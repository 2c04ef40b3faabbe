package cn.uc.gamesdk.sa.iface;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

/**
 * A plugin's entry: runs one of the plugin's functions (action) with its data.
 */
public interface IDispatcher {
	void invoke(String action, Bundle data, Activity activity, UCCallbackListener<String> callback);
}
