/*
 * Exercises the voice SDK on Robolectric in three areas: recording ended by stop or by time limit,
 * playback of raw bytes with stop and a disabled mode, and download caching. Shadow media players
 * report 1.5 s for every clip and fail on any call their state forbids. Each player's shadow is
 * kept in players so that tests can check it was released. The recorder's output path is read back
 * from the SDK's last log line. Downloads are served by a local HTTP server on a loopback port
 * chosen by the system.
 */
package net.lanralor.voicechatsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatSDKTest {

	private static final byte[] CLIP = { 1, 2, 3, 4, 5 };

	private VoiceChatSDK sdk;

	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		sdk = VoiceChatSDK.getInstance(RuntimeEnvironment.getApplication());
		sdk.setPath(FileHelper.getCacheFileDir(RuntimeEnvironment.getApplication()));
		// The device's part: every clip decodes as 1.5 s of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// As on the device, a call that the player's state does not allow is an error.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
	}

	/** The recorder writes no file here, so the clip is written where it was told to, as the device would. */
	private static String recordedClip() throws Exception {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VoiceChatSDK");
		// The last line logged under the VoiceChatSDK tag is expected to read cache path: followed
		// by the path, so that prefix is cut off.
		String path = logs.get(logs.size() - 1).msg.substring("cache path: ".length());
		OutputStream out = new FileOutputStream(path);
		out.write(CLIP);
		out.close();
		return path;
	}

	/**
	 * Captures the single callback and opens the latch, so a test can wait for a callback that
	 * arrives on another thread.
	 */
	private static class Recording implements VoiceDataCallback {
		final CountDownLatch done = new CountDownLatch(1);
		byte[] audioData;
		int playTime;
		String filePath;

		public void onRecordFinish(byte[] audioData, int playTime, String filePath) {
			this.audioData = audioData;
			this.playTime = playTime;
			this.filePath = filePath;
			done.countDown();
		}
	}

	@Test
	public void recordingEndsByStopOrTimeLimit() throws Exception {
		Recording stopped = new Recording();
		sdk.setVoiceDataCallBack(stopped);
		sdk.startRecording(60000);
		String path = recordedClip();
		// The checks below run right after stopRecording returns, with no waiting, so the callback
		// is expected within that call.
		sdk.stopRecording();
		assertArrayEquals(CLIP, stopped.audioData);
		// Matches the 1500 ms duration that every shadow player reports for the clip.
		assertEquals(1500, stopped.playTime);
		assertEquals(path, stopped.filePath);
		// The player that measured the clip must have been released, reaching END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		Recording limited = new Recording();
		sdk.setVoiceDataCallBack(limited);
		// With a 300 ms limit and no explicit time, startRecording() has to end the recording by
		// itself, so the callback is awaited instead of expected at once.
		sdk.setLimitTime(300);
		sdk.startRecording();
		path = recordedClip();
		assertTrue(limited.done.await(5, TimeUnit.SECONDS));
		assertEquals(path, limited.filePath);
		assertArrayEquals(CLIP, limited.audioData);
		// Sets 30000 back so that later tests using the instance do not record under a 300 ms
		// limit.
		sdk.setLimitTime(30000);
	}

	@Test
	public void playsBytesUnlessDisabledAndStops() throws Exception {
		final AtomicInteger completed = new AtomicInteger();
		MediaPlayer.OnCompletionListener listener = mp -> completed.incrementAndGet();
		// Empties the cache first, so the file count afterwards reflects only this playback.
		sdk.clearCache();
		sdk.playMediaFile(CLIP, listener);
		// Advancing 2 s of main-looper time passes the 1.5 s clip, so its completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, completed.get());
		assertEquals(1, new File(FileHelper.cacheFilePath).list().length);

		sdk.playMediaFile(CLIP, listener);
		// Stops straight after starting, so the extra 2 s must not produce a second completion,
		// and every player except the newest must be released.
		sdk.stopPlaying();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, completed.get());
		for (ShadowMediaPlayer old : players.subList(0, players.size() - 1)) {
			assertEquals(ShadowMediaPlayer.State.END, old.getState());
		}

		sdk.clearCache();
		// With playback disabled, playMediaFile must not even write a cache file; playback is
		// enabled again before the check, so a failing check leaves it enabled.
		sdk.setAudioPlayDisable();
		sdk.playMediaFile(CLIP, listener);
		sdk.setAudioPlayEnable();
		assertEquals(0, new File(FileHelper.cacheFilePath).list().length);
	}

	private static class Download implements DownloadCallback {
		final CountDownLatch done = new CountDownLatch(1);
		String filePath;
		String error;

		public void onSuccess(String filePath) {
			this.filePath = filePath;
			done.countDown();
		}

		public void onError(String error) {
			this.error = error;
			done.countDown();
		}
	}

	private Download download(String url) throws Exception {
		Download download = new Download();
		sdk.download(url, download);
		assertTrue(download.done.await(5, TimeUnit.SECONDS));
		return download;
	}

	@Test
	public void downloadKeepsClipUnderHashedNameAndClearCacheEmptiesIt() throws Exception {
		// One-element arrays let the handler lambda see values the test changes later, since
		// captured locals must be effectively final.
		final byte[][] served = { CLIP };
		final boolean[] cut = { true };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes the server send a chunked reply; in cut mode only 2 of the 5
			// bytes go out before the handler throws, so the client sees a broken transfer.
			exchange.sendResponseHeaders(200, cut[0] ? 0 : served[0].length);
			exchange.getResponseBody().write(served[0], 0, cut[0] ? 2 : served[0].length);
			if (cut[0]) {
				exchange.getResponseBody().flush();
				throw new IOException("connection lost");
			}
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/clip.amr";
		try {
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voices");
			sdk.setPath(dir.getPath());
			// The cut transfer must end in onError, and once cut is off the clip is fetched whole.
			assertTrue(download(url).error != null);
			cut[0] = false;
			Download first = download(url);
			File clip = new File(first.filePath);
			assertEquals(dir, clip.getParentFile());
			// The file sits directly in the set path under a 16-character name, not under the
			// URL's clip.amr.
			assertEquals(16, clip.getName().length());
			assertArrayEquals(CLIP, FileHelper.toByteArray(first.filePath));

			// The server now serves other bytes, yet a second download of the same URL returns the
			// same path with the old content, so a cached clip is not fetched again.
			served[0] = new byte[] { 9 };
			assertEquals(first.filePath, download(url).filePath);
			assertArrayEquals(CLIP, FileHelper.toByteArray(first.filePath));

			sdk.clearCache();
			assertEquals(0, dir.list().length);
		} finally {
			server.stop(0);
		}
		// With the cache cleared and the server stopped, the same URL can only fail.
		assertTrue(download(url).error != null);
	}
}
