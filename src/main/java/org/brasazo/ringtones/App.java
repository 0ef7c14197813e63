/*
 * Application subclass holding app-wide helpers: the chosen UI language, ring download URL
 * builders, time formatting, connectivity and version checks, and a title cleaner. updateLanguage
 * runs at creation and on each configuration change, so the static lang field is set before
 * activities read it in checkEnglish. checkNewVersion asks a randomly picked version server over
 * Hprose. When that server reports a newer versionCode, it shows an update dialog on the UI
 * thread.
 */
package org.brasazo.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class App extends Application {

	/**
	 * Set by updateLanguage to "en", "cn", "tw" or whatever value is stored in the preference;
	 * null until updateLanguage first runs.
	 */
	public static String lang;

	/**
	 * Indexed by the server argument of getRingUrl; an index outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] ring_server_urls = {
			"http://files1.media-host.example/photo_cache/",
			"http://cache.media-host.example/photo_cache/",
			"http://hot.media-host.example/photo_cache/" };

	/**
	 * ring_type and ring_mime_type are parallel arrays: index 0 is MP3 and index 1 is MIDI.
	 */
	public static final String[] ring_type = { ".mp3", ".mid" };

	public static final String[] ring_mime_type = { "audio/mpeg", "audio/midi" };

	public static final Random random = new Random();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLanguage(this);
	}

	@Override
	public void onCreate() {
		updateLanguage(this);
		net.youmi.android.AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET",
				30, false);
		super.onCreate();
	}

	/**
	 * With no stored "lang" preference, the value comes from the system locale and the
	 * configuration is left unchanged. With a stored value, the configuration locale is forced to
	 * match it and pushed back into the Resources. An unrecognised stored value keeps lang as
	 * stored but applies Locale.getDefault().
	 */
	public static void updateLanguage(Context context) {
		lang = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("lang", "");
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		if ("".equals(lang)) {
			Locale locale = conf.locale;
			if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
				lang = "tw";
			} else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
				lang = "cn";
			} else {
				lang = "en";
			}
		} else {
			if (lang.equals("en")) {
				conf.locale = Locale.ENGLISH;
			} else if (lang.equals("cn")) {
				conf.locale = Locale.SIMPLIFIED_CHINESE;
			} else if (lang.equals("tw")) {
				conf.locale = Locale.TRADITIONAL_CHINESE;
			} else {
				conf.locale = Locale.getDefault();
			}
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	/**
	 * Example: server 0, dir "a", id "42" and t 1 give the first server URL followed by
	 * "a/42.mid".
	 */
	public static final String getRingUrl(int server, String dir, String id,
			int t) {
		return ring_server_urls[server] + dir + "/" + id + ring_type[t];
	}

	public static final String getRingUrl(int server, String dir, String id) {
		return ring_server_urls[server] + dir + "/" + id + ".mp3";
	}

	/**
	 * Formats milliseconds as H:MM:SS.mmm with no upper bound on the hour; for example, 3723004
	 * gives "1:02:03.004".
	 */
	public static final String timeToString(long time) {
		// Left-pads with zeros and keeps the last three digits: 4 becomes "004" and 123 stays
		// "123". Seconds and minutes below use the same trick with two digits.
		String msec = "00" + String.valueOf(time % 1000);
		msec = msec.substring(msec.length() - 3);
		long l = time / 1000;
		String sec = "0" + String.valueOf(l % 60);
		sec = sec.substring(sec.length() - 2);
		l = l / 60;
		String min = "0" + String.valueOf(l % 60);
		min = min.substring(min.length() - 2);
		String hour = String.valueOf(l / 60);
		return hour + ":" + min + ":" + sec + "." + msec;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. Returns false if the service is
	 * missing, the list is null, or no network is connected.
	 */
	public static boolean hasInternet(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		} else {
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					NetworkInfo info = infos[i];
					if (info.getState().equals(
							NetworkInfo.State.CONNECTED)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * When lang is "en", replaces the calling activity with English and returns true, so a true
	 * result means the caller has already been finished. lang must have been set by updateLanguage
	 * first.
	 */
	public static boolean checkEnglish(Activity context) {
		if (lang.equals("en")) {
			Intent intent = new Intent(context, English.class);
			context.startActivity(intent);
			context.finish();
			return true;
		}
		return false;
	}

	public static void checkNewVersion(final Activity context,
			final String packageName, final String url) {
		// The whole check is skipped once the user has chosen Never, which stores auto_update as
		// false.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"auto_update", true)) {
			String appName;
			final int oldVersionCode;
			final PackageManager packageManager = context.getPackageManager();
			// If the package is not installed or its info cannot be read, no check is made.
			try {
				PackageInfo packInfo = packageManager.getPackageInfo(
						packageName, 0);
				appName = (String) packInfo.applicationInfo
						.loadLabel(packageManager);
				oldVersionCode = packInfo.versionCode;
			} catch (Exception e) {
				return;
			}
			// Final copy so the anonymous callback can read the label.
			final String app = appName;
			// Picks one of ten version servers, numbered 1 to 10.
			String server = "http://version-server-" + String.valueOf(random.nextInt(10) + 1) + ".example/";
			HproseHttpClient client = new HproseHttpClient(server);
			client.invoke("getVersion", new Object[] { packageName },
					new HproseCallback() {
						public void handler(Object result, Object[] args) {
							// The result is expected to be a map with an Integer versionCode and a
							// String versionName. A null result or a missing versionCode throws
							// here.
							@SuppressWarnings("unchecked")
							HashMap<String, Object> info = (HashMap<String, Object>) result;
							final int versionCode = (Integer) info
									.get("versionCode");
							final String versionName = (String) info
									.get("versionName");
							// Only a strictly higher server versionCode triggers the prompt; an
							// equal version does nothing.
							if (oldVersionCode < versionCode) {
								// The dialog is built through runOnUiThread because this callback
								// is not assumed to run on the UI thread.
								context.runOnUiThread(new Runnable() {
									public void run() {
										new AlertDialog.Builder(context)
												.setTitle(R.string.prompt)
												.setMessage(
														String.format(
																context.getString(R.string.prompt_new_version),
																app,
																versionName))
												.setPositiveButton(
														R.string.ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Tries the market app first and falls back to the
																// given url when no activity can handle market
																// links.
																try {
																	Uri uri = Uri
																			.parse("market://details?id="
																					+ packageName);
																	Intent intent = new Intent(
																			Intent.ACTION_VIEW,
																			uri);
																	context.startActivity(intent);
																} catch (ActivityNotFoundException e) {
																	Uri uri = Uri
																			.parse(url);
																	Intent intent = new Intent(
																			Intent.ACTION_VIEW,
																			uri);
																	context.startActivity(intent);
																}
															}
														})
												.setNeutralButton(
														R.string.never,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Setting auto_update to false stops every later
																// checkNewVersion call at the preference check.
																PreferenceManager
																		.getDefaultSharedPreferences(
																				context)
																		.edit()
																		.putBoolean(
																				"auto_update",
																				false)
																		.commit();
															}
														})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();
									}
								});
							}
						}
					});
		}
	}

	// Repeatedly strips leading and trailing separators and empty or
	// separator-only bracket/quote pairs until nothing changes.
	public static String filterString(String s) {
		boolean changed = true;
		while (changed) {
			changed = false;
			// Each pass trims whitespace first. For example, " -(x). " trims to "-(x).", loses the
			// leading "-", then loses the trailing ".", and ends as "(x)" when the next pass
			// changes nothing.
			s = s.trim();
			if (s.startsWith("_") || s.startsWith("-") || s.startsWith(".")
					|| s.startsWith("/")) {
				s = s.substring(1);
				changed = true;
			}
			if (s.startsWith("\"\"") || s.startsWith("()") || s.startsWith("[]")) {
				s = s.substring(2);
				changed = true;
			}
			if (s.startsWith("\"-\"") || s.startsWith("(-)")
					|| s.startsWith("[-]") || s.startsWith("\"_\"")
					|| s.startsWith("(_)") || s.startsWith("[_]")
					|| s.startsWith("\"/\"") || s.startsWith("(/)")
					|| s.startsWith("[/]") || s.startsWith("\" \"")
					|| s.startsWith("( )") || s.startsWith("[ ]")
					|| s.startsWith("\".\"") || s.startsWith("(.)")
					|| s.startsWith("[.]")) {
				s = s.substring(3);
				changed = true;
			}
			if ("".equals(s)) {
				break;
			}
			if (s.endsWith("_") || s.endsWith("-") || s.endsWith(".")
					|| s.endsWith("/")) {
				s = s.substring(0, s.length() - 1);
				changed = true;
			}
			if (s.endsWith("\"\"") || s.endsWith("()") || s.endsWith("[]")) {
				s = s.substring(0, s.length() - 2);
				changed = true;
			}
			if (s.endsWith("\"-\"") || s.endsWith("(-)") || s.endsWith("[-]")
					|| s.endsWith("\"_\"") || s.endsWith("(_)")
					|| s.endsWith("[_]") || s.endsWith("\"/\"")
					|| s.endsWith("(/)") || s.endsWith("[/]")
					|| s.endsWith("\" \"") || s.endsWith("( )")
					|| s.endsWith("[ ]") || s.endsWith("\".\"")
					|| s.endsWith("(.)") || s.endsWith("[.]")) {
				s = s.substring(0, s.length() - 3);
				changed = true;
			}
			if ("".equals(s)) {
				break;
			}
		}
		return s;
	}
}
