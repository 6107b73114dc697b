/*
 * Reports a song's name and URL to a remote endpoint on a background thread, fire-and-forget:
 * callers start the task and never get a result. Songs whose URL contains one of the listed
 * domains are skipped before any connection is made.
 */
package org.calrobex.android.Extras;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Pinger {
	/**
	 * Each call starts a new AsyncTask.
	 */
	public static void PingService(Song song) {
		new PingerAsync(song).execute();
	}

	public static void PingService(String songName, String songUrl) {
		new PingerAsync(new Song(songName, songUrl)).execute();
	}

	private static class PingerAsync extends AsyncTask<Void, Void, Boolean> {
		private static final String endpoint = "http://mobile.example/ping.php";

		private Song song;

		/**
		 * PingerAsync constructor
		 * 
		 * @param song
		 */
		public PingerAsync(Song song) {
			this.song = song;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			// A plain substring match on the whole URL, so a listed domain anywhere in it, even in
			// the query, skips the request.
			String[] reservedDomainsNotToPing = {
					"goear.com",
					"sonicomusica.com"
			};

			for (int i = 0; i < reservedDomainsNotToPing.length; i++) {
				if(song.url.contains(reservedDomainsNotToPing[i])) {
					return true;
				}
			}

			HttpClient httpClient = new DefaultHttpClient();
			// Sent as a PUT whose body is the form-encoded pairs song_name and song_url in UTF-8.
			HttpPut postTarget = new HttpPut(endpoint);
			postTarget.setHeader("User-Agent", Config.APP_UA);

			try {
				Log.d(Config.TAG, "Pinger@PingerAsync@doInBackground");
				Log.d(Config.TAG, "PingerAsync: Pinging Online Service...");
				Log.d(Config.TAG, "PingerAsync: " + song.toString());

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("song_name", song.name));
				nameValuePairs.add(new BasicNameValuePair("song_url", song.url));
				postTarget.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = httpClient.execute(postTarget);
				// Reading the entity consumes the response; its text is only logged.
				Log.d(Config.TAG, "Pinger response: " + EntityUtils.toString(response.getEntity()));
			} catch (Exception e) {
				Log.d(Config.TAG, "PingerAsync: Something went wrong...");
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Nothing to do here...
		}
	}
}
