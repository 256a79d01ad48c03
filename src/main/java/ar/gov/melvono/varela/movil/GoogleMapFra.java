/*
 * Shows one location on a map held in a child SupportMapFragment, reading the title, coordinates
 * and optional info text from the fragment arguments. The coordinates arrive as text, and a comma
 * decimal separator is turned into a dot before parsing. Without both coordinates, the map is
 * never set up and a toast is shown instead. When the map is ready, it is cleared and a marker
 * titled with tit is placed. If mostrarInfo is "s" and info is non-empty, the marker's info window
 * opens at once, and the camera then animates to the point at zoom 17.
 */
package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapFra extends android.support.v4.app.Fragment {

	private GoogleMap mMap;
	private String tit;
	private String info;
	private String mostrarInfo;
	/**
	 * True only when both coordinates were given and parsed; it decides whether onMapReady adds
	 * the marker.
	 */
	private boolean colocarPunto = false;
	private Double Lat = null, Lng = null;
	
	public GoogleMapFra() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.mapa, null);

		FragmentManager fm = getChildFragmentManager();
		SupportMapFragment mapFra = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (mapFra == null) {
			mapFra = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, mapFra).commit();
		}

		Bundle args = getArguments();
		tit = args.getString("tit");
		mostrarInfo = args.getString("mostrarInfo");
		// A missing flag becomes "n", so the later equals("s") check never meets null.
		if (mostrarInfo == null) mostrarInfo = "n";
		info = args.getString("info");
		// With no info text, mostrarInfo is blanked, so the "s" check fails and the info-window
		// branch, which calls info.isEmpty(), is never taken with a null info.
		if (info == null) mostrarInfo = ""; // revisar
		String lat = args.getString("lat");
		String lng = args.getString("lng");
		
		// tit must be present in the arguments; an empty title leaves the activity title
		// unchanged.
		if (! tit.isEmpty()) getActivity().setTitle(tit);
		
		// Example: "-34,8" becomes "-34.8" and parses to -34.8. Text that is still not a number
		// makes parseDouble throw NumberFormatException.
		if (lat != null) lat = lat.replace(",", ".");
		if (lng != null) lng = lng.replace(",", ".");

		if (lat == null || lat.isEmpty() || lng == null || lng.isEmpty()) {
			Lat = Global.LatDefault;
			Lng = Global.LngDefault;
			colocarPunto = false;
		} else {
			Lat = Double.parseDouble(lat);
			Lng = Double.parseDouble(lng);
			colocarPunto = true;
		}

		// Uses the same test as above, so the map is set up exactly when colocarPunto is true.
		if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
			mapFra.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(final GoogleMap googleMap) {
					mMap = googleMap;
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

					// Removes any earlier markers and overlays, so the map shows only this point.
					mMap.clear();

					if (colocarPunto) {
						final LatLng ltlgBusqueda = new LatLng(Lat, Lng);
						if (mostrarInfo.equals("s") && ! info.isEmpty()) {

							mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
								@Override
								public View getInfoContents(Marker marker) {
									View v = getActivity().getLayoutInflater().inflate(R.layout.googlemap_info_window, null);
									TextView tvTit = v.findViewById(R.id.gm_tv_tit);
									TextView tvInfo = v.findViewById(R.id.gm_tv_info);
									tvTit.setText(tit);
									tvInfo.setText(info);
									tvInfo.setVisibility(View.VISIBLE);
									return v;
								}

								@Override
								public View getInfoWindow(Marker marker) {
									return null;
								}
							});

							// Opens the info window right away, without a tap. The map shows no info
							// window for a marker without a title, whatever the adapter.
							mMap.addMarker(new MarkerOptions().position(ltlgBusqueda).title(tit))
									.showInfoWindow();
						} else {
							mMap.addMarker(new MarkerOptions().position(ltlgBusqueda).title(tit));
						}
						
					}
					final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(Lat, Lng), 17);
					mMap.animateCamera(center);
				}
			});
		} else {
			Toast.makeText(getActivity(), "No se puede encontrar las coordenadas!", Toast.LENGTH_LONG).show();
		}
		return view;
	}

}
