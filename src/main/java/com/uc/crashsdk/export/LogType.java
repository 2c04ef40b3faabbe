package com.uc.crashsdk.export;

/**
 * Flags of a log type: which kinds of crash its callback is asked for.
 */
public class LogType {
    public static final int NATIVE = 1;
    public static final int UNEXP = 256;

    public static boolean isForNative(final int type) {
        return (type & LogType.NATIVE) != 0;
    }

    public static boolean isForUnexp(final int type) {
        return (type & LogType.UNEXP) != 0;
    }
}
