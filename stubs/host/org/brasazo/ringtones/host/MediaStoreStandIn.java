// Stand-in for the phone's media store: a ContentProvider for the authority "media" over SQLite,
// holding the MediaStore.Audio rows (external and internal volumes) with the columns that Setup
// uses. getType answers a row's mime type and openFile its file, as RingtoneManager needs when it
// sets a default. StandIns registers it.
package org.brasazo.ringtones.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI("media", "*/audio/media", AUDIO);
		URIS.addURI("media", "*/audio/media/#", AUDIO_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name makes SQLiteOpenHelper keep the database in memory, so rows last only as
		// long as this provider instance, unlike the phone's media store, which keeps them on
		// disk.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, "
						+ "_data TEXT, title TEXT, title_key TEXT, artist TEXT, mime_type TEXT, "
						+ "is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER, "
						+ "_size INTEGER, duration INTEGER, _display_name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The rows that uri names (its volume, and its row for an item uri) and selection selects. */
	private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		String where = "volume=?";
		args.add(uri.getPathSegments().get(0));
		if (match == AUDIO_ID) {
			where += " AND _id=?";
			args.add(uri.getLastPathSegment());
		}
		if (selection != null) {
			where += " AND (" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		return helper.getReadableDatabase().query("audio", projection, where, args.toArray(new String[0]), null,
				null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URIS.match(uri) != AUDIO) {
			throw new IllegalArgumentException("cannot insert into " + uri);
		}
		ContentValues row = new ContentValues(values);
		row.put("volume", uri.getPathSegments().get(0));
		// title_key gets the title unchanged, where the phone's media store stores a collation key
		// computed from the title.
		row.put(Media.TITLE_KEY, values.getAsString(Media.TITLE));
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow("audio", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		ContentValues row = new ContentValues(values);
		if (values.containsKey(Media.TITLE)) {
			row.put(Media.TITLE_KEY, values.getAsString(Media.TITLE));
		}
		return helper.getWritableDatabase().update("audio", row, where, args.toArray(new String[0]));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		return helper.getWritableDatabase().delete("audio", where, args.toArray(new String[0]));
	}

	/** One column of the row that an item uri names, or null. */
	private String column(Uri uri, String column) {
		if (URIS.match(uri) != AUDIO_ID) {
			return null;
		}
		try (Cursor c = query(uri, new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return URIS.match(uri) == AUDIO ? "vnd.android.cursor.dir/audio" : column(uri, Media.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String data = column(uri, Media.DATA);
		if (data == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}
}
