/*
 * Creates one hprose HTTP client and one IMp3 proxy in the static initializer and hands that same
 * proxy to every caller. setErrorEvent replaces the handler on that single client, so the most
 * recent caller's handler serves every user. With one URL in the array, the random index is always
 * 0.
 */
package org.brasazo.ringtones;

import hprose.client.HproseHttpClient;
import hprose.common.HproseErrorEvent;

import java.util.Random;

public class Mp3Factory {
    private static final String[] mp3ServiceUrls = { "http://api.musicsite.example:8080/mp3/api/" };

    private static HproseHttpClient client;

    private static IMp3 mp3Client;

    static {
        Random r = new Random();
        int index = r.nextInt(mp3ServiceUrls.length);
        client = new HproseHttpClient(mp3ServiceUrls[index]);
        mp3Client = client.useService(IMp3.class);
    }

    public static void setErrorEvent(HproseErrorEvent errorEvent) {
        client.onError = errorEvent;
    }

    public static IMp3 getMp3Client() {
        return mp3Client;
    }
}
