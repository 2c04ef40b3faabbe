// Stands in for an SDK plugin's activity (outside this project): shows the order screen in its host; back closes it.
package cn.uc.gamesdk.sa.plugin.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.uc.gamesdk.sa.iface.activity.PluginImpl;

public class PayActivity implements PluginImpl {
	private Activity host;
	private TextView view;

	@Override
	public void attach(Activity hostActivity) {
		host = hostActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		view = new TextView(host);
		view.setText("pay");
		host.setContentView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			host.finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		host.setIntent(intent);
	}

	@Override
	public void onDestroy() {
		view = null;
	}

	@Override
	public void onResume() {
		view.setEnabled(true);
	}

	@Override
	public void onPause() {
		view.setEnabled(false);
	}
}
