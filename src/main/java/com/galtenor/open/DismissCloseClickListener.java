package com.galtenor.open;

import android.content.DialogInterface;

final class DismissCloseClickListener
	implements android.content.DialogInterface.OnClickListener
{
	DismissCloseClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Dismisses the dialog, then closes the owner; the clicked button index is ignored.
		dialoginterface.dismiss();
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
