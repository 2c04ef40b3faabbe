/*
 * Tests VersionManager's chapter listing against UpdateServer, and DownloadService downloads into
 * the game directory. setUp resets the VersionManager and GameUtil singletons, initialises
 * VersionManager with the app, and starts a server over a temporary folder. apk writes a chapter
 * file into that folder. setDomain stores the URL that the app uses to reach the server. download
 * lists chapter 7, runs one download with a listener and returns the finished or error broadcast,
 * which the last three tests inspect.
 */
package com.galtenor.open;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import com.galtenor.stubs.UpdateServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	UpdateServer server;
	String base;

	@Before public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The private static singleton is cleared through reflection, so getInstance builds a
		// fresh manager for each test instead of one left over from an earlier test.
		Field f = VersionManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		GameUtil.instance = null;
		app = RuntimeEnvironment.getApplication();
		VersionManager.getInstance().init(app);
		server = new UpdateServer(tmp.getRoot());
		base = server.start();
	}

	@After public void tearDown() { server.stop(); }

	byte[] apk(String name, String text) throws Exception {
		byte[] b = text.getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
		out.write(b);
		out.close();
		return b;
	}

	static String md5(byte[] b) throws Exception {
		// Signum 1 keeps the digest positive. %032x restores the leading zeros that BigInteger
		// drops: a digest starting with byte 0x0a gives "0a…", not "a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	void setDomain(String d) {
		app.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit().putString("spareDomainOpen", d).commit();
	}

	// numeric order: 12 is newer than 5 although "12" < "5" as text
	@Test public void listsNewestChapterFirst() throws Exception {
		apk("5.apk", "five");
		byte[] b = apk("12.apk", "twelve!");
		apk("12.force", "");
		setDomain(base);
		// Page 1 of size 1 must hold only the newest chapter, 12, ahead of 5. Because 12.force
		// exists, its force is "1". Its size is the 7 bytes of "twelve!".
		List l = VersionManager.getInstance().listPage(1, 1);
		assertEquals(1, l.size());
		ChapterDetail d = (ChapterDetail) l.get(0);
		assertEquals("12", d.version);
		assertEquals(md5(b), d.md5);
		assertEquals(b.length, d.size);
		assertEquals("1", d.force);
		assertEquals(base + "/apk/12.apk", d.url);
		// A null second argument must return both chapters. Chapter 5 comes second with force "0",
		// since there is no 5.force.
		List all = VersionManager.getInstance().listPageWithParams(1, null);
		assertEquals(2, all.size());
		assertEquals("5", ((ChapterDetail) all.get(1)).version);
		assertEquals("0", ((ChapterDetail) all.get(1)).force);
		assertEquals("5", ((ChapterDetail) VersionManager.getInstance().listPage(2, 1).get(0)).version);
	}

	// no setting: no update; a failed request: null (not "no update")
	@Test public void emptySettingOrFailure() throws Exception {
		apk("5.apk", "five");
		// An empty setting must give an empty list. Once the server is stopped, the same call must
		// give null.
		setDomain("");
		assertTrue(VersionManager.getInstance().listPage(1, 1).isEmpty());
		server.stop();
		setDomain(base);
		assertNull(VersionManager.getInstance().listPage(1, 1));
	}

	/**
	 * Only the listener's onFinished sets this field. JUnit makes a new instance for each test, so
	 * it starts out null.
	 */
	String result;

	// runs one download; gives its finished or error broadcast
	Intent download(String dlType, String md5, boolean keptOnly) throws Exception {
		apk("7.apk", "seven");
		setDomain(base);
		ChapterDetail d = (ChapterDetail) VersionManager.getInstance().listPage(1, 1).get(0);
		// Replacing the listed md5 makes the download's check fail. The test passes "0", which
		// matches no real digest.
		if (md5 != null) d.md5 = md5;
		// The server's copy is deleted after listing, so the download can only succeed from a file
		// already in the game directory.
		if (keptOnly) new File(tmp.getRoot(), "7.apk").delete();
		// Both callbacks count down. The 10 s await fails the test if neither of them arrives.
		final CountDownLatch done = new CountDownLatch(1);
		new DownloadService(new DownloadListener() {
			public void onFinished(String p) { result = p; done.countDown(); }
			public void onError(String e) { done.countDown(); }
		}, app).a(new Intent().putExtra("detail", d).putExtra("dlType", dlType));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The first broadcast whose action ends in download.finished or download.error is taken,
		// and it must be addressed to the app's own package.
		for (Intent b : shadowOf(app).getBroadcastIntents())
			if (b.getAction().matches(".*download\\.(finished|error)")) {
				assertEquals(app.getPackageName(), b.getPackage());
				return b;
			}
		return null;
	}

	@Test public void downloadsIntoGameDirAndKeepsDetail() throws Exception {
		File f = new File(VersionManager.getInstance().getGameDir(), "7.apk");
		Intent b = download("download", null, false);
		assertEquals("com.galtenor.open.download.finished", b.getAction());
		assertEquals("7.apk", b.getStringExtra("filename"));
		assertEquals(f.getPath(), result);
		assertEquals(5, f.length());
		assertEquals(md5("seven".getBytes("UTF-8")), VersionManager.b("7").md5);
	}

	// an update whose apk is already in the game dir is not fetched (the server lost it)
	@Test public void updateKeepsMatchingFile() throws Exception {
		File f = new File(VersionManager.getInstance().getGameDir(), "7.apk");
		// The pre-written file holds "seven", the same bytes as the listed chapter, so its md5
		// matches the listing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write("seven".getBytes("UTF-8"));
		out.close();
		assertEquals("com.galtenor.open.download.finished", download("update", null, true).getAction());
		assertEquals(f.getPath(), result);
	}

	@Test public void md5MismatchRemovesFile() throws Exception {
		Intent b = download("download", "0", false);
		assertEquals("com.galtenor.open.download.error", b.getAction());
		assertNull(result);
		// After the md5 mismatch, the file must be deleted and no detail for chapter 7 may be
		// kept.
		assertFalse(new File(VersionManager.getInstance().getGameDir(), "7.apk").exists());
		assertNull(VersionManager.b("7"));
	}
}
