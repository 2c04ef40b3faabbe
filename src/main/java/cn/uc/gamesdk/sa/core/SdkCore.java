/*
 * Holds a single current game activity, replaced by each setCurrent; null means none is set.
 */
package cn.uc.gamesdk.sa.core;

import android.app.Activity;

/**
 * Keeps the game's current activity.
 */
public class SdkCore {
	private Activity current;

	public boolean hasCurrent() {
		return current != null;
	}

	public Activity getCurrent() {
		return current;
	}

	public void setCurrent(Activity activity) {
		current = activity;
	}
}
