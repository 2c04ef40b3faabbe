package com.galtenor.open;

import android.content.DialogInterface;

final class StateCheckClickListener implements android.content.DialogInterface.OnClickListener
{
    StateCheckClickListener(final LBDialogState dstate)
	{
		super();
		this.holder = dstate;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.dismiss();
		// The owner is closed after dismissal only when its exitOnDismiss flag is set.
		if (holder.owner.exitOnDismiss)
			LBMain.closeMain(holder.owner);
	}

	final LBDialogState holder;
}
