package com.galtenor.open;

/**
 * Told once how a download ended: the full path of the checked file, or the error.
 */
public interface DownloadListener
{

	void onFinished(String filePath);

	void onError(String error);

}
