/*
 * Provides one shared instance that records microphone audio to timestamp-named files, plays audio
 * from files or byte arrays, downloads voice files and clears the cache. The constructor takes the
 * cache directory from FileHelper into static sCacheFilePath, which recording, download and
 * clearCache all use. A recording runs until stopRecording is called directly or by a timer at the
 * time limit; stopRecording then hands the bytes, duration and path to the VoiceDataCallback.
 * Playback keeps at most one MediaPlayer in mMediaPlayer, and downloads go through HttpDownloader
 * under a name hashed from the URL.
 */
package net.lanralor.voicechatsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音聊天sdk
 * 对外提供的方法示例：
 * 
 * VoiceChatSDK  voiceIns = VoiceChatSDK.getInstance(mContext);
 * voiceIns.setLimitTime(30000);
 * voiceIns.download(String url, DownloadCallback downloadCallback);
 * voiceIns.playMediaFile(String filePath, MediaPlayer.OnCompletionListener listener);
 * voiceIns.stopPlaying();
 *
 *
 */
public class VoiceChatSDK {

	private static final String TAG = VoiceChatSDK.class.getSimpleName();

	private static VoiceChatSDK sInstance;

	private MediaPlayer mMediaPlayer;

	private MediaRecorder mMediaRecorder;

	private static String sCacheFilePath;

	/**
	 * Path of the most recent recording; stopRecording reads it to load and report the file.
	 */
	private static String sCacheFileName;

	private VoiceDataCallback mCallback;

	private Context mContext;

	/**
	 * Set true by the constructor; only the byte-array playMediaFile checks it.
	 */
	private boolean mAudioPlayEnabled;
	
	/**
	 * Default recording limit of 30000 ms. It is static, so it is shared, and only startRecording
	 * without an argument uses it.
	 */
	private static long limitTime = 30 * 1000;
	private Timer timer;

	private VoiceChatSDK(Context context) {
		this.mContext = context;
		sCacheFilePath = FileHelper.getCacheFileDir(context);
		setAudioPlayEnable();
	}

	/**
	 * Returns 16 uppercase hex characters. The MD5 of the UTF-8 bytes is written as 32 hex digits,
	 * two per byte, and characters 8 to 23 are kept, which are digest bytes 4 to 11.
	 */
	private String getMD5Str(String str) {
    	MessageDigest messageDigest = null;

    	try {
    	    messageDigest = MessageDigest.getInstance("MD5");
    	    messageDigest.reset();
    	    messageDigest.update(str.getBytes("UTF-8"));
    	} catch (NoSuchAlgorithmException e) {
    	    System.out.println("NoSuchAlgorithmException caught!");
    	    // A missing MD5 provider ends the whole process.
    	    System.exit(-1);
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}

    	byte[] byteArray = messageDigest.digest();

    	StringBuffer md5StrBuff = new StringBuffer();

    	for (int i = 0; i < byteArray.length; i++) {             
    	    // Pads single-digit values, so a byte 0x0A gives "a" and is written as "0a".
    	    if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
    	        md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
    	    else
    	        md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
    	}
    	return md5StrBuff.substring(8, 24).toUpperCase();
    }

	/**
	 * 打印缓存文件
	 */
	private void printCacheVoices() {
		File file = new File(sCacheFilePath);
		//遍历目录中的文件
		String[] fileList = file.list();
		for (String fileName : fileList) {
			Log.i(TAG, "print cache, file name: " + fileName);
		}
	}

	/**
	 *
	 * @param context
	 * @return VoiceChatSDK
	 */
	public static synchronized VoiceChatSDK getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VoiceChatSDK(context);
		}
		return sInstance;
	}

	/**
	 * 开始录音
	 */
	public void startRecording(long maxTime) {
		// Relies on sCacheFilePath ending in a separator, as the default from getCacheFileDir
		// does.
		sCacheFileName = sCacheFilePath + System.currentTimeMillis();
		Log.i(TAG, "cache path: " + sCacheFileName);
		// MediaRecorder needs this order: audio source, then output format, then output file and
		// encoder settings, then prepare and start.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setOutputFile(sCacheFileName);
		// AMR narrowband, mono, sampled at 8000 Hz and encoded at 6000 bits per second.
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setAudioEncodingBitRate(6000);
		mMediaRecorder.setAudioChannels(1);
		mMediaRecorder.setAudioSamplingRate(8000);

		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "prepare() failed");
		}

		timer = new Timer();
		// After maxTime milliseconds the timer thread calls stopRecording. That method is
		// synchronized and nulls mMediaRecorder, so a manual stop and the timer never both release
		// the recorder.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mMediaRecorder != null) {
					stopRecording();
					timer.cancel();
				}
			}
		}, maxTime);

		// The limit is counted from when the timer was scheduled, just before recording starts.
		mMediaRecorder.start();
	}

	/**
	 * Same steps as startRecording(long), but uses the shared limitTime as the limit.
	 */
	public void startRecording() {
		sCacheFileName = sCacheFilePath + System.currentTimeMillis();
		Log.i(TAG, "cache path: " + sCacheFileName);
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setOutputFile(sCacheFileName);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setAudioEncodingBitRate(6000);
		mMediaRecorder.setAudioChannels(1);
		mMediaRecorder.setAudioSamplingRate(8000);

		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "prepare() failed");
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mMediaRecorder != null) {
					stopRecording();

					timer.cancel();
				}
			}
		}, limitTime);

		mMediaRecorder.start();
	}

	public void setVoiceDataCallBack(VoiceDataCallback callback) {
		mCallback = callback;
	}

	/**
	 * 停止录音
	 */
	synchronized public void stopRecording() {
		// Cancelling the timer first keeps it from firing after a manual stop. Setting the
		// recorder to null makes repeat calls do nothing.
		if (mMediaRecorder != null) {
			if (timer != null) {
				timer.cancel();
			}
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;

			if (mCallback != null) {
				File file = new File(sCacheFileName);
				byte[] buff = null;
				int playTime = 0;
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);
					// The buffer is sized from available(), and the file is read with a single
					// read call.
					buff = new byte[bis.available()];
					bis.read(buff);
					bis.close();
					fis.close();

					// A temporary player measures the duration in milliseconds and is released
					// right away.
					MediaPlayer mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(sCacheFileName);
					mediaPlayer.prepare();
					playTime = mediaPlayer.getDuration();
					mediaPlayer.release();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// This runs even after a read failure, so the callback can receive a null
					// array and a playTime of 0. When the timer stopped the recording, it runs on
					// the timer thread.
					if (mCallback != null) {
						mCallback.onRecordFinish(buff,playTime,sCacheFileName);
					}
				}

			}

		}
	}

	/**
	 * 设置可播放语音
	 */
	public void setAudioPlayEnable() {
		mAudioPlayEnabled = true;
	}

	/**
	 * 设置不可播放语音
	 */
	public void setAudioPlayDisable() {
		mAudioPlayEnabled = false;
		// Also stops any audio that is playing; byte-array playback is then skipped until
		// setAudioPlayEnable is called.
		stopPlaying();
	}
	
	/**
	 * 播放音频
	 * @param filePath
	 * @param listener
	 * @throws IOException
	 */
	public void playMediaFile(String filePath, OnCompletionListener listener) throws IOException {
		// Releases any earlier player before creating a new one, so only one plays at a time.
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.prepare();
			// Full volume on both the left and right channels.
			mMediaPlayer.setVolume(1.0f, 1.0f);
			mMediaPlayer.start();
			if (listener != null) {
				// The listener is attached after start; the wrapper resets the player when
				// playback completes.
				mMediaPlayer.setOnCompletionListener(new OnPlayCompletionListener(listener));
			}
		} catch (IOException e) {
			// The new message carries the path and the original message, but not the original
			// exception as its cause.
			throw new IOException("找不到指定音频文件。 file path: " + filePath + "\n" + e.getMessage());
		}
	}
	public void playMediaFile(byte[] audioData, OnCompletionListener listener) throws IOException {
		// When playback is disabled, the call returns without writing or playing anything.
		if (mAudioPlayEnabled) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.reset();

			String filePath = FileHelper.getCacheFileDir(mContext);
			String filename = String.valueOf(System.currentTimeMillis());

			// The bytes are saved as a new timestamp-named file in the cache directory and then
			// played by path. That call releases the player created above and makes its own.
			FileHelper.createFile(audioData, filePath, filename);

			playMediaFile(filePath + "/" +filename, listener);
		}
	}
	/**
	 * 停止播放
	 */
	public void stopPlaying() {
		// stop followed by reset returns the player to idle, so it needs a new data source before
		// playing again; it is not released.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop(); 
			mMediaPlayer.reset();
		}
	}

	/**
	 * 播放回调事件封装,主要是加入一些自己需要的逻辑
	 */
	private class OnPlayCompletionListener implements OnCompletionListener {
		OnCompletionListener mListener;

		public OnPlayCompletionListener(OnCompletionListener listener) {
			mListener = listener;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// The player is reset before the caller's listener runs, so that listener gets a
			// player in the idle state.
			mp.reset();
			if (mListener != null) {
				mListener.onCompletion(mp);
			}
		}
	}
	
	/**
	 * 从提供的URL下载语音到本地
	 * @param url 语音资源的url
	 * @param downloadCallback
	 */
	public void download(String url, DownloadCallback downloadCallback) {
		HttpDownloader downloader = HttpDownloader.getInstance(mContext);
		downloader.setDownloadCallback(downloadCallback);
		// Using the URL's hash as the file name lets repeat downloads of one URL reuse the cached
		// file.
		downloader.loadToLocal(url, sCacheFilePath, getMD5Str(url));

		// This runs right after the download thread starts, so it lists the directory as it is at
		// that moment.
		printCacheVoices();
	}
	
	/**
	 * 清除缓存中的语音文件
	 */
	public void clearCache() {
		File fileDir = new File(sCacheFilePath);
		//遍历目录中的文件
		File[] files= fileDir.listFiles();
		// Each entry is deleted; a subdirectory is removed only if it is already empty.
		for (File file : files) {
			file.delete();
		}
	}
	
	/**
	 * 默认为getcachedir / voice /
	 * @param path 缓存语音的目录
	 */
	public void setPath(String path) {
		// Affects later recordings, downloads and clearCache; a missing directory is created.
		sCacheFilePath = path;
		new File(path).mkdirs();
		
	}
	
	/**
	 * 每条语音录制的时限 单位毫秒
	 * @param limit 时限
	 */
	public void setLimitTime(int limit) {
		// Takes effect on the next startRecording() call, not on a timer already running.
		limitTime = limit;
	}
	
}
