// Stand-in for the Adjust SDK (an attribution service, not rebuilt here). It logs what it is given
// under the tag "Adjust", as the SDK would send it on. With no attribution server there is no
// Adjust id unless a test sets one.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";
    private static String adid;

    public static String getAdid() {
        return adid;
    }

    /** Test hook: the id the attribution server assigned, or null for none. */
    public static void setAdid(String value) {
        adid = value;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent eventToken=" + event.eventToken);
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }
}
