package com.galtenor.open;

import android.content.DialogInterface;

final class DismissRetryClickListener
	implements android.content.DialogInterface.OnClickListener
{
	DismissRetryClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// This only dismisses the dialog and closes the owner; nothing is retried.
		dialoginterface.dismiss();
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
