/*
 * Robolectric tests that drive the crash SDK through CrashReporter and CrashStartListener, and
 * also through CrashApi directly. reset() clears the SDK's static fields by reflection before each
 * test, because that state would otherwise carry over between tests. nextRun() nulls CrashState's
 * logPath before a second start(), so last-exit markers are read again as on a new run.
 * Asynchronous writes and uploads are awaited by polling with sleeps.
 */
package cn.uc.gamesdk.sa;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.PackageInfo;
import cn.uc.gamesdk.sa.crash.CrashReporter;
import cn.uc.gamesdk.sa.host.HostContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.uc.crashsdk.CrashLogConfig;
import com.uc.crashsdk.CrashState;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.VersionInfo;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private Application app;
    private File dir;

    /**
     * Opens a private field, which the reset helpers need for static state that has no setter.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "crash");
        // Nulls CrashReporter's crashApi so each test begins with no crash API created.
        field(CrashReporter.class, "crashApi").set(null, null);
        CrashLogConfig.crashLogDir = "";
        ((List<?>) field(CrashLogConfig.class, "headerKeys").get(null)).clear();
        ((Map<?, ?>) field(CrashLogConfig.class, "headerMap").get(null)).clear();
        // All six CrashState flags start false, so foreground and last-exit checks do not depend
        // on earlier tests.
        for (String s : new String[] {"nativeReady", "exited", "foreground", "lastExitNative", "lastExitBackground", "lastExitUnexpected"}) {
            field(CrashState.class, s).set(null, false);
        }
        nextRun();
    }

    private static void nextRun() throws Exception {
        field(CrashState.class, "logPath").set(null, null);
    }

    /** CrashStartListener's path: init, then loadBreakpad. */
    private void start() {
        HostContext.appContext = app;
        PackageInfo init = new PackageInfo();
        init.versionName = "1.2";
        // Hands over only the init plugin's info; its versionName "1.2" reappears as the version
        // in custom logs.
        new CrashStartListener(null, app.getSharedPreferences("t", 0))
                .onPluginsReleased(Collections.singletonMap("cn.uc.gamesdk.sa.plugin.init", init));
    }

    private CrashApi api(String url) {
        CustomInfo info = new CustomInfo();
        info.mLogPrefix = "ucgamesasdk";
        info.mLogDirName = "crash";
        // Enables crash upload, native crash and other uploads, with no next handler, so the
        // handler falls back to the previous default.
        return CrashApi.createInstance(app, info, new VersionInfo(), null, url, true, true, true);
    }

    /** The logs of that type, waiting for the first to be written. */
    private File[] logs(final String type) throws Exception {
        File[] f = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), and stops at the first non-empty
        // listing; if nothing appears, the caller's [0] fails.
        for (int i = 0; i < 100 && (f == null || f.length == 0); i++, Thread.sleep(50)) {
            f = dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String name) {
                    return name.startsWith("ucgamesasdk_" + type + "_");
                }
            });
        }
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private Properties stats() throws IOException {
        Properties p = new Properties();
        p.load(new FileInputStream(new File(dir, "crashstats.ini")));
        return p;
    }

    @Test
    public void initLoadsBreakpadAndPushesHeaders() {
        CrashLogConfig.addHeaderInfo("early", "1");
        start();
        assertTrue(CrashState.nativeReady);
        assertTrue(new File(dir, "crash").exists());
        // The header added before start() comes first, then the ones start() adds; extra stays
        // empty until a game id is set.
        assertEquals("early: 1\nAC Mode: Software\ncountry: CN\nextra: \nextra1: " + app.getPackageName() + "\n",
                CrashLogConfig.getHeaderInfo());
    }

    @Test
    public void customLogHasHeadersInFirstOrder() throws Exception {
        start();
        CrashReporter.setGameId("42");
        CrashReporter.writeCustomLog("hello");
        String text = read(logs("custom")[0]);
        assertTrue(text, text.startsWith("AC Mode: Software\ncountry: CN\nextra: 42\nextra1: "));
        // The empty line between "new install: true" and "hello" is the separator writeLog puts
        // before the content.
        assertTrue(text, text.contains("version: 1.2 release 150102001122\nforeground: true\nmain process: true\nnew install: true\n\nhello"));
    }

    @Test
    public void uncaughtExceptionWritesLogAndMarksLastExit() throws Exception {
        start();
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        }, "worker");
        t.start();
        t.join();
        // The doubled newline comes from the extras ending in a newline, followed by writeLog's
        // own separator before the content.
        assertTrue(read(logs("crash")[0]).contains("\n\nthread: worker\njava.lang.IllegalStateException: boom"));
        nextRun();
        start();
        // After the simulated restart, the crash is expected to be reported as an unexpected exit
        // and not as a background one.
        assertTrue(CrashState.getLastExitUnexpected());
        assertFalse(CrashState.getLastExitBackground());
    }

    @Test
    public void exitClearsMarkersForNextRun() throws Exception {
        start();
        CrashReporter.setForeground(false);
        CrashReporter.onExit();
        CrashReporter.setForeground(true);
        // After a clean exit, foreground changes are expected to leave the log folder existing but
        // empty.
        assertArrayEquals(new String[0], dir.list());
        nextRun();
        start();
        assertFalse(CrashState.getLastExitUnexpected());
        assertFalse(CrashState.getLastExitBackground());
    }

    @Test
    public void uploadRemovesAcceptedLogs() throws Exception {
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 picks a free port. The handler answers 500 for bodies ending in "no" and 200
        // otherwise.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
                got.add(body);
                x.sendResponseHeaders(body.endsWith("no") ? 500 : 200, -1);
                x.close();
            }
        });
        server.start();
        try {
            CrashApi api = api("http://127.0.0.1:" + server.getAddress().getPort() + "/up");
            // Synchronous and without header or extras, so the two bodies are exactly "\nyes" and
            // "\nno".
            api.generateCustomLog(new StringBuffer("yes"), "a", false, false, true);
            api.generateCustomLog(new StringBuffer("no"), "b", false, false, true);
            File a = logs("a")[0];
            api.uploadCrashLogs();
            // Waits up to about 5 s for both bodies to arrive and for log a to be deleted.
            for (int i = 0; i < 100 && (got.size() < 2 || a.exists()); i++) {
                Thread.sleep(50);
            }
            assertTrue(got.contains("\nyes") && got.contains("\nno"));
            assertFalse(a.exists());
            // Log b got a 500, so it stays on disk.
            assertEquals(1, logs("b").length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statsReportAddsRunCountsAndResetClears() throws Exception {
        CrashApi api = api("http://127.0.0.1/");
        api.generateCustomLog(new StringBuffer("x"), "custom", true, true, true);
        api.reportCrashStats();
        // The second report adds nothing new, so the saved custom count stays at 1.
        api.reportCrashStats();
        assertEquals("1", stats().getProperty("custom"));
        api.generateCustomLog(new StringBuffer("y"), "custom", true, true, true);
        // Drops the unreported count for "y" as well as the file, so the following report writes
        // no custom key.
        api.resetCrashStats();
        assertFalse(new File(dir, "crashstats.ini").exists());
        api.reportCrashStats();
        assertNull(stats().getProperty("custom"));
    }

    @Test
    public void callsBeforeInitDoNothing() {
        CrashReporter.setForeground(true);
        CrashReporter.setGameId("1");
        CrashReporter.writeCustomLog("x");
        CrashState.setForeground(true);
        assertFalse(dir.exists());
        assertFalse(new File(CrashLogConfig.crashLogDir, "crash").exists());
        assertEquals("", CrashLogConfig.getHeaderInfo());
    }

    @Test
    public void exitedLatchHoldsUntilForeground() {
        api("http://127.0.0.1/");
        // With the app in the background, the exited marker is expected to be held back, and
        // written into a crash subfolder once foreground returns.
        CrashState.setExited(false);
        CrashState.setForeground(false);
        CrashState.setExited(true);
        assertArrayEquals(new String[0], dir.list());
        CrashState.setForeground(true);
        assertTrue(new File(dir, "crash").exists());
    }
}
