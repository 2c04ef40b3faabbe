/*
 * Runnable that logs the owner's kxqp value, runs LBMain.onPaused, and then hides the loading and
 * tip views, each only if it exists.
 */
package com.galtenor.open;

import android.util.Log;
import android.view.View;

final class PauseCallback
	implements Runnable
{
	PauseCallback(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		Log.d("KXQP", "PauseCallback kxqp=" + owner.kxqp);
		LBMain.onPaused(owner);
        if(owner.loadingView!=null)
            owner.loadingView.setVisibility(View.GONE);
		if(owner.tipView != null)
			owner.tipView.setVisibility(View.GONE);
	}

	final LBMain owner;
}
