// Stand-in for the Google Maps Android API's Marker, which can't be had here. showInfoWindow() asks
// the map's info-window adapter for its view and keeps it (getInfoWindowView()).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * With no adapter set, or null from both adapter calls, showInfoWindow keeps no view, while the
 * Maps API shows its default info window.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions o) {
        this.map = map;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindowView = adapter.getInfoWindow(this);
            if (infoWindowView == null) infoWindowView = adapter.getInfoContents(this);
        }
    }

    public void remove() { map.removeMarker(this); }

    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public View getInfoWindowView() { return infoWindowView; }
}
