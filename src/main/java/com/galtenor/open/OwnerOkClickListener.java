/*
 * Dialog button listener that closes the owning LBMain; unlike the Dismiss listeners, it never
 * dismisses the dialog itself.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class OwnerOkClickListener
	implements DialogInterface.OnClickListener
{
	OwnerOkClickListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
