package com.galtenor.open;

final class ProgressRunnable
	implements Runnable
{
	ProgressRunnable(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// One step of the loading screen's progress; it posts itself again until the timeout.
		LBMain.stepProgress(owner);
	}

	final LBMain owner;
}
