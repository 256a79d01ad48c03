/*
 * Shows a full-screen dialog where the user picks a point on a map, displays that point's address
 * in a toast, and passes the coordinates and address to the target fragment when OK is pressed.
 * Once the map is ready, an outline is drawn from Global.varelaPoints. Each tap moves a single
 * marker and calls obtenerDireccion, which records the point in the Temp_ fields and looks up its
 * address in the background. The my-location button appears only when fine-location permission is
 * already granted. It runs settingsrequest, which connects the Google API client; both a
 * successful settings check and onConnected select the device location through the same
 * obtenerDireccion. The Temp_ fields are the shared selection that the OK button reads, and
 * onDestroyView disconnects the client.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GoogleMapDialogFra extends DialogFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleMap mMap;
    /**
     * The marker of the latest tap; it is removed before a new one is added, so at most one tapped
     * marker is on the map.
     */
    private Marker Punto;
    private View viewMap;
    /**
     * Last device location found by getMyLocation; it keeps its old value when the permission
     * checks fail.
     */
    private Location myLocation;
    private Geocoder geocoder;
    /**
     * Set from the target fragment in onCreateDialog and called only by the OK button.
     */
    private OnSelDirListener callback;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code sent with the fine-location permission request made when the map becomes ready.
     */
    private static final int REQUEST_LOCATION = 2;

    /**
     * lat and lng arrive as Double.toString text, or null when nothing was chosen. dir is "" until
     * the geocoder resolves the chosen point.
     */
    public interface OnSelDirListener {
        void onSeleccionoDireccion(String lat, String lng, String dir);
    }
    /**
     * Current selection, written only by obtenerDireccion and its background result. The OK button
     * reads it, and the async callback compares against it to drop lookups that are out of date.
     */
    private String Temp_MapDireccionSel = "";
    private Double Temp_MapLatSel = null, Temp_MapLngSel = null;


    public GoogleMapDialogFra() {}

    /**
     * Returns a fresh fix only when both fine and coarse permissions are granted. It prefers the
     * fused client's last location and falls back to the last fix of the best enabled provider at
     * coarse accuracy.
     */
    private Location getMyLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (myLocation == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String provider = locationManager
                        .getBestProvider(criteria, true);
                myLocation = locationManager.getLastKnownLocation(provider);
            }
        }
        return myLocation;
    }

    /**
     * Stores the coordinates as the current selection at once, with no address, and
     * reverse-geocodes one result off the UI thread. The address is stored only when the geocoder
     * returns a result and the point is still the selection, so an address always belongs to the
     * selected coordinates.
     */
    @SuppressLint("StaticFieldLeak")
    private void obtenerDireccion(final LatLng ubicacion) {
        Temp_MapDireccionSel = "";
        Temp_MapLatSel = ubicacion.latitude;
        Temp_MapLngSel = ubicacion.longitude;
        // The lookup runs on a background thread because Geocoder calls block; onPostExecute runs
        // back on the UI thread, where the toast and the field write happen.
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... v) {
                Address direccion = null;
                try {
                    Log.i(Global.TAG, " buscar direccion de : " + ubicacion.latitude + "," + ubicacion.longitude );
                    // Asks for at most one result. An IOException, for example with no network or
                    // no geocoding service, leaves direccion null, so the toast falls back to the
                    // raw coordinates.
                    List<Address> direcciones = geocoder.getFromLocation(ubicacion.latitude, ubicacion.longitude, 1);
                    if (direcciones != null && !direcciones.isEmpty()) {
                        direccion = direcciones.get(0);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e(Global.TAG, "Fuera de servicio - ", ex);
                }
                return direccion;
            }

            @Override
            protected void onPostExecute(Address direccion) {
                // The dialog was closed, or another point was chosen meanwhile.
                if (getActivity() == null || ubicacion.latitude != Temp_MapLatSel || ubicacion.longitude != Temp_MapLngSel) return;
                if (direccion != null) {
                    Log.i(Global.TAG, " ADDRESS NO ES NULO ");
                    StringBuilder address = new StringBuilder();
                    Log.i(Global.TAG, " cant index :" + direccion.getMaxAddressLineIndex());
                    // The loop bound is inclusive, so every address line is used; two lines "A"
                    // and "B" give "A\nB\n", with a trailing newline. When the address has no
                    // lines, the max index is -1 and the stored address stays empty.
                    for (int i = 0; i <= direccion.getMaxAddressLineIndex(); i++) {
                        Log.i(Global.TAG, " i :" + i + " - " + direccion.getAddressLine(i));
                        address.append(direccion.getAddressLine(i)).append("\n");
                    }
                    Toast.makeText(getActivity(), address.toString(), Toast.LENGTH_LONG).show();
                    Temp_MapDireccionSel = address.toString();

                } else {
                    Toast.makeText(getActivity(), ubicacion.latitude+","+ubicacion.longitude, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

        // Temp_MapLatSel and Temp_MapLngSel were assigned just above, so toString() has values
        // here.
        Log.i(Global.TAG, "GoogleMapDialogFra Coordenadas mi ubicacion: " + Temp_MapLatSel.toString() + "," + Temp_MapLngSel.toString());
    }


    /**
     * Builds the client on the first call and connects it on every call. It then checks device
     * settings against a high-accuracy request. SUCCESS centers on the device location;
     * RESOLUTION_REQUIRED opens the system settings dialog; other status codes are ignored.
     */
    private void settingsrequest() {
        Log.i(Global.TAG, "GoogleMapDialogFra settingsrequest");

        LocationRequest mLocationRequest;
        LocationSettingsRequest.Builder builder;

        // The request only describes the accuracy wanted for the settings check below: high
        // accuracy, 30000 ms interval and 5000 ms fastest. It is local, and no location updates
        // are started with it.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(5000);

        builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        // The client is built once and reused, so repeated presses of the button do not register
        // the callbacks again.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        mGoogleApiClient.connect();

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates state = locationSettingsResult.getLocationSettingsStates();
                Log.i(Global.TAG, "GoogleMapDialogFra LocationSettingsStates state:" + state);
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.i(Global.TAG, "GoogleMapDialogFra LocationSettingsStates state SUCCESS");

                        // mMap is set here, because settingsrequest is only reached from the
                        // my-location button, which is installed inside onMapReady.
                        myLocation = getMyLocation();
                        if (myLocation != null) {
                            Log.i(Global.TAG, "GoogleMapDialogFra myLocation no es NULO ");
                            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

                            // The device location becomes the selection without a marker; Punto is
                            // left as it was.
                            obtenerDireccion(latLng);

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8.0f));
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(8.0f), 2000, null);
                        } else {
                            Log.i(Global.TAG, "GoogleMapDialogFra settingsrequest myLocation es NULO ");
                        }

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.i(Global.TAG, "GoogleMapDialogFra LocationSettingsStates state RESOLUTION_REQUIRED");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(getActivity(), 1);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }


    @Override
    public void onConnected(Bundle bundle) {
        if ((ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            &&
            (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {

            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                onLocationChanged(mLastLocation);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("CommitTransaction")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A target fragment implementing OnSelDirListener must be set before the dialog is shown.
        // Another type makes this cast throw ClassCastException, and a missing target leaves
        // callback null for the OK button.
        callback = (OnSelDirListener) getTargetFragment();

        try {
            // If inflation fails, viewMap stays null and the dialog is built without the custom
            // view.
            viewMap = getActivity().getLayoutInflater().inflate(R.layout.google_map_dialog, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If no map fragment is found, a new SupportMapFragment is committed into R.id.mapView
        // through the child manager, and the map is obtained from whichever fragment is used.
        SupportMapFragment map = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView);
        if (map == null) {
            map = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.mapView, map).commit();
        }
        // Created before the map callback runs, so every tap-triggered lookup finds it set.
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                final CameraUpdate center= CameraUpdateFactory.newLatLngZoom(new LatLng(Global.LatDefault, Global.LngDefault),12);
                mMap.animateCamera(center);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                PolylineOptions po = new PolylineOptions();
                // Global.varelaPoints() yields points of the other maps library, with lat and lng
                // fields. Each one is converted to the Android map LatLng and appended in order,
                // so the green polyline follows the list order.
                for (com.google.maps.model.LatLng ltlg : Global.varelaPoints()) {
                    LatLng p = new LatLng(ltlg.lat, ltlg.lng);
                    builder.include(p);
                    po.add(p);
                }
                mMap.addPolyline(po.color(ContextCompat.getColor(requireActivity(), R.color.verde)));


                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng ubicacion) {
                        // Only one tapped marker stays visible; the previous one is removed before
                        // the new one is added.
                        if (Punto != null) {
                            Punto.remove();
                        }

                        Punto = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(ubicacion.latitude, ubicacion.longitude)));

                        obtenerDireccion(ubicacion);
                    }
                });



                // When fine location is missing, it is requested only if no rationale is due. In
                // that branch the my-location layer and button are not set up.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOCATION);
                    }
                }
                else{
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    mMap.setOnMyLocationButtonClickListener(
                            new GoogleMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {
                                    settingsrequest();
                                    // Returning false lets the map also run its default behaviour
                                    // of moving the camera to the device location.
                                    return false;
                                }
                            });
                }

            }
        });



        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The buttons get null listeners here and real ones after show(), because getButton
        // returns the buttons only once the dialog has been shown. A listener set this way
        // replaces the automatic dismiss, so each handler closes the dialog itself.
        final AlertDialog dialogo = new AlertDialog.Builder(getActivity())
            .setView(viewMap)
            .setTitle("Lugar de Reclamo")
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.no, null)
            .create();

        // The window attributes are copied, widened to MATCH_PARENT in both directions and applied
        // after show(), which makes the dialog fill the screen.
        lp.copyFrom(dialogo.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogo.show();
        dialogo.getWindow().setAttributes(lp);
        // Outside taps and the back key are both disabled, so only the two buttons close the
        // dialog.
        dialogo.setCanceledOnTouchOutside(false);
        setCancelable(false);

        Button okButton = dialogo.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancelButton = dialogo.getButton(DialogInterface.BUTTON_NEGATIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Double.toString turns a latitude of -34.8 into "-34.8". A null selection is
                // passed as null, and Temp_MapDireccionSel is whatever the lookup has stored by
                // the time OK is pressed.
                String LatSel = null, LngSel = null;
                if (Temp_MapLatSel != null) LatSel = Temp_MapLatSel.toString();
                if (Temp_MapLngSel != null) LngSel = Temp_MapLngSel.toString();
                GoogleMapDialogFra.this.callback.onSeleccionoDireccion(LatSel, LngSel, Temp_MapDireccionSel);
                dialogo.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.cancel();
            }
        });

        return dialogo;
    }


    /**
     * Disconnects the location client, which the my-location button connects again. Removes the
     * map fragment registered in the activity's manager. Any exception, including when there is
     * none, is printed and ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        try {
            Fragment fra = getActivity().getSupportFragmentManager().findFragmentById(R.id.mapView);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fra);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(Global.TAG, "GoogleMapDialogFra onLocationChanged");
        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
        obtenerDireccion(latLng);
    }
}
