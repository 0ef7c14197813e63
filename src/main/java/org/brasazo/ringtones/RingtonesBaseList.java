/*
 * Base screen for ring lists: it fills a list page by page, cleans each row's title and singer,
 * and gives every row an artist search, a streamed preview and a download. Subclasses supply
 * updateList to fetch a page, and updateListCallback receives a message carrying a page of rows.
 * Preview downloads the file on a background thread into a temporary file, moving to the next
 * server index on failure, then hands it to the media player. Download hands the job to a separate
 * download service bound at creation; when that package is missing, the user is asked to install
 * it unless they chose never.
 */
package org.brasazo.ringtones;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import org.brasazo.service.download.IDownloadService;

public abstract class RingtonesBaseList extends BaseList {

	/**
	 * Both proxies come from ServiceFactory's static clients, so every screen shares the same
	 * instances.
	 */
	public RingtonesService coolRingService = ServiceFactory.getCoolRingService();
	public RateService rateService = ServiceFactory.getRateService();
	public static final String DOWNLOAD_SERVICE = "org.brasazo.service.download.IDownloadService";
	public IDownloadService downloadService;
	/**
	 * Set once a bind is requested; onDestroy uses it to decide whether to unbind.
	 */
	private boolean bound = false;
	
	/**
	 * downloadService stays null until the bind connects and returns to null on disconnect, so
	 * callers must check it before each use.
	 */
	public final ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = IDownloadService.Stub.asInterface(service);
		}
	};

	/**
	 * Returns true only when the service package is installed and bindService accepts the request;
	 * the connection itself arrives later through conn. Otherwise it offers to install the
	 * package, unless the user earlier picked never, and returns false.
	 */
	boolean bindDownloadService() {
		if (isPackageAvailable(this, "org.brasazo.service.download")) {
			bound = true;
			return bindService(new Intent(DOWNLOAD_SERVICE), conn, Context.BIND_AUTO_CREATE);
		}
		boolean download_service = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("download_service", true);
		if (!download_service) return false;
		new AlertDialog.Builder(this)
			.setTitle(R.string.prompt)
			.setMessage(R.string.prompt_install_download_service)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the market listing first; when no activity handles a market URI,
						// it falls back to opening the package file's web address.
						try {
							Uri uri = Uri.parse("market://details?id=org.brasazo.service.download");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Uri uri = Uri.parse("http://www.download-host.example/android/Download_Service.apk");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				})
			.setNeutralButton(R.string.never,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores the choice so later calls return false without prompting.
						PreferenceManager.getDefaultSharedPreferences(RingtonesBaseList.this).edit().putBoolean("download_service", false).commit();
					}
				})
			.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
			.show();
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding early gives the connection time to arrive before the first download tap.
		bindDownloadService();
		App.checkNewVersion(this, "org.brasazo.service.download", "https://www.download-host.example/android/Download_Service.apk");
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds whenever a bind was asked for, connected yet or not.
		if (bound) unbindService(conn);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		// The list client is static and shared, so this screen's handler replaces any earlier
		// screen's for all list calls.
		ServiceFactory.setCoolRingServiceErrorEvent(errorEvent);
		initList();
	}

	protected void initList() {
		progressBar.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		// The loading row is a non-selectable footer shown while pages load.
		list.addFooterView(loadingView, null, false);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();	
		// The adapter starts empty; updateList fetches the first page and updateListCallback
		// appends rows.
		listItemAdapter = new MutableAdapter(
				this, listItems, 
				R.layout.ring_list_item, 
				onGetViewListener);
		list.setAdapter(listItemAdapter);
		updateList();
	}
	
	/**
	 * Drops the row at i when its title is null, empty or empty after App.filterString, returning
	 * true; otherwise writes the filtered title back and returns false.
	 */
	private boolean filterSname(ArrayList<HashMap<String, Object>> ringList, int i) {
		HashMap<String, Object> ring = ringList.get(i);
		String s = (String)ring.get("sname");
		if (s == null || "".equals(s)) {
			ringList.remove(i);
			return true;
		}
		s = App.filterString(s);
		if ("".equals(s)) {
			ringList.remove(i);
			return true;
		}
		ring.put("sname", s);
		ringList.set(i, ring);
		return false;
	}

	/**
	 * A missing singer becomes an empty string so the row views and artist search never see null.
	 */
	private boolean filterSinger(ArrayList<HashMap<String, Object>> ringList, int i) {
		HashMap<String, Object> ring = ringList.get(i);
		String s = (String)ring.get("singer");
		if (s == null) {
			ring.put("singer", "");
			ringList.set(i, ring);
			return true;
		}
		s = App.filterString(s);
		ring.put("singer", s);
		ringList.set(i, ring);
		return false;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void updateListCallback(Message msg) {
		ArrayList<HashMap<String, Object>> ringList = (ArrayList<HashMap<String, Object>>)msg.getData().getSerializable("list");
		int count = ringList.size();
		// Walks from the end because filterSname removes rows; removing index 2 of 3 leaves
		// indices 1 and 0 unchanged, whereas a forward walk would skip the row that slides down.
		for (int i = count - 1; i >= 0; i--) {
			// A removed row is skipped, since index i no longer points to it.
			if (filterSname(ringList, i)) continue;
			filterSinger(ringList, i);
		}
		listItemAdapter.addItems(ringList);
		// Gets the page size before filtering, so removed rows still count toward it.
		updateComplete(count);
	}
	
	private final MutableAdapter.OnGetViewListener onGetViewListener = new MutableAdapter.OnGetViewListener() {
		// Listeners are rebuilt on each bind so a recycled row acts on its current position and
		// artist.
		public void onGetView(int position, HashMap<String, Object> item, View convertView, ViewGroup parent) {
			String title = (String)item.get("sname");
			String artist = (String)item.get("singer");
			LinearLayout layout = (LinearLayout) convertView;
			TextView titleLabel = (TextView) layout.findViewById(R.id.title);
			TextView artistLabel = (TextView) layout.findViewById(R.id.artist);
			Button previewButton = (Button) layout.findViewById(R.id.button_preview);
			Button downloadButton = (Button) layout.findViewById(R.id.button_download);
			titleLabel.setText(title);
			artistLabel.setText(artist);
			artistLabel.setOnClickListener(getArtistClickListener(artist));
			previewButton.setOnClickListener(getPreviewClickListener(position));
			downloadButton.setOnClickListener(getDownloadClickListener(position));
		}
	};

	protected final View.OnClickListener getArtistClickListener(final String artist) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Rows with no singer ignore the tap.
				if (artist == null || artist.equals("")) return;
				Intent intent = new Intent(RingtonesBaseList.this, SearchList.class); 
				intent.setAction(Intent.ACTION_SEARCH);
				// SearchList reads this extra as its query, so it searches for "singer:" followed
				// by the name.
				intent.putExtra(SearchManager.QUERY, "singer:" + artist);
				startActivityForResult(intent, ExitManager.EXIT);
			}
		};
	}

	@SuppressWarnings("unchecked")
	protected final View.OnClickListener getPreviewClickListener(final int position) {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				// t indexes App.ring_type for the file extension and stays 0 when the row has no
				// "t" entry.
				int t = 0;
				HashMap<String, Object> item = (HashMap<String, Object>) listItemAdapter.getItem(position);
				final String title = (String)item.get("sname");
				final String artist = (String)item.get("singer");
				String dir = (String)item.get("dir");
				String id = (String)item.get("id");
				String url;
				if (item.containsKey("t")) {
					t = (Integer)item.get("t");
					url = App.getRingUrl(downloadServer, dir, id, t);
				} else {
					url = App.getRingUrl(downloadServer, dir, id);
				}
				rateService.rate("ring", 0, id , "lv1", null);
				// Resets the player controls to a buffering state before any data arrives.
				setPlayerControlEnabled(false);
				handler.removeCallbacks(updatePlaySeekBar);
				positionLabel.setText(R.string.buffering);
				durationLabel.setText("");
				playSeekBar.setSecondaryProgress(0);
				playSeekBar.setProgress(0);
				titleLabel.setText(title);
				// The player view is shown only when the title bar was hidden and winButton is
				// hidden too.
				if (titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
					if (winButton.getVisibility() == View.GONE) {
						playerView.setVisibility(View.VISIBLE);
					}
				}
				lastPosition = position;
				String singer = "";
				if (artist != null && !artist.equals("")) {
					singer = "." + artist;
				}
				try {
					if (tempfile != null) {
						tempfile.delete();
						tempfile = null;
					}
					// Cached copy path: ringtones folder, then title and ".singer" with path
					// separators replaced by "-", then the extension; title "A/B" by "C" with t 0
					// gives "A-B.C" plus App.ring_type[0]. When play accepts it, nothing is
					// downloaded; any exception falls through to downloading.
					file = new File(getRingtonesPath(null) + File.separator + join(title.split(File.separator), "-") + join(singer.split(File.separator), "-") + App.ring_type[t]);
					if (play(file)) return;
				} catch (Exception e) {}
				file = null;
				// Stops an earlier preview download; it exits at its next interrupt check and
				// releases the handler lock.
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
		        // ready stays false until the new file is fully written.
		        ready = false;
		        try {
		        	if (tempfile != null) {
		        		tempfile.delete();
		        		tempfile = null;
		        	}
					// Same name as the cached copy, but under the tmp folder.
					tempfile = new File(getRingtonesPath("tmp") + File.separator + join(title.split(File.separator), "-") + join(singer.split(File.separator), "-") + App.ring_type[t]);
				} catch (Exception e) {
                	runOnUiThread(onPreviewErrorListener(e));
                	return;
				}
				// The thread keeps its own file, as a newer tap replaces tempfile.
				final File target = tempfile;
				downloadThread = new Thread() {
					@Override
					public void run() {
						// Holding the handler lock keeps a new preview thread from resetting the
						// player until the interrupted one has left.
						synchronized (handler) {
							handler.post(bufferingUpdate);
							try {
								mediaPlayer.stop();
								mediaPlayer.reset();
							} catch (Exception e) {
								runOnUiThread(onPreviewErrorListener(e));
								return;
							}
							if (isInterrupted()) return;
							HttpURLConnection connection = null;
							InputStream input = null;	 
							OutputStream output = null;
							try {
								connection = (HttpURLConnection) u.openConnection();
								// Both timeouts are 2000 ms, so a stalled server quickly moves on
								// to the next index.
								connection.setConnectTimeout(2000);
								connection.setReadTimeout(2000);
								connection.connect();
								int count = 0;
								int length = connection.getContentLength();
								input = new BufferedInputStream(connection.getInputStream());
								output = new BufferedOutputStream(new FileOutputStream(target));
								byte data[] = new byte[4096];
								int total = 0;
								while ((count = input.read(data)) != -1) {
									output.write(data, 0, count);
									total += count;
									// percent is set only when the server sent a length; 2048 of
									// 8192 bytes gives 25.
									if (length > 0) percent = total * 100 / length;
									if (isInterrupted()) return;
								}
							} catch (final Exception e) {
								// try the next server, or report the error once all have failed
								if (downloadServer < App.ring_server_urls.length - 1) {
									// With three servers, failures at index 0 and 1 post the same
									// tap again, which rebuilds the URL with the next index; a
									// failure at 2 resets to 0 and reports the error.
									downloadServer++;
									handler.post(new Runnable() {
										public void run() {
											getPreviewClickListener(position).onClick(v);
										}
									});
									return;
								} else {
									downloadServer = 0;
									runOnUiThread(onPreviewErrorListener(e));
									return;
								}
							} finally {
								// Runs on every exit from the try, including the returns in the
								// catch.
								try {
									if (input != null) input.close();
									if (output != null) output.close();
									if (connection != null) connection.disconnect();
								} catch (Exception e) {
									runOnUiThread(onPreviewErrorListener(e));
									return;
								}
							}
							if (isInterrupted()) return;
							try {
								ready = true;
								mediaPlayer.setDataSource(RingtonesBaseList.this, Uri.fromFile(target));
								mediaPlayer.prepareAsync();
								// With autosave on, the previewed file is saved right after the
								// player starts preparing it.
								if (sp.getBoolean("autosave", false)) saveClick();
							} catch (Exception e) {
								runOnUiThread(onPreviewErrorListener(e));
								return;
							}
						}
					}
				};
				downloadThread.start();
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	protected final View.OnClickListener getDownloadClickListener(final int position) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// t stays 0 unless the row has a "t" entry, and picks both the extension and the
				// MIME type.
				int t = 0;
				HashMap<String, Object> item = (HashMap<String, Object>) listItemAdapter.getItem(position);
				String title = (String)item.get("sname");
				String artist = (String)item.get("singer");
				String dir = (String)item.get("dir");
				String id = (String)item.get("id");
				if (artist != null && !artist.equals("")) {
					artist = "." + artist;
				} else {
					artist = "";
				}
				if (item.containsKey("t")) {
					t = (Integer)item.get("t");
				}
				String url = App.getRingUrl(downloadServer, dir, id, t);
				// Saved under the music folder, named like the preview file: title, ".singer",
				// then the extension.
				String filename = getMusicPath(null) + File.separator + join(title.split(File.separator), "-") + join(artist.split(File.separator), "-") + App.ring_type[t];
				rateService.rate("ring", 0, id , "lv2", null);
				try {
					if (downloadService != null) {
						// The intent targets this package's .Setup activity with the saved file
						// and its MIME type; NEW_TASK lets it start outside an activity context.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File(filename)), App.ring_mime_type[t]);
						intent.setClassName(getPackageName(), getPackageName() + ".Setup");
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RingtonesBaseList.this);
						boolean ringtone_setting = sp.getBoolean("ringtone_setting", false);
						// The ringtone_setting preference picks which remote call receives the
						// intent.
						if (ringtone_setting) {
							downloadService.downloadFileAndStartActivity(url, title, filename, intent);
						} else {
							downloadService.downloadFile(url,title, filename, intent);
						}
					} else if (bindDownloadService()) {
						showToast(R.string.download_service_starting);
						handler.postDelayed(new Runnable() {
							public void run() {
								getDownloadClickListener(position).onClick(null);
							}
						}, 1000);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
