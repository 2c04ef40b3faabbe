/*
 * Download service that starts each download on its own ChapterDownloadThread and reports results
 * as broadcasts. Its static helpers take the service as an argument: they expose the listener, the
 * context and the shared progress map, and they publish progress, error and finished events, each
 * with its own action and extras, through the inherited broadcast method. Publishing the finished
 * event also records "finished" under "apkDownloadStatusOpen" in the "excl_lb_kxqp" prefs.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DownloadService extends BaseDownloadService
{


	public DownloadService(DownloadListener downloadlistener, Context context)
	{
        super(context);
        this.context = context;
        listener = downloadlistener;
	}

	static DownloadListener getListener(DownloadService service)
	{
		return service.listener;
	}

	static Map getProgressMap()
	{
		return progressMap;
	}

	/**
	 * Progress, error and finished events are all broadcast with actions under
	 * com.galtenor.open.download.
	 */
	static void publishProgress(DownloadService service, int progress)
	{
		Log.d("DownloadService", "publishProgress entered progress:" + progress);
		Intent intent = new Intent("com.galtenor.open.download.progress");
		intent.putExtra("progress", progress);
		service.broadcast(intent);
	}

	static void publishError(DownloadService service, String error)
	{
		Intent intent = new Intent("com.galtenor.open.download.error");
		intent.putExtra("error", error);
		service.broadcast(intent);
	}

	/**
	 * The status is committed synchronously before the intent is broadcast, so by the time the
	 * finished event goes out, "finished" is already written.
	 */
	static void publishFinished(DownloadService service, String filePath, String fileName, String urlPath, String md5, String type, String version)
	{
		service.getPrefs("excl_lb_kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatusOpen", "finished").commit();
		Intent intent = new Intent("com.galtenor.open.download.finished");
		intent.putExtra("filepath", filePath);
		intent.putExtra("filename", fileName);
		intent.putExtra("urlpath", urlPath);
		intent.putExtra("md5", md5);
		intent.putExtra("type", type);
		intent.putExtra("version", version);
		service.broadcast(intent);
	}

	static native void access$2100(File file, String s);

	static Context getContext(DownloadService service)
	{
		return service.context;
	}

    /**
     * Starts the download the intent describes (extras "detail", "dlType" and, for "update",
     * "localDetail") on its own thread and returns at once.
     */
    public final void a(Intent intent)
    {
        (new ChapterDownloadThread(this, intent)).start();
    }

    private DownloadListener listener;
    private Context context;
    /**
     * Static, so every DownloadService instance shares this one map, and getProgressMap hands out
     * the same map rather than a copy.
     */
    private static final Map progressMap = new HashMap();

}
