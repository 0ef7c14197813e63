package org.brasazo.ringtones;

/**
 * Song list of the soso type; songs are looked up as in BaiduMp3List.
 */
public class SosoMp3List extends BaiduMp3List {
}
