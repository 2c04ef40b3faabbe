/*
 * Dialog button listener that dismisses the dialog and then asks LBMain.exitApp to exit through
 * the owner.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
    ExitClickListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i)
	{
		dialog.dismiss();
		LBMain.exitApp(owner);
	}

	final LBMain owner;
}
