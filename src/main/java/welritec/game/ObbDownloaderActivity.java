/*
 * Checks whether the main expansion (OBB) file for the current app version exists with the
 * expected size, and either opens GDActivity at once or starts ObbDownloaderService and shows a
 * download progress screen. onCreate first loads the expected file size and the service's public
 * key from a channel properties asset, then runs the existence check. When a download is needed,
 * initializeDownloadUI creates the client stub; onStart connects it and onStop disconnects it.
 * onServiceConnected supplies the service proxy that the buttons use. The service then reports
 * state and progress through the IDownloaderClient callbacks, which update the views, launch the
 * game on completion or show a one-time exit dialog on failure.
 */
package welritec.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.lanralor.sdk.util.CommonUtil;
import net.lanralor.sdk.util.SPUtil;

/**
 * Implements IDownloaderClient so the download service's connection, state and progress callbacks
 * reach this activity through mDownloaderClientStub.
 */
public class ObbDownloaderActivity extends Activity implements IDownloaderClient {
	
	private ProgressBar mPB;

	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;

	private View mCellMessage;

	private Button mPauseButton;
	private Button mCancelButton;
	private ImageView mLogoIv;
	
	//下载的文件大小
	public static long OBB_FILE_SIZE = -1;
	//当前obb文件版本SP key
	private String mObbFileVersionKey="obbFileVersion";
	//当前obb文件版本
	private int mFileVersion;

	/**
	 * Proxy to the download service, assigned only in onServiceConnected; the button handlers call
	 * it, so it is null until the stub has connected.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Created only when a download is needed; if it stays null, onStart and onStop skip connect
	 * and disconnect.
	 */
	private IStub mDownloaderClientStub;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before initDownObb, because the existence check compares against OBB_FILE_SIZE
		// and the service reads BASE64_PUBLIC_KEY when it starts.
		initObbFileSize();
		initDownObb();
		
	}
	
	/**
	 * 初始化obb文件大小
	 */
	private void initObbFileSize() {
		Properties properties = new Properties();
		try {
			// If the asset cannot be read, a toast is shown and OBB_FILE_SIZE keeps its initial
			// -1.
			InputStream is = this.getAssets().open("channel/channel.properties");
			properties.load(is);
			is.close();
			// The property is parsed as an int, so the configured size must fit in an int even
			// though the field is a long.
			OBB_FILE_SIZE=Integer.parseInt(properties.getProperty("obbFileSize"));
			// Stored on the service's static field before startDownloadServiceIfRequired runs in
			// initDownObb.
			ObbDownloaderService.BASE64_PUBLIC_KEY=properties.getProperty("BASE64_PUBLIC_KEY");
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "初始化渠道信息失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 初始化下载界面
	 */
	private void initializeDownloadUI() {
		
		// Every id below is fetched through CommonUtil using a resource type and a name string,
		// for layout, view ids and the logo drawable alike.
		int layoutId=CommonUtil. getLayoutIdByIdentifier(this, "layout", "piaomiao_obb_downloader");
		int download_pb=CommonUtil. getLayoutIdByIdentifier(this, "id", "download_pb");
		int download_status_tv=CommonUtil. getLayoutIdByIdentifier(this, "id", "download_status_tv");
		int download_progressAsFraction_tv=CommonUtil.getLayoutIdByIdentifier(this, "id", "download_progressAsFraction_tv");
		int download_progressAsPercentage_tv=CommonUtil.getLayoutIdByIdentifier(this, "id", "download_progressAsPercentage_tv");
		int download_progressAverageSpeed_tv=CommonUtil.getLayoutIdByIdentifier(this, "id", "download_progressAverageSpeed_tv");
		int download_progressTimeRemaining_tv=CommonUtil.getLayoutIdByIdentifier(this, "id", "download_progressTimeRemaining_tv");
		int download_pause_btn=CommonUtil. getLayoutIdByIdentifier(this, "id", "download_pause_btn");
		int download_cancel_btn=CommonUtil. getLayoutIdByIdentifier(this, "id", "download_cancel_btn");
		int download_logo_iv=CommonUtil. getLayoutIdByIdentifier(this, "id", "download_logo_iv");
		int download_logo_drawable=CommonUtil. getLayoutIdByIdentifier(this, "drawable", "obb_download_logo");

		// The stub is created here, inside onCreate, so the first onStart already finds it
		// non-null and connects it.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,ObbDownloaderService.class);
		setContentView(layoutId);

		mPB = (ProgressBar) findViewById(download_pb);
		mStatusText = (TextView) findViewById(download_status_tv);
		mProgressFraction = (TextView) findViewById(download_progressAsFraction_tv);
		mProgressPercent = (TextView) findViewById(download_progressAsPercentage_tv);
		mAverageSpeed = (TextView) findViewById(download_progressAverageSpeed_tv);
		mTimeRemaining = (TextView) findViewById(download_progressTimeRemaining_tv);
		mPauseButton = (Button) findViewById(download_pause_btn);
		mCancelButton = (Button) findViewById(download_cancel_btn);
		mLogoIv = (ImageView) findViewById(download_logo_iv);
		mLogoIv.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// 设置贴图
		mLogoIv.setImageResource(download_logo_drawable);
		
		mPauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Sends a continue or pause request based on the current flag, then flips
						// the flag locally; a later onDownloadStateChanged sets it again from the
						// service's reported state.
						if (mStatePaused) {
							mRemoteService.requestContinueDownload();
						} else {
							mRemoteService.requestPauseDownload();
						}
						setButtonPausedState(!mStatePaused);
					}
				});
		
		 mCancelButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                	 // The download is paused while the confirmation dialog is open; the negative
                	 // button resumes it, and the positive button aborts it and ends the process.
                	 mRemoteService.requestPauseDownload();
     				AlertDialog.Builder builder = new AlertDialog.Builder(ObbDownloaderActivity.this);
     				builder.setMessage("是否取消下载，取消下载将退出游戏?");
     				// 设置确定按钮
     				builder.setPositiveButton("确定",
     						new android.content.DialogInterface.OnClickListener() {
     							
     							public void onClick(DialogInterface dialog, int which) {
     								// Abort is requested before finish and System.exit so the
     								// service is told to stop before this process ends.
     								mRemoteService.requestAbortDownload();
     								dialog.dismiss();
     								finish();
									System.exit(0);
     							}
     						});
     				// 设置继续下载
     				builder.setNegativeButton("继续下载",
     						new android.content.DialogInterface.OnClickListener() {
     							
     							public void onClick(DialogInterface dialog, int which) {
     								mRemoteService.requestContinueDownload();
     								dialog.dismiss();
     							}
     						});
     				builder.create().show();
                 }
             });
		
	}
	/**
	 * 设置下载中按钮状态，提示继续或者暂停下载
	 * 
	 * @param paused
	 */
	private void setButtonPausedState(boolean paused) {
		// Kept in mStatePaused because the pause button's handler reads it to choose between
		// continue and pause.
		mStatePaused = paused;
		String buttonText = paused ? "继续下载"
				: "暂停下载";
		mPauseButton.setText(buttonText);
	}
	/**
	 * 初始化下载Obb文件
	 */
	private void initDownObb(){
		if (!expansionFilesDelivered()) {
			Log.i("test", "执行下载代码");
			try {
				Intent launchIntent = this.getIntent();
				// Builds the intent the service's notification uses to return here; it copies the
				// launch action and categories, and CLEAR_TOP with NEW_TASK brings back an
				// existing instance rather than stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, this.getClass());
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}
				// With request code 0 and FLAG_UPDATE_CURRENT, an earlier pending intent for this
				// activity is reused and its extras are replaced.
				PendingIntent pendingIntent = PendingIntent
						.getActivity(this, 0,
								intentToLaunchThisActivityFromNotification,
								PendingIntent.FLAG_UPDATE_CURRENT);
				Log.i("test", "请求服务是否正常");
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								ObbDownloaderService.class);
				Log.i("test", "startResult==" + startResult);
				// The progress screen is built only when the marshaller reports that the service
				// was started or a download is still pending.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					initializeDownloadUI();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("test", "发送成功前");
			// The file is already present with the expected size, so the game opens without
			// contacting the download service.
			beginGame();
			Log.i("test", "发送成功后");
		}
	}

	/**
	 * 进入游戏
	 */
	private void beginGame() {
		// finish removes this activity, so Back from the game does not return to the download
		// screen.
		Intent intent = new Intent(this, GDActivity.class);
		startActivity(intent);
		// 关闭當前Activity
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Connecting in onStart and disconnecting in onStop limits callbacks to the time this
		// activity is visible.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onServiceConnected(Messenger m) {
		// The client messenger is registered with the service so that its later state and progress
		// messages reach this stub.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	private boolean mStatePaused;
	private int mState;

	/**
	 * Translates each service state into a pause-button state and a progress-bar mode; COMPLETED
	 * returns early and opens the game without touching the views. The failure states call exit
	 * and then still update the bar. The two cellular-permission states leave both flags false,
	 * and any unlisted state shows as paused and indeterminate.
	 */
	public void onDownloadStateChanged(int newState) {
		boolean paused = false;
		boolean indeterminate = false;
		Log.i("test", "newState==" + newState);
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_CONNECTING:
			paused = false;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			paused = false;
			indeterminate = true;
			break;

		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			beginGame();
			return;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			exit();
			break;
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED:
			exit();
			break;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			exit();
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			paused = true;
			indeterminate = false;
			exit();
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			break;
		default:
			paused = true;
			indeterminate = true;
		}
		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	public void onDownloadProgress(DownloadProgressInfo progress) {
		int kilobytes_per_second=CommonUtil.getLayoutIdByIdentifier(this, "string", "kilobytes_per_second");
		int time_remaining=CommonUtil. getLayoutIdByIdentifier(this, "string", "time_remaining");
		
		mAverageSpeed
				.setText(getString(kilobytes_per_second,
						Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining.setText(getString(time_remaining,
				Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Both byte counts are shifted right by 8 (divided by 256) so they fit the int ProgressBar
		// range; a 3,221,225,472-byte total becomes 12,582,912.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// Computed in long arithmetic before dividing, so 50,000,000 of 200,000,000 bytes gives
		// 5,000,000,000 / 200,000,000 = 25%.
		mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100
				/ progress.mOverallTotal)
				+ "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString(
				progress.mOverallProgress, progress.mOverallTotal));
	}

	/**
	 * 检测是否有对应版本obb文件
	 * 
	 * @return
	 */
	boolean expansionFilesDelivered() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// The app's versionCode is used as the main OBB file version and stored under
			// mObbFileVersionKey. On NameNotFoundException, the previous mFileVersion is used.
			mFileVersion = packageInfo.versionCode;
			//保存obb文件版本
			SPUtil.set(this, mObbFileVersionKey, mFileVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("test", "查找obb版本为" + mFileVersion);
		// true selects the main expansion file name, and mFileVersion supplies the version part of
		// that name.
		String fileName = Helpers.getExpansionAPKFileName(this, true,
				mFileVersion);
		// The last argument is deleteFileOnMismatch, so a file of the wrong size is reported as
		// absent but not deleted.
		boolean known = Helpers.doesFileExist(this, fileName, OBB_FILE_SIZE,false);
		if (!known) {
			Log.i("test", "不存在");
			return false;
		} else {
			Log.i("test", "存在");
		}
		return true;
	}
	
	/**
	 * 退出游戏
	 */
	private void exit(){
		Log.i("test", "执行退出方法：haveExit=="+haveExit);
		// haveExit lets only the first failure callback show the dialog, even though several
		// failure states may arrive.
		if(!haveExit){
			haveExit=true;
			Log.i("test", "弹出退出框");
			// The dialog is built inside runOnUiThread, so it is shown on the UI thread whichever
			// thread delivered the failure.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alDlgBuilder = new AlertDialog.Builder(
							ObbDownloaderActivity.this).setMessage("游戏资源下载失败, 请重新启动游戏").setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
		
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The only choice offered is to end the whole process, and the
									// message asks the user to restart the game.
									System.exit(0);
								}
							});
					alDlgBuilder.create().show();
				}
			});
		}
	}
	/**
	 * Set once by exit and never cleared, so at most one exit dialog appears per instance.
	 */
	private boolean haveExit=false;
}
