// Stand-in for the Google Maps API, which needs Google Play services on the device; only the members that EmailPhotos calls.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** What the map holds: its markers and the last camera move. */
    public final List<Marker> markers = new ArrayList<>();
    public CameraUpdate camera;
    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Hands the callback a bitmap of the fragment's view, or null when the view has no size to draw. */
    public void snapshot(SnapshotReadyCallback callback) {
        View view = fragment.getView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            callback.onSnapshotReady(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
