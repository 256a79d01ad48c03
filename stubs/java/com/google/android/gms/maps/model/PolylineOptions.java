// Stand-in for the Google Maps Android API's PolylineOptions, which can't be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10f;
    boolean geodesic;

    public PolylineOptions() {}

    public PolylineOptions add(LatLng... ps) { points.addAll(Arrays.asList(ps)); return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions geodesic(boolean g) { geodesic = g; return this; }
}
