package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener
	implements android.content.DialogInterface.OnKeyListener
{
	BackKeyListener(final LBMain owner, boolean flag)
	{
		super();
		this.owner = owner;
		cancelable = flag;
	}

	@Override
	public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
	{
		// The back key closes the owner only when cancelable. Returning false leaves the event
		// unconsumed.
		if (i == KeyEvent.KEYCODE_BACK && cancelable)
			LBMain.closeMain(owner);
		return false;
	}

	final LBMain owner;
	final boolean cancelable;
}
