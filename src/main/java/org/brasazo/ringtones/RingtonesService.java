package org.brasazo.ringtones;

import hprose.common.HproseCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Remote calls proxied by Hprose; each takes a page number, and those with lang receive the
 * language code; results arrive through the callback.
 */
public interface RingtonesService {

	ArrayList<String> getSingerList(int id, String key, String lang, int page, HproseCallback callback);

	/**
	 * Each row map holds keys such as "sname", "singer", "dir", "id" and optionally "t".
	 */
	ArrayList<HashMap<String, Object>> search(String query, int page, String lang, HproseCallback callback);

	ArrayList<HashMap<String, Object>> getRingCata(int parent, int section, int page, String lang, HproseCallback callback);

	ArrayList<HashMap<String, Object>> getRingEmome(int page, int section, String lang, HproseCallback callback);

	ArrayList<HashMap<String, Object>> getRingTheme(int page, int section, String lang, HproseCallback callback);

	ArrayList<HashMap<String, Object>> getRingTop(int cataid, int page, int section, String lang, HproseCallback callback);
	
	ArrayList<HashMap<String, Object>> getRingWaptt(int page, int section, String lang, HproseCallback callback);

}
