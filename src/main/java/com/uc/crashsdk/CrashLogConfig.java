/*
 * Holds crash-log settings as static state: a folder path, numeric limits, ordered header pairs
 * and named log types. Headers are kept in Java and passed to the native side through JNIBridge.
 * They go at once when CrashState.nativeReady is set, or otherwise later through flushHeaderInfo.
 * flushCallbackInfo likewise pushes the registered log types that concern native crashes or
 * unexpected exits. headerMap and logTypes serve as the locks for their parallel key lists.
 */
package com.uc.crashsdk;

import com.uc.crashsdk.export.LogType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashLogConfig {
    public static String crashLogDir;
    private static int dumpCount;
    private static int errorCount;
    private static int logCount;
    /**
     * Keeps the keys of logTypes in insertion order; logTypes maps each name to its LogType value.
     */
    private static List<String> logTypeNames;
    private static HashMap<String, Integer> logTypes;
    public static int maxDumps;
    public static int maxHistory;
    public static int maxLogs;
    public static int maxSize;
    private static int pendingCount;
    /**
     * Keeps the first-insertion order of the headerMap keys, which the HashMap alone would lose.
     */
    private static List<String> headerKeys;
    private static Map<String, String> headerMap;
    private static List<String> callbackNames;
    private static HashMap<String, CallbackInfo> callbackInfos;
    private static int pendingDumps;
    private static int pendingErrors;

    static {
        crashLogDir = "";
        headerMap = new HashMap<String, String>();
        headerKeys = new ArrayList<String>();
        maxLogs = 10;
        maxDumps = 6;
        maxHistory = 3;
        maxSize = 4;
        callbackInfos = new HashMap<String, CallbackInfo>();
        callbackNames = new ArrayList<String>();
        CrashLogConfig.logCount = 0;
        CrashLogConfig.dumpCount = 0;
        CrashLogConfig.errorCount = 0;
        logTypes = new HashMap<String, Integer>();
        logTypeNames = new ArrayList<String>();
        CrashLogConfig.pendingCount = 0;
        CrashLogConfig.pendingDumps = 0;
        CrashLogConfig.pendingErrors = 0;
    }

    /**
     * A repeated key keeps its first position and only its value changes: adding ("ver","1") and
     * then ("ver","2") leaves one entry, printed as "ver: 2".
     */
    public static void addHeaderInfo(final String key, final String value) {
        synchronized (CrashLogConfig.headerMap) {
            if (!CrashLogConfig.headerMap.containsKey(key)) {
                CrashLogConfig.headerKeys.add(key);
            }
            CrashLogConfig.headerMap.put(key, value);
            // Before the native side is ready, the pair is only kept here, and flushHeaderInfo
            // sends it later.
            if (CrashState.nativeReady) {
                JNIBridge.nativeAddHeaderInfo(key, value);
            }
        }
    }

    /**
     * Requires nativeReady; replays every stored header in insertion order, covering those added
     * before the native side was ready.
     */
    public static void flushHeaderInfo() {
        assert CrashState.nativeReady;
        synchronized (CrashLogConfig.headerMap) {
            for (final String key : CrashLogConfig.headerKeys) {
                JNIBridge.nativeAddHeaderInfo(key, CrashLogConfig.headerMap.get(key));
            }
        }
    }

    /**
     * Builds one "key: value\n" line per header in insertion order; with no headers it returns an
     * empty string.
     */
    public static String getHeaderInfo() {
        String s = "";
        synchronized (CrashLogConfig.headerMap) {
            for (final String key : CrashLogConfig.headerKeys) {
                s += String.format("%s: %s\n", key, CrashLogConfig.headerMap.get(key));
            }
        }
        return s;
    }

    public static void flushCallbackInfo() {
        assert CrashState.nativeReady;
        synchronized (CrashLogConfig.logTypes) {
            for (final String key : CrashLogConfig.logTypeNames) {
                final int intValue = CrashLogConfig.logTypes.get(key);
                // Types with neither flag are skipped; the rest are sent to native with both
                // flags.
                if (LogType.isForNative(intValue) || LogType.isForUnexp(intValue)) {
                    JNIBridge.nativeAddCallbackInfo(key, LogType.isForNative(intValue), LogType.isForUnexp(intValue));
                }
            }
        }
    }

    public static native void a(OutputStream os, String type);

    public static native void a(OutputStream os, String type, String outLabel);

    public static native boolean a(String type, int flags);

    public static native boolean a(String path, String callbackMethod, boolean isNative, boolean isUnexp, int maxUploads, boolean immediateUpload);

    public static native void c();

    /**
     * Holder for one callback's type, name and flags, set by the constructor.
     */
    static final class CallbackInfo {
        public boolean flag;
        public boolean isNative;
        public boolean isUnexp;
        public String name;
        public int type;

        public CallbackInfo(final int type, final String name, final boolean isNative, final boolean isUnexp, final boolean flag) {
            this.type = type;
            this.name = name;
            this.isNative = isNative;
            this.isUnexp = isUnexp;
            this.flag = flag;
        }
    }
}
