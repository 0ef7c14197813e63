/*
 * Robolectric tests of the home screen. The first test checks the six rows and ads and the extras
 * a row tap starts its screen with. The second checks the one-step hand-over from the "en" home to
 * English. The third checks that only an 886 result from the child closes the home and passes 886
 * on.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static ListView rows(Activity home) {
		return (ListView) home.findViewById(R.id.list);
	}

	@Test
	public void launcherShowsTheHomeRowsAndOpensTheScreenOfARow() throws Exception {
		Screens.setLang("cn");
		Activity home = Screens.launch();
		assertTrue(home instanceof Main);
		assertFalse(home.isFinishing());
		String[] menu = home.getResources().getStringArray(R.array.menu);
		ListView list = rows(home);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(menu[3], list.getAdapter().getItem(3).toString());
		// AdManager adds exactly one child to the ads container.
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.ads_view)).getChildCount());

		list.performItemClick(null, 3, 3);
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// 886 is ExitManager.EXIT, the request code every row tap uses.
		assertEquals(886, started.requestCode);
		assertEquals(Mp3.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("baidu", started.intent.getStringExtra("type"));
		assertEquals(99, started.intent.getIntExtra("id", 0));
		assertEquals(menu[3], started.intent.getStringExtra("title"));

		list.performItemClick(null, 0, 0);
		Intent cata = shadowOf(home).getNextStartedActivity();
		assertEquals(Cata.class.getName(), cata.getComponent().getClassName());
		// Cata is started without "big_index", only with the title extra.
		assertFalse(cata.hasExtra("big_index"));
	}

	@Test
	public void englishHandsOverToTheEnglishHomeOnce() throws Exception {
		Screens.setLang("en");
		Activity home = Screens.launch();
		// With lang "en" the launched Main hands over and finishes at once; English then stays
		// open because it does not hand over again.
		assertTrue(home.isFinishing());
		Activity english = Screens.next(home);
		assertTrue(english instanceof English);
		assertFalse(english.isFinishing());
		assertEquals(6, rows(english).getAdapter().getCount());
		assertTrue(((ViewGroup) english.findViewById(R.id.ads_view)).getChildAt(0)
				instanceof com.admob.android.ads.AdView);
	}

	@Test
	public void anExitFromTheScreenAboveClosesTheHome() throws Exception {
		Screens.setLang("tw");
		Activity home = Screens.launch();
		rows(home).performItemClick(null, 1, 1);
		Intent emome = shadowOf(home).getNextStartedActivityForResult().intent;

		// A cancelled result leaves the home open; only 886 finishes it and sets 886 as its own
		// result so the exit continues down the stack.
		shadowOf(home).receiveResult(emome, Activity.RESULT_CANCELED, null);
		assertFalse(home.isFinishing());
		shadowOf(home).receiveResult(emome, 886, null);
		assertTrue(home.isFinishing());
		assertEquals(886, shadowOf(home).getResultCode());
	}
}
