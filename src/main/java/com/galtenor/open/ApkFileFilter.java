/*
 * Accepts only files whose name ends in lower-case ".apk"; "GAME.APK" is rejected.
 */
package com.galtenor.open;

import java.io.File;
import java.io.FileFilter;

final class ApkFileFilter
	implements FileFilter
{
	ApkFileFilter(final LBMain owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean accept(File file)
	{
		return file.getName().endsWith(".apk");
	}

	final LBMain owner;
}
