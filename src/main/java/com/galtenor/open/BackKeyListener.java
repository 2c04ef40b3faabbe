package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener
	implements DialogInterface.OnKeyListener
{
	BackKeyListener(final LBMain owner, boolean cancelable)
	{
		this.owner = owner;
		this.cancelable = cancelable;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// The back key closes the owner only when cancelable. Returning false leaves the event
		// unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && cancelable)
			LBMain.closeMain(owner);
		return false;
	}

	final LBMain owner;
	final boolean cancelable;
}
