/*
 * Exercises the actions on a search result row: download, a failed download and cancelling one,
 * song information, and the ringtone link. Downloads go through DownloaderService, which the tests
 * build by hand from the intent the activity asked for, because Robolectric only records started
 * services. Several tests hold the AsyncTask work in a list, so they decide when each download
 * runs.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ares.musica.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Song;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest {
	private PrincipalActivity activity;
	private ListView list;
	private Song song;

	@Before
	public void searchSongs() throws Exception {
		TestSupport.startServer(1);
		activity = TestSupport.launch();
		list = TestSupport.search(activity, "love song");
		song = (Song) list.getAdapter().getItem(0);
	}

	private Notification notification(String title) {
		// Returns the first posted notification with exactly this title, or null when none has it.
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return n;
			}
		}
		return null;
	}

	/** The download that the activity asked for, among the services it started. */
	private Intent requestedDownload() {
		// Each call consumes the queued service starts up to and including the first download, so
		// a second call returns the next requested download.
		for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(DownloaderService.class.getName())) {
				return started;
			}
		}
		return null;
	}

	private DownloaderService startDownload(Intent intent) {
		// Flags 0 and start id 1 stand for the first start command the system would deliver.
		return Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void downloadSavesTheSongAndAddsItToTheMediaStore() throws Exception {
		TestSupport.row(list, 0).findViewById(R.id.btnListDownload).performClick();
		startDownload(requestedDownload());

		// The file is named after the song and sits in the app's download folder.
		final File file = new File(Config.APP_DOWNLOADED_FILES, song.name + ".mp3");
		TestSupport.waitFor(() -> notification(song.name) != null && activity.getString(R.string.downloader_successdownload)
				.equals(notification(song.name).extras.getString(Notification.EXTRA_TEXT)));
		// The length must match the body the server returns for the song, so a download that was
		// cut off fails here.
		assertEquals(8044, file.length());
		// The media store entry must point at the absolute path of the saved file.
		assertEquals(file.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Audio.Media.DATA));
		TestSupport.waitForRecord("http://mobile.example/ping.php", song.name + "\t" + song.url);
	}

	@Test
	public void aFailedDownloadSaysSo() throws Exception {
		// The intent is built by hand with an unknown URL, so the download fails without any row
		// being tapped.
		startDownload(new Intent().putExtra("SongName", "Missing").putExtra("SongUrl", "http://mobile.example/missing.mp3"));

		// The failure title is the template with $1 replaced by the song name.
		String title = activity.getString(R.string.downloader_failed).replace("$1", "Missing");
		TestSupport.waitFor(() -> notification(title) != null);
		assertEquals(activity.getString(R.string.exception_cantloadurl), notification(title).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancellingADownloadFromItsNotificationStopsIt() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are collected but never run, so the download stays in progress while it is
		// cancelled.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		TestSupport.row(list, 0).findViewById(R.id.btnListDownload).performClick();
		DownloaderService service = startDownload(requestedDownload());
		// The in-progress notification is already posted when the command starts, before any task
		// runs.
		assertTrue(notification(song.name) != null);

		// what the download's notification sends when tapped
		activity.sendBroadcast(new Intent(DownloaderService.BROADCAST).putExtra("SongName", song.name).putExtra("SongUrl", song.url));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> service.allDownloads.isEmpty());
		assertEquals(null, notification(song.name));
	}

	@Test
	public void eachDownloadsNotificationSendsItsOwnSong() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		TestSupport.row(list, 0).findViewById(R.id.btnListDownload).performClick();
		TestSupport.row(list, 1).findViewById(R.id.btnListDownload).performClick();
		// Both downloads go to one service instance, with start ids 1 and 2, and both tasks wait
		// in held.
		Robolectric.buildService(DownloaderService.class, requestedDownload()).create().startCommand(0, 1)
				.withIntent(requestedDownload()).startCommand(0, 2);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// the first download runs until its notification offers to cancel it
		held.get(0).run();
		PendingIntent tap = null;
		// Main looper tasks run one at a time, up to 100, until a notification has a broadcast
		// pending intent; the loop stops at the first one found.
		for (int i = 0; tap == null && i < 100; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				tap = shadowOf(n.contentIntent).isBroadcast() ? n.contentIntent : tap;
			}
		}
		// Running the second download afterwards posts its own notification, and the first pending
		// intent must still carry the first song's URL, so one download cannot take over the
		// other's cancel action.
		held.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(song.url, shadowOf(tap).getSavedIntent().getStringExtra(DownloaderService.URL));
	}

	@Test
	public void informationShowsTheSongTagsOrSaysWhyNot() throws Exception {
		// The assertions below show how the stored values are formatted: 245000 as 04:05 min,
		// which is 245 seconds, and 128000 as 128 kbit/s.
		ShadowMediaMetadataRetriever.addMetadata(song.url, 7, "Love Song");
		ShadowMediaMetadataRetriever.addMetadata(song.url, 2, "The Night Owls");
		ShadowMediaMetadataRetriever.addMetadata(song.url, 1, "Owls");
		ShadowMediaMetadataRetriever.addMetadata(song.url, 9, "245000");
		ShadowMediaMetadataRetriever.addMetadata(song.url, 20, "128000");
		contextMenu(R.id.contextMenuInformation, 0);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The tags are read off the main thread, so the table is polled until it turns visible.
		TestSupport.waitFor(() -> dialog.findViewById(R.id.tableID3Data).getVisibility() == View.VISIBLE);
		assertEquals("Love Song", ((TextView) dialog.findViewById(R.id.id3Title)).getText().toString());
		assertEquals("04:05 min", ((TextView) dialog.findViewById(R.id.id3Duration)).getText().toString());
		assertEquals("128 kbit/s", ((TextView) dialog.findViewById(R.id.id3Bitrate)).getText().toString());
		// The neutral button asks for a download of the same song.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(song.url, requestedDownload().getStringExtra("SongUrl"));

		// a song without tags
		contextMenu(R.id.contextMenuInformation, 1);
		// Only the first song has metadata, so the second row ends in the toast.
		TestSupport.waitFor(() -> activity.getString(R.string.id3_nosupport).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ringtoneOpensTheRingtoneSearchForTheSong() throws Exception {
		TestSupport.row(list, 0).findViewById(R.id.btnListRingtone).performClick();

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The name is split at the dash and each side keeps its spaces, encoded as plus signs:
		// "The Night Owls - Love Song" gives the artist "The Night Owls " and the song " Love
		// Song".
		assertEquals("http://www.ringtonematcher.com/go/?sid=YOUR_PARTNER_ID&artist=The+Night+Owls+&song=+Love+Song",
				browser.getDataString());
	}

	/** Picks an item of the long-press menu of a result row. */
	private void contextMenu(int itemId, final int position) {
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The position also serves as the row id; this menu info makes the item look as if
				// that row had been long-pressed.
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		});
	}
}
