/*
 * Fetches one page of song results as a bare JSON array and maps each entry to a Song named
 * "artist - title", with the URL taken from mp3path. Names are HTML-unescaped, and entries are
 * kept only if they pass the forbidden-name and forbidden-URL lists in Config and have a non-blank
 * URL that starts with "http". A blank query or a page number below 1 returns an empty list.
 * Exceptions are printed, and the songs gathered before the failure are returned.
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

public class Goear {
	private static String endpoint = "http://www.goear.com/apps/android/search_songs_json.php?q={#query}&p={#start}&order=default";
	
	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();
		
		if (searchQuery.trim().length() != 0 && pageNumber > 0){
			String s = URLEncoder.encode(searchQuery);
			
			try {
				// This API takes a zero-based page index, not an item offset: page 1 gives 0 and
				// page 2 gives 1.
				int start = (pageNumber - 1);
				
				String pageUrl = endpoint.replace("{#query}", s).replace("{#start}", String.format("%d", start));
				String pageContents = WebUtils.readUrl(pageUrl);
				
				JSONArray jsonResults = new JSONArray(pageContents);
				
				for (int i = 0; i < jsonResults.length(); i++){
					JSONObject songData = jsonResults.getJSONObject(i);
					
					Song song = new Song();
					song.name = String.format("%s - %s", songData.getString("artist"), songData.getString("title"));
					// A "null" artist string leaves a "null - " prefix, which is removed.
					song.name = song.name.startsWith("null - ") ? song.name.replace("null - ", "") : song.name;
					song.name = HTMLEntities.unhtmlentities(song.name);
					song.url = songData.getString("mp3path");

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
					
					// This is the same acceptance test as the other providers, written as a
					// positive condition.
					if (!foundNameForbidden && !foundUrlForbidden && (song.name.trim().length() != 0) && (song.url.trim().length() != 0) && song.url.startsWith("http"))
						results.add(song);
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		return results;
	}
}
