/*
 * Mirrors the version-check binding in LBMain's static serviceHolder: it wraps the binder on
 * connect and resets it to null on disconnect.
 */
package com.galtenor.open;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ApkVerCheckConnection
	implements ServiceConnection
{
	ApkVerCheckConnection(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		LBMain.serviceHolder = new ServiceHolder(binder);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		LBMain.serviceHolder = null;
	}

	final LBMain owner;
}
