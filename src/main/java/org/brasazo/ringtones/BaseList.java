/*
 * Base activity for screens that page ringtone lists from a remote Hprose service and preview
 * items in a built-in MediaPlayer. Subclasses supply the views, the list loading and the per-item
 * preview and download listeners. Remote results and errors reach the UI thread as handler
 * messages. A preview flows through play(file), prepareAsync and onPrepared, which starts playback
 * and posts a once-a-second seek-bar refresh; completion, errors and shakes may call playNext,
 * which runs the subclass preview listener again. onResume rebuilds the player and restores
 * settings, and onPause saves state, releases the player and deletes temporary files; paging is
 * gated by listUpdating, which is set before updateList and cleared by updateComplete.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import hprose.common.HproseCallback;
import hprose.common.HproseErrorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;

public abstract class BaseList extends Activity {
	public View loadingView;
	public Button backButton;
	public Button searchButton;
	public ProgressBar progressBar;
	public TextView viewTitle;
	public ListView list;
	/**
	 * Index of the item last previewed, or -1 when none; play/pause, stop and state restore do
	 * nothing while it is -1, and playNext counts from it.
	 */
	public int lastPosition = -1;
	public MutableAdapter listItemAdapter;
	/**
	 * Number of non-empty pages loaded so far, bumped only by updateComplete; volatile so a write
	 * on one thread is seen on others.
	 */
	public volatile int page = 0;
	/**
	 * Buffering percentage that bufferingUpdate copies into the seek bar's secondary progress
	 * every second.
	 */
	public volatile int percent = 0;
	/**
	 * Set by play once a data source is being assigned; the save, set-as and send actions all
	 * require it.
	 */
	public volatile boolean ready = false;
	public LinearLayout playerView;
	public TextView positionLabel;
	public TextView durationLabel;
	public SeekBar playSeekBar;
	public Button playPauseButton;
	public Button stopButton;
	public MediaPlayer mediaPlayer;
	public CheckBox loopingCheckBox;
	public CheckBox playnextCheckBox;
	public Thread downloadThread = null;
	/**
	 * Persisted under the "server" key by savePreferences and read back by restorePreferences.
	 */
	public int downloadServer = 0;
	public CheckBox shuffleCheckBox;
	public LinearLayout titleBar;
	public TextView titleLabel;
	public Button minButton;
	public Button winButton;
	public Button closeButton;
	public Button sendButton;
	public Button setasButton;
	public Button saveButton;
	public SharedPreferences sp;
	/**
	 * Downloaded preview copy; it is the source for saveFile and is deleted in onPause.
	 */
	public File tempfile;
	/**
	 * Copy saved into the ringtones folder by saveFile; set-as and send reuse it rather than
	 * copying again.
	 */
	public File file;
	public LayoutInflater layoutInflater;
	public Sensor sensor;
	public SensorManager sensorManager;
	/**
	 * Starts true, so scroll-driven paging stays off until the first updateComplete reports a
	 * non-empty batch.
	 */
	private volatile boolean listUpdating = true;

	/**
	 * getPackageInfo throws when the package is not installed, so any exception gives false.
	 */
	public static boolean isPackageAvailable(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed =false;
        try {
            packageManager.getPackageInfo(packageName, 0);
            installed =true;
        } catch(Exception e) {
            installed =false;
        }
        return installed;
	}

	public static final int HPROSE_ERROR = 0;
	/**
	 * Copies the method name and the error text into a Bundle and posts HPROSE_ERROR, so
	 * hproseErrorCallback touches views on the handler's thread rather than the caller's.
	 */
	protected final HproseErrorEvent errorEvent = new HproseErrorEvent() {
		public void handler(String name, Throwable error) {
			Message msg = handler.obtainMessage(HPROSE_ERROR);
			Bundle data = new Bundle();
			data.putString("name", name);
			data.putString("message", error.toString());
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	public static final int LIST_UPDATE = 1;
	/**
	 * Created without a Looper while the activity is constructed, so it runs on the thread that
	 * builds the activity; codes other than 0 and 1 go to the overridable handleMessage.
	 */
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HPROSE_ERROR:
				hproseErrorCallback(msg);
				break;
			case LIST_UPDATE:
				updateListCallback(msg);
				break;
			default:
				BaseList.this.handleMessage(msg);
			}
		}
	};

	/**
	 * Hook for subclasses that post their own message codes; ignored by default.
	 */
	protected void handleMessage(Message msg) {
	}

	/**
	 * The remote result must be an ArrayList, or the cast throws; subclasses read it back from the
	 * "list" key in updateListCallback.
	 */
	public final HproseCallback getListCallback = new HproseCallback() {
		public void handler(Object result, Object[] args) {
			Message msg = handler.obtainMessage(LIST_UPDATE);
			Bundle data = new Bundle();
			data.putSerializable("list", (ArrayList<?>) result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	private final OnClickListener onBackButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private final OnClickListener onSearchButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			onSearchRequested();
		}
	};

	/**
	 * Reposts itself every 1000 ms until removed. Example: position 30000 ms, duration 120000 ms,
	 * max 1000 gives progress 250. With a zero duration the labels are left untouched and the bar
	 * resets to 0.
	 */
	final Runnable updatePlaySeekBar = new Runnable() {
		public void run() {
			if (mediaPlayer != null) {
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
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

	private final OnScrollListener onScrollListener = new OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		// Loads the next page once the user scrolls within the preload range of the end
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: with preload 1 and 50 rows the threshold is 50 - 1 - 10 = 39, so loading
			// starts once firstVisibleItem + visibleItemCount exceeds 39. Setting listUpdating
			// first stops later scroll events from starting a second load.
			if (!listUpdating
					&& ((firstVisibleItem + visibleItemCount) > (totalItemCount
							- 1 - (sp.getInt("preload", 1)) * 10))) {
				listUpdating = true;
				progressBar.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.GONE);
				updateList();
			}
		}
	};

	private final OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek; the setProgress calls from updatePlaySeekBar also fire this
			// listener, and seeking on them would feed back into playback.
			if (fromUser) {
				if (mediaPlayer != null) {
					int duration = mediaPlayer.getDuration();
					// Maps bar progress back to milliseconds. Example: progress 50 of max 100 over
					// 120000 ms seeks to 60000.
					int position = progress * duration / seekBar.getMax();

					positionLabel.setText(App.timeToString(position));
					durationLabel.setText(App.timeToString(duration));
					try {
						mediaPlayer.seekTo(position);
					} catch (Exception e) {
						mediaPlayerError(e);
					}
				}
			}
		}
	};

	/**
	 * Refreshes the buffered share of the bar every second until onPrepared or onPause removes it.
	 */
	protected Runnable bufferingUpdate = new Runnable() {
		public void run() {
			playSeekBar.setSecondaryProgress(percent);
			handler.postDelayed(bufferingUpdate, 1000);
		}
	};

	/**
	 * Marks buffering complete, stops the buffering poll and starts playback. If start fails, the
	 * player is rebuilt and the controls stay disabled.
	 */
	private final OnPreparedListener onPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			try {
				playSeekBar.setSecondaryProgress(100);
				handler.removeCallbacks(bufferingUpdate);
				mediaPlayer.start();
			} catch (Exception e) {
				mediaPlayerError(e);
				return;
			}
			handler.post(updatePlaySeekBar);
			playPauseButton.setBackgroundResource(R.drawable.btn_pause);
			setPlayerControlEnabled(true);
		}
	};

	/**
	 * Rewinds the player and UI after a track ends. Play-next takes precedence over looping, and
	 * looping over shuffle. For shuffle, lastPosition becomes a random index, and playNext then
	 * plays the item after it or wraps.
	 */
	private final OnCompletionListener onCompletionListener = new OnCompletionListener() {
		public final Random random = new Random();
		public void onCompletion(MediaPlayer mp) {
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
			handler.removeCallbacks(updatePlaySeekBar);
			positionLabel.setText(App.timeToString(0));
			playSeekBar.setProgress(0);
			try {
				mediaPlayer.seekTo(0);
			} catch (Exception e) {
				mediaPlayerError(e);
			}
			if (playnextCheckBox.isChecked()) {
				playNext();
			} else if (loopingCheckBox.isChecked()) {
				// The player sits paused at 0 after completion, so the play/pause toggle starts it
				// again.
				onPlayPauseClickListener.onClick(playPauseButton);
			} else if (shuffleCheckBox.isChecked()) {
				lastPosition = random.nextInt(listItemAdapter.getCount());
				playNext();
			}
		}
	};

	/**
	 * Stop and reset return the player to its idle state so the next play can set a data source.
	 * Returning true tells MediaPlayer the error was handled, so OnCompletionListener is not also
	 * called.
	 */
	private final OnErrorListener onErrorListener = new OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			setPlayerControlEnabled(false);
			playPauseButton.setBackgroundResource(R.drawable.btn_play);
			handler.removeCallbacks(updatePlaySeekBar);
			positionLabel.setText("");
			durationLabel.setText("");
			playSeekBar.setProgress(0);
			playSeekBar.setSecondaryProgress(0);
			try {
				mediaPlayer.stop();
				mediaPlayer.reset();
			} catch (Exception e) {
				mediaPlayerError(e);
			}
			if (playnextCheckBox.isChecked()) {
				playNext();
			}
			return true;
		}
	};

	/**
	 * Toggles between playing and paused, and starts or stops the seek-bar refresh to match;
	 * nothing happens before any item has been previewed.
	 */
	private final OnClickListener onPlayPauseClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (lastPosition != -1) {
				try {
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						handler.post(updatePlaySeekBar);
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
					} else {
						handler.removeCallbacks(updatePlaySeekBar);
						mediaPlayer.pause();
						playPauseButton.setBackgroundResource(R.drawable.btn_play);
					}
				} catch (Exception e) {
					mediaPlayerError(e);
				}
			}
		}
	};

	private final OnClickListener onStopClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Pauses and seeks to 0 instead of calling MediaPlayer.stop, so the prepared player
			// can restart from play/pause without preparing again.
			if (lastPosition != -1) {
				handler.removeCallbacks(updatePlaySeekBar);
				positionLabel.setText(App.timeToString(0));
				playSeekBar.setProgress(0);
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
					mediaPlayer.seekTo(0);
				} catch (Exception e) {
					mediaPlayerError(e);
					return;
				}
				playPauseButton.setBackgroundResource(R.drawable.btn_play);
			}
		}
	};

	private final OnClickListener onMinButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			playerView.setVisibility(View.GONE);
			minButton.setVisibility(View.GONE);
			winButton.setVisibility(View.VISIBLE);
		}
	};

	private final OnClickListener onWinButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			playerView.setVisibility(View.VISIBLE);
			winButton.setVisibility(View.GONE);
			minButton.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Hides the title bar and player and then stops playback; savePreferences records the closed
	 * state from the title bar's visibility.
	 */
	private final OnClickListener onCloseButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
			onStopClickListener.onClick(stopButton);
		}
	};

	private final OnClickListener onTitleLabelClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Scrolls the list back to the item being previewed.
			if (lastPosition >= 0) {
				list.setSelection(lastPosition);
			}
		}
	};

	/**
	 * Shuffle excludes both looping and play-next, while looping and play-next can be on together;
	 * each change shows a toast.
	 */
	private final OnCheckedChangeListener onShuffleCheckedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				loopingCheckBox.setChecked(false);
				playnextCheckBox.setChecked(false);
			}
			showToast(isChecked ? R.string.shuffle_enabled
					: R.string.shuffle_disabled);
		}
	};

	private final OnCheckedChangeListener onLoopingCheckedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				shuffleCheckBox.setChecked(false);
			}
			showToast(isChecked ? R.string.looping_enabled
					: R.string.looping_disabled);
		}
	};

	private final OnCheckedChangeListener onPlaynextCheckedChangeListener = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				shuffleCheckBox.setChecked(false);
			}
			showToast(isChecked ? R.string.playnext_enabled
					: R.string.playnext_disabled);
		}
	};

	// Skips to the next item when the device is shaken during playback
	private final SensorEventListener sensorListener = new SensorEventListener() {
		// Holds the last two acceleration magnitudes; both start at 0, so the first reading above
		// the threshold counts as a shake.
		private float[] previousAccelerations = new float[2];
		private double previousAcceleration;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor != null
					&& event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
					&& mediaPlayer != null && mediaPlayer.isPlaying()) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				double threshHold = 1.5;
				double appliedAcceleration = 0;
				// Magnitude in units of gravity; a device at rest reads about 1.
				appliedAcceleration += Math.pow(x / SensorManager.GRAVITY_EARTH, 2);
				appliedAcceleration += Math.pow(y / SensorManager.GRAVITY_EARTH, 2);
				appliedAcceleration += Math.pow(z / SensorManager.GRAVITY_EARTH, 2);
				appliedAcceleration = Math.sqrt(appliedAcceleration);
				// Averages the two readings before the current one and then shifts the current one
				// in.
				previousAcceleration = previousAccelerations[0];
				previousAccelerations[0] = previousAccelerations[1];
				previousAcceleration += previousAccelerations[1];
				previousAccelerations[1] = (float) appliedAcceleration;
				previousAcceleration /= 2;
				// Fires only on a rising edge. Example: after readings 1.0 and 1.0, a reading of
				// 2.0 skips, because the average 1.0 is below 1.5; a second 2.0 gives an average
				// of (1.0 + 2.0) / 2 = 1.5, which is not below 1.5, so it does not skip again.
				if (appliedAcceleration > threshHold
						&& previousAcceleration < threshHold) {
					playNext();
				}
			}
		}
	};

	protected abstract void initViews();

	protected abstract void updateList();

	protected abstract void updateListCallback(Message msg);

	/**
	 * Chooses the network or server message from current connectivity and hides the loading
	 * indicators. listUpdating stays true, so paging stays paused after an error.
	 */
	private void hproseErrorCallback(Message msg) {
		if (!App.hasInternet(this)) {
			showToast(R.string.network_error);
		} else {
			showToast(R.string.server_error);
		}
		progressBar.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		searchButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The language is applied before super.onCreate, and the no-title feature must be requested
	 * before setContentView. The volume keys are bound to the ring stream, the same stream the
	 * player uses.
	 */
	public void onCreate(Bundle savedInstanceState) {
		App.updateLanguage(this);
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_RING);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ring_list);
		if (!App.hasInternet(this)) {
			showToast(R.string.network_error);
			// Finishing during onCreate skips onResume and onPause, which depend on the fields
			// that findViews sets.
			finish();
		} else {
			findViews();
			initViews();
			AdManager.setAdViews(this);
			App.checkNewVersion(this, "org.brasazo.ringtones", "https://apps.example/android/Ringtones.apk");
		}
	}

	protected void onResume() {
		// The shake listener is registered only when the "shake_detection" preference is on; it
		// defaults to true.
		if (sp.getBoolean("shake_detection", true)) {
			sensorManager.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_UI);
		}
		super.onResume();
		// The player must exist before restoreMediaPlayerPreferences installs its listeners.
		// addListeners runs after restorePreferences, so restoring the checkbox states shows no
		// toasts.
		initMediaPlayer();
		restorePreferences();
		addListeners();
		restoreMediaPlayerPreferences();
	}

	protected void onPause() {
		// This must run before the player is released, because it reads isPlaying and the position
		// from it.
		saveMediaPlayerPreferences();
		sensorManager.unregisterListener(sensorListener);
		// The self-reposting bar tasks end here; onResume posts them again when it restarts the
		// preview.
		handler.removeCallbacks(updatePlaySeekBar);
		handler.removeCallbacks(bufferingUpdate);
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				Log.e("MediaPlayer", e.toString());
			} finally {
				mediaPlayer.release();
			}
			mediaPlayer = null;
		}
		if (tempfile != null) {
			tempfile.delete();
			tempfile = null;
		}
		// getRingtonesPath and getMusicPath create the tmp folders if they are missing, so these
		// checks always find them, and they are removed on every pause.
		File ringDir = new File(getRingtonesPath("tmp"));
		if (ringDir.exists()) {
			delDirectory(ringDir);
		}
		File musicDir = new File(getMusicPath("tmp"));
		if (musicDir.exists()) {
			delDirectory(musicDir);
		}
		savePreferences();
		super.onPause();
	}

	/**
	 * Also loads the accelerometer and the default preferences. loadingView is inflated without a
	 * parent; updateComplete later removes it as the list footer.
	 */
	private void findViews() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingView = layoutInflater.inflate(R.layout.loading_item, null);
		backButton = (Button) findViewById(R.id.button_back);
		searchButton = (Button) findViewById(R.id.button_search);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		viewTitle = (TextView) findViewById(R.id.view_title);
		list = (ListView) findViewById(R.id.list);
		playerView = (LinearLayout) findViewById(R.id.player_view);
		positionLabel = (TextView) findViewById(R.id.position);
		durationLabel = (TextView) findViewById(R.id.duration);
		playSeekBar = (SeekBar) findViewById(R.id.play_seekbar);
		playPauseButton = (Button) findViewById(R.id.button_play_pause);
		stopButton = (Button) findViewById(R.id.button_stop);
		shuffleCheckBox = (CheckBox) findViewById(R.id.checkbox_shuffle);
		loopingCheckBox = (CheckBox) findViewById(R.id.checkbox_looping);
		playnextCheckBox = (CheckBox) findViewById(R.id.checkbox_playnext);
		titleBar = (LinearLayout) findViewById(R.id.title_bar);
		titleLabel = (TextView) findViewById(R.id.title);
		minButton = (Button) findViewById(R.id.button_min);
		winButton = (Button) findViewById(R.id.button_win);
		closeButton = (Button) findViewById(R.id.button_close);
		sendButton = (Button) findViewById(R.id.button_send);
		setasButton = (Button) findViewById(R.id.button_setas);
		saveButton = (Button) findViewById(R.id.button_save);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * A fresh player is built on every resume and after every error, with the shared listeners
	 * attached.
	 */
	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		mediaPlayer.setOnPreparedListener(onPreparedListener);
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		mediaPlayer.setOnErrorListener(onErrorListener);
	}

	protected void addListeners() {
		backButton.setOnClickListener(onBackButtonClickListener);
		searchButton.setOnClickListener(onSearchButtonClickListener);
		list.setOnScrollListener(onScrollListener);
		playSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		playPauseButton.setOnClickListener(onPlayPauseClickListener);
		stopButton.setOnClickListener(onStopClickListener);
		shuffleCheckBox.setOnCheckedChangeListener(onShuffleCheckedChangeListener);
		loopingCheckBox.setOnCheckedChangeListener(onLoopingCheckedChangeListener);
		playnextCheckBox.setOnCheckedChangeListener(onPlaynextCheckedChangeListener);
		titleLabel.setOnClickListener(onTitleLabelClickListener);
		minButton.setOnClickListener(onMinButtonClickListener);
		winButton.setOnClickListener(onWinButtonClickListener);
		closeButton.setOnClickListener(onCloseButtonClickListener);
		sendButton.setOnClickListener(onSendButtonClickListener);
		setasButton.setOnClickListener(onSetasButtonClickListener);
		saveButton.setOnClickListener(onSaveButtonClickListener);
	}

	/**
	 * Reads the app's private preference file, which is separate from the default preferences in
	 * sp. Example: playerClose false and playerMin true show the title bar, hide the player and
	 * show the restore button. By default the player starts closed.
	 */
	private void restorePreferences() {
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		downloadServer = settings.getInt("server", 0);
		loopingCheckBox.setChecked(settings.getBoolean("looping", false));
		playnextCheckBox.setChecked(settings.getBoolean("playnext", false));
		shuffleCheckBox.setChecked(settings.getBoolean("shuffle", false));
		boolean playerMin = settings.getBoolean("playerMin", false);
		boolean playerClose = settings.getBoolean("playerClose", true);
		if (playerClose) {
			titleBar.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			playerView.setVisibility(playerMin ? View.GONE : View.VISIBLE);
		}
		minButton.setVisibility(playerMin ? View.GONE : View.VISIBLE);
		winButton.setVisibility(playerMin ? View.VISIBLE : View.GONE);
	}

	/**
	 * The minimized and closed states are derived from button and bar visibility; commit writes
	 * synchronously.
	 */
	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		settings.edit()
			.putBoolean("looping", loopingCheckBox.isChecked())
			.putBoolean("playnext", playnextCheckBox.isChecked())
			.putBoolean("shuffle", shuffleCheckBox.isChecked())
			.putBoolean("playerMin", minButton.getVisibility() == View.GONE)
			.putBoolean("playerClose", titleBar.getVisibility() == View.GONE)
			.putInt("server", downloadServer)
			.commit();
	}

	/**
	 * Controls stay disabled until the restored item is prepared. lastPosition is not reset across
	 * pause, so the last preview is reloaded.
	 */
	private void restoreMediaPlayerPreferences() {
		setPlayerControlEnabled(false);
		if (lastPosition != -1) {
			SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			final boolean isPlaying = settings.getBoolean("mediaPlayer_isPlaying", false);
			final int currentPosition = settings.getInt("mediaPlayer_currentPosition", 0);
			if (isPlaying) {
				// One-shot listener: it puts the normal onPreparedListener back before anything
				// else, so later previews take the usual path, and then resumes from the saved
				// position.
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						playSeekBar.setSecondaryProgress(100);
						handler.removeCallbacks(bufferingUpdate);
						mediaPlayer.setOnPreparedListener(onPreparedListener);
						try {
							if (currentPosition > 0) {
								mediaPlayer.seekTo(currentPosition);
							}
							mediaPlayer.start();
						} catch (Exception e) {
							mediaPlayerError(e);
							return;
						}
						handler.post(updatePlaySeekBar);
						playPauseButton.setBackgroundResource(R.drawable.btn_pause);
						setPlayerControlEnabled(true);
					}
				});
			} else {
				// Restores a paused preview. Example: a saved position of 45000 over 180000 ms
				// with max 100 shows progress 25 and leaves play/pause ready.
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						playSeekBar.setSecondaryProgress(100);
						handler.removeCallbacks(bufferingUpdate);
						mediaPlayer.setOnPreparedListener(onPreparedListener);
						int duration = mediaPlayer.getDuration();
						int max = playSeekBar.getMax();
						durationLabel.setText(App.timeToString(duration));
						if (currentPosition > 0) {
							try {
								mediaPlayer.seekTo(currentPosition);
							} catch (Exception e) {
								mediaPlayerError(e);
								return;
							}
							positionLabel.setText(App.timeToString(currentPosition));
							playSeekBar.setProgress(duration == 0 ? 0 : currentPosition * max / duration);
						} else {
							positionLabel.setText(App.timeToString(0));
							playSeekBar.setProgress(0);
						}
						playPauseButton.setBackgroundResource(R.drawable.btn_play);
						setPlayerControlEnabled(true);
					}
				});
			}
			// Re-runs the subclass preview for that item with a null view, which triggers one of
			// the listeners above.
			getPreviewClickListener(lastPosition).onClick(null);
		}
	}

	private void saveMediaPlayerPreferences() {
		SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (mediaPlayer != null) {
			// With no player, it stores not playing and position 0, so the next resume starts
			// fresh.
			editor.putBoolean("mediaPlayer_isPlaying", mediaPlayer.isPlaying());
			editor.putInt("mediaPlayer_currentPosition", mediaPlayer.getCurrentPosition());
		} else {
			editor.putBoolean("mediaPlayer_isPlaying", false);
			editor.putInt("mediaPlayer_currentPosition", 0);
		}
		editor.commit();
	}

	/**
	 * A non-empty batch advances the page and re-enables paging. An empty batch marks the end: the
	 * footer is removed, the scroll listener is detached, and listUpdating stays true, which also
	 * stops playNext from loading.
	 */
	protected void updateComplete(int length) {
		progressBar.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		searchButton.setVisibility(View.VISIBLE);
		if (length > 0) {
			page++;
			listUpdating = false;
		} else {
			list.removeFooterView(loadingView);
			list.setOnScrollListener(null);
		}
	}

	protected abstract View.OnClickListener getPreviewClickListener(
		int position);

	protected abstract View.OnClickListener getDownloadClickListener(
		int position);

	/**
	 * Example: {"a","b"} with "," gives "a,b"; an empty array gives "".
	 */
	public static String join(String[] strings, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strings.length; i++) {
			if (i != 0) {
				sb.append(separator);
			}
			sb.append(strings[i]);
		}
		return sb.toString();
	}

	/**
	 * Example: with 20 items and lastPosition 19, position 20 is out of range, so looping gives 0,
	 * shuffle gives 19 / 2 = 9, and otherwise playback stops.
	 */
	private void playNext() {
		int position = lastPosition + 1;
		if (position >= listItemAdapter.getCount()) {
			if (loopingCheckBox.isChecked()) {
				position = 0;
			} else if (shuffleCheckBox.isChecked()) {
				position = lastPosition / 2;
			} else {
				return;
			}
		}
		// Preloads the next page when the position comes within 10 rows of list.getCount(), which
		// includes header and footer views. Example: 21 rows and position 12 gives 11 < 12, so a
		// load starts.
		if (!listUpdating && list.getCount() - 10 < position) {
			listUpdating = true;
			progressBar.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.GONE);
			updateList();
		}
		if (sp.getBoolean("autoscroll", false)) {
			list.setSelectionFromTop(position, 5);
		}
		// Passes a null view, so subclass preview listeners must not depend on it.
		getPreviewClickListener(position).onClick(null);
	}

	void setPlayerControlEnabled(final boolean b) {
		playPauseButton.setEnabled(b);
		stopButton.setEnabled(b);
		playSeekBar.setEnabled(b);
	}

	/**
	 * Drops the failed player and builds a new idle one, shows the error text in the position
	 * label and disables the controls until the next preparation.
	 */
	final void mediaPlayerError(final Exception e) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		initMediaPlayer();
		positionLabel.setText(R.string.play_error);
		playPauseButton.setBackgroundResource(R.drawable.btn_play);
		setPlayerControlEnabled(false);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuManager.onCreateMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		MenuManager.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the request and result codes to ExitManager before the default handling.
		ExitManager.finish(this, requestCode, resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first call for a name stores external storage plus "/" plus that name under
	 * "<name>_path" in the default preferences; later calls reuse the stored path. Example:
	 * "ringtones" with subPath "tmp" gives <storage>/ringtones/tmp, created if missing.
	 */
	protected String getDefaultPath(String subPath, String name) {
		final String savePath = sp.getString(name + "_path", "");
		File path;
		if ("".equals(savePath)) {
			File sd = Environment.getExternalStorageDirectory();
			path = new File(sd.getPath() + File.separator + name);
			sp.edit().putString(name + "_path", path.getAbsolutePath()).commit();
		} else {
			path = new File(savePath);
		}
		if (subPath != null) {
			path = new File(path.getAbsolutePath() + File.separator + subPath);
		}
		if (!path.exists()) {
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}

	protected String getRingtonesPath(String subPath) {
		return getDefaultPath(subPath, "ringtones");
	}

	protected String getMusicPath(String subPath) {
		return getDefaultPath(subPath, "music");
	}

	/**
	 * Wraps mediaPlayerError so it can be handed to runOnUiThread from a worker thread.
	 */
	protected Runnable onPreviewErrorListener(final Exception e) {
		return new Runnable() {
			public void run() {
				mediaPlayerError(e);
			}
		};
	}

	/**
	 * Returns false without touching the player for a missing, non-file or unreadable path. Stop
	 * and reset put the player in the idle state that setDataSource needs, and prepareAsync
	 * returns at once, so playback begins in the prepared listener.
	 */
	protected boolean play(File file) {
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				mediaPlayer.stop();
				mediaPlayer.reset();
				ready = true;
				mediaPlayer.setDataSource(this, Uri.fromFile(file));
				mediaPlayer.prepareAsync();
				return true;
			} catch (final Exception e) {
				runOnUiThread(onPreviewErrorListener(e));
			}
		}
		return false;
	}

	/**
	 * Copies tempfile into the ringtones folder under the same name, replacing any file already
	 * there; tempfile must be non-null. Both channels are closed even if the transfer throws.
	 */
	protected File saveFile() throws FileNotFoundException, IOException {
		final File file = new File(getRingtonesPath(null) + File.separator + tempfile.getName());
		final FileChannel srcChannel = new FileInputStream(tempfile).getChannel();
		try {
			final FileChannel dstChannel = new FileOutputStream(file).getChannel();
			try {
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			} finally {
				dstChannel.close();
			}
		} finally {
			srcChannel.close();
		}
		return file;
	}

	private final OnClickListener onSaveButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			saveClick();
		}
	};

	/**
	 * Each tap copies the file again and updates file.
	 */
	protected void saveClick() {
		if ((tempfile != null) && ready) {
			try {
				file = saveFile();
				showToast(R.string.save_success);
			} catch (final Exception e) {
				showToast(R.string.save_failed);
			}
		}
	}

	private final OnClickListener onSetasButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			setasClick();
		}
	};

	/**
	 * Example: "song.mp3" gives ".mp3" and the type audio/mpeg. A name with no dot makes substring
	 * throw, which ends in the save-failed toast. The file is opened in the Setup activity.
	 */
	protected void setasClick() {
		if (((tempfile != null) || (file != null)) && ready) {
			try {
				if (file == null) {
					file = saveFile();
				}
				final String s = file.getName();
				final String ext = s.substring(s.lastIndexOf('.'));
				final String type = getMimeType(ext);
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(this, org.brasazo.ringtones.Setup.class);
				intent.setDataAndType(Uri.fromFile(file), type);
				startActivity(intent);
			} catch (final Exception e) {
				showToast(R.string.save_failed);
			}
		}
	}

	private final OnClickListener onSendButtonClickListener = new OnClickListener() {
		public void onClick(View v) {
			sendClick();
		}
	};

	/**
	 * Offers the saved file through a share chooser with the ACTION_SEND stream extra.
	 */
	protected void sendClick() {
		if (((tempfile != null) || (file != null)) && ready) {
			try {
				if (file == null) {
					file = saveFile();
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("audio/*");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.send_text));
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(intent, getText(R.string.send_with)));
			} catch (final Exception e) {
				showToast(R.string.send_failed);
			}
		}
	}

	/**
	 * Deletes depth-first: files first, then each subfolder through recursion, then the folder
	 * itself.
	 */
	public static void delDirectory(final File dir) {
		final File del_file[] = dir.listFiles();
		if (del_file.length != 0) {
			for (int i = 0; i < del_file.length; i++) {
				if (del_file[i].isFile()) {
					del_file[i].delete();
				} else if (del_file[i].isDirectory()) {
					delDirectory(del_file[i]);
				}
			}
			dir.delete();
		} else {
			dir.delete();
		}
	}

	public String getMimeType(String ext) {
		if (ext.equalsIgnoreCase(".mp3")) {
			return "audio/mpeg";
		} else if (ext.equalsIgnoreCase(".mid") || ext.equalsIgnoreCase(".midi")) {
			return "audio/midi";
		} else if (ext.equalsIgnoreCase(".wma")) {
			return "audio/x-ms-wma";
		} else if (ext.equalsIgnoreCase(".ogg")) {
			return "audio/ogg";
		} else {
			return "audio/*";
		}
	}

	/**
	 * Posts through runOnUiThread, so worker threads and callbacks can call it safely.
	 */
	protected void showToast(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseList.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
