// Stand-in for Google Play services' LocationSettingsStates, which can't be had here: which
// android.location providers are on.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsUsable, networkUsable;

    public LocationSettingsStates(boolean gpsUsable, boolean networkUsable) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    public boolean isGpsUsable() { return gpsUsable; }
    public boolean isNetworkLocationUsable() { return networkUsable; }

    @Override
    public String toString() { return "gps=" + gpsUsable + " network=" + networkUsable; }
}
