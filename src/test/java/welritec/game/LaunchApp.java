/*
 * Boots the app's launcher activity as the manifest names it, then prints what a user would see.
 * It prints the activity now on top, the text found in the content view tree, and any alert dialog
 * that is showing. It is run on its own and asserts nothing, with all output going to standard
 * out.
 */
package welritec.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;
import welritec.AppTestBase;

/**
 * Starts the app as Android would, with Robolectric as the host: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// Echoes every log call to standard out, so the app's own logging appears beside the
		// printed screen.
		ShadowLog.stream = System.out;
		// Starts the SDK server on the port from channel.properties before the app makes requests.
		SdkServer server = AppTestBase.startSdkServer();
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: Android hands the download service's binder to bindService.
		IBinder binder = Robolectric.setupService(ObbDownloaderService.class).onBind(new Intent(app, ObbDownloaderService.class));
		// Without this binding, the download service would not connect when the app binds to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class), binder);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the package's launch intent, so the run follows whatever activity
		// the manifest marks as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs tasks the launch posted to the main looper, such as starting another activity.
		shadowOf(Looper.getMainLooper()).idle();

		// If the launcher started another activity, that activity's name is printed as on top, but
		// the views printed are still the launcher's.
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("== on top: " + (next != null ? next.getComponent().getClassName() : activity.getClass().getName()));
		if (activity.findViewById(android.R.id.content) != null) {
			print(activity.findViewById(android.R.id.content));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog: " + shadowOf(dialog).getMessage());
		}
		server.stop();
	}

	private static void print(View view) {
		// TextView is tested first, so buttons and edit fields print their text; view groups are
		// walked depth-first, and other leaves print only their class name.
		if (view instanceof TextView) {
			System.out.println("== " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			System.out.println("== " + view.getClass().getSimpleName());
		}
	}
}
