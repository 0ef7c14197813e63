package org.brasazo.ringtones;

import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Remote MP3 catalogue proxied by Hprose; results arrive through the callback.
 */
public interface IMp3 {

	/**
	 * Each row map holds "id" (a String) and "name" for one category under id.
	 */
	ArrayList<HashMap<String, Object>> getList(int id, int page, String lang, String type, HproseCallback callback);

	/**
	 * Each row map holds "sname", "singer" and, where known, "album" and "pic".
	 */
	ArrayList<HashMap<String, Object>> getSongList(int id, int page, String lang, String type, HproseCallback callback);
}
