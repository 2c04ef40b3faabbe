package com.galtenor.open;

import android.content.Intent;
import android.util.Log;

import cn.uc.gamesdk.sa.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one chapter's apk into the game dir as the last path segment of its url, publishing
 * progress in percent, then checks its md5, keeps the detail and publishes finished. An update
 * whose file is already in the game dir with the right md5 is not fetched again.
 */
final class ChapterDownloadThread extends Thread
{

	ChapterDownloadThread(DownloadService service, Intent intent)
	{
		super("ChapterDownload");
		this.service = service;
		this.intent = intent;
	}

	@Override
	public final void run()
	{
		ChapterDetail detail = (ChapterDetail)intent.getSerializableExtra("detail");
		String dlType = intent.getStringExtra("dlType");
		String gameDir = VersionManager.getInstance().getGameDir();
		String fileName = LBMain.getApkFileName(detail.url);
		File file = new File(gameDir, fileName);
		DownloadListener listener = DownloadService.getListener(service);
		try
		{
			boolean kept = "update".equals(dlType) && file.exists() && detail.md5.equalsIgnoreCase(Md5Utils.computeMd5(file));
			if (!kept)
			{
				fetch(detail, file);
				if (!detail.md5.equalsIgnoreCase(Md5Utils.computeMd5(file)))
				{
					file.delete();
					fail(listener, "md5 mismatch: " + fileName);
					return;
				}
			}
			VersionManager.put(detail.version, detail);
			DownloadService.publishFinished(service, gameDir, fileName, detail.url, detail.md5, dlType, detail.version);
			if (listener != null)
				listener.onFinished(file.getPath());
		}
		catch (IOException e)
		{
			file.delete();
			fail(listener, e.toString());
		}
		finally
		{
			DownloadService.getProgressMap().remove(detail.version);
		}
	}

	private void fail(DownloadListener listener, String error)
	{
		Log.d("DownloadService", "download error:" + error);
		DownloadService.publishError(service, error);
		if (listener != null)
			listener.onError(error);
	}

	/**
	 * Progress is published only when the percent changes. The length the server sends is used,
	 * else the chapter's size.
	 */
	private void fetch(ChapterDetail detail, File file) throws IOException
	{
		file.getParentFile().mkdirs();
		HttpURLConnection connection = (HttpURLConnection)new URL(detail.url).openConnection();
		try
		{
			long total = connection.getContentLength();
			if (total <= 0)
				total = detail.size;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = -1;
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					if (total > 0)
					{
						int progress = (int)(done * 100 / total);
						if (progress != last)
						{
							last = progress;
							DownloadService.getProgressMap().put(detail.version, Integer.valueOf(progress));
							DownloadService.publishProgress(service, progress);
						}
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private final DownloadService service;
	private final Intent intent;

}
