/*
 * Walks each screen's view tree depth first and prints one line for each visible view that has an
 * id or shows something, indented by depth. The result is a text outline of the splash and main
 * screens.
 */
package org.calrobex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the stand-in web server, then SplashActivity
 * until its version check opens PrincipalActivity, and prints what each screen shows. Run with
 * mvn -q test -Dtest=Launcher (the test suite leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		TestSupport.startServer(1);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		print(splash);
		// The splash finishes only after its check has started the next screen, so its intent is
		// ready to read once this returns.
		TestSupport.waitFor(() -> splash.isFinishing());

		Intent next = shadowOf(splash).getNextStartedActivity();
		// The started intent is replayed into a fresh PrincipalActivity, as the system would do.
		print(Robolectric.buildActivity(PrincipalActivity.class, next).setup().get());
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity, activity.getWindow().getDecorView(), "");
	}

	private static void print(Activity activity, View view, String indent) {
		// A hidden view's children are skipped too, since the return comes before the walk over
		// them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String shows = "";
		// EditText is tested first because it is also a TextView and would otherwise print only
		// its text.
		if (view instanceof EditText) {
			shows = "[" + ((EditText) view).getText() + "] hint: " + ((EditText) view).getHint();
		} else if (view instanceof TextView) {
			shows = ((TextView) view).getText().toString();
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Zero means the drawable was not made from a resource, and then nothing is shown.
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			shows = image > 0 ? "image " + activity.getResources().getResourceEntryName(image) : "";
		}
		// Layout wrappers with neither an id nor content are not printed, but their children still
		// are.
		if (view.getId() > 0 || !shows.isEmpty()) {
			String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) + " " : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + shows);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
