/*
 * Downloads a file from a URL on a background thread into a given directory. loadToLocal opens an
 * HTTP GET stream, and download writes it with FileHelper unless a file of that name already
 * exists. The result goes to the single DownloadCallback held by the shared instance, which
 * receives the saved path or the error message.
 */
package net.lanralor.voicechatsdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载器 拥有看跟语音下载有关的方法
 *
 */
public class HttpDownloader {
	
	private static final String TAG = HttpDownloader.class.getSimpleName();
	
	private static Context sContext;
	
	private static HttpDownloader sInstance;
	
	private DownloadCallback mDownloadCallback;
	
	/**
	 * Only the first context creates the instance; later contexts are ignored here.
	 */
	public static synchronized HttpDownloader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpDownloader(context);
		}
		return sInstance;
	}
	
	public HttpDownloader(Context context) {
		sContext = context;
	}

	/**
	 * 根据url获取一个输入流
	 * @param urlStr
	 * @return
	 * @throws IOException
	 */
	private InputStream getInputStream(String urlStr) throws IOException {
		Log.i(TAG, "getInputStream()");
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		conn.connect();
		return conn.getInputStream();
	}
	
	/**
	 * 将输入流写到文件
	 * @param is
	 * @param path
	 * @param filename
	 * @throws IOException
	 */
	private void download(InputStream is, String path, String filename) throws IOException {
    	Log.i(TAG, "download()");
    	// An existing file is kept as it is, and loadToLocal still reports success with its path.
    	if (!FileHelper.fileExist(path + "/" + filename)) {
    		FileHelper.createFile(is, path, filename);
    	}
	}
	
	public void setDownloadCallback(DownloadCallback downloadCallBack) {
		mDownloadCallback = downloadCallBack;
	}
	
	/**
	 * 下载文件到本地
	 */
	public void loadToLocal(final String url, final String filePath, final String fileName) {
		Log.i(TAG, "loadToLocal()");
		// Callbacks run on this new thread, not the caller's. mDownloadCallback is read only when
		// the download ends, so a later setDownloadCallback call receives this outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request is sent even when the target file already exists.
					InputStream is = getInputStream(url);
					try {
						download(is, filePath, fileName);
					} finally {
						if (is != null) {
							is.close();
						}
					}
					if (mDownloadCallback != null) {
						mDownloadCallback.onSuccess(filePath + "/" + fileName);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (mDownloadCallback != null) {
						mDownloadCallback.onError(e.getMessage());
					}
				}
			}
		}).start();
	}

}
