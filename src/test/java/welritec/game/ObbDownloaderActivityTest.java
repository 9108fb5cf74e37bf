/*
 * Drives ObbDownloaderActivity against a real expansion file on disk and a bound
 * ObbDownloaderService. Each test sets the obb file to a chosen size before launching. A file of
 * exactly OBB_FILE_SIZE lets the game start at once, while the other sizes tested keep the
 * download screen up. Download state and progress are pushed by calling the activity's client
 * callbacks directly. Replies from the service are checked through log lines of the form
 * newState==N under the tag test. The last test covers CommonUtil's three ways of looking up
 * resource ids by name.
 */
package welritec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.good.misty.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.RandomAccessFile;

import net.lanralor.sdk.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderActivityTest {

	/**
	 * 1048576 bytes, which is 1 MiB; the first test expects a file of exactly this size to count
	 * as already in place.
	 */
	private static final long OBB_FILE_SIZE = 1048576;

	private Application app;
	private File obb;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The file name carries the number 3, the same value later expected under obbFileVersion.
		obb = new File(Helpers.getSaveFilePath(app), "main.3.com.good.misty.obb");
		obb.getParentFile().mkdirs();
		// The host's part: Android hands the download service's binder to bindService.
		IBinder binder = Robolectric.setupService(ObbDownloaderService.class).onBind(new Intent(app, ObbDownloaderService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class), binder);
	}

	private ObbDownloaderActivity launchWithObbOfSize(long size) throws Exception {
		RandomAccessFile file = new RandomAccessFile(obb, "rw");
		// setLength creates or resizes the file without writing content, so only its size differs
		// between tests.
		file.setLength(size);
		file.close();
		ObbDownloaderActivity activity = Robolectric.buildActivity(ObbDownloaderActivity.class).setup().get();
		// Runs work that the launch posted to the main looper, such as callbacks from the service
		// connection.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(ObbDownloaderActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * True when any line logged under the tag test reads newState== followed by the given state
	 * number.
	 */
	private static boolean serviceAnswered(int state) {
		return ShadowLog.getLogsForTag("test").stream().anyMatch(log -> log.msg.equals("newState==" + state));
	}

	@Test
	public void obbInPlaceStartsGameAndStoresVersion() throws Exception {
		ObbDownloaderActivity activity = launchWithObbOfSize(OBB_FILE_SIZE);
		assertEquals(GDActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("obbFileVersion", 0));
	}

	@Test
	public void obbOfOtherSizeShowsDownloadScreenAndLicenceRefusal() throws Exception {
		// A 10-byte file is kept in place, and the download screen shows its logo and cancel
		// label. The refusal dialog appears, and the pause button carries the same label it gets
		// after pausing.
		ObbDownloaderActivity activity = launchWithObbOfSize(10);
		assertTrue(obb.exists());
		assertFalse(activity.isFinishing());
		ImageView logo = (ImageView) activity.findViewById(R.id.download_logo_iv);
		assertEquals(R.drawable.obb_download_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals("取消下载", text(activity, R.id.download_cancel_btn));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏资源下载失败, 请重新启动游戏", shadowOf(dialog).getMessage());
		assertEquals("继续下载", text(activity, R.id.download_pause_btn));
	}

	@Test
	public void pauseAndCancelReachTheService() throws Exception {
		ObbDownloaderActivity activity = launchWithObbOfSize(0);
		// Called directly, as the service would call it, to put the screen into the downloading
		// state before pause is pressed.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		Button pause = (Button) activity.findViewById(R.id.download_pause_btn);
		assertEquals("暂停下载", pause.getText().toString());
		// Clearing the log first makes serviceAnswered see only states caused by the click that
		// follows.
		ShadowLog.clear();
		pause.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("继续下载", pause.getText().toString());
		// The pause request went through the bound service, which reported STATE_PAUSED_BY_REQUEST
		// back.
		assertTrue(serviceAnswered(IDownloaderClient.STATE_PAUSED_BY_REQUEST));

		activity.findViewById(R.id.download_cancel_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否取消下载，取消下载将退出游戏?", shadowOf(ask).getMessage());
		ShadowLog.clear();
		// The negative answer closes the question without leaving, and the service then reports
		// STATE_CONNECTING.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertTrue(serviceAnswered(IDownloaderClient.STATE_CONNECTING));
	}

	@Test
	public void progressShowsPercentFractionSpeedAndTimeLeft() throws Exception {
		ObbDownloaderActivity activity = launchWithObbOfSize(0);
		// Total 200 MiB, 50 MiB done, 90000 ms left, speed 2.048. The expected texts are 50/200 =
		// 25%, 50.00MB/200.00MB, 90 s shown as 1:30, and 2.00 KB/s.
		activity.onDownloadProgress(new DownloadProgressInfo(200L << 20, 50L << 20, 90000, 2.048f));
		assertEquals("25%", text(activity, R.id.download_progressAsPercentage_tv));
		assertEquals("50.00MB/200.00MB", text(activity, R.id.download_progressAsFraction_tv));
		assertEquals("2.00 KB/s", text(activity, R.id.download_progressAverageSpeed_tv));
		assertEquals("剩余时间：1:30", text(activity, R.id.download_progressTimeRemaining_tv));
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_pb);
		// Compared as a quarter of the bar's max, so the check holds whatever scale the activity
		// gives the bar.
		assertEquals(bar.getMax() / 4, bar.getProgress());
	}

	@Test
	public void resourceLookUpsByName() {
		// A known layout resolves to its R id through each lookup, and an unknown name gives 0
		// instead of throwing.
		assertEquals(R.layout.piaomiao_obb_downloader, CommonUtil.getIdByReflection(app, "layout", "piaomiao_obb_downloader"));
		assertEquals(R.layout.piaomiao_obb_downloader, CommonUtil.getLayoutIdByIdentifier(app, "layout", "piaomiao_obb_downloader"));
		// getLayoutIdByReflection also finds platform layouts such as
		// android.R.layout.simple_list_item_1.
		assertEquals(android.R.layout.simple_list_item_1, CommonUtil.getLayoutIdByReflection(app, "simple_list_item_1"));
		assertEquals(0, CommonUtil.getIdByReflection(app, "layout", "no_such_layout"));
		assertEquals(0, CommonUtil.getLayoutIdByIdentifier(app, "layout", "no_such_layout"));
		assertEquals(0, CommonUtil.getLayoutIdByReflection(app, "no_such_layout"));
	}
}
