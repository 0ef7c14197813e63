/*
 * Checks three App helpers on fixed inputs: filterString trims separator characters and empty
 * bracket or quote pairs from both ends while keeping inner ones, timeToString formats
 * h:mm:ss.mmm, and getRingUrl picks a host by server number.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void filterStringStripsSeparatorsAndEmptyPairsFromBothEnds() {
		assertEquals("Song", App.filterString(" _-Song.- "));
		assertEquals("Song (live)", App.filterString("[]Song (live)()"));
		assertEquals("Song", App.filterString("(-)[_] Song \" \""));
		assertEquals("", App.filterString("-_./"));
		assertEquals("a-b", App.filterString("a-b"));
	}

	@Test
	public void timeToStringFormatsHoursMinutesSecondsAndMillis() {
		assertEquals("0:00:00.000", App.timeToString(0));
		// 3723004 ms is 3600000 + 120000 + 3000 + 4, which gives 1 h, 2 min, 3 s and 4 ms.
		assertEquals("1:02:03.004", App.timeToString(3723004));
		// 90059999 ms is 25 h + 59 s + 999 ms; hours are not wrapped at 24.
		assertEquals("25:00:59.999", App.timeToString(90059999));
	}

	@Test
	public void getRingUrlNamesTheServerDirIdAndType() {
		assertEquals("http://cache.media-host.example/photo_cache/a/42.mid", App.getRingUrl(1, "a", "42", 1));
		assertEquals("http://hot.media-host.example/photo_cache/b/7.mp3", App.getRingUrl(2, "b", "7"));
		// A trailing 1 gives .mid and 0 gives .mp3; the three-argument form gives .mp3.
		assertEquals("http://files1.media-host.example/photo_cache/b/7.mp3", App.getRingUrl(0, "b", "7", 0));
	}
}
