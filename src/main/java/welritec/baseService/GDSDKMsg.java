/*
 * Wraps a payload for the game by putting it as a string under msg, next to the target obj and
 * method. The result is handed to the callback that GDGameService last stored.
 */
package welritec.baseService;

import android.util.Log;

import welritec.base.model.GDAppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk给游戏发消息
 */
public class GDSDKMsg {

	/**
	 * 发给游戏Main对象的OnSdkMessage方法
	 */
	public static void sendMsgToGame(JSONObject json) {
		sendMsgToGame("Main", "OnSdkMessage", json);
	}

	public static void sendMsgToGame(String obj, String method, JSONObject json) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("obj", obj);
			msg.put("method", method);
			// The payload is nested as text, not as an object, so the receiver must parse msg
			// again.
			msg.put("msg", json.toString());
			GDGameService.sdkCallBack.sdkToGame(msg);
		} catch (JSONException e) {
			Log.e(GDAppInfo.baseTag, "给游戏发消息失败", e);
		}
	}
}
