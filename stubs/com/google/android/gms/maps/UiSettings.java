// Stand-in for the Google Maps API, which needs Google Play services on the device; only the members that EmailPhotos calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true, allGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
