/*
 * Checks playback from the search results. The @Before step launches the main screen, searches,
 * and taps play on the first row, so each test begins with that song playing. The tests then check
 * the play and tweet buttons, the foreground notification, the ping to the backend, pausing and
 * resuming, and sharing to a Twitter client.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ares.musica.android.R;

import org.calrobex.android.Extras.Song;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private PlayService service;
	private PrincipalActivity activity;
	private Song song;

	@Before
	public void playFirstResult() throws Exception {
		TestSupport.startServer(1);
		// The service instance is kept so that its foreground notification and state can be read
		// through its shadow.
		service = Robolectric.buildService(PlayService.class).create().get();
		activity = TestSupport.launch();
		ListView list = TestSupport.search(activity, "love song");
		song = (Song) list.getAdapter().getItem(0);
		// ShadowMediaPlayer only prepares sources that it has media info for; this gives the song
		// a length of 60000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.url), new ShadowMediaPlayer.MediaInfo(60000, 0));

		TestSupport.row(list, 0).findViewById(R.id.btnListPlay).performClick();
		// Playback starts asynchronously, so the label is polled until it names the song.
		TestSupport.waitFor(() -> playerText().equals("Escuchando: " + song.name));
	}

	private String playerText() {
		return ((TextView) activity.findViewById(R.id.txtSongName)).getText().toString();
	}

	private int image(int id) {
		// Reads the resource id that the button's drawable was created from, which is how the
		// tests tell the play icon from the pause icon.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playStreamsTheSongInTheForegroundAndPingsIt() throws Exception {
		assertEquals(R.drawable.btn_pause, image(R.id.btnPlayPause));
		assertEquals(R.drawable.btn_tweet, image(R.id.btnTweet));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Reproduciendo " + song.name, notification.extras.getString(Notification.EXTRA_TITLE));
		TestSupport.waitForRecord("http://mobile.example/ping.php", song.name + "\t" + song.url);
	}

	@Test
	public void playButtonPausesAndResumesAndANewScreenAsksForTheStatus() throws Exception {
		activity.findViewById(R.id.btnPlayPause).performClick();
		TestSupport.waitFor(() -> image(R.id.btnPlayPause) == R.drawable.btn_play);
		// Pausing must take the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		activity.findViewById(R.id.btnPlayPause).performClick();
		TestSupport.waitFor(() -> image(R.id.btnPlayPause) == R.drawable.btn_pause);

		// A second launch must show the same song again, so the new screen has to pick up the song
		// that is already playing.
		activity = TestSupport.launch();
		TestSupport.waitFor(() -> playerText().equals("Escuchando: " + song.name));
	}

	@Test
	public void tweetSendsTheShareUrlToTheTwitterClient() throws Exception {
		activity.findViewById(R.id.btnTweet).performClick();
		// With no Twitter client installed, tapping tweet shows the not-found toast instead of
		// starting an activity.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.exception_twitter_not_found)));

		ResolveInfo client = new ResolveInfo();
		client.activityInfo = new ActivityInfo();
		client.activityInfo.packageName = "com.twitter.android";
		client.activityInfo.name = "com.twitter.android.PostActivity";
		// Registering com.twitter.android for sharing text lets the client lookup in Twitter match
		// it, because that package is in its list.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), client);
		activity.findViewById(R.id.btnTweet).performClick();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		String text = tweet.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text holds a note sign, the song name, a short link with a numeric id and the
		// #nowplaying tag.
		assertTrue(text, text.matches("♬ " + song.name + " - http://android\\.sharer\\.example/s/\\d+ #nowplaying"));
	}
}
