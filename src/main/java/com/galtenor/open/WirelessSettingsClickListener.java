package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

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
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LBMain.startIntent(owner, intent);
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
