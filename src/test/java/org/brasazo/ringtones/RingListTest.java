/*
 * Robolectric tests of the ring lists built on BaseList, together with the helpers the other tests
 * share. loaded waits for rows and a hidden loading view, row builds an adapter row view to click,
 * and preview taps a row's preview button and waits for playback. The tests cover category, emome
 * and search listing, preview downloads with fallback to another server, saving and sending, the
 * play-next, looping and shuffle modes, the player bar across pause and resume, a shake that plays
 * the next row, the new-version prompt, and how a failed call is shown.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.brasazo.ringtones.host.StandIns;
import org.brasazo.ringtones.host.StandInServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RingListTest {

	@Before
	public void setUp() throws Exception {
		StandIns.install();
		StandInServer.rates.clear();
	}

	static BaseList loaded(BaseList screen, int rows) throws Exception {
		// A list counts as loaded only when both hold, so rows that arrive while a page is still
		// loading are not taken as the end.
		Screens.await(() -> screen.listItemAdapter.getCount() >= rows && screen.loadingView.getVisibility() == View.GONE);
		return screen;
	}

	static String name(BaseList screen, int row, String key) {
		// Each adapter item is a HashMap keyed by field names such as "sname" and "singer".
		return (String) ((HashMap<?, ?>) screen.listItemAdapter.getItem(row)).get(key);
	}

	static View row(BaseList screen, int row) {
		// Builds a new row view from the adapter rather than the one on screen; clicks on it reach
		// the listeners that getView binds.
		return screen.listItemAdapter.getView(row, null, screen.list);
	}

	static void preview(BaseList screen, int row) throws Exception {
		row(screen, row).findViewById(R.id.button_preview).performClick();
		// A preview is complete once lastPosition names the row, ready is set and the player is
		// playing.
		Screens.await(() -> screen.lastPosition == row && screen.ready && screen.mediaPlayer.isPlaying());
	}

	static void assertSameFile(String data, File file) throws Exception {
		// Compares the bytes of the file with those of the data file under StandInServer.DATA.
		assertArrayEquals(Files.readAllBytes(StandInServer.DATA.resolve(data)), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aCategoryIsFilledWithCleanedNamesAndEndedByAnEmptyPage() throws Exception {
		BaseList cata = (BaseList) Screens.fromHome(0);
		assertTrue(cata instanceof Cata);
		// A footer count of zero marks the end of the list; by then three rows with cleaned names
		// are present and page holds 1.
		Screens.await(() -> cata.list.getFooterViewsCount() == 0);
		assertEquals(3, cata.listItemAdapter.getCount());
		assertEquals("Morning Bell", name(cata, 0, "sname"));
		assertEquals("Night Call", name(cata, 1, "sname"));
		assertEquals("Old Phone", name(cata, 2, "sname"));
		assertEquals("Wang", name(cata, 2, "singer"));
		assertEquals(1, cata.page);
	}

	@Test
	public void emomeRowsShowTheirCoverInTheRowWebView() throws Exception {
		BaseList emome = loaded((BaseList) Screens.fromHome(1), 2);
		WebView icon = (WebView) row(emome, 0).findViewById(R.id.icon);
		String html = shadowOf(icon).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("http://images.example/photo_cache/e/301.jpg"));
		String plain = shadowOf((WebView) row(emome, 1).findViewById(R.id.icon)).getLastLoadDataWithBaseURL().data;
		// The second row has no cover, so its HTML contains no script.
		assertFalse(plain.contains("<script"));
	}

	@Test
	public void searchListsMatchesAndAnArtistTapSearchesThatSinger() throws Exception {
		Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(RuntimeEnvironment.getApplication(),
				SearchList.class.getName()).putExtra(SearchManager.QUERY, "hit");
		BaseList hits = loaded((BaseList) Screens.start(search), 2);
		assertEquals(2, hits.listItemAdapter.getCount());
		// The title bar shows the search query.
		assertEquals("hit", hits.viewTitle.getText().toString());

		row(hits, 0).findViewById(R.id.artist).performClick();
		Intent singer = shadowOf(hits).peekNextStartedActivityForResult().intent;
		// A tap on the artist starts a new search for "singer:" followed by that row's singer.
		assertEquals("singer:Lin", singer.getStringExtra(SearchManager.QUERY));
		BaseList lin = loaded((BaseList) Screens.next(hits), 2);
		Screens.await(() -> lin.list.getFooterViewsCount() == 0);
		assertEquals(2, lin.listItemAdapter.getCount());
		assertEquals("Morning Bell", name(lin, 0, "sname"));
		assertEquals("Top Hit", name(lin, 1, "sname"));
	}

	@Test
	public void aPreviewPlaysTheDownloadedRingAndFallsBackToTheNextServer() throws Exception {
		BaseList cata = loaded((BaseList) Screens.fromHome(0), 3);
		preview(cata, 0);
		assertSameFile("media/files1/a/101.mp3", cata.tempfile);
		// The first ring downloads from server 0.
		assertEquals(0, cata.downloadServer);
		Screens.await(() -> StandInServer.rates.size() == 1);
		assertEquals("lv1", StandInServer.rates.get(0)[3]);
		// In a rate record, field 2 is the ring id and field 3 is "lv1" for a preview.
		assertEquals("101", StandInServer.rates.get(0)[2]);

		preview(cata, 1);
		// The second ring is not usable on server 0, so the preview moves to server 1 and
		// downloadServer stays 1.
		assertEquals(1, cata.downloadServer);
		assertSameFile("media/cache/b/103.mp3", cata.tempfile);
		assertEquals("Night Call", cata.titleLabel.getText().toString());
	}

	@Test
	public void aSavedPreviewIsPlayedFromTheRingtonesFolderAndSent() throws Exception {
		BaseList cata = loaded((BaseList) Screens.fromHome(0), 3);
		preview(cata, 2);
		cata.saveButton.performClick();
		File saved = new File(PreferenceManager.getDefaultSharedPreferences(cata).getString("ringtones_path", ""),
				"Old Phone.Wang.mid");
		assertSameFile("media/files1/b/104.mid", saved);
		assertEquals(cata.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

		cata.sendButton.performClick();
		Intent chooser = shadowOf(cata).getNextStartedActivity();
		// Send wraps an ACTION_SEND intent in a chooser, with the saved file as EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));

		preview(cata, 2);
		// Previewing a saved ring again plays the saved file and uses no temp file, yet still
		// makes a second rate call.
		assertEquals(saved, cata.file);
		assertNull(cata.tempfile);
		Screens.await(() -> StandInServer.rates.size() == 2);
	}

	@Test
	public void onCompletionPlayNextWithLoopingWrapsToTheFirstRow() throws Exception {
		BaseList cata = loaded((BaseList) Screens.fromHome(0), 3);
		cata.playnextCheckBox.setChecked(true);
		cata.loopingCheckBox.setChecked(true);
		// Turning looping on shows a toast.
		assertEquals(cata.getString(R.string.looping_enabled), ShadowToast.getTextOfLatestToast());
		cata.shuffleCheckBox.setChecked(true);
		// Shuffle clears play-next and looping, and turning either of those back on clears
		// shuffle, so the modes exclude each other.
		assertFalse(cata.playnextCheckBox.isChecked());
		assertFalse(cata.loopingCheckBox.isChecked());
		cata.playnextCheckBox.setChecked(true);
		cata.loopingCheckBox.setChecked(true);
		assertFalse(cata.shuffleCheckBox.isChecked());

		preview(cata, 2);
		shadowOf(cata.mediaPlayer).invokeCompletionListener();
		// With play-next and looping on, completing the last row (2) wraps to row 0.
		Screens.await(() -> cata.lastPosition == 0 && cata.mediaPlayer.isPlaying());
	}

	@Test
	public void thePlayerBarControlsPlaybackAndKeepsItsStateOverPauseAndResume() throws Exception {
		// A controller is used so that the test can drive pause and resume itself.
		ActivityController<Cata> controller = Robolectric.buildActivity(Cata.class,
				new Intent().setClassName(RuntimeEnvironment.getApplication(), Cata.class.getName())).setup();
		BaseList cata = loaded(controller.get(), 3);
		preview(cata, 1);
		cata.playPauseButton.performClick();
		assertFalse(cata.mediaPlayer.isPlaying());
		cata.playPauseButton.performClick();
		assertTrue(cata.mediaPlayer.isPlaying());
		cata.stopButton.performClick();
		assertFalse(cata.mediaPlayer.isPlaying());
		// Stop resets the position label to timeToString(0).
		assertEquals("0:00:00.000", cata.positionLabel.getText().toString());
		cata.minButton.performClick();
		// Minimising hides the player and shows the button that restores it.
		assertEquals(View.GONE, cata.playerView.getVisibility());
		assertEquals(View.VISIBLE, cata.winButton.getVisibility());
		cata.winButton.performClick();
		assertEquals(View.VISIBLE, cata.playerView.getVisibility());
		cata.playPauseButton.performClick();

		controller.pause();
		// Pause removes the pending seek-bar updates, and resume replays the same row.
		assertFalse(cata.handler.hasCallbacks(cata.updatePlaySeekBar));
		controller.resume();
		Screens.await(() -> cata.mediaPlayer.isPlaying());
		assertEquals(1, cata.lastPosition);
		cata.closeButton.performClick();
		assertEquals(View.GONE, cata.titleBar.getVisibility());
		// Close hides the title bar and stops playback; a later pause and resume keeps it stopped
		// but enables play again.
		assertFalse(cata.mediaPlayer.isPlaying());
		controller.pause().resume();
		Screens.await(() -> cata.playPauseButton.isEnabled());
		assertFalse(cata.mediaPlayer.isPlaying());

		cata.playPauseButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		cata.playPauseButton.performClick();
		// After 5 s of play and a pause, the media info now reports zero duration, so after resume
		// the seek bar reads 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
		controller.pause().resume();
		Screens.await(() -> cata.playPauseButton.isEnabled());
		assertEquals(0, cata.playSeekBar.getProgress());
	}

	@Test
	public void aRisingShakePlaysTheNextRow() throws Exception {
		BaseList cata = loaded((BaseList) Screens.fromHome(0), 3);
		preview(cata, 0);
		SensorManager sensors = (SensorManager) cata.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		float g = SensorManager.GRAVITY_EARTH;
		// Readings of g, g and then 1.2 g do not count as a shake, so the row stays 0; the jump to
		// 2 g does count and moves playback to row 1.
		for (float z : new float[] { g, g, 1.2f * g }) {
			shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, 3, 0, new float[] { 0, 0, z }));
		}
		assertEquals(0, cata.lastPosition);
		shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(accelerometer, 3, 0, new float[] { 0, 0, 2 * g }));
		Screens.await(() -> cata.lastPosition == 1 && cata.mediaPlayer.isPlaying());
	}

	private static AlertDialog newVersionPrompt() {
		// The prompt is recognised by the new version number in its message.
		return Screens.showing(message -> message.contains("1.1"));
	}

	@Test
	public void aNewerVersionIsOfferedUntilNeverIsChosen() throws Exception {
		Screens.fromHome(1);
		Screens.await(() -> newVersionPrompt() != null);
		// Neutral is the never choice: it stores auto_update as false, so the later Cata screen
		// shows no prompt.
		newVersionPrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Screens.await(() -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("auto_update", true));

		BaseList cata = loaded((BaseList) Screens.fromHome(0), 3);
		assertNull(newVersionPrompt());
		assertNotNull(cata);
	}

	@Test
	public void okOnTheNewVersionPromptWithoutAMarketOpensTheUpdateOverHttps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With activity checking on, only the browser is registered and it handles http and https,
		// so OK without a market opens the update address over https.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		Activity emome = Screens.fromHome(1);
		Screens.await(() -> newVersionPrompt() != null);
		newVersionPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https", shadowOf(emome).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void aFailedCallShowsTheServerErrorAndHidesTheLoadingRow() throws Exception {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Cata.class.getName())
				.putExtra("big_index", 9).putExtra("title", "none");
		BaseList cata = (BaseList) Screens.start(intent);
		Screens.await(() -> cata.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, cata.loadingView.getVisibility());
		assertEquals(View.GONE, cata.progressBar.getVisibility());
		// The failure shows the server_error toast, hides both the loading row and the progress
		// bar, and adds no rows.
		assertEquals(0, cata.listItemAdapter.getCount());
	}
}
