package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the APK expansion downloader library (no registry serves it): the download
 * service. A download needs Google Play's licence check, whose server can't be had here, so the
 * check always refuses and the client hears STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {

	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				startDownload();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				startDownload();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
				report(IDownloaderClient.STATE_FAILED_CANCELED);
				stopSelf();
				break;
			}
		}
	});

	/**
	 * @return the app's Google Play licence public key
	 */
	public abstract String getPublicKey();

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private void startDownload() {
		report(IDownloaderClient.STATE_CONNECTING);
		Log.i("DownloaderService", "licence check with key " + getPublicKey() + ": refused");
		report(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void report(int state) {
		try {
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
