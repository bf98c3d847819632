// Stand-in for Google Play services' GoogleApiAvailability. No machine here has the Play services app,
// so it answers as a device without it: the services are missing, and nothing the user can do here
// installs them, so the caller takes its fall-back path.
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
