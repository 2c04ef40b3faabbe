package com.galtenor.open;

import android.content.Context;
import android.widget.CompoundButton;

final class SdkUpdateCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener
{
	SdkUpdateCheckedListener(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		// Stores the checkbox state as sdkUpdate in excl_lb_prompt; the download prompt resets it
		// to false.
		LBMain.getPrefs(owner, "excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", flag).commit();
	}

	final LBMain owner;
}
