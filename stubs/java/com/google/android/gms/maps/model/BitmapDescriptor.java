// Stand-in for the Google Maps Android API's BitmapDescriptor, which can't be had here: remembers
// the drawable id or the default-marker hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId; // 0 for a default marker
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    public int getResourceId() { return resourceId; }

    public float getHue() { return hue; }
}
