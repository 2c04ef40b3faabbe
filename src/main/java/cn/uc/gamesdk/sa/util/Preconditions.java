package cn.uc.gamesdk.sa.util;

import cn.uc.gamesdk.sa.logs.Logger;

/**
 * Reports a failed check in the log (with the caller's stack) and returns: callers handle the
 * false case themselves.
 */
public class Preconditions {

	public static void checkArgument(boolean expression) {
		if (!expression) {
			Logger.log("Preconditions", "checkArgument", "INNER", "check failed",
					new IllegalArgumentException(), 2);
		}
	}
}
