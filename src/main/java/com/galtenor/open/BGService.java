package com.galtenor.open;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The shell's background service: bound for the version check (action
 * com.galtenor.open.action.apkverchk), started with a chapter's detail to download it. On mobile
 * data the download waits for the player's consent in PromptActivity.
 */
public class BGService extends Service implements DownloadListener
{
	static Intent promptIntent = null;
	static boolean promptPending = false;

	Context context = null;
	private FBStub stub = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		stub = new FBStub(this);
		VersionManager.getInstance().init(context);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return stub;
	}

	/**
	 * An intent without a detail starts nothing. "confirmed" is set by PromptActivity once the
	 * player agreed to download on mobile data.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null || intent.getSerializableExtra("detail") == null)
			return START_NOT_STICKY;
		if (GameUtil.getInstance().isMobileNetwork() && !intent.getBooleanExtra("confirmed", false))
		{
			promptIntent = new Intent(intent);
			promptIntent.putExtra("dataConnection", true);
			promptPending = true;
			handler.post(new DetailLaunchTask(stub));
		}
		else
		{
			new DownloadService(this, context).a(intent);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onFinished(String filePath)
	{
		stopSelf();
	}

	@Override
	public void onError(String error)
	{
		stopSelf();
	}
}
