package org.brasazo.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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

	/** The home screen as a user sees it, after any hand-over. */
	static Activity home() throws Exception {
		Activity home = launch();
		return home.isFinishing() ? next(home) : home;
	}

	/** The screen that a row of the home screen opens. */
	static Activity fromHome(int row) throws Exception {
		Activity home = home();
		((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
		return next(home);
	}

	/** The alert that is showing with a message that message accepts, or null. */
	static AlertDialog showing(Predicate<String> message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && message.test(shadowOf((AlertDialog) dialog).getMessage().toString())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Runs the main looper until condition holds, as replies come in from other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
