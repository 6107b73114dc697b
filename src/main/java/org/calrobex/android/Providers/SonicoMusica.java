/*
 * Asks a JSON search API for songs matching a query and maps each entry to a Song named "artist -
 * song", with the URL taken from its mp3 field. Only page 1 gets a request, since the endpoint
 * takes no page parameter. Names are HTML-unescaped, and entries that match Config's forbidden
 * lists, or have a blank or non-"http" URL, are skipped. Exceptions are printed, and the songs
 * gathered so far are returned.
 */
package org.calrobex.android.Providers;

import android.annotation.SuppressLint;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.HTMLEntities;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SonicoMusica {
	private static String endpoint = "http://api.sonicomusica.com/search.json?q={#query}";

	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();

		// Requests for page 2 or later return an empty list, so paging stops after the first call.
		if (searchQuery.trim().length() != 0 && pageNumber == 1){
			String s = URLEncoder.encode(searchQuery);

			try {
				String pageUrl = endpoint.replace("{#query}", s);
				String pageContents = WebUtils.readUrl(pageUrl);

				JSONObject jsonResponse = new JSONObject(pageContents);
				// A response without a "songs" array throws and lands in the catch.
				JSONArray jsonResults = jsonResponse.getJSONArray("songs");

				for (int i = 0; i < jsonResults.length(); i++){
					JSONObject songData = jsonResults.getJSONObject(i);

					Song song = new Song();
					song.name = String.format("%s - %s", songData.getString("artist"), songData.getString("song"));
					// A "null" artist string is removed, leaving only the song title.
					song.name = song.name.startsWith("null - ") ? song.name.replace("null - ", "") : song.name;
					song.name = HTMLEntities.unhtmlentities(song.name);
					song.url = songData.getString("mp3");

					boolean foundNameForbidden = false;
					boolean foundUrlForbidden = false;

					for (String seek : Config.FORBIDDEN_NAMES){
						if (song.name.toLowerCase().contains(seek.toLowerCase())){
							foundNameForbidden = true;

							break;
						}
					}

					for (String seek : Config.FORBIDDEN_URLS){
						if (song.url.toLowerCase().contains(seek.toLowerCase())){
							foundUrlForbidden = true;

							break;
						}
					}

					if (foundNameForbidden || foundUrlForbidden || (song.name.trim().length() == 0) || (song.url.trim().length() == 0) || !song.url.startsWith("http"))
						continue;

					results.add(song);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		return results;
	}
}
