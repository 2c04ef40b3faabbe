/*
 * Dialog button listener that dismisses the dialog on any button, then closes the owning LBMain
 * with LBMain.closeMain.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissCloseClickListener
	implements DialogInterface.OnClickListener
{
	DismissCloseClickListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
