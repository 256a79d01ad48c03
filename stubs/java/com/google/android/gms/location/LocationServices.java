// Stand-in for Google Play services' LocationServices, which can't be had here. The fused provider
// hands on to android.location.LocationManager (GPS, then network); the settings check answers
// SUCCESS when the GPS provider is on, else RESOLUTION_REQUIRED.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocation FusedLocationApi = new FusedLocation();
    public static final Settings SettingsApi = new Settings();

    private LocationServices() {}

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean enabled(LocationManager lm, String provider) {
        try {
            return lm.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static final class FusedLocation {
        private FusedLocation() {}

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(provider);
                    if (l != null) return l;
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: try the next one
                }
            }
            return null;
        }
    }

    public static final class Settings {
        private Settings() {}

        /**
         * The request argument is ignored and only the GPS provider decides the status, unlike
         * Play services, which checks the settings against the location requests it carries.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager lm = manager(client);
            boolean gps = enabled(lm, LocationManager.GPS_PROVIDER);
            boolean net = enabled(lm, LocationManager.NETWORK_PROVIDER);
            final LocationSettingsResult result = new LocationSettingsResult(
                    new Status(gps ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED),
                    new LocationSettingsStates(gps, net));
            return new PendingResult<LocationSettingsResult>() {
                @Override
                public void setResultCallback(final ResultCallback<LocationSettingsResult> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() { callback.onResult(result); }
                    });
                }
            };
        }
    }
}
