package cn.uc.gamesdk.sa.host;

import android.content.Context;

/**
 * The host application's context, set by UCGameSdk.init.
 */
public class HostContext {
	public static Context appContext;
}
