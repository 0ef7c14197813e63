// Stand-in for the Youmi SDK's AdManager, which this project does not ship: it only keeps the
// settings the app gives it. No ads are requested.
package net.youmi.android;

public class AdManager {
    static String appId;
    static int requestInterval;

    public static void init(String id, String secret, int interval, boolean testMode) {
        appId = id;
        requestInterval = interval;
    }
}
