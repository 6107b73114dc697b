/*
 * Scrapes one page of HTML search results with a random user agent and an HTML Accept header. Song
 * entries are read from the last songs-list block on the page. The query is reduced to ASCII, with
 * non-word characters turned into "+". Each entry's last anchor gives the title, from its
 * title_song attribute, and a relative link that is made absolute. Entries matching Config's
 * forbidden lists, or lacking a name or an "http" URL, are dropped. Exceptions are printed, and
 * what was gathered is returned.
 */
package org.calrobex.android.Providers;

import android.annotation.SuppressLint;

import java.text.Normalizer;
import java.util.ArrayList;

import org.calrobex.android.Extras.Config;
import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.WebUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Zvukoff {
	private static String endpoint = "http://zvukoff.ru/mp3/search?keywords={#query}&page={#page}";
	
	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();
		
		if (searchQuery.trim().length() != 0){
			String s = Normalizer.normalize(searchQuery, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			s = s.replaceAll("\\W", "+");
			
			try {
				Connection jsoupConnection = Jsoup.connect(endpoint.replace("{#query}", s).replace("{#page}", String.valueOf(pageNumber)));
				jsoupConnection.userAgent(WebUtils.getRandomUserAgent());
				jsoupConnection.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				
				Document dom = jsoupConnection.get();
				
				// Only the last songs-list is read; if none exists, last() returns null, and the
				// following select throws into the catch, giving an empty list.
				Elements items = dom.select("div.songs-list").last().select("ul.song-menu");
				
				for (Element item : items){
					Element songDataDOM = item.select("a").last();
					
					// Menus without any anchor are skipped.
					if (songDataDOM == null)
						continue;
					
					Song song = new Song();
					// Em dashes become hyphens, so names read as "artist - title".
					song.name = songDataDOM.attr("title_song").replace("\u2014", "-");
					// The relative href is prefixed with the site root; a missing href leaves the
					// URL empty, and the filter below then rejects the entry.
					song.url = !songDataDOM.attr("href").isEmpty() ? "http://zvukoff.ru" + songDataDOM.attr("href") : "";
					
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
