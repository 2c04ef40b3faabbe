package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class PromptClickListener
	implements DialogInterface.OnClickListener
{
    PromptClickListener(final LBMain owner, final String force)
	{
		this.owner = owner;
		this.force = force;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// Force "1" closes the owner; any other value posts message 21 to the owner's handler after
		// 50 ms.
		if (force.equals("1"))
		{
			LBMain.closeMain(owner);
		} else
		{
			Message message = owner.handler.obtainMessage();
			message.what = 21;
			owner.handler.sendMessageDelayed(message, 50L);
		}
	}

	final LBMain owner;
	final String force;
}
