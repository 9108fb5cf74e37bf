package welritec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;
import welritec.baseService.GDThirdPlatService;
import welritec.game.GDActivity;

/**
 * Runs the app under Robolectric with the SDK server stand-in listening where channel.properties
 * points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static SdkServer server;
	/** The SDK server's address from channel.properties. */
	protected static String serverUrl;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = startSdkServer();
		}
		server.requests.clear();
		GDThirdPlatService.init = null;
	}

	public static SdkServer startSdkServer() throws Exception {
		Properties properties = new Properties();
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("channel/channel.properties");
		properties.load(in);
		in.close();
		serverUrl = properties.getProperty("sdkServerUrl");
		return new SdkServer(URI.create(serverUrl).getPort());
	}

	/** Waits up to five seconds for the condition, running the main looper meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** What reached the game through UnityPlayer.UnitySendMessage, as "obj.method(msg)". */
	protected static List<ShadowLog.LogItem> gameMessages() {
		return ShadowLog.getLogsForTag("UnityPlayer");
	}

	protected static JSONObject lastGameMessage() throws Exception {
		List<ShadowLog.LogItem> logs = gameMessages();
		String line = logs.get(logs.size() - 1).msg;
		return new JSONObject(line.substring(line.indexOf('(') + 1, line.length() - 1));
	}

	/** Sends the game's login and signs the name in at the sign-in dialog. */
	protected static void signIn(String account) throws Exception {
		GDActivity.gameSendMsgToSDK("{\"act\":1}");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(account);
		dialog.findViewById(android.R.id.button1).performClick();
	}

	/** Signs in and waits for the answer to reach the game. */
	protected static void login(String account) throws Exception {
		int before = gameMessages().size();
		signIn(account);
		waitFor(() -> gameMessages().size() > before);
	}
}
