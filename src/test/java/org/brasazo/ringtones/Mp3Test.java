/*
 * Robolectric tests of the Mp3 screens opened from home rows 2 to 5. categories waits until a
 * type's category list holds the expected count. open taps a category and returns the song list it
 * starts. The tests check the list class chosen for each type, that the download button is hidden
 * on song rows, that a song preview is played and then saved to the music folder, and that the
 * radio list shows cover, album and station playback.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.brasazo.ringtones.host.StandIns;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp3Test {

	@Before
	public void setUp() throws Exception {
		StandIns.install();
	}

	/** The categories that a home row opens, once loaded. */
	private static ListView categories(int homeRow, int count) throws Exception {
		Activity mp3 = Screens.fromHome(homeRow);
		assertTrue(mp3 instanceof Mp3);
		ListView list = (ListView) mp3.findViewById(R.id.list);
		// Footer views are subtracted so that a loading row is not counted as a category.
		Screens.await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == count);
		return list;
	}

	private static BaseList open(ListView categories, int row) throws Exception {
		categories.performItemClick(null, row, row);
		Activity mp3 = (Activity) categories.getContext();
		// Category taps also use request code 886, so an exit passes back through Mp3.
		assertEquals(886, shadowOf(mp3).peekNextStartedActivityForResult().requestCode);
		return (BaseList) Screens.next(mp3);
	}

	@Test
	public void eachTypeListsItsCategoriesAndOpensTheSongListOfOne() throws Exception {
		ListView baidu = categories(2, 2);
		assertEquals("Classics", ((java.util.Map<?, ?>) baidu.getAdapter().getItem(1)).get("name"));
		BaseList classics = RingListTest.loaded(open(baidu, 1), 1);
		assertTrue(classics instanceof BaiduMp3List);
		assertEquals("Old Road", RingListTest.name(classics, 0, "sname"));
		// Songs offer preview and save but no download button.
		assertEquals(View.GONE, RingListTest.row(classics, 0).findViewById(R.id.button_download).getVisibility());

		// Types "google" and "soso" get their own list classes while sharing BaiduMp3List's
		// lookup.
		assertTrue(open(categories(4, 2), 0) instanceof GoogleMp3List);
		BaseList soso = RingListTest.loaded(open(categories(5, 2), 1), 1);
		assertTrue(soso instanceof SosoMp3List);
		assertEquals("Moon River", RingListTest.name(soso, 0, "sname"));
	}

	@Test
	public void aSongPreviewIsLookedUpPlayedFromTheFirstUsableCandidateAndSaved() throws Exception {
		BaseList pop = RingListTest.loaded(open(categories(2, 2), 0), 2);
		RingListTest.preview(pop, 0);
		// The preview file is named song name, a dot, singer, then .mp3, and holds the bytes of
		// the first usable candidate.
		assertEquals("Moon River.Lin.mp3", pop.tempfile.getName());
		RingListTest.assertSameFile("songs/moon-river.mp3", pop.tempfile);

		pop.saveButton.performClick();
		File saved = new File(PreferenceManager.getDefaultSharedPreferences(pop).getString("music_path", ""),
				"Moon River.Lin.mp3");
		// Save copies the previewed bytes into the music_path folder under the same name.
		RingListTest.assertSameFile("songs/moon-river.mp3", saved);
	}

	@Test
	public void theRadioListShowsCoverAndAlbumAndPlaysAStation() throws Exception {
		// Home row 3 (id 99) lists one category, which opens BaiduRadioList.
		BaseList radio = RingListTest.loaded(open(categories(3, 1), 0), 2);
		assertTrue(radio instanceof BaiduRadioList);
		View row = RingListTest.row(radio, 0);
		assertEquals("Morning", ((TextView) row.findViewById(R.id.album)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.button_download).getVisibility());
		// The cover address reaches the row through the HTML loaded into its icon WebView.
		String html = shadowOf((WebView) row.findViewById(R.id.icon)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("http://images.example/radio/1.jpg"));
		RingListTest.preview(radio, 0);
		RingListTest.assertSameFile("songs/radio-one.mp3", radio.tempfile);
	}
}
