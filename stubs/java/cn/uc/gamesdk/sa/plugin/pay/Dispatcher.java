// Stands in for the Dispatcher of an SDK plugin (outside this project): answers pay orders unpaid
// unless a test sets paid, keeps the life-cycle state.
package cn.uc.gamesdk.sa.plugin.pay;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.sa.iface.IDispatcher;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.gamesdk.sa.plugin.utils.OrderIds;

import java.util.ArrayList;
import java.util.List;

public class Dispatcher implements IDispatcher {
	/** Set only by a test's own call. */
	public static boolean paid = false;
	public final List<String> orders = new ArrayList<String>();
	public int lifeState = -1;
	public boolean unplugged = false;

	@Override
	public void invoke(String action, Bundle data, Activity activity, UCCallbackListener<String> callback) {
		if ("pay".equals(action)) {
			int amount = data.getInt("amount");
			if (amount <= 0) {
				callback.callback(-2, "amount");
				return;
			}
			if (!paid) {
				callback.callback(-1, "unpaid");
				return;
			}
			String order = OrderIds.next(activity.getPackageName(), amount);
			orders.add(order);
			callback.callback(0, order);
		} else if ("lifeCycle".equals(action)) {
			lifeState = data.getInt("life_state");
		} else if ("unplug".equals(action)) {
			orders.clear();
			unplugged = true;
		}
	}
}
