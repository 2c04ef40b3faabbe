/*
 * Dialog button listener that dismisses the dialog, then hands the owning LBMain to
 * LBMain.closeMain to close it.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissRefreshClickListener
	implements DialogInterface.OnClickListener
{
	DismissRefreshClickListener(final LBMain owner)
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
