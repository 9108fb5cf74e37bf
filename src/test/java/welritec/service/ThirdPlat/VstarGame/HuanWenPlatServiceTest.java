/*
 * Runs the platform service end to end through GDActivity. The game's JSON messages go in, the
 * sign-in dialog and SDK server calls happen, and replies are read from the game message log.
 * Login tests cover the token and user id, caching of the init reply, sign-in failure, server
 * refusal and another login channel. Payment tests cover the purchase screen that is opened, a
 * missing product id, a paid purchase that is posted and then consumed, and a refused notification
 * being sent again.
 */
package welritec.service.ThirdPlat.VstarGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.good.billing.GooglePayActivity;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import net.lanralor.sdk.util.MD5;
import sdkserver.SdkServer;
import welritec.AppTestBase;
import welritec.baseService.GDGameService;
import welritec.baseService.GDThirdPlatService;
import welritec.game.GDActivity;

public class HuanWenPlatServiceTest extends AppTestBase {

	/**
	 * A pay message with act 2, product p1, money 6 and the server parameter under the key
	 * gameServerParame.
	 */
	private static final String PAY = "{\"act\":2,\"productID\":\"p1\",\"money\":\"6\",\"gameServerParame\":\"s1\"}";

	@Test
	public void loginSendsServerTokenAndUserIdAndCachesInit() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		login("alice");
		JSONObject msg = lastGameMessage();
		assertEquals("1000", msg.getString("act"));
		// For account alice, the user id is expected as 1_fanalice and the token as the MD5 of
		// that id followed by the server's app key.
		assertEquals("1_fanalice", msg.getString("userId"));
		assertEquals(MD5.toMD5("1_fanalice" + SdkServer.APP_KEY), msg.getString("token"));

		login("bob");
		assertEquals("1_fanbob", lastGameMessage().getString("userId"));
		// Two logins make one init request, so the init reply is kept and reused; AppTestBase
		// clears GDThirdPlatService.init before each test to keep tests apart.
		assertEquals(1, Collections.frequency(server.requests, "init"));
	}

	@Test
	public void failedSignInSendsLoginFail() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		// An empty account makes sign-in fail, so the game gets act 0000 with result login_fail
		// and thirdLogin is never requested.
		login("");
		JSONObject msg = lastGameMessage();
		assertEquals("0000", msg.getString("act"));
		assertEquals("login_fail", msg.getString("result"));
		assertFalse(server.requests.contains("thirdLogin"));
	}

	@Test
	public void loginRefusedByServerReachesNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		// Presetting init skips the init request and supplies a different app key. The login is
		// then refused, and GDServerService only logs a non-zero code, so the game hears nothing.
		GDThirdPlatService.init = new JSONObject().put("param", "{\"appKey\":\"another key\"}");
		signIn("eve");
		waitFor(() -> server.requests.contains("thirdLogin"));
		// Sleeping and then idling the main looper lets any late reply be delivered before the
		// emptiness check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(gameMessages().isEmpty());
	}

	@Test
	public void otherLoginChannelDoesNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		// loginChannel 5 makes the service do nothing, with no init request and no dialog.
		GDActivity.gameSendMsgToSDK("{\"act\":1,\"loginChannel\":\"5\"}");
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(server.requests.contains("init"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void payOpensPurchaseScreenThatAnswersUnpaid() throws Exception {
		GDActivity game = Robolectric.buildActivity(GDActivity.class).setup().get();
		login("payer");
		GDActivity.gameSendMsgToSDK(PAY);
		// The purchase screen is started after the server's doPay reply arrives in the background,
		// so the test polls for it.
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(GooglePayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("p1", intent.getStringExtra("ProductId"));
		// The callBack extra carries the server's notify URL, which GooglePayActivity joins with
		// the order id into the payload.
		assertTrue(intent.getStringExtra("callBack").endsWith("/notify"));

		// With the billing helper that GDActivity built, the flow ends without a payment. The
		// screen finishes and no notification is sent.
		GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get();
		assertTrue(pay.isFinishing());
		Thread.sleep(200);
		assertFalse(server.requests.contains("notify"));
	}

	@Test
	public void payWithoutProductIdSendsNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		// Removing the productID entry must stop the pay message before any doPay request.
		GDActivity.gameSendMsgToSDK(PAY.replace("\"productID\":\"p1\",", ""));
		Thread.sleep(200);
		assertFalse(server.requests.contains("doPay"));
	}

	@Test
	public void paidPurchaseIsPostedThenConsumed() throws Exception {
		GDActivity game = Robolectric.buildActivity(GDActivity.class).setup().get();
		login("payer");
		final List<Purchase> consumed = new ArrayList<Purchase>();
		// Test code alone makes the purchase paid, carrying the payload as Google Play would.
		HuanWenPlatService.mHelper = new IabHelper(game, "") {
			@Override
			public void launchPurchaseFlow(Activity act, String sku, int requestCode,
					OnIabPurchaseFinishedListener listener, String extraData) {
				// Reports success at once with a purchase whose payload is the extraData that
				// GooglePayActivity built.
				listener.onIabPurchaseFinished(PAID, purchase(sku, extraData));
			}

			@Override
			public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
				// Records the purchase instead of consuming it, so the test can count
				// consumptions.
				consumed.add(purchase);
			}
		};
		GDActivity.gameSendMsgToSDK(PAY);
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		// Building the screen from the started intent runs the purchase flow against the
		// overriding helper.
		Robolectric.buildActivity(GooglePayActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		// Consumed only once the server has accepted the notification.
		waitFor(() -> consumed.size() == 1);
		assertTrue(server.requests.contains("notify"));
	}

	@Test
	public void refusedNotificationIsSentAgainLater() throws Exception {
		// Calls the service's purchase listener directly with order id 999999, which the server
		// refuses, skipping login and the purchase screen.
		Robolectric.buildActivity(GDActivity.class).setup();
		((HuanWenPlatService) GDGameService.platService).mPurchaseFinishedListener
				.onIabPurchaseFinished(PAID, purchase("p1", "999999;" + serverUrl + "notify"));
		waitFor(() -> server.requests.contains("notify"));
		assertEquals(1, Collections.frequency(server.requests, "notify"));
		// After 2.5 s exactly one more notify has been sent, so a refused notification is retried
		// after a delay shorter than that.
		Thread.sleep(2500);
		assertEquals(2, Collections.frequency(server.requests, "notify"));
	}

	/**
	 * Response 0 is the billing success code, so the listener treats the purchase as paid.
	 */
	private static final IabResult PAID = new IabResult(0, "paid by test");

	private static Purchase purchase(String productId, String payload) {
		try {
			// Builds the purchase JSON with only productId and developerPayload, and a fixed
			// signature string.
			return new Purchase(new JSONObject().put("productId", productId)
					.put("developerPayload", payload).toString(), "signature");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
