/*
 * Lets the SDK hand a wrapped message object to the game.
 */
package welritec.base.model;

import org.json.JSONObject;

/**
 * sdk给游戏发消息的回调，msg中有obj、method、msg三个字段
 */
public interface GDSDKCallBack {
	public void sdkToGame(JSONObject msg);
}
