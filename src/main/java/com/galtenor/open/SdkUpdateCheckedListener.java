/*
 * Checkbox listener that commits the checked state under "sdkUpdate" in the "excl_lb_prompt" prefs
 * at once; DownloadPromptClickListener later resets that flag to false.
 */
package com.galtenor.open;

import android.content.Context;
import android.widget.CompoundButton;

final class SdkUpdateCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	SdkUpdateCheckedListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		LBMain.getPrefs(owner, "excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", isChecked).commit();
	}

	final LBMain owner;
}
