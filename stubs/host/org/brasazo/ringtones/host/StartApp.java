// The host's part of starting the app, which a phone's launcher would do: Robolectric creates the
// launcher activity from the manifest, follows each screen that it hands over to, and this prints
// what the screen shows. Run it with the README's start command.
package org.brasazo.ringtones.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.brasazo.ringtones.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// A screen that hands over finishes at once; the host then starts the one it asked for.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		return activity.isFinishing() && next != null ? start(shadowOf(activity).getNextStartedActivity()) : activity;
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": "
				+ ((TextView) screen.findViewById(R.id.view_title)).getText());
		ListAdapter rows = ((ListView) screen.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			System.out.println("  " + i + ". " + (row instanceof CharSequence ? row : String.valueOf(row)));
		}
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		print(start(launch));
	}
}
