package com.galtenor.open;

import android.content.DialogInterface;

final class ExitClickListener implements android.content.DialogInterface.OnClickListener
{
    ExitClickListener(final LBMain main)
	{
		super();
		this.owner = main;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i)
	{
		dialog.dismiss();
		// Dismisses the dialog, then calls exitApp rather than closeMain.
		LBMain.exitApp(owner);
	}

	final LBMain owner;
}
