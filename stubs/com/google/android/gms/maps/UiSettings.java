// Stand-in for the Google Maps API, which needs Google Play services on the device; only the members that EmailPhotos calls.
package com.google.android.gms.maps;

/** The solid-colour box has no zoom controls and takes no gestures, so both settings leave it as it is. */
public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
