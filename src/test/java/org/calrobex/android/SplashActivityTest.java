/*
 * Robolectric tests of SplashActivity against a local server that offers a given app version. With
 * version 1, the splash shows its loading icon and then finishes into PrincipalActivity. With
 * version 2, it downloads the APK named in the server's version.json and the test checks that file
 * against the listed MD5. Once non-market installs are allowed, a dialog button starts the package
 * installer on that file and the splash finishes.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.UpdaterUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void sameVersionOpensPrincipalActivity() throws Exception {
		// startServer replaces a running server process that offers another version, so these
		// tests pass in either order.
		TestSupport.startServer(1);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.findViewById(ares.musica.android.R.id.splashLoadingIcon).isShown());

		// waitFor runs the main looper between checks, so results the splash posts from background
		// work reach it.
		TestSupport.waitFor(() -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newerVersionDownloadsTheCheckedApkAndInstallsIt() throws Exception {
		TestSupport.startServer(2);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

		// non-market apps are off: the dialog leads to the security settings
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		File apk = new File(Config.APP_DOWNLOADED_FILES, "CalroBexAndroid.apk");
		// This reads version.json straight from the server, so the expected MD5 is that of the
		// exact APK bytes it serves.
		String md5 = new JSONObject(TestSupport.read("http://mobile.example/version.json")).getString("md5");
		// The APK must already be fully written by the time the dialog appears.
		assertTrue(UpdaterUtils.checkMD5(md5, apk));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// once they are allowed, the install button starts the installer
		Settings.Secure.putInt(splash.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Matching paths shows that the installer intent points at the downloaded file itself.
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(splash.isFinishing());
	}
}
