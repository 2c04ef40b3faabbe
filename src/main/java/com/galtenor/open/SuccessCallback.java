/*
 * Runnable that logs the owner's kxqp value and commits success = true to the "excl_lb_crash"
 * prefs. It uses MODE_MULTI_PROCESS from API 11 on, where that mode exists, and private mode below
 * that.
 */
package com.galtenor.open;

import android.content.Context;
import android.os.Build;
import android.util.Log;

final class SuccessCallback
	implements Runnable
{
	SuccessCallback(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		Log.d("KXQP", "mSuccessCallback:  kxqp=" + owner.kxqp);
		LBMain.getPrefs(owner, "excl_lb_crash", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("success", true).commit();
	}
	final LBMain owner;
}
