package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LBMain's receiver of the download's end (install or retry dialog) and of the update info that
 * GameUtil.sendUpdateInfo sends (info dialog).
 */
final class LBDialogState extends BroadcastReceiver
{
	LBDialogState(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals("com.galtenor.open.action.updateInfo"))
			LBMain.showInfo(owner, this, GameUtil.getUpdateInfo(intent.getIntExtra("result", -1)));
		else if (action.equals("com.galtenor.open.download.finished"))
			LBMain.onDownloadFinished(owner, intent.getStringExtra("filename"));
		else if (action.equals("com.galtenor.open.download.error"))
			LBMain.onDownloadError(owner, intent.getStringExtra("error"));
	}

	final LBMain owner;
}
