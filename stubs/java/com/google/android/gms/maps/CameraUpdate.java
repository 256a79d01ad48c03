// Stand-in for the Google Maps Android API's CameraUpdate, which can't be had here: a target,
// zoom or bounds that GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;      // null: keep the target
    final float zoom;         // NaN: keep the zoom
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
