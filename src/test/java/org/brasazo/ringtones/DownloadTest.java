/*
 * Robolectric tests of the ring download path from the first home row. Before each test
 * StandIns.install runs and the rate records are cleared. The download helper clicks the download
 * button of the first ring, then checks the file in the music folder and the single rate call it
 * makes. The tests cover three cases: the notification opening Setup, ringtone_setting opening
 * Setup directly, and the install prompt that appears when the download service package is gone
 * and stays hidden once never is chosen.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.brasazo.ringtones.host.DownloadServiceStandIn;
import org.brasazo.ringtones.host.StandIns;
import org.brasazo.ringtones.host.StandInServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIns.install();
		// Cleared so that a rate count of one refers only to this test's own download.
		StandInServer.rates.clear();
	}

	/** Downloads the first ring of the first category and answers the file it goes to. */
	private File download() throws Exception {
		// Home row 0 opens Cata, which must show its three rows before a row can be clicked.
		RingtonesBaseList cata = (RingtonesBaseList) RingListTest.loaded((BaseList) Screens.fromHome(0), 3);
		// The download button needs the bound service, so the click waits for it.
		Screens.await(() -> cata.downloadService != null);
		RingListTest.row(cata, 0).findViewById(R.id.button_download).performClick();
		// The file name is song name, a dot, singer, then the extension.
		File file = new File(PreferenceManager.getDefaultSharedPreferences(app).getString("music_path", ""),
				"Morning Bell.Lin.mp3");
		Screens.await(() -> file.exists() && StandInServer.rates.size() == 1);
		// Field 3 of a rate record is "lv2" for a download.
		assertEquals("lv2", StandInServer.rates.get(0)[3]);
		return file;
	}

	@Test
	public void aDownloadLandsInTheMusicFolderAndItsNotificationOpensSetup() throws Exception {
		File file = download();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Screens.await(() -> shadowOf(notifications).size() == 1);
		RingListTest.assertSameFile("media/files1/a/101.mp3", file);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		Intent setup = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Setup.class.getName(), setup.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), setup.getData());
		assertEquals("audio/mpeg", setup.getType());
		// Without ringtone_setting the download starts no screen itself; Setup is reached only
		// through the notification's intent.
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void withRingtoneSettingOnTheDownloadOpensSetup() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ringtone_setting", true).commit();
		File file = download();
		Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), intent.getData());
		Setup setup = (Setup) Screens.start(intent);
		// Setup's title shows the song name alone, without the singer part of the file name.
		assertEquals("Morning Bell", SetupTest.text(setup, R.id.title));
	}

	private AlertDialog installPrompt() {
		return Screens.showing(app.getString(R.string.prompt_install_download_service)::equals);
	}

	@Test
	public void withoutTheServiceAnInstallPromptShowsUntilNeverIsChosen() throws Exception {
		// Removing the package makes the download service unavailable to the list.
		shadowOf(app.getPackageManager()).deletePackage(DownloadServiceStandIn.PACKAGE);
		RingtonesBaseList cata = (RingtonesBaseList) RingListTest.loaded((BaseList) Screens.fromHome(0), 3);
		assertTrue(installPrompt() != null);
		// The neutral button is the never choice, which stores download_service as false.
		installPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("download_service", true));

		RingListTest.row(cata, 0).findViewById(R.id.button_download).performClick();
		// Opening a second list after never was chosen must not show the prompt again, and the
		// earlier tap bound no service.
		RingListTest.loaded((BaseList) Screens.fromHome(1), 2);
		assertNull(installPrompt());
		assertNull(cata.downloadService);
	}
}
