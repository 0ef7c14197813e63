package org.brasazo.ringtones;

/**
 * Song list of the google type; songs are looked up as in BaiduMp3List.
 */
public class GoogleMp3List extends BaiduMp3List {
}
