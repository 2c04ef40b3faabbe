package com.uc.crashsdk;

/**
 * Whether the crash SDK writes its debug lines to the system log.
 */
public class DebugLog {
    public static boolean isDebugEnabled() {
        return CrashState.debugMode;
    }
}
