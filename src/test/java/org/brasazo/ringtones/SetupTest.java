/*
 * Robolectric tests of the Setup screen: each test writes a small file under the external storage
 * ringtones folder, opens Setup on it with a VIEW intent through Screens.start, then drives its
 * views and dialogs. Results are checked against the media store through the content resolver,
 * against RingtoneManager's default URIs, and against the files on disk. The helpers row and known
 * read and seed media store rows by their _data path. click and rename wait on the main looper
 * until a dialog closes, so assertions run only after its work has finished.
 */
package org.brasazo.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.widget.EditText;
import android.widget.TextView;

import org.brasazo.ringtones.host.StandIns;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIns.install();
	}

	static String text(Setup setup, int id) {
		return ((TextView) setup.findViewById(id)).getText().toString();
	}

	private static File audio(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "ringtones/" + name);
		file.getParentFile().mkdirs();
		// Four bytes are enough for these tests, which take title and artist from the file name or
		// from a seeded row rather than from tags.
		Files.write(file.toPath(), new byte[] { 'I', 'D', '3', 0 });
		return file;
	}

	private Setup open(File file) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(app, Setup.class.getName())
				.setDataAndType(Uri.fromFile(file), "audio/mpeg");
		return (Setup) Screens.start(intent);
	}

	/** The media store row of file: its _id and the given column, or null when there is none. */
	private String[] row(File file, String column) {
		try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID, column },
				Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
			// Null means no row has this path; the delete test relies on that to prove a row was
			// removed.
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		}
	}

	private Uri known(File file) {
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getAbsolutePath());
		values.put(Media.TITLE, "Known");
		values.put(Media.ARTIST, "Someone");
		values.put(Media.MIME_TYPE, "audio/mpeg");
		values.put(Media.IS_NOTIFICATION, true);
		values.put(Media.IS_ALARM, true);
		return app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		// The button's work can finish later on the main looper; Screens.await idles the looper
		// until the dialog closes, and throws "timed out" after ten seconds.
		Screens.await(() -> !dialog.isShowing());
	}

	private static void rename(Setup setup, File renamed) throws Exception {
		setup.findViewById(R.id.button_rename).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(renamed.getAbsolutePath());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void setAsOpensSetupOnTheSavedPreview() throws Exception {
		// Row 0 of the home screen opens a list; previewing item 0 saves it, and Set As then
		// starts Setup on the saved file, named title.singer.mp3 ("Morning Bell.Lin.mp3"), which
		// Setup splits back into title and artist.
		BaseList cata = RingListTest.loaded((BaseList) Screens.fromHome(0), 3);
		RingListTest.preview(cata, 0);
		cata.setasButton.performClick();
		Intent intent = shadowOf(cata).getNextStartedActivity();
		assertEquals(new File(cata.getRingtonesPath(null), "Morning Bell.Lin.mp3").getAbsolutePath(),
				intent.getData().getPath());
		Setup setup = (Setup) Screens.start(intent);
		assertEquals("Morning Bell", text(setup, R.id.title));
		assertEquals("Lin", text(setup, R.id.artist));
		assertEquals("audio/mpeg", text(setup, R.id.mime_type));
	}

	@Test
	public void okOnANewFileInsertsItsRowAndSetsTheDefaultRingtone() throws Exception {
		File file = audio("Sea.Wind.Chen.mp3");
		Setup setup = open(file);
		// The name is split at its last dot before the extension: "Sea.Wind.Chen.mp3" gives the
		// title "Sea.Wind" and the artist "Chen".
		assertEquals("Sea.Wind", text(setup, R.id.title));
		assertEquals("Chen", text(setup, R.id.artist));
		assertEquals(app.getString(R.string.is_not_ringtone), text(setup, R.id.is_ringtone));
		// Each click steps the button to its next state; from is_not_ringtone, two clicks reach
		// default_ringtone, which on OK both flags the row and makes it the phone's default.
		setup.findViewById(R.id.is_ringtone).performClick();
		setup.findViewById(R.id.is_ringtone).performClick();
		assertEquals(app.getString(R.string.default_ringtone), text(setup, R.id.is_ringtone));
		setup.findViewById(R.id.is_music).performClick();
		setup.findViewById(R.id.button_ok).performClick();

		assertEquals(app.getString(R.string.setup_success), ShadowToast.getTextOfLatestToast());
		assertTrue(setup.isFinishing());
		String[] row = row(file, Media.IS_RINGTONE);
		assertEquals("1", row[1]);
		assertEquals("1", row(file, Media.IS_MUSIC)[1]);
		assertEquals("Sea.Wind", row(file, Media.TITLE)[1]);
		// The default is the row's item URI, the external content URI with the row's _id appended.
		assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, Long.parseLong(row[0])),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aKnownFileShowsTheStatesOfItsRowAndTheDefaultsAndOkUpdatesIt() throws Exception {
		File file = audio("known.mp3");
		Uri uri = known(file);
		// Making the row the default alarm beforehand is what makes Setup show default_alarm, not
		// merely an alarm, for is_alarm.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, uri);
		Setup setup = open(file);
		assertEquals("Known", text(setup, R.id.title));
		assertEquals(app.getString(R.string.is_not_ringtone), text(setup, R.id.is_ringtone));
		assertEquals(app.getString(R.string.is_notification), text(setup, R.id.is_notification));
		assertEquals(app.getString(R.string.default_alarm), text(setup, R.id.is_alarm));
		assertEquals(app.getString(R.string.is_not_music), text(setup, R.id.is_music));

		((EditText) setup.findViewById(R.id.title)).setText("Known again");
		// One click from is_notification makes it the default notification, as the last assertion
		// checks.
		setup.findViewById(R.id.is_notification).performClick();
		setup.findViewById(R.id.button_ok).performClick();
		// The same _id shows OK updated the seeded row rather than inserting another.
		assertEquals(uri.getLastPathSegment(), row(file, Media.TITLE)[0]);
		assertEquals("Known again", row(file, Media.TITLE)[1]);
		assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void renameMovesTheFileAndRecordsTheNewPath() throws Exception {
		File file = audio("old.mp3");
		File renamed = new File(file.getParentFile(), "new.mp3");
		Setup setup = open(file);
		rename(setup, renamed);

		assertFalse(file.exists());
		assertTrue(renamed.exists());
		assertEquals(renamed.getAbsolutePath(), text(setup, R.id.filename));
		// The row now filed under the new path keeps the title taken from the old name.
		assertEquals("old", row(renamed, Media.TITLE)[1]);
	}

	@Test
	public void okAfterARenameWritesTheStatesToTheRowTheRenameInserted() throws Exception {
		File file = audio("first.mp3");
		File renamed = new File(file.getParentFile(), "second.mp3");
		Setup setup = open(file);
		rename(setup, renamed);
		setup.findViewById(R.id.is_ringtone).performClick();
		setup.findViewById(R.id.is_ringtone).performClick();
		setup.findViewById(R.id.button_ok).performClick();

		// The states must land on the row for the renamed path; looking up the old path would find
		// nothing.
		String[] row = row(renamed, Media.IS_RINGTONE);
		assertEquals("1", row[1]);
		assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, Long.parseLong(row[0])),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aMoveBetweenTheSdcardFoldersIsPlayedFromTheNewPathAndAFailedOneKeepsThePath() throws Exception {
		// The file lands at ringtones/sdcard/music/Song.mp3, and Setup is expected to move it to
		// ringtones/sdcard/ringtones/Song.mp3 as soon as it opens.
		File song = audio("sdcard/music/Song.mp3");
		File moved = new File(song.getParentFile().getParentFile(), "ringtones/Song.mp3");
		moved.getParentFile().mkdirs();
		Setup setup = open(song);
		assertTrue(moved.exists());
		assertEquals(moved.getAbsolutePath(), text(setup, R.id.filename));
		// The private MediaPlayer field shows the preview plays from the moved path, not from the
		// path in the intent.
		MediaPlayer player = ReflectionHelpers.getField(setup, "mp");
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(moved)), shadowOf(player).getDataSource());

		File ring = audio("phone/sdcard/ringtones/Ring.mp3");
		setup = open(ring);
		setup.findViewById(R.id.is_music).performClick();
		// This file stays at its own path, yet OK still succeeds and writes is_music to the row
		// for that path.
		assertEquals(ring.getAbsolutePath(), text(setup, R.id.filename));
		setup.findViewById(R.id.button_ok).performClick();
		assertEquals(app.getString(R.string.setup_success), ShadowToast.getTextOfLatestToast());
		assertEquals("1", row(ring, Media.IS_MUSIC)[1]);
	}

	@Test
	public void deleteWithYesRemovesFileAndRowAndWithNoOnlyTheRow() throws Exception {
		File yes = audio("yes.mp3");
		known(yes);
		Setup setup = open(yes);
		setup.findViewById(R.id.button_delete).performClick();
		// The positive button deletes both the file and its row, and Setup finishes.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(yes.exists());
		assertEquals(null, row(yes, Media.TITLE));
		assertTrue(setup.isFinishing());

		File no = audio("no.mp3");
		known(no);
		setup = open(no);
		setup.findViewById(R.id.button_delete).performClick();
		// The neutral button removes only the row; the file stays on disk.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(no.exists());
		assertEquals(null, row(no, Media.TITLE));
	}
}
