/*
 * Scrapes the single HTML result page for a query and turns each result block into a Song. The
 * endpoint has no page placeholder, so only page 1 is served. The query is reduced to ASCII, with
 * non-word characters turned into underscores. Each block's bold title, minus " mp3", and its
 * nested link are checked against Config's forbidden lists and the "http" prefix rule before being
 * added. Exceptions are printed, and whatever was collected is returned.
 */
package org.calrobex.android.Providers;

import android.annotation.SuppressLint;

import java.text.Normalizer;
import java.util.ArrayList;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Song;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MP3Skull {
	private static String endpoint = "http://mp3skull.com/mp3/{#query}.html";
	
	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();
		
		// Any page other than 1 returns an empty list, because the site is read as a single page.
		if (searchQuery.trim().length() != 0 && pageNumber == 1){
			String s = Normalizer.normalize(searchQuery, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll("\\W", "_");
			
			try {
				Document dom = Jsoup.connect(endpoint.replace("{#query}", s)).get();
				
				Elements items = dom.select("div#right_song");
				
				for (Element item : items){
					Element songNameDOM = item.select("b").first();
					// The download link is the first anchor nested three div levels inside the
					// block.
					Element songUrlDOM = item.select("div > div > div > a").first();
					
					Song song = new Song();
					song.name = songNameDOM.text().replace(" mp3", "");
					song.url = songUrlDOM.attr("href");
					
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
