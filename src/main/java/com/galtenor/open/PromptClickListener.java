package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class PromptClickListener
	implements android.content.DialogInterface.OnClickListener
{
    PromptClickListener(final LBMain owner, final String s)
	{
		super();
		this.owner = owner;
		flag = s;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.dismiss();
		// Flag "1" closes the owner; any other value posts message 21 to the owner's handler after
		// 50 ms.
		if (flag.equals("1"))
		{
			LBMain.closeMain(owner);
			return;
		} else
		{
			Message message = owner.handler.obtainMessage();
			message.what = 21;
			owner.handler.sendMessageDelayed(message, 50L);
			return;
		}
	}

	final LBMain owner;
	final String flag;
}
