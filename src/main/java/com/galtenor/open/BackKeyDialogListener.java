package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyDialogListener
	implements DialogInterface.OnKeyListener
{
	BackKeyDialogListener(final LBMain owner, boolean cancelable)
	{
		this.owner = owner;
		this.cancelable = cancelable;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// The back key closes the owner only if cancelable. Returning false lets the dialog still
		// handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && cancelable)
			LBMain.closeMain(owner);
		return false;
	}

	final LBMain owner;
	final boolean cancelable;
}
