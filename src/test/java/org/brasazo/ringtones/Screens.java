package org.brasazo.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts screens the way the phone would: the launcher from the manifest, and any other screen
 * from the intent that the screen before it started.
 */
final class Screens {
	private Screens() {
	}

	static void setLang(String lang) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("lang", lang).commit();
	}

	static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.brasazo.ringtones");
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that from started last, started in turn. */
	static Activity next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}
}
