/*
 * Receives broadcasts and compares each action with two names built from the owner's action
 * prefix: ".action.bindreq" calls onBindRequest, ".action.unbindreq" calls onUnbindRequest, and
 * any other action is ignored.
 */
package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BindRequestReceiver extends BroadcastReceiver
{
	final LBMain owner;
	
	BindRequestReceiver(LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(LBMain.getActionPrefix(owner) + ".action.bindreq"))
			LBMain.onBindRequest(owner);
        else if (action.equals(LBMain.getActionPrefix(owner) + ".action.unbindreq"))
            LBMain.onUnbindRequest(owner);
	}
}
