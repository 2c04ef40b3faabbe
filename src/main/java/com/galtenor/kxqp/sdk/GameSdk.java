package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * The shell's side of the game's SDK: tells the game the shell's state.
 */
public class GameSdk {
	private final Context context;

	public GameSdk(Context context) {
		this.context = context;
	}

	/**
	 * Broadcast as <package>.action.shellState with the extra "state", to this package only.
	 */
	public void notifyState(int state) {
		Intent intent = new Intent(context.getPackageName() + ".action.shellState");
		intent.setPackage(context.getPackageName());
		intent.putExtra("state", state);
		context.sendBroadcast(intent);
	}
}
