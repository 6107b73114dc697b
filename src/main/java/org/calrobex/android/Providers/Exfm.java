/*
 * Queries a JSON search API for one page of 20 songs and maps each entry to a Song named "artist -
 * title". Page numbers start at 1 and are turned into an item offset, and WebUtils.readUrl sends
 * the request with a Referer header. Names are HTML-unescaped, and an entry is dropped if its name
 * or URL matches Config's forbidden lists, or if its URL is blank or does not start with "http".
 * On any exception the raw response is logged under Config.TAG, and the songs collected so far are
 * returned.
 */
package org.calrobex.android.Providers;

import android.annotation.SuppressLint;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.HTMLEntities;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Exfm {
	private static String endpoint = "http://ex.fm/api/v3/song/search/{#query}?start={#start}&results=20";

	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		// Declared outside the try so the catch can log whatever body was read; it stays empty if
		// the request itself failed.
		String pageContents = "";
		ArrayList<Song> results = new ArrayList<Song>();
		
		// A page number of zero or less returns an empty list without a request.
		if (searchQuery.trim().length() != 0 && pageNumber > 0){
			String s = URLEncoder.encode(searchQuery);
			
			try {
				// The offset matches results=20 in the endpoint: page 1 gives 0 and page 3 gives
				// 40.
				int start = ((pageNumber - 1) * 20);
				
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Referer", "http://ex.fm/");
				
				String pageUrl = endpoint.replace("{#query}", s).replace("{#start}", String.format("%d", start));
				pageContents = WebUtils.readUrl(pageUrl, headers);
				
				JSONObject jsonResponse = new JSONObject(pageContents);

				// A response without a "songs" array throws and ends in the catch.
				JSONArray jsonResults = jsonResponse.getJSONArray("songs");
				
				for (int i = 0; i < jsonResults.length(); i++){
					JSONObject songData = jsonResults.getJSONObject(i);
					
					Song song = new Song();
					song.name = String.format("%s - %s", songData.getString("artist"), songData.getString("title"));
					// When the artist comes back as the text "null", the leading "null - " is
					// dropped so that only the title remains.
					song.name = song.name.startsWith("null - ") ? song.name.replace("null - ", "") : song.name;
					song.name = HTMLEntities.unhtmlentities(song.name);
					song.url = songData.getString("url");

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
