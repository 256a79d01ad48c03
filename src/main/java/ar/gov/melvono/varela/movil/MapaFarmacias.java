/*
 * Maps the city's pharmacies and highlights the ones on duty today. onCreateView loads every
 * pharmacy with non-empty coordinates into five parallel lists, where index i of each list
 * describes the same pharmacy, and counts today's on-duty ones. The map-ready callback draws the
 * outline, adds one marker per list entry with an on-duty or regular icon and centres at zoom 12.
 * When the count is above zero it also shows the deTurno panel. The options menu hides three
 * items, and onDestroyView removes the map fragment.
 */
package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapaFarmacias extends Fragment {

    private List<String> farNomList = new ArrayList<>();
    private List<String> farDirList = new ArrayList<>();
    /**
     * Holds "s" for on duty today and "n" otherwise, aligned by index with the other lists.
     */
    private List<String> farDeTurno = new ArrayList<>();
    private List<String> farLatList = new ArrayList<>();
    private List<String> farLngList = new ArrayList<>();
    private GoogleMap mMap;
    /**
     * Counts how many loaded pharmacies are on duty today; onMapReady reads it to decide whether
     * to show the panel.
     */
    private Integer cantFarTurno = 0;
    private String lat,lng;
    private Double Lat,Lng;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {

        // The menu must already contain these three items, since each findItem result is used
        // without a check.
        MenuItem mShare = menu.findItem(R.id.compartir_item);
        mShare.setVisible(false);
        MenuItem mInfo  = menu.findItem(R.id.info_item);
        mInfo.setVisible(false);
        MenuItem mSetting  = menu.findItem(R.id.action_settings1);
        mSetting.setVisible(false);


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        try{
            // If inflation throws, the view stored by an earlier call is reused.
            view = getActivity().getLayoutInflater().inflate(R.layout.mapa, container, false);
            Global.globalView=view;
        } catch ( InflateException e ) {
            view=Global.globalView;
        }

        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        }
        else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        final FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        if (Global.db != null) {
            // Locale.US keeps the digits ASCII so sFecha can match the stored ftufecha text.
            SimpleDateFormat formatoF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String sFecha = formatoF.format(new Date());
            // A view built again for the same fragment starts from empty lists and count.
            farNomList.clear();
            farDirList.clear();
            farDeTurno.clear();
            farLatList.clear();
            farLngList.clear();
            cantFarTurno = 0;

            // Today's date sits in the join condition, not in WHERE. Pharmacies without a duty row
            // for today still appear, with a null ftufecha. A pharmacy with several duty rows for
            // today appears once per row.
            String sqlFarmacias = "Select a.farnombre," +
                    "       a.fardireccion," +
                    "       a.farbarrio," +
                    "       a.fartelefono," +
                    "       a.farlatitud," +
                    "       a.farlongitud," +
                    "       b.ftufecha " +
                    " from FARMACIAS a left join FARMACIASTURNO b on a.id_farmacia = b.id_farmacia and b.ftufecha = '"+sFecha+"'"+
                    " where a.farlatitud != ''"+
                    " and a.farlongitud != ''";

            Cursor cursorFarmacias = Global.db.rawQuery(sqlFarmacias,null);

            if( cursorFarmacias.moveToFirst() ) {
                do {
                    String deTurno = "n";
                    // A non-null ftufecha can only be today's date because of the join, and the
                    // equals check confirms it.
                    if (cursorFarmacias.getString(6) != null && cursorFarmacias.getString(6).equals(sFecha)){
                        cantFarTurno = cantFarTurno + 1;
                        deTurno = "s";
                    }

                    farNomList.add(cursorFarmacias.getString(0));
                    // Address and neighbourhood are joined with CRLF and shown as the marker
                    // snippet.
                    farDirList.add(cursorFarmacias.getString(1) + "\r\n" + cursorFarmacias.getString(2));
                    farLatList.add(cursorFarmacias.getString(4));
                    farLngList.add(cursorFarmacias.getString(5));
                    farDeTurno.add(deTurno);

                } while (cursorFarmacias.moveToNext());
            }
            cursorFarmacias.close();

        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            //Marcador variable personalizado
            BitmapDescriptor markerIcon;
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.clear();
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                PolylineOptions polylineOptions = new PolylineOptions();
                for(LatLng point : Global.varelaPoints()) {
                    com.google.android.gms.maps.model.LatLng newLatLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    boundsBuilder.include(newLatLng);
                    polylineOptions.add(newLatLng);
                }

                polylineOptions.color(ContextCompat.getColor(requireActivity(),R.color.verde));
                mMap.addPolyline(polylineOptions);

                for(int i=0; i<farNomList.size(); i++) {
                    try {
                        lat = farLatList.get(i);
                        lng= farLngList.get(i);

                        if((lat != null) || (lng != null)){
                            // Decimal commas are turned into points, so "-34,8" parses as -34.8.
                            lat=lat.replace(",",".");
                            lng=lng.replace(",",".");
                            Lat = Double.parseDouble(lat);
                            Lng = Double.parseDouble(lng);

                            // A coordinate that fails to parse throws inside the try. Only that
                            // pharmacy is skipped; the rest still get markers.
                            com.google.android.gms.maps.model.LatLng ubicacion = new com.google.android.gms.maps.model.LatLng(Lat,Lng);
                            // markerIcon is a field of the callback and is reassigned for every
                            // marker.
                            markerIcon = BitmapDescriptorFactory.fromResource((farDeTurno.get(i).equals("s"))?R.drawable.ic_map_farmacia_turno:R.drawable.ic_map_farmacia);
                            mMap.addMarker(new MarkerOptions()
                                    .position(ubicacion)
                                    .icon(markerIcon)
                                    .anchor(0.0F, 1.0F)
                                    .title(farNomList.get(i))
                                    .snippet(farDirList.get(i))
                            );
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                CameraUpdate centrar = CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Global.LatDefault, Global.LngDefault),12);
                mMap.animateCamera(centrar);

                // The deTurno panel lives in the map layout, in the activity once the map is
                // ready, and is shown only when at least one pharmacy is on duty today.
                if(cantFarTurno>0) {
                    // The panel is looked up in the activity, where the inflated map layout is
                    // attached by the time the map is ready.
                    RelativeLayout InfoText = getActivity().findViewById(R.id.deTurno);
                    InfoText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Enables onCreateOptionsMenu, which hides the items above.
        setHasOptionsMenu(true);

        return view;
     }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mapFragment != null)
            try {
                // Errors from this commit, such as one made after state has been saved, are
                // printed and otherwise ignored.
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            }catch (Exception e) {
                e.printStackTrace();
            }
    }

}
