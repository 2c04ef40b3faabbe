package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Holds the context a download service broadcasts through and reads its prefs from.
 */
public class BaseDownloadService
{

	public BaseDownloadService(Context context)
	{
		baseContext = context;
	}

	/**
	 * The broadcast is limited to this app's own package.
	 */
	protected final void broadcast(Intent intent)
	{
		intent.setPackage(baseContext.getPackageName());
		baseContext.sendBroadcast(intent);
	}

	protected final SharedPreferences getPrefs(String name, int mode)
	{
		return baseContext.getSharedPreferences(name, mode);
	}

	private final Context baseContext;

}
