package com.galtenor.open;

import java.util.HashMap;

/**
 * Update-info id (GameUtil.sendUpdateInfo) to the text the shell shows for it.
 */
final class InfoMap extends HashMap
{
	InfoMap()
	{
		put(0, "The game is up to date.");
		put(1, "A new chapter has been downloaded.");
		put(2, "The update failed. Please try again later.");
		put(3, "There is not enough free space for the update.");
	}
}
