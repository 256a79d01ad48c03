/*
 * Shows one traffic closure on a map. onCreateView reads the TRANSITO row chosen by the
 * "idTransito" argument, plus its reason, into string fields before it asks for the map. The
 * map-ready callback then parses those fields. It draws the city outline from
 * Global.varelaPoints(), one or two reason-specific markers with a red line between them, a green
 * detour line and stop markers, and then centres the camera. snapToRoads and geocodeSnappedPoint
 * are Roads and Geocoding API helpers that work on mCapturedLocations through the GeoApiContext
 * built in onCreateView.
 */
package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.RoadsApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapaCorteTransito extends Fragment {

    private GoogleMap mMap;
    private GeoApiContext mContext;
    /**
     * Starts at 0, so the icon switch falls to the generic icon when no row is read.
     */
    private Integer idMotivo = 0;
    private String motivo;
    /**
     * Each holds one "lat,lng" pair; the empty default is what onMapReady tests with isEmpty() to
     * skip a point.
     */
    private String coordenadas1 = "";
    private String coordenadas2 = "";
    /**
     * desvio and paradas hold zero or more "lat,lng" pairs separated by single spaces.
     */
    private String desvio = "";
    private String paradas = "";
    /**
     * Input for snapToRoads. onMapReady assigns the cut points and then the detour points, so
     * after the callback it refers to the detour list.
     */
    private List<LatLng> mCapturedLocations;
    /**
     * Each Roads request carries at most 100 points, and each page after the first repeats the
     * last 5 points of the previous page.
     */
    private static final int PAGE_SIZE_LIMIT = 100;
    private static final int PAGINATION_OVERLAP = 5;

    /**
     * Snaps positions on the ground to positions on the road.
     */
    private List<SnappedPoint> snapToRoads(GeoApiContext context) throws Exception {
        // Example with 230 points: page one covers [0,100) and offset becomes 100. Page two
        // rewinds to 95, covers [95,195) and offset becomes 195. Page three rewinds to 190, covers
        // [190,230) and ends the loop. An empty list sends no request and returns an empty list.
        List<SnappedPoint> snappedPoints = new ArrayList<>();
        int offset = 0;
        while (offset < mCapturedLocations.size()) {
            // Calculate which points to include in this request. We can't exceed the APIs
            // maximum and we want to ensure some overlap so the API can infer a good location for
            // the first few points in each request.
            if (offset > 0) {
                offset -= PAGINATION_OVERLAP;   // Rewind to include some previous points.
            }
            int lowerBound = offset;
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT, mCapturedLocations.size());

            // Grab the data we need for this page.
            LatLng[] page = mCapturedLocations
                    .subList(lowerBound, upperBound)
                    .toArray(new LatLng[upperBound - lowerBound]);

            // Perform the request. To ensure we can concatenate the points, we only start
            // adding once we've hit the first new point (i.e. skip the overlap).
            SnappedPoint[] points = RoadsApi.snapToRoads(context, false, page).await();
            boolean passedOverlap = false;
            for (SnappedPoint point : points) {
                // originalIndex is relative to the page sent, so indexes 0–4 on later pages are
                // the repeated points. The flag latches, so once a new point is seen every later
                // point of the page is kept.
                if (offset == 0 || point.originalIndex >= PAGINATION_OVERLAP) {
                    passedOverlap = true;
                }
                if (passedOverlap) {
                    snappedPoints.add(point);
                }
            }

            // Moving to upperBound, not offset + PAGE_SIZE_LIMIT, makes the last partial page end
            // the loop.
            offset = upperBound;
        }

        return snappedPoints;
    }

    /**
     * Looks up the snapped point's placeId and returns the first geocoding result, or null when
     * the request returns none.
     */
    private GeocodingResult geocodeSnappedPoint(GeoApiContext context, SnappedPoint point)
            throws Exception {
        GeocodingResult[] results = GeocodingApi.newRequest(context)
                .place(point.placeId)
                .await();
        if (results.length > 0) {
            return results[0];
        }
        return null;
    }

    private void toastException(final Exception exception) {
        // Posting to the UI thread lets this be called from the worker thread that is blocked in
        // await().
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view;
        // If inflation throws, the view kept in Global.globalView by an earlier call is reused.
        try{
            view = getActivity().getLayoutInflater().inflate(R.layout.mapa, container, false);
            Global.globalView=view;
        } catch ( InflateException e ) {
            view = Global.globalView;
        }

        // The database is connected or reopened first, because the query below needs it.
        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        }
        else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        // The arguments must exist and carry "tit"; an empty title leaves the activity title
        // unchanged. A missing "idTransito" reads as 0.
        Bundle bundle = this.getArguments();
        Integer idTransito = bundle.getInt("idTransito");
        String Titulo = bundle.getString("tit");
        if (!Titulo.isEmpty()){
            getActivity().setTitle(Titulo);
        }

        FragmentManager fm = getChildFragmentManager();
        // Searches the activity's fragment manager. When nothing is found, a new map fragment is
        // placed into R.id.map through the child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        // Set up the Geocoding and Roads API context
        mContext = new GeoApiContext().setApiKey("YOUR_API_KEY");


        if (Global.db != null) {
            SimpleDateFormat formatoF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String sFecha = formatoF.format(new Date());

            String sqlTransito = "SELECT a.id_motivocorte,a.ttocoordenadas1,a.ttocoordenadas2,a.ttodesvio,a.ttoparadas,b.ttidescripcion,a.ttotitulo " +
                    " FROM TRANSITO a LEFT JOIN TRANSITOMOTIVO b on a.id_motivocorte = b.id_motivocorte " +
                    " WHERE a.id_transito = " + idTransito;
            Log.i(Global.TAG,"sql: "+sqlTransito);
            // idTransito is concatenated into the SQL. If several rows match, the fields end with
            // the values of the last row.
            Cursor cursorTransitoMotivo = Global.db.rawQuery(sqlTransito,null);
            if( cursorTransitoMotivo.moveToFirst() ) {
                do {
                    idMotivo = cursorTransitoMotivo.getInt(0);
                    coordenadas1 = cursorTransitoMotivo.getString(1).trim();
                    coordenadas2 = cursorTransitoMotivo.getString(2).trim();
                    desvio = cursorTransitoMotivo.getString(3).trim();
                    paradas = cursorTransitoMotivo.getString(4).trim();
                    // The reason description and the closure title, joined by ": ", become the
                    // marker title.
                    motivo = cursorTransitoMotivo.getString(5) +": "+ cursorTransitoMotivo.getString(6);

                } while (cursorTransitoMotivo.moveToNext());
            }
            cursorTransitoMotivo.close();
        }

        // The callback reads the fields filled above, so the query has to run before this call.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Clearing first removes any overlays left from an earlier callback on the same
                // map.
                mMap.clear();
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                PolylineOptions polylineOptions = new PolylineOptions();
                // Converts each outline point from the web-service LatLng to the Android maps
                // LatLng. The points are also added to boundsBuilder.
                for(LatLng point : Global.varelaPoints()) {
                    com.google.android.gms.maps.model.LatLng newLatLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    boundsBuilder.include(newLatLng);
                    polylineOptions.add(newLatLng);
                }

                polylineOptions.color(ContextCompat.getColor(getActivity(),R.color.verde));
                mMap.addPolyline(polylineOptions);

                //Iconos Personalizados
                BitmapDescriptor accidente = BitmapDescriptorFactory.fromResource(R.drawable.accidente);
                BitmapDescriptor incendio  = BitmapDescriptorFactory.fromResource(R.drawable.incendio);
                BitmapDescriptor corte     = BitmapDescriptorFactory.fromResource(R.drawable.corte);
                BitmapDescriptor obra      = BitmapDescriptorFactory.fromResource(R.drawable.obra);
                BitmapDescriptor otro      = BitmapDescriptorFactory.fromResource(R.drawable.otro);
                BitmapDescriptor parada    = BitmapDescriptorFactory.fromResource(R.drawable.parada);

                // Posiciones
                com.google.android.gms.maps.model.LatLng coord1 = null;
                com.google.android.gms.maps.model.LatLng coord2 = null;
                com.google.android.gms.maps.model.LatLng centro = null;

                List<LatLng>  listCortes = new ArrayList<LatLng>();
                List<LatLng>  listDesvio = new ArrayList<LatLng>();

                //Tipo de Icono
                BitmapDescriptor markerIcon = otro;
                // Ids 1–4 pick a specific icon; any other id, or 0 when the query above found no
                // row, uses the generic one.
                switch (idMotivo) {
                    case 1:
                        markerIcon = accidente;
                        break;
                    case 2:
                        markerIcon = incendio;
                        break;
                    case 3:
                        markerIcon = corte;
                        break;
                    case 4:
                        markerIcon = obra;
                        break;
                    default:
                        markerIcon = otro;
                }

                if( !coordenadas1.isEmpty() ) {
                    // Expects "lat,lng", for example "-34.8,-58.3", which gives lat "-34.8" and
                    // lng "-58.3".
                    String[] lista = coordenadas1.split(",");
                    String lat = lista[0];
                    String lng = lista[1];

                    if(lat!=null && lng!=null){
                        coord1 = new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                        listCortes.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));
                        // Only the first coordinate becomes the camera centre.
                        centro = coord1;
                    }
                }

                if( !coordenadas2.isEmpty() ) {
                    String[] lista = coordenadas2.split(",");
                    String lat = lista[0];
                    String lng = lista[1];

                    if(lat!=null && lng!=null){
                        coord2 = new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                        listCortes.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));
                    }
                }

                if( !desvio.isEmpty() ) {
                   // Splits on single spaces, so "a,b c,d" yields two detour points.
                   String[] listaDesvio = desvio.split(" ");
                   for (int i = 0; i < listaDesvio.length; i++) {
                        String[] lista = listaDesvio[i].split(",");
                        String lat = lista[0];
                        String lng = lista[1];
                        if(lat!=null && lng!=null){
                            listDesvio.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));
                        }
                   }
                }


                Log.i(Global.TAG,motivo+"-> Paradas: "+paradas);

                //Marcador
                if(!(coord1 == null)) {
                    mMap.addMarker(new MarkerOptions()
                            .position(coord1)
                            .icon(markerIcon)
                            .title(motivo));
                }

                if(!(coord2 == null)) {
                    mMap.addMarker(new MarkerOptions()
                            .position(coord2)
                            .icon(markerIcon)
                            .title(motivo));
                }

                //Lineas
                if(!(coord1 == null) && !(coord2 == null)){
                    PolylineOptions plCortes = new PolylineOptions();
                    // The red line is drawn only when both ends exist; it connects the two cut
                    // points.
                    mCapturedLocations = listCortes;
                    for (LatLng point : mCapturedLocations) {
                        com.google.android.gms.maps.model.LatLng newLatLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                        boundsBuilder.include(newLatLng);
                        plCortes.add(newLatLng);
                    }
                    plCortes.width(12).color(Color.RED);
                    mMap.addPolyline(plCortes);
                }

                // The detour polyline is added even when listDesvio is empty, in which case it
                // draws nothing.
                PolylineOptions plDesvio = new PolylineOptions()
                        .width(10)
                        .color(Color.GREEN)
                        .geodesic(true);
                        mCapturedLocations = listDesvio;
                        for (LatLng point : mCapturedLocations) {
                            com.google.android.gms.maps.model.LatLng newLatLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                            boundsBuilder.include(newLatLng);
                            plDesvio.add(newLatLng);
                        }
                mMap.addPolyline(plDesvio);

                if( !paradas.isEmpty() ) {
                    // Each stop gets a marker with the stop icon and no title.
                    String[] paradasListA = paradas.split(" ");
                    for (int i = 0; i < paradasListA.length; i++) {
                        String[] listaParadas = paradasListA[i].split(",");
                        String latParada = listaParadas[0];
                        String lngParada = listaParadas[1];

                        if(latParada!=null && lngParada!=null){
                            com.google.android.gms.maps.model.LatLng llParada = new com.google.android.gms.maps.model.LatLng(Double.valueOf(latParada), Double.valueOf(lngParada));
                            mMap.addMarker(new MarkerOptions()
                                    .position(llParada)
                                    .icon(parada));
                        }
                    }
                }

                // Without a first coordinate, the camera falls back to
                // Global.LatDefault/LngDefault; either way the zoom is 15.
                if( centro == null ){
                    centro = new com.google.android.gms.maps.model.LatLng(Global.LatDefault, Global.LngDefault);
                }
                CameraUpdate centrar = CameraUpdateFactory.newLatLngZoom(centro,15);
                mMap.animateCamera(centrar);
            }
        });

        // This fragment adds no options menu entries.
        setHasOptionsMenu(false);

        return view;
    }
}
