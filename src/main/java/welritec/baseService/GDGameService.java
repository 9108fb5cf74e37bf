/*
 * Forwards the game's JSON messages and the host activity's lifecycle callbacks to one platform
 * service, which is fixed when the class loads. gameSendMsgToSDKBy also stores the game's
 * callback. GDSDKMsg later reads that callback to reply, so replies can only reach the game after
 * it has sent at least one message. The lifecycle methods pass straight through with their
 * arguments.
 */
package welritec.baseService;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welritec.base.model.GDAppInfo;
import welritec.base.model.GDSDKCallBack;
import welritec.service.ThirdPlat.VstarGame.HuanWenPlatService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏与sdk之间的入口，把游戏的消息和activity的生命周期转给当前的第三方平台
 */
public class GDGameService {

	/**
	 * 本包使用的第三方平台
	 */
	public static final GDThirdPlatService platService = new HuanWenPlatService();

	/**
	 * 游戏的回调，GDSDKMsg通过它给游戏发消息
	 */
	static GDSDKCallBack sdkCallBack;

	public static void gameSendMsgToSDKBy(String str, Activity activity, GDSDKCallBack callBack) {
		// The callback is stored before parsing, so even a message that is not JSON replaces it.
		sdkCallBack = callBack;
		try {
			platService.gameSendMsgToSdk(activity, new JSONObject(str));
		} catch (JSONException e) {
			// Text that is not JSON is logged and dropped, and the platform sees nothing.
			Log.e(GDAppInfo.baseTag, "游戏消息不是json:" + str, e);
		}
	}

	/**
	 * A JSONException thrown by the platform's onCreate reaches the caller.
	 */
	public static void activity_onCreate(Activity activity, Bundle bundle) throws JSONException {
		platService.activity_onCreate(activity, bundle);
	}

	public static void activity_onPause() {
		platService.activity_onPause();
	}

	public static void activity_onDestroy() {
		platService.activity_onDestroy();
	}

	public static void activity_onStart() {
		platService.activity_onStart();
	}

	public static void activity_onLowMemory() {
		platService.activity_onLowMemory();
	}

	public static void activity_onStop() {
		platService.activity_onStop();
	}

	public static void activity_onBackPressed() {
		platService.activity_onBackPressed();
	}

	public static void activity_onRestart() {
		platService.activity_onRestart();
	}

	public static void activity_onResume() {
		platService.activity_onResume();
	}

	public static void activity_onActivityResult(int requestCode, int resultCode, Intent data) {
		platService.activity_onActivityResult(requestCode, resultCode, data);
	}
}
