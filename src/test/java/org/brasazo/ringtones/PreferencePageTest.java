/*
 * Robolectric tests of PreferencePage, opened from the home options menu with lang "cn". The first
 * test checks that choosing tw saves it, finishes the page and reloads it in the tw wording. The
 * second drives the preload dialog's NumberPicker and checks that only a confirmed value is stored
 * and that stored values stay within 0 to 9.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencePageTest {

	private static PreferencePage openFromTheMenu() throws Exception {
		Screens.setLang("cn");
		Main home = (Main) Screens.launch();
		// The Menu.FIRST item is the one that opens PreferencePage.
		MenuItem setting = new RoboMenuItem(android.view.Menu.FIRST);
		home.onOptionsItemSelected(setting);
		return (PreferencePage) Screens.next(home);
	}

	@Test
	public void choosingALanguageSavesItAndReloadsTheScreenInIt() throws Exception {
		PreferencePage page = openFromTheMenu();
		assertEquals("系统语言", page.findPreference("lang_default").getTitle().toString());

		Preference tw = page.findPreference("lang_tw");
		// The click is handled (returns true), "tw" is saved, and the page finishes so that a new
		// instance starts.
		assertTrue(page.onPreferenceTreeClick(page.getPreferenceScreen(), tw));
		assertEquals("tw", PreferenceManager.getDefaultSharedPreferences(page).getString("lang", ""));
		assertTrue(page.isFinishing());
		PreferencePage reloaded = (PreferencePage) Screens.next(page);
		assertEquals("系統語言", reloaded.findPreference("lang_default").getTitle().toString());
	}

	private static AlertDialog openPreload(PreferencePage page) {
		ListView list = page.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The preference is found by identity among the adapter items, and its list position
			// is then clicked.
			if (adapter.getItem(i) == page.findPreference("preload")) {
				list.performItemClick(null, i, i);
			}
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void thePreloadPickerKeepsAConfirmedValueAndDropsACancelledOne() throws Exception {
		PreferencePage page = openFromTheMenu();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(page);

		AlertDialog dialog = openPreload(page);
		dialog.findViewById(R.id.increment).performClick();
		dialog.findViewById(R.id.increment).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's click handling finish before the stored value
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Starting from 0, two increments confirmed with OK store 2.
		assertEquals(2, sp.getInt("preload", -1));

		dialog = openPreload(page);
		dialog.findViewById(R.id.decrement).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancel drops the decrement, so 2 stays stored.
		assertEquals(2, sp.getInt("preload", -1));

		dialog = openPreload(page);
		for (int i = 0; i < 12; i++) {
			dialog.findViewById(R.id.increment).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Twelve increments are held at 9 by NumberPicker's range.
		assertEquals(9, sp.getInt("preload", -1));

		dialog = openPreload(page);
		((EditText) dialog.findViewById(R.id.numberpicker_input)).setText("12");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A typed 12 is read back through getCurrent as 9, so 9 is stored.
		assertEquals(9, sp.getInt("preload", -1));
	}
}
