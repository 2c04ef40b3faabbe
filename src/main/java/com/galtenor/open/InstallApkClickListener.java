/*
 * Dialog button listener that dismisses the dialog and opens the package installer on an APK in
 * the owner's game directory, whose file name LBMain.getApkFileName derives from apkName.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class InstallApkClickListener implements DialogInterface.OnClickListener
{
	InstallApkClickListener(final LBMain owner, final String apkName)
	{
		this.owner = owner;
		this.apkName = apkName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		String gameDir = owner.getGameDir();
		String path = gameDir + File.separator + LBMain.getApkFileName(apkName);
		// The path is the game directory, a separator, then the file name; Uri.fromFile turns it
		// into a file URI.
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This MIME type marks the data as an Android package archive, so ACTION_VIEW is routed to
		// the installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The package installer opens in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LBMain.startIntent(owner, intent);
	}

	final LBMain owner;
	final String apkName;
}
