package com.galtenor.open;

/**
 * Build-time switches of the shell.
 */
public final class GlobalSettings {
	/** The shell (LBMain) runs in front of the game. */
	public static final boolean USE_LEBIAN = true;
}
