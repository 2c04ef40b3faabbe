package com.galtenor.open;

final class LaunchRunnable
	implements Runnable
{
	LaunchRunnable(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Starts the game's own main activity, then ends the shell.
		LBMain.launchGame(owner);
	}

	final LBMain owner;
}
