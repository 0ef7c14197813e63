// Stand-in for the AdMob SDK's AdManager, which this project does not ship: it only keeps the
// settings the app gives it. No ads are requested.
package com.admob.android.ads;

public class AdManager {
    static String publisherId;
    static boolean allowUseOfLocation;

    public static void setPublisherId(String id) {
        publisherId = id;
    }

    public static void setAllowUseOfLocation(boolean allow) {
        allowUseOfLocation = allow;
    }
}
