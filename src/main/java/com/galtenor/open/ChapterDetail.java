package com.galtenor.open;

import java.io.Serializable;

/**
 * One chapter (a version of the game's apk) as the update server lists it. force is "1" when the
 * chapter may not be put off.
 */
public final class ChapterDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	public String version;
	public String url;
	public String md5;
	public long size;
	public String force;
}
