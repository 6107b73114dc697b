/*
 * Covers the main screen's own features: the sliding menu entries, the commands typed in the
 * search box, the offer to remove an old app, the rating and fan-page prompts, and the events
 * logged for the tracker. Each test sets up what it needs, such as files in the download folder or
 * saved prompt counters, and then reads the results back through Robolectric shadows.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ares.musica.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.GCM.NotificationSwitcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own parts, with no web server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void slidingMenuOpensItsEntries() throws Exception {
		PrincipalActivity activity = Robolectric.setupActivity(PrincipalActivity.class);
		View site = activity.getSlidingMenu().findViewById(R.id.slideGoToSite);
		// The menu starts closed, and a tap on the action bar header opens it.
		assertFalse(site.isShown());
		activity.findViewById(R.id.actionBarHeader).performClick();
		assertTrue(site.isShown());

		site.performClick();
		assertEquals("http://mobile.example/", shadowOf(activity).getNextStartedActivity().getDataString());

		// the downloads folder: files under 1 KB go, mp3 files are listed and open in a player
		activity.getSlidingMenu().findViewById(R.id.slideOpenDownloadFolder).performClick();
		// Before the folder exists, the entry only shows a toast.
		assertEquals(activity.getString(R.string.app_folder_selector_nofolder), ShadowToast.getTextOfLatestToast());
		File folder = new File(Config.APP_DOWNLOADED_FILES);
		folder.mkdirs();
		File song = new File(folder, "Song.mp3");
		FileOutputStream out = new FileOutputStream(song);
		// At 2048 bytes this file stays above the 1 KB limit, while the empty Broken.mp3 falls
		// under it and is deleted when the list is built.
		out.write(new byte[2048]);
		out.close();
		File broken = new File(folder, "Broken.mp3");
		broken.createNewFile();
		activity.getSlidingMenu().findViewById(R.id.slideOpenDownloadFolder).performClick();
		ListView downloads = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listDownloads);
		assertEquals(1, downloads.getCount());
		assertFalse(broken.exists());
		downloads.getAdapter().getView(0, null, downloads).performClick();
		Intent player = shadowOf(activity).getNextStartedActivity();
		// The player is given the file itself, so its path must match.
		assertEquals(song.getPath(), player.getData().getPath());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getSlidingMenu().findViewById(R.id.slidePlayStore).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=ares.musica.android",
				shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onBackPressed();
		// Back moves the task behind others instead of finishing; only the exit entry finishes the
		// activity.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		activity.getSlidingMenu().findViewById(R.id.slideExit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchBoxSwitchesNotificationsOffAndOn() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		EditText box = (EditText) activity.findViewById(R.id.txtSearchInput);

		// The box takes these words as commands: a toast confirms the change and the box is
		// emptied.
		TestSupport.search(activity, "disablenotifications");
		assertTrue(NotificationSwitcher.hasUserNotificationsDisabled(activity));
		assertEquals(activity.getString(R.string.notifications_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals("", box.getText().toString());

		TestSupport.search(activity, "enablenotifications");
		assertFalse(NotificationSwitcher.hasUserNotificationsDisabled(activity));
	}

	@Test
	public void anOldAppInstalledIsOfferedForRemoval() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = "org.calrobex.app";
		// Installing a package with this name makes the launch offer the removal dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		PrincipalActivity activity = TestSupport.launch();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.uninstaller_helper_text), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets anything that the click posted run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:org.calrobex.app", details.getDataString());
	}

	@Test
	public void rateAndFanPagePromptsComeAfterEnoughLaunchesAndDays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The multiplication stays in int up to 345600 and only then becomes long, so it cannot
		// overflow; four days is past both the two-day and the three-day waits.
		long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
		context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", 3).putLong("date_firstlaunch", fourDaysAgo).commit();
		context.getSharedPreferences("facebookfan", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", 6).putLong("date_firstlaunch", fourDaysAgo).commit();

		// This launch brings the counts to 4 and 7, under 5 and 8, so no dialog shows.
		TestSupport.launch();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// fifth launch for the rating, eighth for the fan page
		PrincipalActivity activity = TestSupport.launch();
		// Now the counts 5 and 8 reach both thresholds; pressing each positive button opens the
		// store page or the fan page and sets dontshowagain.
		for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
			((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Two dialogs, one for each prompt.
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(Set.of("http://play.google.com/store/apps/details?id=ares.musica.android", activity.getString(R.string.app_fbintent)),
				Set.of(shadowOf(activity).getNextStartedActivity().getDataString(), shadowOf(activity).getNextStartedActivity().getDataString()));

		// reset clears the recorded dialogs, so the null check below only sees this last launch,
		// where both prompts return early.
		ShadowAlertDialog.reset();
		TestSupport.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void usageEventsReachTheTracker() throws Exception {
		// Stopping after setup produces both the start and the stop tracker calls that the first
		// assertion looks for.
		PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().stop().get();
		activity.getSlidingMenu().findViewById(R.id.slideOpenDownloadFolder).performClick();

		StringBuilder sent = new StringBuilder();
		// Tracker calls are read back from the log under the EasyTracker tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			sent.append(item.msg).append('\n');
		}
		assertTrue(sent.toString(), sent.toString().contains("activityStart PrincipalActivity\nactivityStop PrincipalActivity\n"));
		// The click on the downloads folder entry must send the event with category Descargas,
		// action Ver Carpeta and an empty label.
		assertTrue(sent.toString(), sent.toString().contains("send {&t=event, &ec=Descargas, &ea=Ver Carpeta, &el=}"));
	}
}
