// Stands in for the Dispatcher of the SDK's root plugin (outside this project): keeps the host's context for the plugins.
package cn.uc.gamesdk.sa.plugin.root;

import android.content.Context;

public class Dispatcher {
	public static Context context;

	public Dispatcher(Context context) {
		Dispatcher.context = context.getApplicationContext();
	}
}
