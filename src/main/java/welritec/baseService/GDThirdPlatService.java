/*
 * Routes JSON messages from the game to login, payment, logout, user-center, push or special
 * handlers, chosen by the integer "act" field in gameSendMsgToSdk. Subclasses plug in a
 * third-party platform by overriding hooks such as beginThirdLogin and beginPay. Login runs
 * doBaseLogin, then doBaseThirdLogin, which makes sure init data is cached, then beginThirdLogin.
 * The subclass then calls postClientLoginParame, which sends the result with token and userId back
 * to the game. The static init and userId fields are shared by every instance, so the first
 * successful init response and the latest login's userId are reused by later calls.
 */
package welritec.baseService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welritec.base.model.GDAppInfo;
import welritec.base.model.GDHttpCallBack;
import welritec.service.common.GDJpush;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk中，直接与第三方sdk对接的类。
 */
public abstract class GDThirdPlatService {

	/**
	 * sdk内部参数，保存init接口回来的数据
	 */
	public static JSONObject init;

	/**
	 * sdk内部参数，保存登录接口返回的userId
	 */
	static String userId;

	/**
	 * Subclass hook, called once init data is available, with either the cached or the fresh init
	 * response plus the game's original message; the default does nothing.
	 */
	public void beginThirdLogin(Activity activity,
			JSONObject initParame, JSONObject gameParame) {
	}

	/**
	 * 根据loginChannel选择登录方式，未指定loginChannel时直接走第三方登录
	 * 
	 * @param activity
	 * @param msg
	 * @throws JSONException
	 */
	final void doBaseLogin(final Activity activity, final JSONObject msg) throws JSONException {

		// A message with no loginChannel goes straight to third-party login; otherwise the string
		// is parsed as an int, so "1000" logs in and any other number, such as "2000", does
		// nothing.
		if (!msg.has("loginChannel")) {
			doBaseThirdLogin(activity, msg);
		} else {
			String loginChannel = msg.getString("loginChannel");
			int channel = Integer.parseInt(loginChannel);

			switch (channel) {
			case 1000:
				doBaseThirdLogin(activity, msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 首先判断init返回数据是否为空，为空就调用init方法初始化并缓存初始化数据，否则就直接调用beginThirdLogin
	 */
	void doBaseThirdLogin(final Activity activity, final JSONObject msg)
			throws JSONException {
		// Only the onSuccess path caches the result and continues to beginThirdLogin, so init is
		// requested until one call succeeds.
		if (init == null) {
			GDServerService.Init(activity, new GDHttpCallBack() {
				@Override
				public void onSuccess(JSONObject result) {
					init = result;
					beginThirdLogin(activity, result, msg);
				}
			});
		} else {
			beginThirdLogin(activity, init, msg);
		}
	}

	public final void postClientLoginParame(JSONObject verifyInfo,
			final Activity activity) {

		// Subclasses call this after getting verify info from their platform; the server reply
		// must hold "token" and a "message" string that is itself JSON containing "userId".
		GDServerService.thirdLogin(activity, verifyInfo,
				new GDHttpCallBack() {
					@Override
					public void onSuccess(JSONObject result) {
						String token;
						try {
							token = result.getString("token");
							// The game recognises a login result by act "1000", sent as a string.
							JSONObject loginSucJsonObject = new JSONObject();
							loginSucJsonObject.put("act",
									"1000");
							loginSucJsonObject.put("token", token);

							JSONObject messagejsObject = new JSONObject(
									result.getString("message"));
							// Kept in the static field so doBasePay can fall back to it when the
							// game omits userId.
							userId = messagejsObject.getString("userId");

							loginSucJsonObject.put("userId", userId);
							sendLoginResultToGame(loginSucJsonObject);
						} catch (JSONException e) {
							// If any of these fields is missing, the game receives no login result
							// at all.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 附加到登录结果中的额外参数，默认为空
	 * 
	 * @return
	 */
	public HashMap setDevlopLoginMsg() {
		// Subclasses override this to add their own keys to the login result.
		return new HashMap();
	}

	void sendLoginResultToGame(JSONObject loginSucJsonObject) {
		try {
			HashMap devlopMsg = setDevlopLoginMsg();
			// Extra keys are put after act, token and userId, so a key with the same name
			// overwrites those values.
			for (Object key : devlopMsg.keySet()) {
				loginSucJsonObject.put((String) key, devlopMsg.get(key));
			}
			GDSDKMsg.sendMsgToGame(loginSucJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	void doPush(final JSONObject msg, Activity activity) {
		try {
			GDJpush mJpush = new GDJpush();

			// pushType 1 pushes to a device and 2 to a group; any other value is ignored.
			int pushType = msg.getInt("pushType");

			switch (pushType) {
			case 1:
				if (msg.getString("deviceID") == null) {
					Log.d(GDAppInfo.baseTag, "推送标志 deviceid 为空，不可以进行推送");
				} else {
					mJpush.pushToDevice(activity, msg.getString("deviceID"));
				}
				break;
			case 2:
				if (msg.getString("group") == null) {
					Log.d(GDAppInfo.baseTag, "推送标志 group 为空，不可以进行推送");
				} else {
					mJpush.pushToGroup(activity, msg.getString("group"));
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void doBasePay(final Activity activity, final JSONObject msg) {
		try {
			String mUserID;
			// The static userId stays null until a login through postClientLoginParame succeeds,
			// so a payment before login passes null here.
			if (!msg.has("userId")) {// userId为可选参数，不传时采用sdk保存的userId
				mUserID = userId;
				Log.d(GDAppInfo.baseTag, "sdk调试日志，userid找不到，将采用sdk的userid"+msg.toString());
			} else {
				mUserID = msg.getString("userId");
			}

			String roleName;
			if (!msg.has("roleName")) {// 角色名称为可选参数，可以不传
				roleName = "";
			} else {
				roleName = msg.getString("roleName");
			}


			String gameName;
			if (!msg.has("gameName")) {// 游戏名称为可选参数，可以不传
				gameName = "";
			} else {
				gameName = msg.getString("gameName");
			}

			// productID, money and gameServerParame are required; if any is missing, the method
			// logs and returns without contacting the server.
			String productID;
			if (!msg.has("productID")) {
				Log.d(GDAppInfo.baseTag, "sdk调试日志，productID找不到，不可以进行充值" + msg.toString());
				return;
			} else {
				productID = msg.getString("productID");
			}


			String money;
			if (!msg.has("money")) {
				Log.d(GDAppInfo.baseTag, "sdk调试日志，money找不到，不可以进行充值" + msg.toString());
				return;
			} else {
				money = msg.getString("money");
			}
			
			String gameServerParam;
			if (!msg.has("gameServerParame")) {
				Log.d(GDAppInfo.baseTag, "sdk调试日志，gameServerParam找不到，不可以进行充值" + msg.toString());
				return;
			} else {
				gameServerParam = msg.getString("gameServerParame");
			}

			// beginPay gets the game's original message together with the server's order response.
			GDServerService.doPay(activity, roleName, gameName, mUserID, money, productID, gameServerParam, new GDHttpCallBack() {
				@Override
				public void onSuccess(JSONObject result) {
					beginPay(activity, msg, result);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Default only logs, so a platform that supports payment must override this.
	 */
	public void beginPay(Activity activity, JSONObject msg, JSONObject payParame) {
		Log.d(GDAppInfo.baseTag, "sdk 调试日志，没有重写充值方法" + msg.toString());
	}

	public String getPayType() {
		return "";
	}

	public String getChargeType() {
		return "";
	}

	public String platID() {
		return "";
	}

	public boolean isOldVersion() {
		return false;
	}

	public boolean needInit() {
		return true;
	}
	
	public String sdkVersion() {
		return "10001";
	}

	public String getServerLanguage() {
		return "1";
	}

	public String getClientLanguage() {
		return "1";
	}

	/**
	 * 游戏登出
	 * 
	 * @param activity
	 * @param msg
	 */
	public void gameLogout(Activity activity, JSONObject msg) {
	}

	public final void sdkLogout() {
	}

	/**
	 * 第三方平台用户中心接口
	 * 
	 * @param activity
	 * @param msg
	 */

	public void openUserCenter(Activity activity, JSONObject msg) {
	}

	/**
	 * 第三方特殊指令，在此执行
	 * 
	 * @param activity
	 * @param msg
	 */
	public void doSpecialMsg(Activity activity, JSONObject msg) {
	}

	/**
	 * 旧版本的初始化直接返回成功
	 */
	void doOldInit() {
		// The old init reports success immediately by sending "0" to the OnSdkInit method of the
		// "Main" object; any exception is swallowed.
		try {
			JSONObject json = new JSONObject();
			json.put("OnSdkInit", "0");
			GDSDKMsg.sendMsgToGame("Main", "OnSdkInit", json);
		} catch (Exception e) {
		}
	}

	public final void gameSendMsgToSdk(Activity activity, JSONObject msg)
			throws JSONException {
		String gameMsgHead = "act";
		try {
			// Dispatch on act: 2 pay, 1 login, 10 logout, 11 user center, 9090 old init, anything
			// else to doSpecialMsg. A missing or non-integer act is caught below, so nothing is
			// dispatched.
			int i_type = msg.getInt(gameMsgHead);
			switch (i_type) {
			case 2:
				doBasePay(activity, msg);
				break;
			case 1:
				doBaseLogin(activity, msg);
				break;
			case 10:
				gameLogout(activity, msg);
				break;
			case 11:
				openUserCenter(activity, msg);
				break;
			case 9090:
				doOldInit();
				break;
			default:
				doSpecialMsg(activity, msg);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 第三方平台的生命周期回调，默认为空
	 */
	public void application_OnCreate() {
	};

	public void application_onTrimMemory(int level) {
	};

	public void application_onLowMemory() {
	};

	public void activity_onCreate(Context context,Bundle bundle) {
	};

	public void activity_onDestroy() {
	};

	public void activity_onPause() {
	};

	public void activity_onBackPressed() {
	};

	public void activity_onLowMemory() {
	};

	public void activity_onStart() {
	};

	public void activity_onRestart(){
	};

	public void activity_onResume() {
	};

	public void activity_onStop() {
	};

	public void activity_onActivityResult(int requestCode, int resultCode, Intent data){
	};
	
}
