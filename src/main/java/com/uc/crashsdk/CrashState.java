/*
 * Tracks the app's foreground and exit state in static flags and mirrors it in marker files inside
 * CrashLogConfig.crashLogDir, so the next run can tell how this one ended. setForeground writes
 * "crash" or "crashbg" for the current state. setExited(false) deletes both markers and sets
 * exited, while setExited(true) writes the marker for the current state and clears the last-exit
 * flags. h reads the previous run's markers once, on the first getter or setForeground call with a
 * folder set, and the getters return what it found. Changes reach the native side through
 * JNIBridge only while nativeReady is set.
 */
package com.uc.crashsdk;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class CrashState {
    public static boolean initialized;
    public static boolean debugMode;
    public static boolean logEnabled;
    private static String logPath;
    public static boolean nativeReady;
    private static boolean lastExitBackground;
    private static boolean lastExitNative;
    private static boolean lastExitUnexpected;
    private static Object LOCK;
    private static boolean enabled;
    private static boolean exited;
    private static boolean foreground;
    private static boolean crashed;
    private static boolean background;

    static {
        CrashState.initialized = false;
        CrashState.debugMode = false;
        CrashState.logEnabled = false;
        CrashState.logPath = null;
        CrashState.nativeReady = false;
        CrashState.exited = false;
        CrashState.foreground = false;
        CrashState.crashed = false;
        CrashState.background = false;
        CrashState.lastExitNative = false;
        CrashState.lastExitBackground = false;
        CrashState.lastExitUnexpected = false;
        CrashState.LOCK = new Object();
        CrashState.enabled = true;
    }

    /**
     * Does nothing until nativeReady is set, so the native side sees flags changed earlier only if
     * this is called again afterwards.
     */
    public static void syncLastExitState() {
        if (CrashState.nativeReady) {
            JNIBridge.nativeSetLastExitState(CrashState.lastExitNative, CrashState.lastExitBackground, CrashState.lastExitUnexpected);
        }
    }

    /**
     * Each getter calls h first, so the markers are read on demand; with no crash-log folder set
     * yet, h does nothing and the result is false.
     */
    public static boolean getLastExitNative() {
        h();
        return CrashState.lastExitNative;
    }

    public static boolean getLastExitBackground() {
        h();
        return CrashState.lastExitBackground;
    }

    public static boolean getLastExitUnexpected() {
        h();
        return CrashState.lastExitUnexpected;
    }

    /**
     * Once exited is set, every later call returns at once until setForeground(true) clears it.
     */
    public static void setExited(final boolean exited) {
        if (CrashState.exited) {
            return;
        }
        boolean inBackground = false;
        boolean inForeground = false;
        // With exited true, the marker for the current state is written: foreground gives "crash",
        // background "crashbg". With false, both stay false, so both markers are deleted.
        if (exited) {
            inForeground = CrashState.foreground;
            inBackground = !CrashState.foreground;
        }
        a("crash", inForeground);
        a("crashbg", inBackground);
        if (exited) {
            CrashState.crashed = true;

            CrashState.lastExitNative = false;
            CrashState.lastExitBackground = false;
            CrashState.lastExitUnexpected = false;

            syncLastExitState();

            a("USD.crashLog", false);
            a("crashstats.ini", false);
            a("CrashUploadUrl", false);
        } else {
            CrashState.exited = true;
        }
    }

    public static void setForeground(final boolean foreground) {
        // A return to the foreground lifts the exited state so tracking resumes;
        // setForeground(false) while exited changes nothing.
        if (foreground && CrashState.exited) {
            if (DebugLog.isDebugEnabled()) {
                Log.v("crashsdk", "setForeground, reset sExited to false!!!");
            }
            CrashState.exited = false;
        }
        if (!CrashState.exited) {
            // h must run before the markers below are rewritten, otherwise this run's own markers
            // would be read as the last run's.
            h();
            CrashState.foreground = foreground;
            if (CrashState.nativeReady) {
                JNIBridge.nativeSetForeground(foreground);
            }
            a("crash", foreground);
            a("crashbg", !foreground);
        }
    }

    public static boolean isForeground() {
        return CrashState.foreground;
    }

    public static void disable() {
        CrashState.enabled = false;
    }

    public static boolean isEnabled() {
        return CrashState.enabled;
    }

    /**
     * Creates (onOff) or deletes the marker file of that name in the crash-log folder; nothing
     * while no folder is set.
     */
    private static void a(String path, boolean onOff) {
        // An empty folder means nothing is configured yet; the call then changes nothing and is
        // not retried later.
        if (CrashLogConfig.crashLogDir.length() == 0) {
            return;
        }
        final File marker = new File(CrashLogConfig.crashLogDir, path);
        if (!onOff) {
            marker.delete();
            return;
        }
        try {
            // createNewFile on an existing marker just returns false, so repeating a state raises
            // no error.
            marker.createNewFile();
        } catch (IOException e) {
            Log.w("crashsdk", "marker not created: " + marker, e);
        }
    }

    /**
     * Reads once, at the first call with a crash-log folder set, what the markers left by the
     * last run say: "crash" or "crashbg" that it ended without onExit, "crashbg" in the
     * background, "USD.crashLog" (left by the crash library) by a native crash. logPath keeps the
     * folder read.
     */
    private static void h() {
        synchronized (CrashState.LOCK) {
            // A non-null logPath marks the read as done, so a later change of folder is not read
            // again.
            if (CrashState.logPath != null || CrashLogConfig.crashLogDir.length() == 0) {
                return;
            }
            CrashState.logPath = CrashLogConfig.crashLogDir;
            CrashState.lastExitBackground = new File(CrashState.logPath, "crashbg").exists();
            // Either marker counts as unexpected, since setExited(false) deletes both.
            CrashState.lastExitUnexpected = CrashState.lastExitBackground || new File(CrashState.logPath, "crash").exists();
            CrashState.lastExitNative = new File(CrashState.logPath, "USD.crashLog").exists();
        }
    }
}
