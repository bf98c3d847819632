// Stand-in for Google Play services' GoogleApiClient: the connection callbacks that
// CoreLocationGooleAPITracker implements. No client is ever made here (there are no Play services),
// so the callbacks are never called.
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
