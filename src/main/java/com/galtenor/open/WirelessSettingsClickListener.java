package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;

final class WirelessSettingsClickListener implements android.content.DialogInterface.OnClickListener 
{
	WirelessSettingsClickListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Opens wireless settings in a new task, then closes the owner right away.
		Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
		intent.setFlags(0x10000000);
		LBMain.startIntent(owner, intent);
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
