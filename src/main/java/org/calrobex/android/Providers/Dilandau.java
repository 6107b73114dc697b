/*
 * Searches one page of a remote HTML song listing and turns its table rows into Song entries. The
 * query is reduced to ASCII word characters and put into the endpoint template with the page
 * number. The page is then fetched through jsoup with a random user agent. A row is kept only if
 * neither its name nor its link matches the forbidden lists in Config, and the link is non-empty
 * and starts with "http". Any exception is printed, and the songs collected before it are
 * returned.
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

public class Dilandau {
	private static String endpoint = "http://es.dilandau.eu/descargar-canciones-mp3/{#query}/{#page}.html";
	
	@SuppressLint("DefaultLocale")
	public static ArrayList<Song> search(String searchQuery, int pageNumber){
		ArrayList<Song> results = new ArrayList<Song>();
		
		// A blank or whitespace-only query skips the request and returns an empty list.
		if (searchQuery.trim().length() != 0){
			// NFD splits accented letters into a base letter plus a combining mark, so dropping
			// non-ASCII keeps the base letter; every non-word character then becomes an
			// underscore, e.g. "Café del Mar" becomes "Cafe_del_Mar".
			String s = Normalizer.normalize(searchQuery, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll("\\W", "_");
			
			try {
				Connection jsoupConnection = Jsoup.connect(endpoint.replace("{#query}", s).replace("{#page}", String.valueOf(pageNumber)));
				jsoupConnection.userAgent(WebUtils.getRandomUserAgent());
				jsoupConnection.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				
				Document dom = jsoupConnection.get();

				// Rows marked publi-container are left out of the result rows.
				Elements items = dom.select("table.glist > tbody > tr:not(.publi-container)");

				for (Element item : items){
					Element songNameDOM = item.select("h4").first();
					Element songUrlDOM = item.select("td.actions > a.download-track").first();

					if (songNameDOM == null || songUrlDOM == null)
						continue;

					Song song = new Song();
					song.name = songNameDOM.text().replace(".mp3", "");
					// The link joins the href and url attributes; jsoup returns an empty string
					// for a missing attribute, so a link carried in either one works.
					song.url = songUrlDOM.attr("href") + songUrlDOM.attr("url");

					boolean foundNameForbidden = false;
					boolean foundUrlForbidden = false;

					// Matching is a case-insensitive substring test, and the first hit ends the
					// scan.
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
