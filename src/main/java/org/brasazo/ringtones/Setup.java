/*
 * Lets the user view and edit the MediaStore audio entry for the file in the launching intent's
 * data URI, preview the file, and mark it as a ringtone, notification, alarm or music, or make it
 * the system default. On creation the file's row is looked up by path. The form and flag buttons
 * are filled from that row, or from values guessed from the file name. A MediaPlayer on the ring
 * stream is prepared asynchronously, and a handler-posted runnable moves the seek bar once a
 * second while it plays. Saving, renaming and toggling the music flag all rebuild the shared
 * audioInfo values from the form, insert or update the row, then apply any chosen defaults.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Setup extends Activity {

	/**
	 * Columns read back by getAudioInfo. Every one is copied into audioInfo, so _ID and the four
	 * IS_ flags are available to setCheckedStatus and to the update and delete calls.
	 */
	private static final String[] PROJECTION = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_ALARM,
			MediaStore.Audio.Media.IS_MUSIC,
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DISPLAY_NAME 
		};
	
	/**
	 * Created while the activity is constructed on the main thread, so updatePlaySeekBar runs on
	 * that thread and may touch views directly.
	 */
	private Handler handler = new Handler();
	
	private TextView filenameField;
	private EditText titleField;
	private EditText artistField;
	private EditText typeField;
	private Button ringtoneButton;
	private Button notificationButton;
	private Button alarmButton;
	private Button musicButton;
	private Button okButton;
	private Button cancelButton;
	private Button deleteButton;
	private Button renameButton;
	
	private LinearLayout playerView;
	private TextView positionLabel;
	private TextView durationLabel;
	private SeekBar playSeekBar;
	private Button playPauseButton;
	private Button stopButton;
	private CheckBox shuffleCheckBox;
	private CheckBox loopingCheckBox;
	private CheckBox playnextCheckBox;
	private Button sendButton;
	private Button setasButton;
	private Button saveButton;
	
	private EditText renameField;
	
	/**
	 * Becomes null after mediaPlayerError or onDestroy. The seek bar, looping and position-update
	 * code check for null before using it.
	 */
	private MediaPlayer mp;
	
	/**
	 * Null means the file has no MediaStore row yet. Once a row is loaded or inserted, it holds
	 * that row's _ID, which updateAudioInfo and deleteAudioInfo use to target it.
	 */
	private ContentValues audioInfo;
	private Intent intent;
	
	/**
	 * Ringtone, notification and alarm states cycle 0 (not flagged), 1 (flagged), 2 (flagged and
	 * system default). Music only toggles between 0 and 1.
	 */
	private int ringtoneCheckedStatus = 0;
	private int notificationCheckedStatus = 0;
	private int alarmCheckedStatus = 0;
	private int musicCheckedStatus = 0;
	
	private final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		public void onPrepared(MediaPlayer mp) {
			// The controls are enabled only after asynchronous preparation finishes, so play, stop
			// and seeking act on a prepared player.
			setPlayerControlEnabled(true);
		}
	};

	private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// Returns the UI and player to the start, so the next play press starts the track from
			// the beginning instead of from its end.
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
			handler.removeCallbacks(updatePlaySeekBar);
			positionLabel.setText(App.timeToString(0));
			playSeekBar.setProgress(0);
			try {
				mp.seekTo(0);
			} catch (Exception e) {
				mediaPlayerError(e);
			}
		}
	};

	private final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion. stop and reset leave the player idle, so it stays unusable until it is
			// given a new data source.
			setPlayerControlEnabled(false);
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
			handler.removeCallbacks(updatePlaySeekBar);
			positionLabel.setText(App.timeToString(0));
			durationLabel.setText(App.timeToString(0));
			playSeekBar.setProgress(0);
			try {
				mp.stop();
				mp.reset();
			} catch (Exception e) {
				mediaPlayerError(e);
			}
			return true;
		}
	};

	private final OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// Only user drags seek, so the timer's own setProgress calls do not loop back into seekTo.
		// The progress is scaled to milliseconds: with max 100, duration 30000 and progress 25,
		// the position is 25*30000/100 = 7500.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && mp != null) {
				int duration = mp.getDuration();
				int position = progress * duration / seekBar.getMax();
				positionLabel.setText(App.timeToString(position));
				durationLabel.setText(App.timeToString(duration));
				try {
					mp.seekTo(position);
				} catch (Exception e) {
					mediaPlayerError(e);
				}
			}
		}
	};
	
	private final OnClickListener onPlayPauseButtonClickListener = new OnClickListener() {

		public void onClick(View v) {
			try {
				// While playing, the one-second timer is posted. On pause it is removed so the
				// seek bar freezes where playback stopped.
				if (!mp.isPlaying()) {
					mp.start();
					handler.post(updatePlaySeekBar);
					playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				} else {
					handler.removeCallbacks(updatePlaySeekBar);
					mp.pause();
					playPauseButton.setBackgroundResource(R.drawable.btn_play);
				}
			} catch (Exception e) {
				mediaPlayerError(e);
			}
		}
	};
	
	private final OnClickListener onStopButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			handler.removeCallbacks(updatePlaySeekBar);
			positionLabel.setText(App.timeToString(0));
			playSeekBar.setProgress(0);
			try {
				// Pausing and seeking to 0, instead of calling stop, keeps the player prepared, so
				// play can start again without another prepare.
				if (mp.isPlaying())
					mp.pause();
				mp.seekTo(0);
			} catch (Exception e) {
				mediaPlayerError(e);
				return;
			}
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
		}
	};

	/**
	 * Reposts itself every 1000 ms until removed, even while mp is null. A duration of 0 is
	 * special-cased to avoid dividing by zero. Otherwise, position 15000 of 60000 with max 100
	 * gives progress 25.
	 */
	private final Runnable updatePlaySeekBar = new Runnable() {

		public void run() {
			if (mp != null) {
				int position = mp.getCurrentPosition();
				int duration = mp.getDuration();
				int max = playSeekBar.getMax();
				if (duration == 0) {
					playSeekBar.setProgress(0);
				} else {
					positionLabel.setText(App.timeToString(position));
					durationLabel.setText(App.timeToString(duration));
					playSeekBar.setProgress(position * max / duration);
				}
			}
			handler.postDelayed(this, 1000);
		}
	};
	
	private final OnCheckedChangeListener onLoopingCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The change is also reported in a toast. With no player the box still changes, and
			// onPause still saves the new state.
			if (mp != null) {
				mp.setLooping(isChecked);
				Toast.makeText(Setup.this, isChecked ? R.string.looping_enabled : R.string.looping_disabled, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private final OnClickListener onSendButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Shares the file at the shown path, using the MIME type currently in the type
				// field. Any exception while building or starting the chooser only shows a failure
				// toast.
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType(typeField.getText().toString());
				it.putExtra(Intent.EXTRA_TEXT, getText(R.string.send_text));
				it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filenameField.getText().toString())));
				startActivity(Intent.createChooser(it, getText(R.string.send_with)));
			} catch (Exception e) {
				Toast.makeText(Setup.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private final OnClickListener onRingtoneButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each click advances 0 -> 1 -> 2 -> 0. The same cycle is used for the notification
			// and alarm buttons below.
			ringtoneCheckedStatus ++;
			if (ringtoneCheckedStatus > 2)
				ringtoneCheckedStatus = 0;
			setRingtoneButtonStatus();
		}
	};
	
	private final OnClickListener onNotificationButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			notificationCheckedStatus ++;
			if (notificationCheckedStatus > 2)
				notificationCheckedStatus = 0;
			setNotificationButtonStatus();
		}
	};
	
	private final OnClickListener onAlarmButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			alarmCheckedStatus ++;
			if (alarmCheckedStatus > 2)
				alarmCheckedStatus = 0;
			setAlarmButtonStatus();
		}
	};
	
	private final OnClickListener onMusicButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Wraps after 1, so music has no default state. The redraw also moves the file between
			// the music and ringtones folders.
			musicCheckedStatus ++;
			if (musicCheckedStatus > 1)
				musicCheckedStatus = 0;
			setMusicButtonStatus();
		}
	};
	
	private final OnClickListener onOkButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String filename = filenameField.getText().toString();
			File file = new File(filename);
			// A file that vanished after launch has its row removed, if one exists, and the screen
			// closes as a failure.
			if (!file.exists()) {
				deleteAudioInfo();
				Toast.makeText(Setup.this, R.string.setup_failed, Toast.LENGTH_LONG).show();
				finish();
			} else {
				try {
					Uri uri = null;
					// With no known row, a new one is inserted and its id stored. Otherwise the
					// existing row is rewritten from the form. Either way, only the states equal
					// to 2 change system defaults.
					if (audioInfo == null) {
						audioInfo = new ContentValues();
						setAudioInfo();
						uri = insertAudioInfo();
					} else {
						setAudioInfo();
						uri = updateAudioInfo();
					}
					setRingtoneUri(uri);
				} catch (Exception e) {
					Log.e("Cool Ringtones", e.toString());
					Toast.makeText(Setup.this, R.string.setup_failed, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				Toast.makeText(Setup.this, R.string.setup_success, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	
	private final OnClickListener onCancelButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private final OnClickListener onDeleteButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Offers three choices: delete the row and the file, drop only the row and keep the
			// file, or do nothing.
			new AlertDialog.Builder(Setup.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete)
			.setMessage(R.string.delete_file_prompt)
			.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String filename = filenameField.getText().toString();
						File file = new File(filename);
						try {
							// The row is removed before the file. If file.delete then fails, the
							// row is already gone, and the screen stays open after the failure
							// toast.
							deleteAudioInfo();
							if (file.delete()) {
								Toast.makeText(Setup.this, R.string.delete_success, Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(Setup.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Log.e("Cool Ringtones", e.toString());
							Toast.makeText(Setup.this, R.string.delete_failed, Toast.LENGTH_LONG).show();
						}
					}
				}
			)
			.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the MediaStore row is removed. The file stays on disk, and the
						// screen closes with the success message.
						deleteAudioInfo();
						Toast.makeText(Setup.this, R.string.delete_success, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			)
			.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}
			).show();
		}
	};
	
	/**
	 * The new name is a full path, because the field is prefilled with the current full path, and
	 * renameTo moves the file there.
	 */
	private DialogInterface.OnClickListener onRenameOKClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String oldname = filenameField.getText().toString();
			String newname = renameField.getText().toString();
			// renameField is one view reused by every rename dialog. It is detached here so the
			// next setView can attach it again, since a view can have only one parent.
			ViewGroup vg = (ViewGroup)renameField.getParent();
			vg.removeView(renameField);
			File file = new File(oldname);
			File newfile = new File(newname);
			try {
				// On failure the shown path stays unchanged, and the row is not touched.
				if (!file.renameTo(newfile)) {
					Toast.makeText(Setup.this, R.string.rename_failed, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Log.e("Cool Ringtones", e.toString());
				Toast.makeText(Setup.this, R.string.rename_failed, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(Setup.this, R.string.rename_success, Toast.LENGTH_LONG).show();
			filenameField.setText(newname);
			
			// After a successful rename, the row is written with the new DATA path. An exception
			// here is only logged, because the rename has already succeeded.
			try {
				Uri uri = null;
				if (audioInfo == null) {
					audioInfo = new ContentValues();
					setAudioInfo();
					uri = insertAudioInfo();
				} else {
					setAudioInfo();
					uri = updateAudioInfo();
				}
				setRingtoneUri(uri);
			} catch (Exception e) {
				Log.e("Cool Ringtones", e.toString());
			}
		}
	};
	
	/**
	 * Detaches the shared field, as in the OK handler, so the next rename dialog can use it.
	 */
	private DialogInterface.OnClickListener onRenameCancelClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ViewGroup vg = (ViewGroup)renameField.getParent();
			vg.removeView(renameField);
		}
	};
	
	private final OnClickListener onRenameButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Prefills the field with the current full path so the user can edit it in place.
			String filename = filenameField.getText().toString();
			renameField.setText(filename);
			new AlertDialog.Builder(Setup.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.newname)
			.setView(renameField)
			.setPositiveButton(R.string.ok, onRenameOKClickListener)
			.setNegativeButton(R.string.cancel, onRenameCancelClickListener)
			.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Ends the whole process if there is no data URI or no file at its path. The rest of the
		// screen assumes both exist.
		if (getIntent() == null || getIntent().getData() == null || !new File(getIntent().getData().getPath()).exists()) {
			System.exit(0);
		}
		App.updateLanguage(this);
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the ring stream, which is the stream the preview
		// player uses.
		this.setVolumeControlStream(AudioManager.STREAM_RING);
		setContentView(R.layout.setup);
		findViews();
		initViews();
		addListener();
		
		AdManager.setAdViews(this);
	}
	
	@Override
	protected void onResume() {
		// The looping choice is kept in a private preferences file named after the package. If
		// setChecked changes the box, it also fires the looping listener. The direct call below
		// covers the case where the box does not change.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		boolean looping = prefs.getBoolean("looping", false);
		loopingCheckBox.setChecked(looping);
		if (mp != null)
			mp.setLooping(looping);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Saved on every pause, so the choice made here is read back in onResume.
		prefs.edit().putBoolean("looping", loopingCheckBox.isChecked()).commit();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The timer is removed first so it does not keep running after the player is released.
		handler.removeCallbacks(updatePlaySeekBar);
		if (mp != null) {
			try {
				// stop can throw in some player states. release in finally frees the player
				// anyway.
				mp.stop();
			} catch (Exception e) {
				Log.e("MediaPlayer", e.toString());
			} finally {
				mp.release();
			}
			mp = null;
		}
		super.onDestroy();
	}
	
	private void findViews() {
		filenameField = (TextView)findViewById(R.id.filename);
		titleField = (EditText)findViewById(R.id.title);
		artistField = (EditText)findViewById(R.id.artist);
		typeField = (EditText)findViewById(R.id.mime_type);
		ringtoneButton = (Button)findViewById(R.id.is_ringtone);
		notificationButton = (Button)findViewById(R.id.is_notification);
		alarmButton = (Button)findViewById(R.id.is_alarm);
		musicButton = (Button)findViewById(R.id.is_music);
		okButton = (Button)findViewById(R.id.button_ok);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		deleteButton = (Button)findViewById(R.id.button_delete);
		renameButton = (Button)findViewById(R.id.button_rename);
		
		playerView = (LinearLayout)findViewById(R.id.player_view);
		positionLabel = (TextView)findViewById(R.id.position);
		durationLabel = (TextView)findViewById(R.id.duration);
		playSeekBar = (SeekBar)findViewById(R.id.play_seekbar);
		playPauseButton = (Button)findViewById(R.id.button_play_pause);
		stopButton = (Button)findViewById(R.id.button_stop);
		shuffleCheckBox = (CheckBox)findViewById(R.id.checkbox_shuffle);
		loopingCheckBox = (CheckBox)findViewById(R.id.checkbox_looping);
		playnextCheckBox = (CheckBox)findViewById(R.id.checkbox_playnext);
		sendButton = (Button)findViewById(R.id.button_send);
		setasButton = (Button)findViewById(R.id.button_setas);
		saveButton = (Button)findViewById(R.id.button_save);
	}
	
	/**
	 * Builds the form from the intent's file, then creates the player, then shows only the
	 * controls this screen uses.
	 */
	private void initViews() {

		// Created in code rather than in the layout, because it is placed in the rename dialog
		// each time the dialog opens.
		renameField = new EditText(this); 
		renameField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		intent = getIntent();
		Uri uri = intent.getData();
		File file = new File(uri.getPath());
		String filepath = file.getAbsolutePath();
		filenameField.setText(filepath);

		// Looks up the row by the absolute path, the same value that setAudioInfo later writes as
		// DATA.
		audioInfo = getAudioInfo(filepath);
		if (audioInfo == null) {
			// With no row, the name is split on dots: the last part is dropped, the next to last
			// becomes the artist, and the rest becomes the title. "Song.Artist.mp3" gives title
			// "Song" and artist "Artist". "a.b.c.d.mp3" gives title "a.b.c" and artist "d".
			// "tone.mp3" gives title "tone" and leaves the artist empty.
			String[] partsOfName = file.getName().split("\\.");
			int n = partsOfName.length;
			StringBuilder sb = new StringBuilder(partsOfName[0]);
			if (n > 2) {
				artistField.setText(partsOfName[n - 2]);
				for (int i = 1; i < n - 2; i++) {
					sb.append('.');
					sb.append(partsOfName[i]);
				}
			}
			titleField.setText(sb);

			typeField.setText(intent.getType());
			// All states are still 0 here, so the music redraw tries to move a file under
			// /sdcard/music/ to /sdcard/ringtones/ and insert a row for it. The player is not
			// created yet, so no DURATION is written then.
			setCheckedButtonStatus();
			
		} else {
			titleField.setText(audioInfo.getAsString(MediaStore.Audio.Media.TITLE));
			artistField.setText(audioInfo.getAsString(MediaStore.Audio.Media.ARTIST));
			typeField.setText(audioInfo.getAsString(MediaStore.Audio.Media.MIME_TYPE));
			
			// The states come from the row's flags before the buttons are drawn. A music state of
			// 1 moves a file found under /sdcard/ringtones/ into /sdcard/music/.
			setCheckedStatus(audioInfo);
			setCheckedButtonStatus();
			
		}
		
		mp = new MediaPlayer();
		if (mp != null) {
			// Plays on the ring stream, so the preview uses ring volume.
			mp.setAudioStreamType(AudioManager.STREAM_RING);
			mp.setOnPreparedListener(onPreparedListener);
			mp.setOnCompletionListener(onCompletionListener);
			mp.setOnErrorListener(onErrorListener);
			try {
				// The shown path, as setCheckedButtonStatus may have moved the file.
				mp.setDataSource(this, Uri.fromFile(new File(filenameField.getText().toString())));
				// Prepares without blocking the UI. onPrepared enables the controls. If
				// setDataSource or prepareAsync throws, the error is only logged.
				mp.prepareAsync();
			} catch (Exception e) {
				Log.e("Cool Ringtones", e.toString());
			}
		}
		
		shuffleCheckBox.setVisibility(View.GONE);
		playnextCheckBox.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		setasButton.setVisibility(View.GONE);
		playerView.setVisibility(View.VISIBLE);

	}
	
	private void addListener() {
		ringtoneButton.setOnClickListener(onRingtoneButtonClickListener);
		notificationButton.setOnClickListener(onNotificationButtonClickListener);
		alarmButton.setOnClickListener(onAlarmButtonClickListener);
		musicButton.setOnClickListener(onMusicButtonClickListener);
		okButton.setOnClickListener(onOkButtonClickListener);
		cancelButton.setOnClickListener(onCancelButtonClickListener);
		deleteButton.setOnClickListener(onDeleteButtonClickListener);
		renameButton.setOnClickListener(onRenameButtonClickListener);
		
		playPauseButton.setOnClickListener(onPlayPauseButtonClickListener);
		stopButton.setOnClickListener(onStopButtonClickListener);
		playSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		loopingCheckBox.setOnCheckedChangeListener(onLoopingCheckedChangeListener);
		sendButton.setOnClickListener(onSendButtonClickListener);
	}
	
	/**
	 * Play, stop and the seek bar are enabled or disabled together.
	 */
	private void setPlayerControlEnabled(boolean enabled) {
		playPauseButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
		playSeekBar.setEnabled(enabled);
	}
	
	/**
	 * Releases and drops the player for good on this screen. The controls stay disabled, and the
	 * position label shows the error text.
	 */
	private final void mediaPlayerError(Exception e) {
		if (mp != null)
			mp.release();
		mp = null;
		positionLabel.setText(R.string.play_error);
		playPauseButton.setBackgroundResource(R.drawable.btn_play);
		setPlayerControlEnabled(false);
	}
	
	/**
	 * Redraws all four buttons from their states. Redrawing the music button may move the file.
	 */
	private void setCheckedButtonStatus() {
		setRingtoneButtonStatus();
		setNotificationButtonStatus();
		setAlarmButtonStatus();
		setMusicButtonStatus();
	}
	
	private void setRingtoneButtonStatus() {
		// State 2 is shown separately from 1 so the user can tell "flagged" from "flagged and the
		// default".
		switch (ringtoneCheckedStatus) {
		case 0:
			ringtoneButton.setText(R.string.is_not_ringtone);
			ringtoneButton.setBackgroundResource(R.drawable.btn_status_0);
			break;
		case 1:
			ringtoneButton.setText(R.string.is_ringtone);
			ringtoneButton.setBackgroundResource(R.drawable.btn_status_1);
			break;
		case 2:
			ringtoneButton.setText(R.string.default_ringtone);
			ringtoneButton.setBackgroundResource(R.drawable.btn_status_2);
			break;
		default:
			break;
		}
	}
	
	private void setNotificationButtonStatus() {
		switch (notificationCheckedStatus) {
		case 0:
			notificationButton.setText(R.string.is_not_notification);
			notificationButton.setBackgroundResource(R.drawable.btn_status_0);
			break;
		case 1:
			notificationButton.setText(R.string.is_notification);
			notificationButton.setBackgroundResource(R.drawable.btn_status_1);
			break;
		case 2:
			notificationButton.setText(R.string.default_notification);
			notificationButton.setBackgroundResource(R.drawable.btn_status_2);
			break;
		default:
			break;
		}
	}
	
	private void setAlarmButtonStatus() {
		switch (alarmCheckedStatus) {
		case 0:
			alarmButton.setText(R.string.is_not_alarm);
			alarmButton.setBackgroundResource(R.drawable.btn_status_0);
			break;
		case 1:
			alarmButton.setText(R.string.is_alarm);
			alarmButton.setBackgroundResource(R.drawable.btn_status_1);
			break;
		case 2:
			alarmButton.setText(R.string.default_alarm);
			alarmButton.setBackgroundResource(R.drawable.btn_status_2);
			break;
		default:
			break;
		}
	}
	
	private void setMusicButtonStatus() {
		switch (musicCheckedStatus) {
		case 0:
			musicButton.setText(R.string.is_not_music);
			musicButton.setBackgroundResource(R.drawable.btn_status_0);
			// State 0 means not music: a file under the music folder is moved back to the
			// ringtones folder. State 1 does the reverse.
			moveFile("/sdcard/music/", "/sdcard/ringtones/");
			break;
		case 1:
			musicButton.setText(R.string.is_music);
			musicButton.setBackgroundResource(R.drawable.btn_status_1);
			moveFile("/sdcard/ringtones/", "/sdcard/music/");
			break;
		default:
			break;
		}
	}
	
	private void moveFile(String oldpath, String newpath) {
		String oldname = filenameField.getText().toString();
		// Acts only when the shown path contains oldpath. The first occurrence is replaced:
		// "/sdcard/music/x.mp3" becomes "/sdcard/ringtones/x.mp3".
		if (oldname.contains(oldpath)) {
			String newname = oldname.replaceFirst(oldpath, newpath);
			File file = new File(oldname);
			File newfile = new File(newname);
			try {
				// A failed move leaves the path and the row as they are.
				if (!file.renameTo(newfile))
					return;
				// The path field is updated before setAudioInfo, because setAudioInfo reads DATA,
				// size and display name from it.
				filenameField.setText(newname);
				Uri uri = null;
				if (audioInfo == null) {
					audioInfo = new ContentValues();
					setAudioInfo();
					uri = insertAudioInfo();
				} else {
					setAudioInfo();
					uri = updateAudioInfo();
				}
				setRingtoneUri(uri);
			} catch (Exception e) {
				Log.e("Cool Ringtones", e.toString());
			}
		}
	}
	
	private void setCheckedStatus(ContentValues cv) {
		
		// The current defaults are read so the row's own item URI can be compared against them.
		// The item URI is the volume URI with the row's _ID appended.
		Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		Uri defaultNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
		Uri defaultAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
		Uri uri = Uri.withAppendedPath(getContentUri(cv.getAsString(MediaStore.Audio.Media.DATA)), cv.getAsString(MediaStore.Audio.Media._ID));
		
		// getAsInteger parses the string stored by getAudioInfo. A missing or zero flag gives
		// state 0. A set flag gives 2 if this row is the default ringtone, and 1 otherwise.
		// Notification and alarm follow the same rule.
		if (cv.getAsInteger(MediaStore.Audio.Media.IS_RINGTONE) != null && cv.getAsInteger(MediaStore.Audio.Media.IS_RINGTONE) > 0) {
			if (uri.equals(defaultRingtoneUri))
				ringtoneCheckedStatus = 2;
			else
				ringtoneCheckedStatus = 1;
		} else {
			ringtoneCheckedStatus = 0;
		}
		
		if (cv.getAsInteger(MediaStore.Audio.Media.IS_NOTIFICATION) != null && cv.getAsInteger(MediaStore.Audio.Media.IS_NOTIFICATION) > 0) {
			if (uri.equals(defaultNotificationUri))
				notificationCheckedStatus = 2;
			else
				notificationCheckedStatus = 1;
		} else {
			notificationCheckedStatus = 0;
		}
		
		if (cv.getAsInteger(MediaStore.Audio.Media.IS_ALARM) != null && cv.getAsInteger(MediaStore.Audio.Media.IS_ALARM) > 0) {
			if (uri.equals(defaultAlarmUri))
				alarmCheckedStatus = 2;
			else
				alarmCheckedStatus = 1;
		} else {
			alarmCheckedStatus = 0;
		}
		
		// Music has no default, so only 0 or 1 is possible.
		if (cv.getAsInteger(MediaStore.Audio.Media.IS_MUSIC) != null && cv.getAsInteger(MediaStore.Audio.Media.IS_MUSIC) > 0) {
			musicCheckedStatus = 1;
		} else {
			musicCheckedStatus = 0;
		}
	}
	
	private ContentValues getAudioInfo(String path) {
		Uri contentUri = getContentUri(path);
		ContentResolver cr = getContentResolver();
		// Matches rows whose DATA equals the path exactly. Rows are sorted by title key, and only
		// the first one is used.
		Cursor c = cr.query(contentUri, 
				PROJECTION, 
				MediaStore.Audio.Media.DATA + "=?", 
				new String[] {path}, 
				MediaStore.Audio.Media.TITLE_KEY);
		// A null cursor or no matching row both return null. The cursor is closed on every path
		// out.
		if (c == null || !c.moveToNext()) {
			if (c != null)
				c.close();
			return null;
		}
		
		ContentValues cv = new ContentValues(12);
		int cc = c.getColumnCount();
		for (int i = 0; i < cc; i++) {
			// Every column is copied as a string, including _ID and the flags. Readers convert
			// with getAsInteger or getAsString.
			cv.put(c.getColumnName(i), c.getString(i));
		}
		c.close();
		return cv;
	}
	
	private Uri getContentUri(String path) {
		Uri contentUri;
		// Paths under the external storage directory, or starting with "/sdcard", use the external
		// audio table. All other paths use the internal table.
		if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) || path.startsWith("/sdcard"))
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		else
			contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		return contentUri;
	}
	
	/**
	 * Overwrites the form-backed fields of audioInfo and keeps any _ID already there, so
	 * updateAudioInfo still targets the same row. It must be called after audioInfo is non-null.
	 */
	private void setAudioInfo() {
		String filename = filenameField.getText().toString();
		audioInfo.put(MediaStore.Audio.Media.DATA, filename);
		audioInfo.put(MediaStore.Audio.Media.TITLE, titleField.getText().toString());
		audioInfo.put(MediaStore.Audio.Media.ARTIST, artistField.getText().toString());
		audioInfo.put(MediaStore.Audio.Media.MIME_TYPE, typeField.getText().toString());
		
		// States 1 and 2 both store the flag as true. Whether the file is the default is kept only
		// in the state fields, for setRingtoneUri.
		audioInfo.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneCheckedStatus > 0);
		audioInfo.put(MediaStore.Audio.Media.IS_NOTIFICATION, notificationCheckedStatus > 0);
		audioInfo.put(MediaStore.Audio.Media.IS_ALARM, alarmCheckedStatus > 0);
		audioInfo.put(MediaStore.Audio.Media.IS_MUSIC, musicCheckedStatus > 0);
		
		File file = new File(filename);
		try {
			audioInfo.put(MediaStore.Audio.Media.SIZE, file.length());
			audioInfo.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
			// Duration is included only when a player exists, so a row written before the player
			// is created has no DURATION.
			if (mp != null)
				audioInfo.put(MediaStore.Audio.Media.DURATION, mp.getDuration());
		} catch (Exception e) {
			Log.e("Cool Ringtones", e.toString());
			Toast.makeText(Setup.this, e.toString(), Toast.LENGTH_LONG).show();
			finish();
		}
    	
	}
	
	/**
	 * Only states equal to 2 change a system default. States 0 and 1 leave the existing defaults
	 * alone.
	 */
	private void setRingtoneUri(Uri uri) {
		if (ringtoneCheckedStatus == 2)
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
		if (notificationCheckedStatus == 2)
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
		if (alarmCheckedStatus == 2)
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
	}
	
	private Uri updateAudioInfo() {
		ContentResolver cr = getContentResolver();
		// The table is chosen from the current DATA path. The row is matched by its stored _ID, so
		// a changed path is written into the same row.
		Uri uri = getContentUri(audioInfo.getAsString(MediaStore.Audio.Media.DATA));
		String id = audioInfo.getAsString(MediaStore.Audio.Media._ID);
		cr.update(uri, audioInfo, MediaStore.Audio.Media._ID + "=?", new String[] {id});
		return Uri.withAppendedPath(uri, id);
	}
	
	private Uri insertAudioInfo() {
		ContentResolver cr = getContentResolver();
		Uri uri = getContentUri(audioInfo.getAsString(MediaStore.Audio.Media.DATA));
		// The last segment of the returned URI is the new row's id. It is kept in audioInfo so
		// later updates and deletes hit this row. If insert returns null, the next line throws,
		// and each caller's catch handles it.
		uri = cr.insert(uri, audioInfo);
		audioInfo.put(MediaStore.Audio.Media._ID, uri.getLastPathSegment());
		return uri;
	}
	
	private void deleteAudioInfo() {
		// Does nothing when no row was ever loaded or inserted for this file.
		if (audioInfo != null) {
			ContentResolver cr = getContentResolver();
			Uri uri = getContentUri(audioInfo.getAsString(MediaStore.Audio.Media.DATA));
			String id = audioInfo.getAsString(MediaStore.Audio.Media._ID);
			cr.delete(uri, MediaStore.Audio.Media._ID + "=?", new String[] {id});
		}
	}
}
