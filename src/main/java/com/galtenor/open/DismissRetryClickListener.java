/*
 * Dialog button listener that dismisses the dialog and then closes the owning LBMain through
 * LBMain.closeMain, whichever button fired.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class DismissRetryClickListener
	implements DialogInterface.OnClickListener
{
	DismissRetryClickListener(final LBMain owner)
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
