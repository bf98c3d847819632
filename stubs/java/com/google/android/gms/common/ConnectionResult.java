// Stand-in for Google Play services' ConnectionResult: the status codes GoogleApiAvailability answers
// with, and what a failed GoogleApiClient connection reports.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
