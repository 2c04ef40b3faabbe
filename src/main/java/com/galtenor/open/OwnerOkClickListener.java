package com.galtenor.open;

import android.content.DialogInterface;

final class OwnerOkClickListener
	implements android.content.DialogInterface.OnClickListener
{
	OwnerOkClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Closes the owner without dismissing the dialog; the button index is ignored.
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
