package com.galtenor.open;

import android.util.Log;
import android.view.View;

final class PauseCallback
	implements Runnable
{
	PauseCallback(final LBMain owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		Log.d("KXQP", (new StringBuilder()).append("PauseCallback kxqp=").append(owner.kxqp).toString());
		// Notifies the owner first, then hides the loading and tip views, each only if it exists.
		LBMain.onPaused(owner);
        if(owner.loadingView!=null)
            owner.loadingView.setVisibility(View.GONE);
		if(owner.tipView != null)
			owner.tipView.setVisibility(View.GONE);
	}

	final LBMain owner;
}
