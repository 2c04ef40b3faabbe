package com.galtenor.open;

import android.content.DialogInterface;

final class DismissCancelClickListener
	implements android.content.DialogInterface.OnClickListener
{
	DismissCancelClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Dismisses the dialog, then closes the owner; the button index is not checked.
		dialoginterface.dismiss();
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
