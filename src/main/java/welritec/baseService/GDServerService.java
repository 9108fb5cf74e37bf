/*
 * Calls the SDK server by posting UTF-8 form fields to the configured base URL plus an action name
 * such as init, thirdLogin or doPay. Each request runs on its own new thread. The reply must be
 * JSON with an integer code, and only code 0 reaches the callback, which is posted to the main
 * looper. Any other code, a network error or an unparsable reply is only logged, and the caller is
 * never called back. The base URL is read from assets on first use and then cached.
 */
package welritec.baseService;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import welritec.base.model.GDAppInfo;
import welritec.base.model.GDHttpCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.lanralor.sdk.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * sdk服务器的接口。请求在后台线程发出，服务器返回code为0时在主线程回调onSuccess，
 * 其他情况只打日志。
 */
public class GDServerService {

	/**
	 * sdk服务器地址，读自assets/channel/channel.properties的sdkServerUrl
	 */
	private static String serverUrl;

	public static void Init(Activity activity, GDHttpCallBack callBack) {
		// Sends no fields of its own, so the request carries only platID.
		post(activity, "init", new HashMap<String, String>(), callBack);
	}

	public static void thirdLogin(Activity activity, JSONObject verifyInfo, GDHttpCallBack callBack) {
		HashMap<String, String> fields = new HashMap<String, String>();
		// Copies every top-level key of verifyInfo as a string field, using optString for the
		// conversion.
		Iterator<String> keys = verifyInfo.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			fields.put(key, verifyInfo.optString(key));
		}
		post(activity, "thirdLogin", fields, callBack);
	}

	public static void doPay(Activity activity, String roleName, String gameName, String accountId,
			String money, String productID, String gameServerParam, GDHttpCallBack callBack) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("roleName", roleName);
		fields.put("gameName", gameName);
		fields.put("accountId", accountId);
		fields.put("money", money);
		fields.put("productID", productID);
		fields.put("gameServerParam", gameServerParam);
		post(activity, "doPay", fields, callBack);
	}

	private static void post(final Activity activity, final String action,
			final HashMap<String, String> fields, final GDHttpCallBack callBack) {
		// Added on the caller's thread to every request; it overwrites a field of the same name
		// from the caller.
		fields.put("platID", GDGameService.platService.platID());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The action is appended without a separator, so a base ending in / plus init
					// gives .../init.
					HttpPost httpPost = new HttpPost(getServerUrl(activity) + action);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					for (String key : fields.keySet()) {
						params.add(new BasicNameValuePair(key, fields.get(key)));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					DefaultHttpClient client = HttpUtil.getHttpClient(activity);
					String body;
					try {
						body = EntityUtils.toString(client.execute(httpPost).getEntity(), HTTP.UTF_8);
					} finally {
						// The connection manager is shut down whether or not executing or reading
						// succeeds.
						client.getConnectionManager().shutdown();
					}
					final JSONObject result = new JSONObject(body);
					// getInt throws when code is missing or not a number, and that case ends in
					// the catch below.
					if (result.getInt("code") != 0) {
						Log.e(GDAppInfo.baseTag, "sdk服务器" + action + "失败:" + body);
						return;
					}
					// The callback is moved to the main thread so that it may touch the UI.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(result);
						}
					});
				} catch (Exception e) {
					Log.e(GDAppInfo.baseTag, "sdk服务器" + action + "请求失败", e);
				}
			}
		}).start();
	}

	private static synchronized String getServerUrl(Context context) throws IOException {
		// Synchronized with a null check, so the first caller reads the file and later callers
		// reuse the value. If sdkServerUrl is absent, the value stays null and the file is read
		// again on the next call.
		if (serverUrl == null) {
			Properties properties = new Properties();
			InputStream is = context.getAssets().open("channel/channel.properties");
			properties.load(is);
			is.close();
			serverUrl = properties.getProperty("sdkServerUrl");
		}
		return serverUrl;
	}
}
