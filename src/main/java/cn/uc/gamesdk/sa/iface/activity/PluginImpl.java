/*
 * Contract for a plugin activity driven by a host activity. attach receives the host, and the
 * lifecycle, key, configuration and new-intent calls mirror Activity's. Key methods return whether
 * the event was handled.
 */
package cn.uc.gamesdk.sa.iface.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * A plugin's activity, run inside a host activity by PluginProxy.
 */
public interface PluginImpl {
	void attach(Activity hostActivity);

	void onCreate(Bundle savedInstanceState);

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);

	void onConfigurationChanged(Configuration newConfig);

	boolean dispatchKeyEvent(KeyEvent event);

	void onNewIntent(Intent intent);

	void onDestroy();

	void onResume();

	void onPause();
}
