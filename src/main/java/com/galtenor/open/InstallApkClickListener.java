package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class InstallApkClickListener implements android.content.DialogInterface.OnClickListener
{
	InstallApkClickListener(final LBMain owner, final String s)
	{
		super();
		this.owner = owner;
		apkName = s;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.dismiss();
		String gameDir = owner.getGameDir();
		// The APK path is the owner's game directory, a separator, then the file name derived from
		// apkName.
		String path = (new StringBuilder()).append(gameDir).append(File.separator).append(LBMain.getApkFileName(apkName)).toString();
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The package installer opens in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LBMain.startIntent(owner, intent);
	}

	final LBMain owner;
	final String apkName;
}
