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
		// Key code 4 is the back key, and it closes the owner only when cancelable. Returning
		// false leaves the event unconsumed.
		if (i == 4 && cancelable)
			LBMain.closeMain(owner);
		return false;
	}

	final LBMain owner;
	final boolean cancelable;
}
