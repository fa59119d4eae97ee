// Stand-in for Google Play services' availability check (a sign-in service, not rebuilt here).
// Play services count as available unless a test sets another ConnectionResult code.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** Test hook: the ConnectionResult code the device's Play services answer with. */
    public void setStatus(int code) {
        status = code;
    }
}
