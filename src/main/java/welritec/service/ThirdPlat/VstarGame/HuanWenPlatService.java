/*
 * Connects the game to the FanSDK login flow and to Google Play in-app billing. activity_onCreate
 * builds the shared IabHelper, and its setup callback sets iap_is_ok, so it must run before
 * beginThirdLogin or beginPay. beginThirdLogin reads appKey, shows the FanSDK start dialog and
 * registers this object as observer; update then signs the account fields and passes them on, or
 * reports login_fail to the game. Purchases come from the listener handed to GooglePayActivity or
 * from the inventory query at login, and go to sendPurchaseDataToServer. It posts them on a
 * PayRunnable thread that retries on failure and consumes the purchase on the main thread once the
 * server accepts it.
 */
package welritec.service.ThirdPlat.VstarGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.fan.sdk.util.Account;
import com.fan.sdk.util.FanSDK;
import com.fan.sdk.util.LoginOberser.LoginResult;
import com.fan.sdk.util.LoginOberser.LoginResultNotify;
import com.good.billing.GooglePayActivity;

import welritec.baseService.GDSDKMsg;
import welritec.baseService.GDThirdPlatService;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.lanralor.sdk.util.HttpUtil;
import net.lanralor.sdk.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;

// 环文

public class HuanWenPlatService extends GDThirdPlatService implements Observer {

	/**
	 * Passed to GooglePayActivity as the "RC_REQUEST" intent extra.
	 */
	final static int RC_REQUEST = 10001;

	@Override
	public String platID() {
		return "164";
	}

	@Override
	public String getChargeType() {
		return "34";
	}

	@Override
	public String getPayType() {
		return "41";
	}

	private Activity mActivity;
	Dialog _dialog;
	private Context mContext;
	/**
	 * Only the billing setup callback sets this. If setup fails or has not finished, login skips
	 * the inventory query and beginPay shows an error dialog instead of buying.
	 */
	private boolean iap_is_ok = false;

	@Override
	public void activity_onResume() {
		super.activity_onResume();
	}

	@Override
	public void activity_onPause() {
		super.activity_onPause();
	}

	@Override
	public void activity_onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.activity_onActivityResult(requestCode, resultCode, data);
		// Every activity result also goes to FanSDK, after the base class handling.
		FanSDK.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void activity_onDestroy() {
		super.activity_onDestroy();
		FanSDK.cleanUp();

	}

	// google 支付

	static final String TAG = "GOOGLEPLAY";
	// 平成成为开发者的App地址公钥，
	private String base64EncodedPublicKey;
	// 声明IAB 核心类
	public static IabHelper mHelper;

	@Override
	public void activity_onCreate(Context context, Bundle savedInstanceState) {
		super.activity_onCreate(context, savedInstanceState);

		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity) context;
		base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
		// A new helper replaces the static one on each create; PayRunnable and the consume calls
		// reach it through this field.
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		// 关闭调试日志
		mHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting setup.");
		// 接口ok之后就初始化完成了
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// On failure iap_is_ok keeps its false value and payment stays disabled.
				if (!result.isSuccess()) {
					Log.i("test", "初始化google支付失败" + result);

				} else {
					iap_is_ok = true;
					Log.i("test", "初始化google支付成功");
				}

			}

		});

	}

	/**
	 * Only beginThirdLogin calls this, and only once setup has succeeded; results arrive in
	 * mGotInventoryListener.
	 */
	private void initGooglePay() {

		mHelper.queryInventoryAsync(mGotInventoryListener); // 拿到库存物品

	}

	// 购买完成回调
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Log.i("test", "Purchase finished: " + result + ", purchase: "
					+ purchase);
			// A failed or cancelled purchase is only logged; a successful one goes to the server
			// before it is consumed.
			if (result.isFailure()) {
				return;
			} else {
				sendPurchaseDataToServer(purchase);
			}
		}
	};

	// 如果购买过就去库存里面拿到相应物品
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Purchases still owned were never consumed, so each one is sent to the server again,
			// which retries delivery left unfinished earlier.
			if (inventory.getAllPurchases() != null
					&& inventory.getAllPurchases().size() > 0) {
				for (Purchase p : inventory.getAllPurchases()) {
					Log.d(TAG, "inventory.getAllPurchases().size()--->"
							+ inventory.getAllPurchases().size());
					sendPurchaseDataToServer(p);
				}

			}

		}

	};
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {

			} else {

			}

		}
	};

	@Override
	public void beginThirdLogin(Activity activity, JSONObject initParame,
			JSONObject gameParame) {
		Log.i("initParame", initParame.toString());
		// Setup is asynchronous, so if it hasn't finished by login, pending purchases are not
		// replayed in this session.
		if (iap_is_ok) {
			initGooglePay();
		}
		try {
			// "param" holds a nested JSON string, e.g. {"param":"{\"appKey\":\"k\"}"} gives appKey
			// "k". If parsing fails, appKey stays null and the login sign hashes the text "null".
			JSONObject params = new JSONObject(initParame.getString("param"));
			appKey = params.getString("appKey");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			// Catching Throwable keeps a FanSDK init or dialog failure from crashing the game.
			mActivity = activity;
			FanSDK.init(mActivity);
			FanSDK.registerOnLoginNotify(this);
			_dialog = FanSDK.getStartDialog(mActivity);
			_dialog.show();

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	public void beginPay(Activity activity, JSONObject msg,
			JSONObject payParame) {
		super.beginPay(activity, msg, payParame);
		try {
			// The nested "param" JSON must carry productId, an integer order and callBack, the
			// verification address used later.
			JSONObject orders = new JSONObject(payParame.getString("param"));
			Log.i("payParame", payParame.toString());
			String productId = (String) orders.get("productId");
			String mOrderId = String.valueOf(orders.getInt("order"));
			String callBack = (String) orders.get("callBack");
			if (iap_is_ok) {

				Intent intent = new Intent(mActivity, GooglePayActivity.class);
				intent.putExtra("ProductId", productId);
				intent.putExtra("mOrderId", mOrderId);
				intent.putExtra("callBack", callBack);
				intent.putExtra("RC_REQUEST", RC_REQUEST);
				// The static setters must run before startActivity, so the purchase result reaches
				// mPurchaseFinishedListener with this same helper.
				GooglePayActivity.setmHelper(mHelper);
				GooglePayActivity.setmPurchaseFinishedListener(mPurchaseFinishedListener);
				mActivity.startActivity(intent);
			} else {

				showMessage(
						"提示",
						"Google Play初始化失敗，當前無法進行支付，請確定您所在的地區支持Google Play支付或者重啟遊戲再試！");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(mActivity).setTitle(title)
				.setMessage(message).setPositiveButton("确定", null).show();

	}

	/**
	 * The developer payload is expected as "orderId;callBack": "1234;cb" gives orderid 1234 and
	 * posts to cb.
	 */
	private void sendPurchaseDataToServer(Purchase purchase) {
		HashMap<String, String> requestKeyMap = new HashMap<String, String>();

		String signdata = purchase.getOriginalJson();

		String signature = purchase.getSignature();
		requestKeyMap.put("signdata", signdata);
		requestKeyMap.put("signature", signature);
		// Any other number of parts consumes the purchase at once with no server notice.
		String[] datas = purchase.getDeveloperPayload().split(";");
		if (datas.length == 2) {
			requestKeyMap.put("orderid", datas[0]);

			// The sign is the MD5 of the fixed prefix, orderid, original JSON and signature joined
			// with no separators.
			requestKeyMap
					.put("sign",
							MD5.toMD5("SIGN_SECRET_PLACEHOLDER"
									+ datas[0] + signdata + signature));

			// 一串要执行的线程
			new Thread(new PayRunnable(requestKeyMap, datas[1], mActivity,
					purchase)).start();
		} else {
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}

	// 通知服务器订单数据，失败时延时重试，成功后消耗订单
	class PayRunnable implements Runnable {
		/**
		 * Each PayRunnable owns its scheduler, and retries reschedule this same object, so time
		 * carries across attempts.
		 */
		private ScheduledExecutorService schedule = Executors
				.newScheduledThreadPool(Runtime.getRuntime()
						.availableProcessors());// 开启一个计时器
		private long time = 1;// 时间延迟
		HashMap<String, String> mRequestKeyMap;
		public String mCallBack;// 服务器验证地址
		public Context mContext;
		Purchase mPurchase;

		public PayRunnable(HashMap<String, String> requestKeyMap,
				String callBack, Context context, Purchase purchase) {
			mRequestKeyMap = requestKeyMap;
			mCallBack = callBack;
			mContext = context;
			mPurchase = purchase;
		}

		public void run() {
			try {

				int re = HttpUtil.doHttpPostWithKeyMap(mContext, mCallBack,
						mRequestKeyMap);

				// A result of -1 is a failure. Delays grow 2, 3, 4, 5, 6 seconds, so at most six
				// attempts run over 20 seconds. After the sixth failure the scheduler shuts down
				// and the purchase stays unconsumed until the next inventory query. Results other
				// than -1 and 0 neither retry nor consume.
				if (re == -1) {
					System.out.println("time=" + time);

					if (time == 1) {
						time = 2;
					} else if (time == 2) {
						time = 3;
					} else if (time == 3) {
						time = 4;
					} else if (time == 4) {
						time = 5;
					} else if (time == 5) {
						time = 6;
					} else if (time == 6) {
						schedule.shutdown();
						schedule = null;
						return;
					}
					Log.i("test", "间隔" + time + "秒在请求");
					schedule.schedule(this, time, TimeUnit.SECONDS);
				} else if (re == 0) {
					Log.i("test", "通知服务器成功");
					// The post runs on a worker thread, so consumption is handed to the main
					// looper.
					Handler mainThread = new Handler(
							Looper.getMainLooper());
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							// 服务器确认后在主线程消耗订单
							mHelper.consumeAsync(mPurchase,
									mConsumeFinishedListener);

						}
					});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Set in beginThirdLogin and used only in the login sign.
	 */
	String appKey;

	@Override
	public void update(Observable observable, Object data) {
		Log.i("updata", "回调消息");
		// 获取到LoginResultNotify对象，说明这是登入返回的通知消息
		if (observable instanceof LoginResultNotify) {
			// 确保data不是空的，如果为空，则这个消息将没用
			if (data != null && data instanceof LoginResult) {
				// 获取到登入的结果
				LoginResult result = (LoginResult) data;
				// 判断登入是否成功
				if (result.isLoginSuccess()) {
					// 使用者成功登入！接下来，可以获取使用者的帐号信息，并进行一些处理！
					// 帐号信息，包括PUID/SRC/SRCUID，PUID是我们系统的ID，SRC是表示渠道，SRCUID是对应渠道的ID
					Account account = result.getLoginAccount();
					String mSrc = String.valueOf(account.getSrc());
					String mPuid = account.getPUID();
					String mSrcUid = account.getSrcUID();
					if (mSrcUid == null) {
						mSrcUid = "";
					}
					// Fields are joined without separators before hashing; a null srcuid was
					// replaced by "" so it doesn't add "null".
					String sign = MD5.toMD5(mSrc + mPuid + mSrcUid + appKey);
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("sign", sign);
						jsonObject.put("src", mSrc);
						jsonObject.put("puic", mPuid);
						jsonObject.put("srcuid", mSrcUid);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The base class passes the signed login fields on.
					postClientLoginParame(jsonObject, mActivity);
					Log.d("使用者成功登入", account.toString());
					Log.d(getClass().getName(), "使用者成功登入：" + data.toString());
					// FanSDK is cleaned up after both success and failure.
					FanSDK.cleanUp();
				} else {

					Log.d("使用者登入失敗", data.toString());
					Log.d(getClass().getName(),
							"使用者登入失敗：error:%s" + result.getErrorMsg());
					try {
						JSONObject sdkData = new JSONObject();
						// Failure goes straight to the game with act "0000".
						sdkData.put("act", "0000");
						sdkData.put("result", "login_fail");
						GDSDKMsg.sendMsgToGame(sdkData);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					FanSDK.cleanUp();
				}
			}
		}
	}

	@Override
	public void doSpecialMsg(Activity activity, JSONObject msg) {
		// No platform-specific messages; all go to the base class.
		super.doSpecialMsg(activity, msg);
	}

}
