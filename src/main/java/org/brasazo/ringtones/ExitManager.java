package org.brasazo.ringtones;

import android.app.Activity;

/**
 * Passes an exit down the stack: a child that returns 886 to a screen that started it with request
 * code 886 closes that screen with the same result, and so on down to the first screen.
 */
public class ExitManager {
	public static final int EXIT = 886;

	public static void finish(Activity activity, int requestCode, int resultCode) {
		if (requestCode == EXIT && resultCode == EXIT) {
			activity.setResult(EXIT);
			activity.finish();
		}
	}
}
