// The host's part of starting the app, which a phone's launcher would do: Robolectric creates the
// launcher activity from the manifest, follows each screen that it hands over to, and this prints
// what the screen shows. With -Drow=N it also opens that row of the home screen, waits for the
// stand-in server's reply and prints the rows that load. Run it with the README's start command.
package org.brasazo.ringtones.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.brasazo.ringtones.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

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
		ListView list = (ListView) screen.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount() - list.getFooterViewsCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) row;
				row = map.containsKey("name") ? map.get("name") : map.get("sname") + " - " + map.get("singer");
			}
			System.out.println("  " + i + ". " + row);
		}
	}

	/** Lets the replies from the stand-in server in until the screen's loading indicator goes. */
	private static void awaitRows(Activity screen) throws InterruptedException {
		View progress = screen.findViewById(R.id.progress_bar);
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		StandIns.install();
		Activity home = start(launch);
		print(home);
		String row = System.getProperty("row");
		if (row != null) {
			int n = Integer.parseInt(row);
			((ListView) home.findViewById(R.id.list)).performItemClick(null, n, n);
			Activity screen = start(shadowOf(home).getNextStartedActivity());
			awaitRows(screen);
			print(screen);
		}
	}
}
