package com.uc.crashsdk;

/**
 * The natives of the crash library (libbreakpad.so), which keeps what the Java side gives it for
 * the logs of native crashes.
 */
public class JNIBridge {
    public static native void nativeAddHeaderInfo(String key, String value);

    public static native void nativeAddCallbackInfo(String name, boolean isNative, boolean isUnexp);

    public static native void nativeSetLastExitState(boolean lastExitNative, boolean lastExitBackground, boolean lastExitUnexpected);

    public static native void nativeSetForeground(boolean foreground);

    public static native void nativeRegisterThread(String name);
}
