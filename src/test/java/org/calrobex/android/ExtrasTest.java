/*
 * Checks a search provider against the server that TestSupport starts, and checks the text helpers
 * in Utils with worked inputs.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.calrobex.android.Extras.Song;
import org.calrobex.android.Extras.Utils;
import org.calrobex.android.Providers.Zvukoff;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
	@Test
	public void zvukoffFindsSongsWithFullUrls() throws Exception {
		TestSupport.startServer(1);
		// The provider must turn the result into a full URL, with spaces encoded as %20.
		ArrayList<Song> songs = Zvukoff.search("Love Song", 1);

		assertEquals(1, songs.size());
		assertEquals("The Night Owls - Love Song", songs.get(0).name);
		assertEquals("http://zvukoff.ru/songs/The%20Night%20Owls%20-%20Love%20Song.mp3", songs.get(0).url);
	}

	@Test
	public void textHelpers() {
		assertEquals(Integer.valueOf(42), Utils.tryParseInt("42"));
		assertNull(Utils.tryParseInt("cuarenta"));
		assertEquals("http://a/b.mp3", Utils.search("<a href=\"http://a/b.mp3\">x</a>", "href=\"", "\""));
		// When the start marker is absent, search returns the whole input unchanged.
		assertEquals("<b>x</b>", Utils.search("<b>x</b>", "href=\"", "\""));
		// Only the first two words are kept and "..." is added; "a" has fewer words than the
		// limit, so it comes back without the dots.
		assertEquals("a b...", Utils.getExcerpt("a b c", 2));
		assertEquals("a", Utils.getExcerpt("a", 2));
		// With false the unit is 1024, so 1536 gives 1.5 KiB; with true it is 1000, so 4200000
		// gives 4.2 MB and 999 stays in bytes.
		assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
		assertEquals("4.2 MB", Utils.humanReadableByteCount(4200000, true));
		assertEquals("999 B", Utils.humanReadableByteCount(999, true));
	}
}
