/*
 * Runnable that copies the "detail" and "dataConnection" extras of the shared
 * BGService.promptIntent into a new intent, starts PromptActivity with it through the owner's
 * service, and then clears BGService.promptPending.
 */
package com.galtenor.open;

import android.content.Intent;

final class DetailLaunchTask
	implements Runnable
{
	DetailLaunchTask(final FBStub owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		ChapterDetail detail = (ChapterDetail)BGService.promptIntent.getSerializableExtra("detail");
		boolean dataConn = BGService.promptIntent.getBooleanExtra("dataConnection", false);
		Intent intent = new Intent(owner.service.context, PromptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("detail", detail);
		intent.putExtra("dataConnection", dataConn);
		owner.service.startActivity(intent);
		BGService.promptPending = false;
	}

	final FBStub owner;
}
