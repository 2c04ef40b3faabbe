package com.galtenor.open;

import android.os.IBinder;

/**
 * Keeps the binder of the bound version-check service (BGService's FBStub).
 */
final class ServiceHolder
{
	ServiceHolder(final IBinder binder)
	{
		this.binder = binder;
	}

	final IBinder binder;
}
