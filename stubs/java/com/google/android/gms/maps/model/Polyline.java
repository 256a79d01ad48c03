// Stand-in for the Google Maps Android API's Polyline, which can't be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the options' geodesic flag, which the Maps API's Polyline keeps.
 */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    public Polyline(PolylineOptions o) {
        points = new ArrayList<>(o.points);
        color = o.color;
        width = o.width;
    }

    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public int getColor() { return color; }
    public float getWidth() { return width; }
}
