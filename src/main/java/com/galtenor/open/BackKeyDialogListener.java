package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyDialogListener
	implements android.content.DialogInterface.OnKeyListener
{
	BackKeyDialogListener(final LBMain owner, boolean flag)
	{
		super();
		this.owner = owner;
		cancelable = flag;
	}

	@Override
	public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent)
	{
		// The back key closes the owner only if cancelable. Returning false lets the dialog still
		// handle the key.
		if (i == KeyEvent.KEYCODE_BACK && cancelable)
			LBMain.closeMain(owner);
		return false;
	}

	final LBMain owner;
	final boolean cancelable;
}
