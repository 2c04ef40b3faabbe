/*
 * Dialog button listener that opens the system wireless settings in a new task and then closes the
 * owning LBMain; it never dismisses the dialog itself.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsClickListener implements DialogInterface.OnClickListener 
{
	WirelessSettingsClickListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LBMain.startIntent(owner, intent);
		LBMain.closeMain(owner);
	}

	final LBMain owner;
}
