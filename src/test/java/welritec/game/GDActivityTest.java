/*
 * Checks GDActivity's message entry point and its lifecycle wiring to the platform service,
 * reading the game's replies from the log that AppTestBase collects.
 */
package welritec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import welritec.AppTestBase;
import welritec.service.ThirdPlat.VstarGame.HuanWenPlatService;

public class GDActivityTest extends AppTestBase {

	@Test
	public void oldInitReachesUnity() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		// act 9090 is answered on the calling thread, with no waiting, as the first logged game
		// message.
		GDActivity.gameSendMsgToSDK("{\"act\":9090}");
		assertEquals("Main.OnSdkInit({\"OnSdkInit\":\"0\"})", gameMessages().get(0).msg);
	}

	@Test
	public void messageWithoutActOrJsonReachesNothing() throws Exception {
		Robolectric.buildActivity(GDActivity.class).setup();
		GDActivity.gameSendMsgToSDK("{\"productID\":\"p1\"}");
		GDActivity.gameSendMsgToSDK("not json");
		// Gives any background work time to run before checking that neither message produced a
		// reply.
		Thread.sleep(200);
		assertTrue(gameMessages().isEmpty());
	}

	@Test
	public void createSetsUpBillingAndDestroyReachesPlatform() throws Exception {
		// Cleared first, so the non-null check proves that creating the activity builds the
		// billing helper.
		HuanWenPlatService.mHelper = null;
		ActivityController<GDActivity> controller = Robolectric.buildActivity(GDActivity.class).setup();
		assertNotNull(HuanWenPlatService.mHelper);
		assertTrue(GDActivity.currentActivity == controller.get());

		GDActivity.gameSendMsgToSDK("{\"act\":1}");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn.isShowing());
		// Destroying the activity must dismiss the open sign-in dialog and clear currentActivity.
		controller.pause().stop().destroy();
		assertFalse(signIn.isShowing());
		assertEquals(null, GDActivity.currentActivity);
	}
}
