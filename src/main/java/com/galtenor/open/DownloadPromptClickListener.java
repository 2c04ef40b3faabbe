package com.galtenor.open;

import android.content.Context;
import android.content.DialogInterface;

final class DownloadPromptClickListener
	implements android.content.DialogInterface.OnClickListener
{
	DownloadPromptClickListener(final LBMain owner, final String s, final String s1, final String s2, final String s3)
	{
		super();
		this.owner = owner;
		filePath = s;
		fileName = s1;
		urlPath = s2;
		md5 = s3;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.dismiss();
		// The download starts before sdkUpdate is cleared, so the flag resets after every accepted
		// download.
		owner.startDownload(filePath, fileName, urlPath, md5);
		LBMain.getPrefs(owner, "excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", false).commit();
	}

	final LBMain owner;
	final String filePath;
	final String fileName;
	final String urlPath;
	final String md5;
}
