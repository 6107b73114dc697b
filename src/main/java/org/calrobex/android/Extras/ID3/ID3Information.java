/*
 * Reads a song URL's tags off the main thread with MediaMetadataRetriever and hands them to an
 * ID3Callback. getAsyncInfo starts a GetID3Data task and keeps it in a static field.
 * doInBackground opens the source, formats the duration as mm:ss and the bitrate as kbit/s, and
 * wraps the map in an ActionResult. onPostExecute then sends it to onFinished or onError on the UI
 * thread. stopAsyncInfo cancels only the most recently started task, because each getAsyncInfo
 * call overwrites the field.
 */
package org.calrobex.android.Extras.ID3;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.calrobex.android.Extras.ActionResult;
import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;

public class ID3Information {	
	// Keys of the map handed to ID3Callback.onFinished
	public static class MetadataInformation {
		public static final int TITLE = MediaMetadataRetriever.METADATA_KEY_TITLE;
		public static final int ARTIST = MediaMetadataRetriever.METADATA_KEY_ARTIST;
		public static final int ALBUM = MediaMetadataRetriever.METADATA_KEY_ALBUM;
		public static final int DURATION = MediaMetadataRetriever.METADATA_KEY_DURATION;
		public static final int BITRATE = MediaMetadataRetriever.METADATA_KEY_BITRATE;	
	}
	
	private static class GetID3Data extends AsyncTask<Void, Void, ActionResult> {
		private ID3Callback callback;
		private Song song;

		public GetID3Data(Song song, ID3Callback callback) {
			this.callback = callback;
			this.song = song;
		}
		
		@SuppressLint("NewApi")
		protected ActionResult doInBackground(Void... params) {
			ActionResult res;
			
			try {
				// A LinkedHashMap keeps insertion order, so callers iterating the result see
				// title, artist, album, duration, bitrate.
				Map<Integer, String> data = new LinkedHashMap<Integer, String>();

				Log.d(Config.TAG, "Getting metadata for: " + song.url);

				MediaMetadataRetriever id3 = new MediaMetadataRetriever();
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", WebUtils.getRandomUserAgent());            
				// The overload taking request headers is used only from API 14; older devices open
				// the URL without the User-Agent header.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					id3.setDataSource(song.url, headers);
				}
				else {
					id3.setDataSource(song.url);
				}

				String time = id3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);											
				// A missing duration tag makes parseLong throw NumberFormatException, which the
				// outer catch turns into a failed result, so no tags are delivered at all.
				long timeInmillisec = Long.parseLong( time );
				// Minutes, then leftover seconds; e.g. 245000 ms gives 4 minutes and 245 - 240 = 5
				// seconds, formatted "04:05".
				String durationString = String.format(Locale.ENGLISH, "%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes(timeInmillisec),
						TimeUnit.MILLISECONDS.toSeconds(timeInmillisec) - 
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInmillisec))
						);						

				String artist = id3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = id3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String bitrateString = id3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				String title = id3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

				try {
					// The retriever reports bits per second, e.g. "128000" becomes "128 kbit/s"; a
					// null or non-numeric value makes parseInt throw, and the raw string (possibly
					// null) is stored instead.
					int bitrate = Integer.parseInt(bitrateString) / 1000;
					bitrateString = bitrate + " kbit/s";
				}
				catch (NumberFormatException nex) { }

				data.put(MetadataInformation.TITLE, title);
				data.put(MetadataInformation.ARTIST, artist);
				data.put(MetadataInformation.ALBUM, album);
				data.put(MetadataInformation.DURATION, durationString);
				data.put(MetadataInformation.BITRATE, bitrateString);
				
				res = new ActionResult(true, "");
				res.data = data;

				id3.release();
			} catch (Exception e) {
				res = new ActionResult(false, "");
				res.exception = e;
			}
			
			return res;
		}

		protected void onPostExecute(ActionResult result) {
			super.onPostExecute(result);
			
			// The ActionResult is read after the task completes: OK selects the data map,
			// otherwise the captured exception goes to onError.
			if (result.OK) {
				@SuppressWarnings("unchecked")
				Map<Integer, String> data = (Map<Integer, String>) result.data;
				
				callback.onFinished(data);
			}
			else {
				callback.onError(result.exception);
			}
		}
	}
		
	/**
	 * Holds only the latest task, which is the one stopAsyncInfo can reach.
	 */
	private static GetID3Data asyncTask;	
	public static void getAsyncInfo(Song song, ID3Callback callback) {
		asyncTask = new GetID3Data(song, callback);
		asyncTask.execute();
	}	
	public static void stopAsyncInfo() {
		if (asyncTask != null) asyncTask.cancel(true);
	}
}
