/*
 * Sets up a crash-log folder and a process-wide uncaught-exception handler, writes typed log files
 * into that folder, counts them per type and uploads the pending ones. createInstance must run
 * first, because it sets CrashLogConfig.crashLogDir and sInstance, and writeLog, the stats
 * methods, uploadCrashLogs and the handler all read them. Each log written adds to an in-memory
 * count, and each accepted upload adds to an "upload" count; reportCrashStats merges these counts
 * into crashstats.ini and then clears them. crashSoLoaded hands the buffered headers, callbacks
 * and last-exit state to the native side, but only when native crashes were enabled;
 * registerThreadToNativeLog depends on the ready flag it sets.
 */
package com.uc.crashsdk.export;

import android.content.Context;
import android.util.Log;

import com.uc.crashsdk.CrashLogConfig;
import com.uc.crashsdk.CrashState;
import com.uc.crashsdk.JNIBridge;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The crash SDK's entry: the crash-log folder, a log for each uncaught exception, custom logs,
 * the counts of logs written and uploaded, and the upload of the pending logs.
 */
public class CrashApi {
    private static final String TAG = "crashsdk";
    private static final String STATS_FILE = "crashstats.ini";
    private static final String CRASH_TYPE = "crash";

    /**
     * Each createInstance call replaces this. The handler reads it at crash time, so the latest
     * instance's next handler and prefix apply, even though the handler itself is installed only
     * once.
     */
    private static CrashApi sInstance;

    private final CustomInfo mCustomInfo;
    private final VersionInfo mVersionInfo;
    /**
     * Receives the exception after it has been logged; when null, the default handler found at the
     * first install is used instead.
     */
    private final Thread.UncaughtExceptionHandler mNext;
    private final String mUploadUrl;
    // Crash logs are uploaded with mCrashUpload, all other logs with mUploadEnabled.
    private final boolean mCrashUpload;
    /**
     * Gates crashSoLoaded: when false, nothing is ever pushed to the native library.
     */
    private final boolean mNativeCrash;
    private final boolean mUploadEnabled;
    /**
     * This flag and mNewInstall only ever go from false to true, and each is written into the
     * extra part of every log.
     */
    private boolean mMainProcess;
    private boolean mNewInstall;
    /**
     * Counts per log type for this run, plus "upload" for accepted uploads; count,
     * reportCrashStats and resetCrashStats all hold the instance lock while using it.
     */
    private final Map<String, Integer> mStats = new HashMap<String, Integer>();

    private CrashApi(final CustomInfo customInfo, final VersionInfo versionInfo, final Thread.UncaughtExceptionHandler next,
                     final String uploadUrl, final boolean crashUpload, final boolean nativeCrash, final boolean uploadEnabled) {
        mCustomInfo = customInfo;
        mVersionInfo = versionInfo;
        mNext = next;
        mUploadUrl = uploadUrl;
        mCrashUpload = crashUpload;
        mNativeCrash = nativeCrash;
        mUploadEnabled = uploadEnabled;
    }

    /**
     * Sets up the crash-log folder and, the first time, the uncaught-exception handler, which
     * writes a crash log, marks the crash and passes the exception on to next (null: to the
     * handler that was set before).
     */
    public static CrashApi createInstance(final Context context, final CustomInfo customInfo, final VersionInfo versionInfo,
                                          final Thread.UncaughtExceptionHandler next, final String uploadUrl,
                                          final boolean enableCrashUpload, final boolean enableNativeCrash, final boolean uploadEnabled) {
        // mkdirs does no harm when the folder already exists; if it cannot be created, each later
        // write fails inside writeLog's catch and is only logged.
        final File dir = new File(context.getFilesDir(), customInfo.mLogDirName);
        dir.mkdirs();
        // This static path is what writeLog, the stats file and uploadCrashLogs all resolve
        // against.
        CrashLogConfig.crashLogDir = dir.getPath();
        // The markers of the last run are read before this run rewrites them.
        CrashState.getLastExitUnexpected();
        sInstance = new CrashApi(customInfo, versionInfo, next, uploadUrl, enableCrashUpload, enableNativeCrash, uploadEnabled);
        // Without this flag, every createInstance would wrap the previous default handler again,
        // and since each wrapper calls onCrash, one crash would produce several logs.
        if (!CrashState.initialized) {
            CrashState.initialized = true;
            // Captured once, at the first install, and used whenever the current instance has no
            // next handler.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable e) {
                    final CrashApi api = CrashApi.sInstance;
                    // The log is on disk and the crash is marked before any next handler runs.
                    api.onCrash(thread, e);
                    final Thread.UncaughtExceptionHandler to = api.mNext != null ? api.mNext : previous;
                    if (to != null) {
                        to.uncaughtException(thread, e);
                    } else {
                        // With no handler to pass to, the trace still reaches stderr.
                        e.printStackTrace();
                    }
                }
            });
        }
        return sInstance;
    }

    /**
     * The content is "thread: <name>" followed by the printed stack trace, written as type "crash"
     * with header and extras, so the file name holds "_crash_" and its upload follows
     * mCrashUpload.
     */
    private void onCrash(final Thread thread, final Throwable e) {
        final StringWriter trace = new StringWriter();
        trace.write("thread: " + thread.getName() + "\n");
        e.printStackTrace(new PrintWriter(trace));
        writeLog(CRASH_TYPE, trace.toString(), true, true);
        CrashState.setExited(true);
    }

    public void addHeaderInfo(final String key, final String value) {
        CrashLogConfig.addHeaderInfo(key, value);
    }

    public void setForeground(final boolean foreground) {
        CrashState.setForeground(foreground);
    }

    public void onExit() {
        CrashState.setExited(false);
    }

    public void setNewInstall() {
        mNewInstall = true;
    }

    public void setMainProcess() {
        mMainProcess = true;
    }

    /**
     * The crash library is loaded: it gets the headers, the callbacks and the last-exit state.
     */
    public void crashSoLoaded() {
        if (!mNativeCrash) {
            return;
        }
        // Set before the flushes, so registerThreadToNativeLog works from here on.
        CrashState.nativeReady = true;
        CrashLogConfig.flushHeaderInfo();
        CrashLogConfig.flushCallbackInfo();
        CrashState.syncLastExitState();
    }

    /**
     * A null name registers the calling thread.
     */
    public void registerThreadToNativeLog(final String name) {
        // Calls made before crashSoLoaded are dropped, not queued.
        if (CrashState.nativeReady) {
            JNIBridge.nativeRegisterThread(name != null ? name : Thread.currentThread().getName());
        }
    }

    public void generateCustomLog(final StringBuffer content, final String fileName, final boolean useDefaultHeader,
                                  final boolean useExtraLog, final boolean isSync) {
        // A synchronous write runs on the caller's thread. Otherwise each call starts its own
        // thread, so asynchronous logs may land in any order.
        if (isSync) {
            writeLog(fileName, content, useDefaultHeader, useExtraLog);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLog(fileName, content, useDefaultHeader, useExtraLog);
            }
        }).start();
    }

    /**
     * Writes prefix_type_time.txt into the crash-log folder: the header lines, the extra lines
     * (version and state), an empty line, then the content.
     */
    private synchronized void writeLog(final String type, final CharSequence content, final boolean useHeader, final boolean useExtra) {
        final StringBuilder text = new StringBuilder();
        if (useHeader) {
            text.append(CrashLogConfig.getHeaderInfo());
        }
        if (useExtra) {
            text.append(String.format("version: %s %s %s\nforeground: %b\nmain process: %b\nnew install: %b\n",
                    mVersionInfo.mVersion, mVersionInfo.mSubVersion, mVersionInfo.mBuildSeq,
                    CrashState.isForeground(), mMainProcess, mNewInstall));
        }
        // The newline is added even when header and extras are both off, so content "yes" alone
        // gives a file "\nyes".
        text.append('\n').append(content);
        long time = System.currentTimeMillis();
        File file;
        // Steps the timestamp until the name is unused. Two "a" logs written at millisecond 1000
        // become ucgamesasdk_a_1000.txt and ucgamesasdk_a_1001.txt; the method's lock stops two
        // threads from choosing the same name.
        do {
            file = new File(CrashLogConfig.crashLogDir, mCustomInfo.mLogPrefix + "_" + type + "_" + time++ + ".txt");
        } while (file.exists());
        try {
            final FileOutputStream out = new FileOutputStream(file);
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
            // Only reached after a successful write, so failed logs are not counted.
            count(type);
        } catch (IOException e) {
            Log.w(TAG, "log not written: " + file, e);
        }
    }

    /**
     * Called from writeLog and from the upload thread; the first call for a key stores 1, the next
     * stores 2.
     */
    private synchronized void count(final String key) {
        final Integer n = mStats.get(key);
        mStats.put(key, n == null ? 1 : n + 1);
    }

    /**
     * Adds the counts of this run (logs written by type, "upload" for logs sent) to those kept in
     * the crash-log folder, then starts them again from zero.
     */
    public synchronized void reportCrashStats() {
        // Counts are added per key. A file holding custom=3 and a run count of 2 gives custom=5;
        // keys present only in the file are kept as they are.
        final File file = new File(CrashLogConfig.crashLogDir, STATS_FILE);
        final Properties stats = new Properties();
        try {
            if (file.exists()) {
                final FileInputStream in = new FileInputStream(file);
                stats.load(in);
                in.close();
            }
            for (final Map.Entry<String, Integer> e : mStats.entrySet()) {
                final int old = Integer.parseInt(stats.getProperty(e.getKey(), "0"));
                stats.setProperty(e.getKey(), String.valueOf(old + e.getValue()));
            }
            final FileOutputStream out = new FileOutputStream(file);
            stats.store(out, null);
            out.close();
            // Cleared only after the store succeeds, so a failed write keeps this run's counts for
            // the next report; a second report with nothing new rewrites the same values.
            mStats.clear();
        } catch (IOException e) {
            Log.w(TAG, "stats not written", e);
        }
    }

    public synchronized void resetCrashStats() {
        mStats.clear();
        // Both the run counts and the saved file are dropped, so the next report starts from zero.
        new File(CrashLogConfig.crashLogDir, STATS_FILE).delete();
    }

    /**
     * Sends each pending log, on a worker thread, to the upload URL; a log the server accepts
     * (200) is removed.
     */
    public void uploadCrashLogs() {
        final String prefix = mCustomInfo.mLogPrefix + "_";
        // Only names beginning with prefix_ pass: crash logs follow mCrashUpload and every other
        // log follows mUploadEnabled.
        final File[] logs = new File(CrashLogConfig.crashLogDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                if (name.startsWith(prefix + CRASH_TYPE + "_")) {
                    return mCrashUpload;
                }
                return name.startsWith(prefix) && mUploadEnabled;
            }
        });
        // listFiles gives null when the folder is missing or unreadable; in that case, as with no
        // matches, no thread is started.
        if (logs == null || logs.length == 0) {
            return;
        }
        // The list is taken now and sent one log at a time on a single thread, so logs written
        // later wait for the next call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final File log : logs) {
                    upload(log);
                }
            }
        }).start();
    }

    private void upload(final File log) {
        try {
            // The whole file is read into memory, and the raw bytes become the POST body.
            final byte[] data = new byte[(int) log.length()];
            final DataInputStream in = new DataInputStream(new FileInputStream(log));
            in.readFully(data);
            in.close();
            final HttpURLConnection conn = (HttpURLConnection) new URL(mUploadUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            final OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            // Only a 200 response deletes the log and counts an "upload". Any other status leaves
            // the file in place for a later call, so a server answering 500 keeps that log.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                log.delete();
                count("upload");
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.w(TAG, "log not uploaded: " + log, e);
        }
    }
}
