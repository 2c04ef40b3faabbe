/*
 * Dialog button listener that holds one file's path, name, URL and md5; on click it dismisses the
 * dialog, starts the owner's download with those values, then clears "sdkUpdate" in the
 * "excl_lb_prompt" prefs.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.DialogInterface;

final class DownloadPromptClickListener
	implements DialogInterface.OnClickListener
{
	DownloadPromptClickListener(final LBMain owner, final String filePath, final String fileName, final String urlPath, final String md5)
	{
		this.owner = owner;
		this.filePath = filePath;
		this.fileName = fileName;
		this.urlPath = urlPath;
		this.md5 = md5;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		owner.startDownload(filePath, fileName, urlPath, md5);
		// Resets to false the same flag that SdkUpdateCheckedListener sets from its checkbox,
		// committing synchronously once the download has been started.
		LBMain.getPrefs(owner, "excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("sdkUpdate", false).commit();
	}

	final LBMain owner;
	final String filePath;
	final String fileName;
	final String urlPath;
	final String md5;
}
