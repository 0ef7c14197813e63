/*
 * Plays a preview for a tapped list row, preferring a copy already saved under the music path and
 * otherwise fetching candidate sources through BaiduMp3.getSongs. The lookup callback stores the
 * candidates in result and starts playerSong at index 0. playerSong skips entries of unusable
 * types, then downloads the chosen URL on a background thread into a temp file and hands that file
 * to mediaPlayer. A failed download posts a retry with the next candidate, and the last failure
 * reports an error. downloadThread, tempfile, ready and percent are inherited state, and each new
 * preview interrupts the thread still running.
 */
package org.brasazo.ringtones;

import android.net.Uri;
import android.view.View;

import hprose.common.HproseCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class BaiduMp3List extends Mp3List {

	/**
	 * Candidates from the latest getSongs callback, or null before any lookup and after the last
	 * candidate has failed.
	 */
	private ArrayList<HashMap<String, String>> result = null;

	/**
	 * Tries candidate i and moves on to i + 1 when the entry is skipped or its download fails, so
	 * index 0 is the first choice.
	 */
	private void playerSong(final String song, final String singer, final int i) {
		final HashMap<String, String> data = result.get(i);
		// Only types 1, 8 and 3 are downloaded; type 3 is saved with a .wma extension and the
		// other two with .mp3.
		if (!data.get("type").equals("1") && !data.get("type").equals("8")
				&& !data.get("type").equals("3")) {
			if (i < result.size() - 1) {
				playerSong(song, singer, i + 1);
			} else {
				runOnUiThread(onPreviewErrorListener(null));
			}
		} else {
			try {
				String url = data.get("url");
				// The old thread polls isInterrupted while copying, so interrupting it stops it
				// writing once the new download begins.
				if (downloadThread != null && downloadThread.isAlive()) {
					downloadThread.interrupt();
				}
				final URL u;
				try {
					u = new URL(url);
				} catch (MalformedURLException e) {
					runOnUiThread(onPreviewErrorListener(e));
					return;
				}
				// Stays false until the file is fully written and handed to the player.
				ready = false;
				try {
					if (tempfile != null) {
						tempfile.delete();
						tempfile = null;
					}
					// The singer part is empty for a null or empty singer, otherwise '.' followed
					// by the singer.
					final String singerSuffix = singer == null || singer.equals("") ? ""
							: '.' + singer;
					tempfile = new File(getMusicPath("tmp") + File.separator
							+ join(song.split(File.separator), "-")
							+ join(singerSuffix.split(File.separator), "-")
							+ (data.get("type").equals("3") ? ".wma" : ".mp3"));
				} catch (final Exception e) {
					runOnUiThread(onPreviewErrorListener(e));
					return;
				}
				// The thread keeps its own file, as a newer preview replaces tempfile.
				final File target = tempfile;
				downloadThread = new Thread() {
					@Override
					public void run() {
						// Holding the handler monitor makes download threads run one after
						// another, so a newer thread waits until an interrupted older one has left
						// this block.
						synchronized (handler) {
							handler.post(bufferingUpdate);
							try {
								mediaPlayer.stop();
								mediaPlayer.reset();
							} catch (Exception e) {
								runOnUiThread(onPreviewErrorListener(e));
								return;
							}
							if (isInterrupted()) {
								return;
							}
							HttpURLConnection conn = null;
							InputStream in = null;
							OutputStream out = null;
							try {
								conn = (HttpURLConnection) u.openConnection();
								conn.setConnectTimeout(2000);
								conn.setReadTimeout(2000);
								conn.connect();
								// This is -1 when the server sends no length, and then percent is
								// not updated.
								final int length = conn.getContentLength();
								in = new BufferedInputStream(
										conn.getInputStream());
								out = new BufferedOutputStream(
										new FileOutputStream(target));
								final byte[] buf = new byte[4096];
								int size;
								int total = 0;
								while ((size = in.read(buf)) != -1) {
									out.write(buf, 0, size);
									total += size;
									if (length > 0) {
										// For example 2048 bytes of 8192 gives 25; int math is
										// fine while total * 100 stays below the int range.
										percent = total * 100 / length;
									}
									// Returning here still runs the finally block, which closes
									// the streams and the connection.
									if (isInterrupted()) {
										return;
									}
								}
							} catch (final Exception e) {
								// try the next candidate, or report when none is left
								if (i < result.size() - 1) {
									// The retry is posted to the handler so the next thread starts
									// after this one has released the handler monitor.
									handler.post(new Runnable() {
										public void run() {
											playerSong(song, singer, i + 1);
										}
									});
								} else {
									// Clearing result makes the next preview rely on a fresh
									// lookup.
									result = null;
									runOnUiThread(onPreviewErrorListener(e));
								}
								return;
							} finally {
								try {
									if (in != null) {
										in.close();
									}
									if (out != null) {
										out.close();
									}
									if (conn != null) {
										conn.disconnect();
									}
								} catch (final Exception e1) {
									runOnUiThread(onPreviewErrorListener(e1));
									return;
								}
							}
							if (isInterrupted()) {
								return;
							}
							try {
								// ready is set before setDataSource, so it is already true if
								// preparing fails below.
								ready = true;
								mediaPlayer.setDataSource(BaiduMp3List.this,
										Uri.fromFile(target));
								mediaPlayer.prepareAsync();
								// With the autosave preference on, each completed download is also
								// saved at once.
								if (sp.getBoolean("autosave", false)) {
									saveClick();
								}
							} catch (final Exception e) {
								runOnUiThread(onPreviewErrorListener(e));
								return;
							}
						}
					}
				};
				downloadThread.start();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Resets the player controls, then plays a saved .mp3 or .wma copy if either exists, and only
	 * otherwise starts a remote lookup.
	 */
	@Override
	protected final View.OnClickListener getPreviewClickListener(
			final int position) {
		return new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View v) {
				HashMap<String, Object> data = (HashMap<String, Object>) listItemAdapter
						.getItem(position);
				final String song = (String) data.get("sname");
				final String singer = (String) data.get("singer");
				setPlayerControlEnabled(false);
				handler.removeCallbacks(updatePlaySeekBar);
				positionLabel.setText(R.string.buffering);
				durationLabel.setText("");
				playSeekBar.setSecondaryProgress(0);
				playSeekBar.setProgress(0);
				titleLabel.setText(song);
				if (titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
					if (winButton.getVisibility() == View.GONE) {
						playerView.setVisibility(View.VISIBLE);
					}
				}
				// Records which row is previewing, for the inherited player code.
				lastPosition = position;
				final String singerSuffix = singer == null || singer.equals("") ? ""
						: '.' + singer;
				// The old temp file is deleted before saved copies are checked, so a local play
				// leaves no stale download behind.
				try {
					if (tempfile != null) {
						tempfile.delete();
						tempfile = null;
					}
					file = new File(getMusicPath(null)
							+ File.separator
							+ join(song.split(File.separator), "-")
							+ join(singerSuffix.split(File.separator), "-") + ".mp3");
					// A true result ends the click without any network lookup.
					if (play(file)) {
						return;
					}
					file = new File(getMusicPath(null)
							+ File.separator
							+ join(song.split(File.separator), "-")
							+ join(singerSuffix.split(File.separator), "-") + ".wma");
					if (play(file)) {
						return;
					}
				} catch (Exception e) {
				}
				// Null marks that the preview comes from a download rather than a saved file.
				file = null;
				// The callback checks result; a null or empty list reports an error, and anything
				// else starts playerSong on the handler after interrupting any running download.
				BaiduMp3.getSongs(song, singer, new HproseCallback() {
					public void handler(Object value, Object[] args) {
						result = (ArrayList<HashMap<String, String>>) value;
						if (result == null || result.size() == 0) {
							runOnUiThread(onPreviewErrorListener(null));
						} else {
							handler.post(new Runnable() {
								public void run() {
									if (downloadThread != null
											&& downloadThread.isAlive()) {
										downloadThread.interrupt();
									}
									playerSong(song, singer, 0);
								}
							});
						}
					}
				});
			}
		};
	}
}
