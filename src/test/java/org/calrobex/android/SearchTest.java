/*
 * Robolectric tests that drive PrincipalActivity's search through TestSupport, against a local web
 * server process started before each test. Each test types a query into the search box and presses
 * the search action. It then runs the main looper until the loading spinner is gone and checks the
 * results list, the start layout and the latest toast. The tests cover rows from several hosts, a
 * query with no rows, a blank query, paging on scroll, and a second search started before the
 * first has ended.
 */
package org.calrobex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ares.musica.android.R;

import java.util.HashSet;
import java.util.Set;

import org.calrobex.android.Extras.Song;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Before
	public void server() throws Exception {
		// startServer returns at once when its server process is alive and already offering
		// version 1, so tests after the first reuse the same process.
		TestSupport.startServer(1);
	}

	@Test
	public void searchFillsTheListFromEveryProvider() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		ListView list = TestSupport.search(activity, "love song");

		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutAppStart).getVisibility());
		Set<String> hosts = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Song song = (Song) list.getAdapter().getItem(i);
			assertEquals("The Night Owls - Love Song", song.name);
			hosts.add(song.url.split("/")[2]);
		}
		// Set equality means each of these seven hosts gave at least one row and no row came from
		// any other host.
		assertEquals(Set.of("www.xiami.com", "mp3skull.com", "ex.fm", "es.dilandau.eu", "mp3juices.com",
				"api.sonicomusica.com", "www.goear.com"), hosts);
	}

	@Test
	public void forbiddenOrMissingSongsGiveNoResult() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		// every provider finds this one, and the forbidden names leave it out
		ListView list = TestSupport.search(activity, "calamaro");

		assertEquals(0, list.getCount());
		assertEquals(activity.getString(R.string.toast_noresult), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAppStart).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void blankSearchIsIgnored() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		ListView list = TestSupport.search(activity, "   ");

		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAppStart).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// A blank query raises no toast at all, unlike the empty result above.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void scrollingNearTheEndFetchesTheNextPage() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		ListView list = TestSupport.search(activity, "love");
		int firstPage = list.getCount();
		// The count comes from the song list the server searches, so editing that list changes
		// this 47 and the 16 below.
		assertEquals(47, firstPage);

		// Selecting the last row of the first page is what should trigger the fetch of the next
		// page.
		list.setSelection(firstPage - 1);
		View spinner = activity.findViewById(R.id.loadingSpinner);
		// Both conditions are needed: a grown count alone can come before the spinner hides and
		// the page is complete.
		TestSupport.waitFor(() -> list.getCount() > firstPage && spinner.getVisibility() == View.GONE);
		// the providers that page give their second page, the others nothing more
		assertEquals(firstPage + 16, list.getCount());
		assertTrue(((Song) list.getAdapter().getItem(firstPage)).url.contains("www.xiami.com"));
	}

	@Test
	public void aNewSearchWhileOneRunsStartsAtTheFirstPage() throws Exception {
		PrincipalActivity activity = TestSupport.launch();
		EditText box = (EditText) activity.findViewById(R.id.txtSearchInput);
		box.setText("love song");
		// The first search is started but not waited for, so it is still running when the next
		// line starts the second.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = TestSupport.search(activity, "love");
		// the first search's end leaves the page counter and the spinner to the second
		assertEquals(47, list.getCount());
	}
}
