package com.galtenor.open;

import android.content.DialogInterface;

final class DismissRefreshClickListener
	implements android.content.DialogInterface.OnClickListener
{
	DismissRefreshClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Dismisses the dialog, then closes the owner; nothing is refreshed here.
		dialoginterface.dismiss();
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
