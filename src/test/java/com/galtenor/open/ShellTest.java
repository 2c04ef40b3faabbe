/*
 * Robolectric tests that run the shell activity KXQP through its start-up checks, dialogs, update
 * flow and service binding. setUp clears the static state of GameUtil and LBMain, mounts external
 * storage and supplies a Wi-Fi network. Single tests then switch to no network, to mobile data, or
 * to a storage directory that does not exist. Tests find dialogs through
 * ShadowDialog.getLatestDialog and match them by message or title text, wait on results with
 * until, and click buttons with press. The update tests run an UpdateServer over a temp folder and
 * point the app at it through the spareDomainOpen preference.
 */
package com.galtenor.open;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.galtenor.open.platform.NextChapter;
import com.galtenor.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The shell's jobs: start, back key, recreation, update, version-check binding, update info. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private Application app;
	/**
	 * Only promptChapterTwo sets this, so tearDown stops a server only in the tests that started
	 * one.
	 */
	private UpdateServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric runs every test in one JVM, so these statics would otherwise carry a cached
		// GameUtil or a service binding from an earlier test into the next KXQP.
		GameUtil.instance = null;
		LBMain.serviceConnection = null;
		LBMain.serviceHolder = null;
		// With storage mounted, the shell's storage checks run against the external storage
		// directory; noSpace then points that directory at a path that does not exist.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void network(int type) {
		// A negative type gives no active network at all (null NetworkInfo), as network(-1) does;
		// any other value gives a connected network of that ConnectivityManager type.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The game dir's folder is missing: no free space, so the check stops at the space notice. */
	private void noSpace() {
		ShadowEnvironment.setExternalStorageDirectory(new File("/nonexistent/sdcard").toPath());
	}

	private void until(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 25 ms of real time, which gives work running outside the main looper a
		// chance to finish, then advances the looper clock by 60 ms. At most 200 rounds give about
		// 5 s of wall time and 12 s of looper time. The assert below fails the test if the
		// condition is still false.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
		assertTrue(done.getAsBoolean());
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private boolean showing(int message) {
		// This is true only while the latest dialog is showing and its message equals the text of
		// the given string resource. It turns false once a different dialog replaces it, such as
		// the exit prompt over the space notice.
		return dialog() != null && dialog().isShowing() && app.getString(message).equals(shadowOf(dialog()).getMessage().toString());
	}

	private void press(int which) {
		// Idling after the click runs the work that the click handler posted, such as started
		// activities and finish(), before the caller asserts.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLaunchesTheGame() throws Exception {
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		// The shell finishes itself once it hands over to the game. The next started activity must
		// then be the stub GameActivity, and the success flag in excl_lb_crash must be set.
		until(kxqp::isFinishing);
		assertEquals("com.galtenor.stubs.GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(app.getSharedPreferences("excl_lb_crash", 0).getBoolean("success", false));
	}

	@Test
	public void noNetworkOffersWirelessSettings() throws Exception {
		network(-1);
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		until(() -> showing(R.string.no_network));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(kxqp.isFinishing());
	}

	@Test
	public void lowSpaceNoticeRemembersItsBoxAndGoesOn() throws Exception {
		noSpace();
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		until(() -> showing(R.string.no_space));
		((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
		assertTrue(app.getSharedPreferences("excl_lb_prompt", 0).getBoolean("spaceError", false));
		press(DialogInterface.BUTTON_POSITIVE);
		until(kxqp::isFinishing);
		assertEquals("com.galtenor.stubs.GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backKeyAsksThenExits() throws Exception {
		noSpace();
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		until(() -> showing(R.string.no_space));
		// The back key pressed while the space notice is showing must replace that notice with the
		// exit prompt.
		kxqp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> showing(R.string.exit_message));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(kxqp.isFinishing());
		// ShadowProcess records the kill of the current pid instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void recreationRestoresTheFlags() {
		noSpace();
		Bundle saved = new Bundle();
		// The saved bundle goes through a Parcel, so the second instance gets only content that
		// survives parcelling, as in a real process restart.
		Robolectric.buildActivity(KXQP.class).setup().saveInstanceState(saved);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		// The class loader lets readBundle resolve any app classes held in the saved state.
		KXQP again = Robolectric.buildActivity(KXQP.class).create(parcel.readBundle(getClass().getClassLoader())).get();
		parcel = Parcel.obtain();
		// lbMain writes a Bundle to the parcel, so readBundle can read back its flags. Both flags
		// must be true in the recreated shell.
		again.lbMain.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle flags = parcel.readBundle();
		assertTrue(flags.getBoolean("started"));
		assertTrue(flags.getBoolean("mStateSaved"));
	}

	private KXQP promptChapterTwo() throws Exception {
		File chapters = Files.createTempDirectory("chapters").toFile();
		Files.write(new File(chapters, "2.apk").toPath(), "chapter two".getBytes());
		server = new UpdateServer(chapters);
		// The shell reaches the update server through this preference, so it lists the single
		// chapter 2 served from the temp folder.
		app.getSharedPreferences("excl_lb_domain", 0).edit().putString("spareDomainOpen", server.start()).commit();
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		until(() -> dialog() != null && app.getString(R.string.update_title).equals(shadowOf(dialog()).getTitle().toString()));
		// Clearing the started services here means peekNextStartedService later sees only services
		// started after the update prompt.
		shadowOf(app).clearStartedServices();
		return kxqp;
	}

	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		String gameDir = Environment.getExternalStorageDirectory() + "/.com.galtenor.open/";
		new File(gameDir).mkdirs();
		// These are empty placeholder chapters. After chapter 2 is installed, the test expects
		// 1.apk removed and 3.apk kept.
		new File(gameDir, "1.apk").createNewFile();
		new File(gameDir, "3.apk").createNewFile();
		promptChapterTwo();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Building NextChapter with the intent the positive button started is what starts the
		// download service checked below.
		NextChapter screen = Robolectric.buildActivity(NextChapter.class, shadowOf(app).getNextStartedActivity()).setup().get();
		until(() -> shadowOf(app).peekNextStartedService() != null);
		// BGService runs the intent that NextChapter started, with flags 0 and start id 1.
		Robolectric.buildService(BGService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		until(() -> showing(R.string.install_message));
		assertTrue(screen.isFinishing());
		assertFalse(new File(gameDir, "1.apk").exists());
		assertTrue(new File(gameDir, "3.apk").exists());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data must name the downloaded file, whose bytes are exactly the
		// "chapter two" served from the folder.
		assertEquals("chapter two", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void laterGoesOnUnlessForced() throws Exception {
		// The folder holds no 2.force, so the server lists chapter 2 with force "0". This test
		// covers only that non-forced case.
		KXQP kxqp = promptChapterTwo();
		((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
		assertTrue(app.getSharedPreferences("excl_lb_prompt", 0).getBoolean("sdkUpdate", false));
		press(DialogInterface.BUTTON_NEGATIVE);
		until(kxqp::isFinishing);
		assertEquals("com.galtenor.stubs.GameActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mobileDataAsksFirst() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		ChapterDetail detail = new ChapterDetail();
		detail.version = "2";
		// The service gets the chapter detail directly, without the shell or the server. On mobile
		// data it must start PromptActivity instead of downloading.
		Robolectric.buildService(BGService.class, new Intent().putExtra("detail", detail)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(PromptActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("2", ((ChapterDetail) prompt.getSerializableExtra("detail")).version);
		assertTrue(prompt.getBooleanExtra("dataConnection", false));
		// After the prompt activity is started, promptPending must be false again.
		assertFalse(BGService.promptPending);
		Robolectric.buildActivity(PromptActivity.class, prompt).setup();
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming in the prompt must restart the service with confirmed set to true.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("confirmed", false));
	}

	@Test
	public void downloadErrorShowsTheRetryDialog() throws Exception {
		noSpace();
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		// The error text travels as the "error" extra and is formatted into download_failed,
		// giving a message that contains "md5".
		app.sendBroadcast(new Intent("com.galtenor.open.download.error").putExtra("error", "md5"));
		until(() -> dialog() != null && shadowOf(dialog()).getMessage().toString().equals(app.getString(R.string.download_failed, "md5")));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(kxqp.isFinishing());
	}

	@Test
	public void bindAndUnbindRequests() throws Exception {
		noSpace();
		Intent bind = new Intent("com.galtenor.open.action.apkverchk").setPackage(app.getPackageName());
		// This maps the bind intent to a real BGService's binder, so the shell's bindService
		// connects to it when the looper idles.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BGService.class),
				Robolectric.buildService(BGService.class, bind).create().get().onBind(bind));
		Robolectric.buildActivity(KXQP.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LBMain.serviceHolder.binder instanceof FBStub);
		// The unbind request must clear serviceConnection and unbind exactly one connection. The
		// bind request that follows must set serviceHolder again.
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.unbindreq"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(LBMain.serviceConnection);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.bindreq"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(LBMain.serviceHolder);
	}

	@Test
	public void updateInfoClosesTheShellOnlyWhenAsked() throws Exception {
		noSpace();
		KXQP kxqp = Robolectric.buildActivity(KXQP.class).setup().get();
		// Code 2 shows the failure text and code 0 the up-to-date text. OK finishes the shell only
		// after lbMain.exitOnDismiss has been set to true.
		GameUtil.sendUpdateInfo(app, 2);
		until(() -> dialog() != null && "The update failed. Please try again later.".equals(shadowOf(dialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(kxqp.isFinishing());
		kxqp.lbMain.exitOnDismiss = true;
		GameUtil.sendUpdateInfo(app, 0);
		until(() -> "The game is up to date.".equals(shadowOf(dialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(kxqp.isFinishing());
	}
}
