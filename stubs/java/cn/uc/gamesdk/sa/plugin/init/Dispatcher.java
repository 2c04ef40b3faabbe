// Stands in for the Dispatcher of the SDK's init plugin (outside this project): collects stat events ("peg").
package cn.uc.gamesdk.sa.plugin.init;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;

import java.util.ArrayList;
import java.util.List;

public class Dispatcher implements IDispatcher {
	public final List<String> events = new ArrayList<String>();

	@Override
	public void invoke(String action, Bundle data, Activity activity, UCCallbackListener<String> callback) {
		if ("peg".equals(action)) {
			String event = data.getString("stat_event");
			events.add(event);
			if (callback != null)
				callback.callback(0, event);
		} else if ("unplug".equals(action)) {
			events.clear();
		}
	}
}
