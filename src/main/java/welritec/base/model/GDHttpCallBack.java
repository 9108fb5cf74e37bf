/*
 * Receives the parsed JSON reply of a successful SDK server request.
 */
package welritec.base.model;

import org.json.JSONObject;

/**
 * sdk服务器请求成功的回调，在主线程调用
 */
public interface GDHttpCallBack {
	public void onSuccess(JSONObject result);
}
