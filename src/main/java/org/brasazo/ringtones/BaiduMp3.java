/*
 * Looks up a song by title and/or singer. It picks one of three query URL templates according to
 * which fields are non-blank, parses the XML reply on a new thread with BaiduMp3Parser, and passes
 * the resulting list of maps to the callback. The callback always receives the original song and
 * singer as args. It gets a null result when both fields are blank or when any exception occurs.
 */
package org.brasazo.ringtones;

import android.net.Uri;

import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BaiduMp3 {
	private static final String searchURL = "http://box.zhangmen.baidu.com/x?op=12&count=1&mtype=11&title=%s$$%s$$$$&.r=%f";
	private static final String searchURL1 = "http://box.zhangmen.baidu.com/x?op=12&count=1&mtype=11&title=%s$$$$&.r=%f";
	private static final String searchURL2 = "http://box.zhangmen.baidu.com/x?op=12&count=1&mtype=11&title=%s$$&.r=%f";
	private static final Random random = new Random();

	public static void getSongs(final String song, final String singer,
			final HproseCallback callback) {
		final Object[] args = new Object[] { song, singer };
		if ((song == null || song.trim().equals(""))
				&& (singer == null || singer.trim().equals(""))) {
			// Blank input calls back synchronously on the caller's thread; all other results
			// arrive on the worker thread.
			callback.handler(null, args);
		} else {
			new Thread() {
				public void run() {
					try {
						String xmlURL;
						if (song == null || song.trim().equals("")) {
							xmlURL = String.format(searchURL1, Uri
									.encode(singer), random.nextDouble());
						} else if (singer == null || singer.trim().equals("")) {
							xmlURL = String.format(searchURL2, Uri.encode(song),
									random.nextDouble());
						} else {
							xmlURL = String.format(searchURL, Uri.encode(song),
									Uri.encode(singer), random.nextDouble());
						}
						BaiduMp3Parser parser = new BaiduMp3Parser(xmlURL);
						ArrayList<HashMap<String, String>> result = parser
								.parse();
						callback.handler(result, args);
					} catch (Exception e) {
						callback.handler(null, args);
					}
				}
			}.start();
		}
	}
}
