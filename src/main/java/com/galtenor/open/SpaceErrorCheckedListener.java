/*
 * Checkbox listener that writes its checked state to "spaceError" in the "excl_lb_prompt" prefs on
 * every change, committing synchronously.
 */
package com.galtenor.open;

import android.content.Context;
import android.widget.CompoundButton;

final class SpaceErrorCheckedListener
	implements CompoundButton.OnCheckedChangeListener
{
	SpaceErrorCheckedListener(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		LBMain.getPrefs(owner, "excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("spaceError", isChecked).commit();
	}

	final LBMain owner;
}
