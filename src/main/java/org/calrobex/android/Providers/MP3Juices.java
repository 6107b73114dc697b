/*
 * Scrapes one page of HTML search results from the endpoint, with no custom headers. The query is
 * reduced to ASCII, and its non-word characters become "+". Each result row gives a title and a
 * cached download URL, and these are filtered against Config's forbidden lists and the "http"
 * prefix rule. Any exception is printed and stops the scan, and the rows accepted before it are
 * returned.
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

public class MP3Juices {
	private static String endpoint = "http://mp3juices.com/search/{#query}/{#page}";
	
	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();
		
		if (searchQuery.trim().length() != 0){
			String s = Normalizer.normalize(searchQuery, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			// For example, "AC/DC live" becomes "AC+DC+live".
			s = s.replaceAll("\\W", "+");
			
			try {
				Document dom = 	Jsoup.connect(endpoint.replace("{#query}", s).replace("{#page}", String.valueOf(pageNumber))).get();
				
				// Result rows are the tr.mpres elements inside div.search_container.
				Elements items = dom
						.select("div.search_container")
						.select("tr.mpres");
				
				for (Element item : items){
					Element songNameDOM = item.select("span.song_title").first();
					// The URL comes from the value of the second input.cache in the row; a row
					// with fewer than two such inputs throws, which ends the loop in the catch.
					Element songUrlDOM = item.select("input.cache").get(1);
					
					Song song = new Song();
					song.name = songNameDOM.text();
					song.url = songUrlDOM.attr("value");
					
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
