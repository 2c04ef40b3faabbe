package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.platform.NextChapter;

import java.io.File;

/**
 * The parcel holds only started and mStateSaved. Activity and handler are not carried, so
 * setActivity and setHandler must be called again after restore.
 */
public class LBMain implements Parcelable {

	/**
	 * Static, so one version-check binding is shared by every instance.
	 */
	static ServiceConnection serviceConnection = null;
	static ServiceHolder serviceHolder = null;
	public final static Object lock = new Object();

	static ChapterTask chapterTask = null;
	static ChapterTask otherChapterTask = null;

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
	 * The flags are wrapped in a Bundle, and the Parcel constructor reads the same keys back.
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
	 * A null Parcel leaves both flags false.
	 */
	protected LBMain(Parcel in) {
		if (in != null) {
			Bundle bundle = in.readBundle();
			started = bundle.getBoolean("started");
			mStateSaved = bundle.getBoolean("mStateSaved");
			Log.d("KXQP", "restore from parcel started=" + started + ", mStateSaved=" + mStateSaved);
		}
	}

	/**
	 * Every helper that goes through activity needs setActivity to have run first.
	 */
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

	/**
	 * The 800 ms pause lets the newly started NextChapter screen come up before the download
	 * broadcast. An interrupted sleep is ignored and the broadcast is still sent.
	 */
	private void downloadNextChapter(ChapterDetail detail) {
		startActivityIntent(new Intent(activity, NextChapter.class));
		try {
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

	/**
	 * Same sequence as downloadNextChapter, but it adds NEW_TASK and the local detail and sends no
	 * mainActivity.
	 */
	private void updateNextChapter(ChapterDetail localDetail, ChapterDetail detail) {
		Intent intent = new Intent(activity, NextChapter.class);
		// Intent.FLAG_ACTIVITY_NEW_TASK
		intent.setFlags(268435456);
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
	 * Key code 4 is KEYCODE_BACK and is forwarded to GameUtil's handler as message 4. Returning
	 * false leaves the key to normal handling.
	 */
	public static boolean handleKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == 4) {
			Message msg = new Message();
			msg.what = 4;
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

	/**
	 * Binds through the application context and only while serviceConnection is null, so repeated
	 * calls bind once.
	 */
	private void bindVersionCheckService() {
		if (serviceConnection == null) {
			serviceConnection = new ApkVerCheckConnection(this);
			Intent intent = new Intent("com.galtenor.open.action.apkverchk");
			intent.setPackage(activity.getPackageName());
			// 1 == Context.BIND_AUTO_CREATE
			activity.getApplicationContext().bindService(intent, serviceConnection, 1);
		}
	}

	/**
	 * Nothing is unbound until serviceHolder is set, and serviceConnection is kept until then.
	 */
	private void unbindVersionCheckService() {
		if (serviceConnection != null && serviceHolder != null) {
			activity.getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
			serviceHolder = null;
		}
	}

	private native boolean b(final String apkName,
			final String channelInfo, final String extra, final String newChannelInfo);

	/**
	 * Returns the text after the last '/', or the whole path when there is none.
	 */
	private static String getFileName(final String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	private void startServiceIntent(Intent intent) {
		activity.startService(intent);
	}

	protected static void onStop() {
		Log.d("KXQP", "onStop()");
	}

	private void startActivityIntent(Intent intent) {
		// 65536 is FLAG_ACTIVITY_NO_ANIMATION. overridePendingTransition(0, 0) also suppresses the
		// transition.
		int flag = 65536;
		intent.addFlags(flag);
		activity.startActivity(intent);
		int i = 0;
		activity.overridePendingTransition(i, i);
	}

	private static void deleteFile(String path) {
		File file = new File(path);
		file.delete();
	}

	private static native void e(String apkDir);

	/**
	 * Deletes apks whose name without ".apk" is an integer at most currApkVer. With "5", "4.apk"
	 * and "5.apk" are removed and "6.apk" stays. Names that are not integers are left alone.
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

	final native String h();

	/**
	 * Reads the "mainActivity" meta-data of this activity's manifest entry. Returns null when it
	 * is absent or on error.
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

	/**
	 * Also passes the handler to GameUtil so back-key messages reach it.
	 */
	public final void setHandler(Handler handler) {
		this.handler = handler;
		GameUtil.getInstance().setHandler(handler);
	}

	public final native void a(String command);

	public final native void a(Message msg);

	protected final native void a();

	protected final native void a(Bundle bundle);

	protected final native void b();

	protected final native void c();

	protected final native void e();

	private ProgressDialog waitDialog = null;
	private Dialog promptDialog = null;
	Dialog confirmDialog = null;
	private Dialog errorDialog = null;

	private Toast toast = null;

	private Dialog noticeDialog = null;
	private Dialog retryDialog = null;
	private Dialog infoDialog = null;

	private boolean started = false;
	private boolean mStateSaved = false;
	boolean finished = false;

	private final VersionManager versionManager = VersionManager.getInstance();

	private BroadcastReceiver bindRequestReceiver = new BindRequestReceiver(this);

	private BroadcastReceiver dialogStateReceiver = new LBDialogState(this);

	private Thread worker = null;
	private boolean checking = false;

	TextView progressText = null;
	ProgressBar progressBar = null;

	private int timeout = 300;
	private int progress = 0;
	private int interval = 30;

	private boolean initialized = false;
	private boolean updating = false;
	private boolean checked = false;
	private boolean restarting = false;

	Handler handler = null;

	private final String separator = ";";

	private final Runnable launchRunnable = new LaunchRunnable(this);
	private final Runnable checkRunnable = new CheckRunnable(this);
	private final Runnable progressRunnable = new ProgressRunnable(this);
}
