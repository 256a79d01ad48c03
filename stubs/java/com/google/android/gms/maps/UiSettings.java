// Stand-in for the Google Maps Android API's UiSettings, which can't be had here: keeps the flag.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
}
