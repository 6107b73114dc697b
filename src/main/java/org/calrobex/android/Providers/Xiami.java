/*
 * Queries a paged JSON search API and maps each entry to a Song named "artist_name - name", with
 * the URL taken from location. The 1-based page number is sent unchanged. Names are
 * HTML-unescaped, and entries are filtered by Config's forbidden lists and the non-blank "http"
 * URL rule. On any exception the raw response body is logged under Config.TAG, and the songs
 * collected before the failure are returned.
 */
package org.calrobex.android.Providers;

import android.annotation.SuppressLint;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.HTMLEntities;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Xiami {
	private static String endpoint = "http://www.xiami.com/app/android/search?type=songs&key={#query}&page={#page}";

	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		// Kept outside the try so the catch can log it; it stays empty if the fetch itself failed.
		String pageContents = "";
		ArrayList<Song> results = new ArrayList<Song>();

		// A blank query or a page number below 1 returns an empty list without any request.
		if (searchQuery.trim().length() != 0 && pageNumber > 0){
			String s = URLEncoder.encode(searchQuery);
			
			try {
				// Unlike offset-based providers, the page value is used directly: page 2 sends
				// page=2.
				String pageUrl = endpoint.replace("{#query}", s).replace("{#page}", String.format("%d", pageNumber));
				pageContents = WebUtils.readUrl(pageUrl);
				
				JSONObject jsonResponse = new JSONObject(pageContents);

				JSONArray jsonResults = jsonResponse.getJSONArray("songs");
				
				for (int i = 0; i < jsonResults.length(); i++){
					JSONObject songData = jsonResults.getJSONObject(i);
					
					Song song = new Song();
					song.name = String.format("%s - %s", songData.getString("artist_name"), songData.getString("name"));
					// When artist_name comes back as the text "null", the leading "null - " is
					// stripped.
					song.name = song.name.startsWith("null - ") ? song.name.replace("null - ", "") : song.name;
					song.name = HTMLEntities.unhtmlentities(song.name);
					song.url = songData.getString("location");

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
			catch (Exception e) {
				e.printStackTrace();
				Log.d(Config.TAG, "(Contents): " + pageContents);
			}
		}
			
		return results;
	}
}
