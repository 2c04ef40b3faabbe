/*
 * Dialog button listener that dismisses the dialog, then closes the owner of the held
 * LBDialogState only when that owner's exitOnDismiss is set.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class StateCheckClickListener implements DialogInterface.OnClickListener
{
    StateCheckClickListener(final LBDialogState state)
	{
		this.holder = state;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (holder.owner.exitOnDismiss)
			LBMain.closeMain(holder.owner);
	}

	final LBDialogState holder;
}
