package com.galtenor.open;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The main-looper handler of KXQP: every message goes to the activity's LBMain.
 */
final class UiHandler extends Handler
{
	UiHandler(final KXQP owner)
	{
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message message)
	{
		if (owner.lbMain != null)
			owner.lbMain.a(message);
	}

	final KXQP owner;
}
