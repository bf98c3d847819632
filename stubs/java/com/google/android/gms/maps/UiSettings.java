// Stand-in for Google Play services' UiSettings: whether the user's gestures move the map
// (GoogleMap.getUiSettings().setAllGesturesEnabled).
package com.google.android.gms.maps;

public final class UiSettings {

    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
