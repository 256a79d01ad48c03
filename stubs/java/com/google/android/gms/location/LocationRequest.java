// Stand-in for Google Play services' LocationRequest, which can't be had here: keeps its settings.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval, fastestInterval;

    private LocationRequest() {}

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int p) { priority = p; return this; }
    public LocationRequest setInterval(long ms) { interval = ms; return this; }
    public LocationRequest setFastestInterval(long ms) { fastestInterval = ms; return this; }

    public int getPriority() { return priority; }
}
