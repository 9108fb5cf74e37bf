package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library (no registry serves it): the requests a
 * download screen sends to the download service.
 */
public interface IDownloaderService {
	void requestPauseDownload();

	void requestContinueDownload();

	void requestAbortDownload();

	void onClientUpdated(Messenger clientMessenger);
}
