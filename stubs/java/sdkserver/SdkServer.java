package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lanralor.sdk.util.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's SDK server (not rebuilt here): a small HTTP server on loopback that
 * answers init, thirdLogin and doPay with form fields in and JSON out (code 0 is success), and
 * takes the purchase notifications at /notify (200 accepted, 400 refused).
 */
public class SdkServer implements HttpHandler {

	public static final String APP_KEY = "stand-in-app-key";
	/** The purchase sign's secret, as HuanWenPlatService computes it. */
	static final String SIGN_SECRET = "SIGN_SECRET_PLACEHOLDER";

	/** Each request's path, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> orders = new HashSet<String>();
	private final HttpServer server;
	private int nextOrder = 1;

	public SdkServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String action = exchange.getRequestURI().getPath().substring(1);
		requests.add(action);
		Map<String, String> form = readForm(exchange.getRequestBody());
		int status = 200;
		JSONObject reply = new JSONObject();
		try {
			if (action.equals("init")) {
				reply.put("param", new JSONObject().put("appKey", APP_KEY).toString());
			} else if (action.equals("thirdLogin")) {
				String puic = form.get("puic");
				if (!MD5.toMD5(form.get("src") + puic + form.get("srcuid") + APP_KEY).equals(form.get("sign"))) {
					reply.put("code", 1).put("message", "bad sign");
				} else {
					String userId = form.get("src") + "_" + puic;
					reply.put("token", MD5.toMD5(userId + APP_KEY));
					reply.put("message", new JSONObject().put("userId", userId).toString());
				}
			} else if (action.equals("doPay")) {
				String order = String.valueOf(nextOrder++);
				orders.add(order);
				reply.put("param", new JSONObject().put("productId", form.get("productID"))
						.put("order", Integer.parseInt(order))
						.put("callBack", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/notify").toString());
			} else if (action.equals("notify")) {
				String orderId = form.get("orderid");
				boolean known = orders.contains(orderId) && MD5.toMD5(SIGN_SECRET + orderId
						+ form.get("signdata") + form.get("signature")).equals(form.get("sign"));
				status = known ? 200 : 400;
			} else {
				status = 404;
			}
			if (!reply.has("code")) {
				reply.put("code", status == 200 ? 0 : 1);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
