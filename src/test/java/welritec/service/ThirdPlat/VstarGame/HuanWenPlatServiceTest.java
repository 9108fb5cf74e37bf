package welritec.service.ThirdPlat.VstarGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.good.billing.GooglePayActivity;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import net.lanralor.sdk.util.MD5;
import sdkserver.SdkServer;
import welritec.AppTestBase;
import welritec.baseService.GDGameService;
import welritec.game.GDActivity;

public class HuanWenPlatServiceTest extends AppTestBase {

	private static final String PAY = "{\"act\":2,\"productID\":\"p1\",\"money\":\"6\",\"gameServerParame\":\"s1\"}";

	@Test
	public void loginSendsServerTokenAndUserIdAndCachesInit() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		login("alice");
		JSONObject msg = lastGameMessage();
		assertEquals("1000", msg.getString("act"));
		assertEquals("1_fanalice", msg.getString("userId"));
		assertEquals(MD5.toMD5("1_fanalice" + SdkServer.APP_KEY), msg.getString("token"));

		login("bob");
		assertEquals("1_fanbob", lastGameMessage().getString("userId"));
		assertEquals(1, Collections.frequency(server.requests, "init"));
	}

	@Test
	public void failedSignInSendsLoginFail() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		login("");
		JSONObject msg = lastGameMessage();
		assertEquals("0000", msg.getString("act"));
		assertEquals("login_fail", msg.getString("result"));
		assertFalse(server.requests.contains("thirdLogin"));
	}

	@Test
	public void otherLoginChannelDoesNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		GDActivity.gameSendMsgToSDK("{\"act\":1,\"loginChannel\":\"5\"}");
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.requests.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void payOpensPurchaseScreenThatAnswersUnpaid() throws Exception {
		GDActivity game = Robolectric.buildActivity(GDActivity.class).setup().get();
		login("payer");
		GDActivity.gameSendMsgToSDK(PAY);
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(GooglePayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("p1", intent.getStringExtra("ProductId"));
		assertTrue(intent.getStringExtra("callBack").endsWith("/notify"));

		GooglePayActivity pay = Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get();
		assertTrue(pay.isFinishing());
		Thread.sleep(200);
		assertFalse(server.requests.contains("notify"));
	}

	@Test
	public void payWithoutProductIdSendsNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		GDActivity.gameSendMsgToSDK(PAY.replace("\"productID\":\"p1\",", ""));
		Thread.sleep(200);
		assertFalse(server.requests.contains("doPay"));
	}

	@Test
	public void paidPurchaseIsPostedThenConsumed() throws Exception {
		GDActivity game = Robolectric.buildActivity(GDActivity.class).setup().get();
		login("payer");
		GDActivity.gameSendMsgToSDK(PAY);
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		final List<Purchase> consumed = new ArrayList<Purchase>();
		HuanWenPlatService.mHelper = new IabHelper(game, "") {
			@Override
			public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
				consumed.add(purchase);
			}
		};
		Purchase purchase = paid(intent.getStringExtra("mOrderId") + ";" + intent.getStringExtra("callBack"));
		waitFor(() -> consumed.contains(purchase));
		assertEquals(1, Collections.frequency(server.requests, "notify"));
	}

	@Test
	public void refusedNotificationIsSentAgainLater() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		paid("999999;" + serverUrl + "notify");
		waitFor(() -> server.requests.contains("notify"));
		assertEquals(1, Collections.frequency(server.requests, "notify"));
		Thread.sleep(2500);
		assertEquals(2, Collections.frequency(server.requests, "notify"));
	}

	/** Test code alone makes a purchase paid: the success goes to HuanWenPlatService's listener. */
	private static Purchase paid(String payload) throws Exception {
		Purchase purchase = new Purchase(new JSONObject().put("productId", "p1")
				.put("developerPayload", payload).toString(), "signature");
		((HuanWenPlatService) GDGameService.platService).mPurchaseFinishedListener
				.onIabPurchaseFinished(new IabResult(0, "paid by test"), purchase);
		return purchase;
	}
}
