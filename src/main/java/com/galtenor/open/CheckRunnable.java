package com.galtenor.open;

final class CheckRunnable
	implements Runnable
{
	CheckRunnable(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Runs on the worker thread: network, free space, then the update server.
		LBMain.check(owner);
	}

	final LBMain owner;
}
