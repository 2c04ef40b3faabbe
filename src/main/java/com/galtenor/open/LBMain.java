/*
 * Drives the loading screen. On create it shows the loading layout, registers two receivers, binds
 * a version-check service and runs check on a worker thread. The worker posts numbered messages to
 * the UI handler, and a(Message) turns each one into a dialog, a renewed check or the launch.
 * Launch starts the activity named in the "mainActivity" meta-data and finishes the shell. Only
 * started and mStateSaved survive parceling; everything else is rebuilt in a(Bundle). The static
 * methods that take an owner give helper listener, receiver and runnable classes access to private
 * members.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.util.List;

public class LBMain implements Parcelable {

	/**
	 * Static, so one binding is shared by all instances. Binding happens only while this is null;
	 * unbinding clears both fields.
	 */
	static ServiceConnection serviceConnection = null;
	static ServiceHolder serviceHolder = null;
	public final static Object lock = new Object();

	static ChapterTask chapterTask = null;
	static ChapterTask otherChapterTask = null;

	/**
	 * KXQP needs this to restore the instance with getParcelable.
	 */
	public static final Parcelable.Creator CREATOR = new ParcelCreator();

	private GameSdk gameSdk;
	private ShellState shellState;
	Activity activity = null;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;
	private final String tag = "KXQP";
	boolean isResumed = false;

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only the two flags, wrapped in a Bundle; the constructor reads them back the same
	 * way.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("started", started);
		bundle.putBoolean("mStateSaved", mStateSaved);
		Log.d("KXQP", "writeToParcel started=" + started + ", mStateSaved=" + mStateSaved);
		dest.writeBundle(bundle);
	}

	/**
	 * A null parcel gives a fresh instance, which is how KXQP creates one.
	 */
	protected LBMain(Parcel in) {
		if (in != null) {
			Bundle bundle = in.readBundle();
			started = bundle.getBoolean("started");
			mStateSaved = bundle.getBoolean("mStateSaved");
			Log.d("KXQP", "restore from parcel started=" + started + ", mStateSaved=" + mStateSaved);
		}
	}

	private SharedPreferences getPrefs(String name, int mode) {
		return activity.getSharedPreferences(name, mode);
	}

	private void notifyState(int state) {
		gameSdk.notifyState(state);
	}

	private void unregisterReceiver(BroadcastReceiver receiver) {
		activity.unregisterReceiver(receiver);
	}

	private void registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		activity.registerReceiver(receiver, filter);
	}

	private native void a(Intent intent);

	private void handleEmptyIntent() {
		a((Intent) null);
	}

	private String getPackageName() {
		return activity.getPackageName();
	}

	private Resources getResources() {
		return activity.getResources();
	}

	private void finish() {
		activity.finish();
	}

	private void downloadNextChapter(ChapterDetail detail) {
		startActivityIntent(new Intent(activity, NextChapter.class));
		try {
			// This runs on startDownload's own thread, so the 800 ms pause does not block the UI
			// thread.
			Thread.sleep(800L);
		} catch (Exception e) {
		}
		String mainActivity = getMainActivityName();
		String action = activity.getPackageName() + ".action.NextChapter.Download";
		Intent intent = new Intent(action);
		intent.putExtra("detail", detail);
		intent.putExtra("dlType", "download");
		intent.putExtra("mainActivity", mainActivity);
		sendBroadcastIntent(intent);
	}

	private void updateNextChapter(ChapterDetail localDetail, ChapterDetail detail) {
		Intent intent = new Intent(activity, NextChapter.class);
		// Unlike the download path, this sets NEW_TASK and sends no mainActivity extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityIntent(intent);
		try {
			Thread.sleep(800L);
		} catch (Exception e) {
		}
		String action = activity.getPackageName() + ".action.NextChapter.Download";
		Intent update = new Intent(action);
		update.putExtra("detail", detail);
		update.putExtra("localDetail", localDetail);
		update.putExtra("dlType", "update");
		sendBroadcastIntent(update);
	}

	final native void a(String action, String name, String value, String extra);

	private native void a(String text, boolean flag);

	/**
	 * The back key is forwarded to GameUtil's handler as message 4. Returning false leaves the key
	 * to normal handling.
	 */
	public static boolean handleKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Message msg = new Message();
			msg.what = 4;
			// GameUtil drops the message if no handler has been set.
			GameUtil.getInstance().sendMessage(msg);
		}
		return false;
	}

	private View findView(int id) {
		return activity.findViewById(id);
	}

	private void sendBroadcastIntent(Intent msg) {
		activity.sendBroadcast(msg);
	}

	private void bindVersionCheckService() {
		// Binds only once while a connection exists. Binding through the application context ties
		// the connection to the application rather than to this activity.
		if (serviceConnection == null) {
			serviceConnection = new ApkVerCheckConnection(this);
			Intent intent = new Intent("com.galtenor.open.action.apkverchk");
			intent.setPackage(activity.getPackageName());
			activity.getApplicationContext().bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindVersionCheckService() {
		if (serviceConnection != null && serviceHolder != null) {
			activity.getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
			serviceHolder = null;
		}
	}

	private native boolean b(final String apkName,
			final String channelInfo, final String extra, final String newChannelInfo);

	private static String getFileName(final String path) {
		// Returns the text after the last "/", e.g. "dir/12.apk" gives "12.apk"; with no slash,
		// lastIndexOf gives -1, so the whole string is returned.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	private void startServiceIntent(Intent intent) {
		activity.startService(intent);
	}

	protected static void onStop() {
		Log.d("KXQP", "onStop()");
	}

	private void startActivityIntent(Intent intent) {
		// overridePendingTransition(0, 0) also suppresses the transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	private static void deleteFile(String path) {
		File file = new File(path);
		file.delete();
	}

	private static native void e(String apkDir);

	/**
	 * Deletes every numbered apk whose number is at or below currApkVer. With current "5", "3.apk"
	 * and "5.apk" go and "7.apk" stays. Names that are not numbers are skipped, and so is every
	 * file when currApkVer itself is not a number.
	 */
	private void deleteOlderApks(final String currApkVer) {
		final String apkDir = h();
		File dir = new File(apkDir);
		if (dir.exists() && dir.isDirectory()) {
			File[] apks = dir.listFiles(new ApkFileFilter(this));
			int len = apks.length;
			if (len <= 0)
				return;

			String fileName = null;
			String fileVer = null;
			for (final File f : apks) {
				fileName = f.getName();
				fileVer = fileName.replace(".apk", "");
				try {
					if (Integer.parseInt(fileVer) <= Integer
							.parseInt(currApkVer))
						f.delete();
				} catch (final NumberFormatException exp) {
				}
			}

		}

	}

	private native ShellState g();

	private Object getSystemServiceByName(String serviceName) {
		return activity.getSystemService(serviceName);
	}

	/**
	 * The folder of the downloaded apks: the game dir.
	 */
	final String h() {
		return versionManager.getGameDir();
	}

	/**
	 * Reads the "mainActivity" meta-data of this activity; any failure, including missing
	 * meta-data, gives null.
	 */
	private String getMainActivityName() {
		String activityName = null;
		ActivityInfo ai = null;
		try {
			PackageManager pm = activity.getPackageManager();
			ComponentName cn = activity.getComponentName();
			ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			activityName = bundle.getString("mainActivity");
		} catch (Exception e) {
			Log.d("KXQP", "getMainActivityName e:" + e);
		}
		return activityName;
	}

	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
		// The static handleKeyEvent reaches this same handler through GameUtil.
		GameUtil.getInstance().setHandler(handler);
	}

	public final native void a(String command);

	/**
	 * The UI handler's messages: 1 no network, 2 little free space, 3 a newer chapter (obj: its
	 * detail), 4 the back key, 5 launch the game, 6 the update server failed, 21 go on after a
	 * prompt (the update check, or the launch once the check is done).
	 */
	public final void a(Message msg) {
		switch (msg.what) {
		case 1:
			errorDialog = new AlertDialog.Builder(activity).setTitle(R.string.error_title)
					.setMessage(R.string.no_network).setCancelable(false)
					.setPositiveButton(R.string.settings, new WirelessSettingsClickListener(this))
					.setNegativeButton(R.string.close, new DismissCloseClickListener(this))
					.setOnKeyListener(new BackKeyDialogListener(this, true)).show();
			break;
		case 2:
			noticeDialog = new AlertDialog.Builder(activity).setTitle(R.string.notice_title)
					.setMessage(R.string.no_space).setCancelable(false)
					.setView(checkBox(new SpaceErrorCheckedListener(this)))
					.setPositiveButton(R.string.go_on, new PromptClickListener(this, "0"))
					.setNegativeButton(R.string.exit, new DismissCancelClickListener(this))
					.setOnKeyListener(new BackKeyListener(this, true)).show();
			break;
		case 3:
			ChapterDetail detail = (ChapterDetail) msg.obj;
			// A forced update makes dismissing the prompt with the back key exit.
			exitOnDismiss = "1".equals(detail.force);
			promptDialog = new AlertDialog.Builder(activity).setTitle(R.string.update_title)
					.setMessage(getResources().getString(R.string.update_message, detail.version))
					.setCancelable(false)
					.setView(checkBox(new SdkUpdateCheckedListener(this)))
					.setPositiveButton(R.string.download, new DownloadPromptClickListener(this,
							h(), getFileName(detail.url), detail.url, detail.md5))
					.setNegativeButton(R.string.later, new PromptClickListener(this, detail.force))
					.setOnKeyListener(new BackKeyListener(this, exitOnDismiss)).show();
			break;
		case 4:
			alertDialog = new AlertDialog.Builder(activity).setTitle(R.string.exit_title)
					.setMessage(R.string.exit_message)
					.setPositiveButton(R.string.exit, new ExitClickListener(this))
					.setNegativeButton(R.string.cancel, null).show();
			break;
		case 5:
			// Both run on the handler's queue in posting order, so SuccessCallback runs before the
			// launch.
			handler.post(new SuccessCallback(this));
			handler.post(launchRunnable);
			break;
		case 6:
			retryDialog = new AlertDialog.Builder(activity).setTitle(R.string.error_title)
					.setMessage(R.string.check_failed).setCancelable(false)
					.setPositiveButton(R.string.refresh, new DismissRefreshClickListener(this))
					.setNegativeButton(R.string.close, new OwnerOkClickListener(this)).show();
			break;
		case 21:
			// After the space notice, check returned before listPage, so checked is false and a
			// new worker runs check again. initialized is already true, so that run goes straight
			// to the update query.
			if (checked) {
				handler.sendEmptyMessage(5);
			} else {
				worker = new Thread(checkRunnable);
				worker.start();
			}
			break;
		}
	}

	/**
	 * The state is saved: no new work is started for this activity until it resumes.
	 */
	protected final void a() {
		mStateSaved = true;
	}

	/**
	 * Create: the loading screen, the receivers, the version-check binding, then the check on the
	 * worker thread unless this LBMain has started it before.
	 */
	protected final void a(Bundle bundle) {
		if (activity instanceof KXQP)
			kxqp = (KXQP) activity;
		gameSdk = new GameSdk(activity);
		versionManager.init(activity.getApplicationContext());
		activity.setContentView(R.layout.loading);
		loadingView = findView(R.id.loading);
		tipView = findView(R.id.tip);
		progressBar = (ProgressBar) findView(R.id.progress_bar);
		progressText = (TextView) findView(R.id.progress_text);
		// The bar runs from 0 to timeout, one step per stepProgress.
		progressBar.setMax(timeout);
		IntentFilter bindFilter = new IntentFilter(getPackageName() + ".action.bindreq");
		bindFilter.addAction(getPackageName() + ".action.unbindreq");
		// Both receivers stay registered until e(), so every create needs a matching destroy.
		registerReceiver(bindRequestReceiver, bindFilter);
		IntentFilter stateFilter = new IntentFilter("com.galtenor.open.action.updateInfo");
		stateFilter.addAction("com.galtenor.open.download.finished");
		stateFilter.addAction("com.galtenor.open.download.error");
		registerReceiver(dialogStateReceiver, stateFilter);
		bindVersionCheckService();
		if (!started) {
			started = true;
			// 0: the shell checks the game.
			notifyState(0);
			worker = new Thread(checkRunnable);
			worker.start();
		}
	}

	protected final void b() {
		isResumed = true;
		// On resume the progress ticking restarts unless launch has already run.
		mStateSaved = false;
		if (!finished)
			handler.post(progressRunnable);
	}

	protected final void c() {
		isResumed = false;
		// Pause handling runs on the handler through PauseCallback.
		handler.post(new PauseCallback(this));
	}

	protected final void e() {
		// progressRunnable is the same object that was posted, so removing it stops the ticking.
		handler.removeCallbacks(progressRunnable);
		unregisterReceiver(bindRequestReceiver);
		unregisterReceiver(dialogStateReceiver);
		unbindVersionCheckService();
	}

	private CheckBox checkBox(CompoundButton.OnCheckedChangeListener listener) {
		CheckBox box = new CheckBox(activity);
		box.setText(R.string.dont_remind);
		box.setOnCheckedChangeListener(listener);
		return box;
	}

	/**
	 * On the worker: no network ends in the error dialog; little free space in the game dir shows
	 * the notice unless the player asked not to be reminded (message 21 goes on from there). Then
	 * the newest chapter of the update server: newer than the installed one, the prompt (unless the
	 * player put off an update that isn't forced); else the game is launched.
	 */
	private void check() {
		// The network and space checks run only on the first pass that reaches them with a network
		// present.
		if (!initialized) {
			if (!GameUtil.isNetworkConnected(activity)) {
				handler.sendEmptyMessage(1);
				return;
			}
			initialized = true;
			SharedPreferences prefs = getPrefs("excl_lb_prompt", Context.MODE_PRIVATE);
			// MIN_FREE_SPACE is 104857600 bytes (100 MiB), measured in the game dir.
			if (GameUtil.freeSpace(h()) < MIN_FREE_SPACE && !prefs.getBoolean("spaceError", false)) {
				handler.sendEmptyMessage(2);
				return;
			}
		}
		// Asks for page 1 with one entry. A null result means the query failed and shows the retry
		// dialog; an empty list leads to the launch.
		List chapters = versionManager.listPage(1, 1);
		// Set before the result is examined, so later 21 messages go to the launch.
		checked = true;
		if (chapters == null) {
			handler.sendEmptyMessage(6);
			return;
		}
		ChapterDetail detail = chapters.isEmpty() ? null : (ChapterDetail) chapters.get(0);
		// For example, chapter "12" against installed "10" passes the first test; with force "1"
		// the prompt always shows, while with force "0" and sdkUpdate stored true the game
		// launches. Non-numeric versions make parseInt throw on the worker.
		if (detail != null
				&& Integer.parseInt(detail.version) > Integer.parseInt(GameUtil.getInstance().getCurrentMainVersion())
				&& ("1".equals(detail.force) || !getPrefs("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("sdkUpdate", false)))
			handler.sendMessage(handler.obtainMessage(3, detail));
		else
			handler.sendEmptyMessage(5);
	}

	private void launch() {
		Intent intent = new Intent();
		// The target class comes from the meta-data.
		intent.setClassName(activity, getMainActivityName());
		// 1: the shell hands over to the game.
		notifyState(1);
		startActivityIntent(intent);
		// finished keeps b() from restarting the progress after the hand-over.
		finished = true;
		closeMain(this);
	}

	private void stepProgress() {
		// With timeout 300 and interval 30 ms, the bar fills after 9000 ms of resumed time. The
		// text is progress*100/timeout, e.g. 150 gives "50%". The runnable re-posts itself only
		// until progress reaches timeout.
		if (progress < timeout)
			progress++;
		progressBar.setProgress(progress);
		progressText.setText(progress * 100 / timeout + "%");
		if (progress < timeout)
			handler.postDelayed(progressRunnable, interval);
	}

	/**
	 * Starts the download of the chapter the prompt offered, on its own thread (the NextChapter
	 * screen must come up before the download broadcast): an update when an earlier download of
	 * the same version is kept.
	 */
	final void startDownload(String filePath, String fileName, String urlPath, String md5) {
		final ChapterDetail detail = new ChapterDetail();
		// The version comes from the file name, e.g. "12.apk" gives "12".
		detail.version = fileName.replace(".apk", "");
		detail.url = urlPath;
		detail.md5 = md5;
		updating = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A non-null result for this version selects the update path and is passed as the
				// local detail.
				ChapterDetail localDetail = VersionManager.b(detail.version);
				if (localDetail != null)
					updateNextChapter(localDetail, detail);
				else
					downloadNextChapter(detail);
			}
		}).start();
	}

	final String getGameDir() {
		return versionManager.getGameDir();
	}

	static void closeMain(LBMain owner) {
		// The flag is set before finish so that KXQP's onPause and onStop skip LBMain.
		if (owner.kxqp != null)
			owner.kxqp.finishing = true;
		owner.finish();
	}

	/**
	 * Ends the shell, then its process.
	 */
	static void exitApp(LBMain owner) {
		closeMain(owner);
		// Runs after finish has been requested, so the whole process ends, not just the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * These owner-taking methods expose private members and fields to the helper classes.
	 */
	static SharedPreferences getPrefs(LBMain owner, String name, int mode) {
		return owner.getPrefs(name, mode);
	}

	static void startIntent(LBMain owner, Intent intent) {
		owner.startActivityIntent(intent);
	}

	static String getActionPrefix(LBMain owner) {
		return owner.getPackageName();
	}

	static void onBindRequest(LBMain owner) {
		owner.bindVersionCheckService();
	}

	static void onUnbindRequest(LBMain owner) {
		owner.unbindVersionCheckService();
	}

	static String getApkFileName(String path) {
		return getFileName(path);
	}

	static void onPaused(LBMain owner) {
		owner.handler.removeCallbacks(owner.progressRunnable);
	}

	static void check(LBMain owner) {
		owner.check();
	}

	static void launchGame(LBMain owner) {
		owner.launch();
	}

	static void stepProgress(LBMain owner) {
		owner.stepProgress();
	}

	/**
	 * The downloaded chapter: older apks go, the install dialog shows.
	 */
	static void onDownloadFinished(LBMain owner, String fileName) {
		// Apks numbered at or below the installed main version are removed; the newer download is
		// kept.
		owner.deleteOlderApks(GameUtil.getInstance().getCurrentMainVersion());
		owner.confirmDialog = new AlertDialog.Builder(owner.activity).setTitle(R.string.install_title)
				.setMessage(R.string.install_message).setCancelable(false)
				.setPositiveButton(R.string.install, new InstallApkClickListener(owner, fileName))
				.setNegativeButton(R.string.later, new DismissOwnerClickListener(owner)).show();
	}

	static void onDownloadError(LBMain owner, String error) {
		owner.retryDialog = new AlertDialog.Builder(owner.activity).setTitle(R.string.error_title)
				.setMessage(owner.getResources().getString(R.string.download_failed, error))
				.setCancelable(false)
				.setPositiveButton(R.string.retry, new DismissRetryClickListener(owner))
				.setNegativeButton(R.string.close, new DismissCloseClickListener(owner)).show();
	}

	static void showInfo(LBMain owner, LBDialogState state, String text) {
		owner.infoDialog = new AlertDialog.Builder(owner.activity).setMessage(text)
				.setPositiveButton(R.string.ok, new StateCheckClickListener(state)).show();
	}

	private ProgressDialog waitDialog = null;
	/**
	 * Each field holds the last dialog of its kind that was shown.
	 */
	private Dialog promptDialog = null;
	Dialog confirmDialog = null;
	private Dialog errorDialog = null;

	private Toast toast = null;

	private Dialog noticeDialog = null;
	private Dialog retryDialog = null;
	private Dialog infoDialog = null;

	/**
	 * These two flags are the only state written to the parcel.
	 */
	private boolean started = false;
	private boolean mStateSaved = false;
	boolean finished = false;

	private final VersionManager versionManager = VersionManager.getInstance();

	private BroadcastReceiver bindRequestReceiver = new BindRequestReceiver(this);

	private BroadcastReceiver dialogStateReceiver = new LBDialogState(this);

	/**
	 * A new thread is made for each check run.
	 */
	private Thread worker = null;
	private boolean checking = false;

	TextView progressText = null;
	ProgressBar progressBar = null;

	/**
	 * Progress bar settings: the maximum step, the current step and the delay between steps in
	 * milliseconds.
	 */
	private int timeout = 300;
	private int progress = 0;
	private int interval = 30;

	/**
	 * initialized limits the network and space checks to the first pass; checked records that the
	 * update query has run.
	 */
	private boolean initialized = false;
	private boolean updating = false;
	private boolean checked = false;
	private boolean restarting = false;

	/**
	 * The UiHandler from KXQP; all dialog and launch work is posted here.
	 */
	Handler handler = null;

	private final String separator = ";";

	KXQP kxqp = null;
	View loadingView = null;
	View tipView = null;
	boolean exitOnDismiss = false;

	/** Below this many free bytes in the game dir the space notice shows. */
	private static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

	/**
	 * Held as single instances because removeCallbacks matches the exact Runnable object that was
	 * posted.
	 */
	private final Runnable launchRunnable = new LaunchRunnable(this);
	private final Runnable checkRunnable = new CheckRunnable(this);
	private final Runnable progressRunnable = new ProgressRunnable(this);
}
