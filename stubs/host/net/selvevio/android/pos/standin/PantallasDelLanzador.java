// Part of the stand-ins' start (Arranque): opens the app's launcher activity in
// Robolectric, as the launcher would on a new install, follows each activity it starts and prints
// every screen it lands on with its visible texts.
package net.selvevio.android.pos.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PantallasDelLanzador {

	@Test
	public void lanzador() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// a screen that starts nothing at once may do so later (the splash, after its delay)
		for (int i = 0; i < 10 && intent != null; i++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null) {
				System.out.println("\n== " + activity.getClass().getName());
				muestraTextos(activity.getWindow().getDecorView());
				ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
				intent = shadowOf(activity).getNextStartedActivity();
			} else {
				System.out.println("\n== " + activity.getClass().getName() + " -> "
						+ intent.getComponent().getClassName());
			}
		}
	}

	private static void muestraTextos(View vista) {
		if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().length() > 0) {
			System.out.println("   " + ((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				muestraTextos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
