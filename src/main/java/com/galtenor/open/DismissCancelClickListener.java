/*
 * Dialog button listener that first dismisses the dialog and then closes the owning LBMain through
 * LBMain.closeMain.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissCancelClickListener
	implements DialogInterface.OnClickListener
{
	DismissCancelClickListener(final LBMain owner)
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
