/*
 * An activity that hosts an LBMain and keeps it across recreation by putting it into the saved
 * state under "lbmain", along with the previous and started flags. onCreate reuses the restored
 * LBMain or makes a new one, then attaches this activity and a UiHandler to it before starting it.
 * The finishing flag is set by LBMain.closeMain, and once it is set, pause and stop no longer
 * reach LBMain.
 */
package com.galtenor.open;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Creation, resume, teardown, keys, pause and stop go to LBMain only when USE_LEBIAN
 * is on and lbMain exists.
 */
public class KXQP extends Activity {
	private final String tag = "KXQP1";
	/**
	 * Kept across recreation through the saved state.
	 */
	private boolean previous = true;
	private boolean started = false;

	/**
	 * Passed to LBMain, which also hands it to GameUtil.
	 */
	Handler uiHandler = new UiHandler(this);
	LBMain lbMain = null;
	/**
	 * Set by LBMain.closeMain just before finish().
	 */
	boolean finishing = false;

	/**
	 * A recreated activity gets its LBMain back from the "lbmain" parcel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			previous = savedInstanceState.getBoolean("previous", previous);
			started = savedInstanceState.getBoolean("started", started);
			lbMain = savedInstanceState.getParcelable("lbmain");
		}
		if (GlobalSettings.USE_LEBIAN) {
			// Activity and handler must be set before a(savedInstanceState), which uses both.
			if (lbMain == null)
				lbMain = new LBMain(null);
			lbMain.setActivity(this);
			lbMain.setHandler(uiHandler);
			lbMain.a(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalSettings.USE_LEBIAN && lbMain != null)
			lbMain.b();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (GlobalSettings.USE_LEBIAN && lbMain != null)
			lbMain.e();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (GlobalSettings.USE_LEBIAN && lbMain != null) {
			return LBMain.handleKeyEvent(event);
		}

		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (lbMain != null) {
			// Marks the state as saved before parceling, so that flag is written into the parcel.
			lbMain.a();
			outState.putParcelable("lbmain", lbMain);
		}
		outState.putBoolean("previous", previous);
		outState.putBoolean("started", started);
		outState.putBoolean("uselebian", GlobalSettings.USE_LEBIAN);

		Log.d(tag, "save previous=" + previous + ", started=" + started);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Once the shell has handed over to the game, pause is no longer forwarded.
		if (GlobalSettings.USE_LEBIAN && !finishing && lbMain != null)
			lbMain.c();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (GlobalSettings.USE_LEBIAN && !finishing && lbMain != null)
			LBMain.onStop();
	}

}
