/*
 * Draws the route of one transport line on a map: onCreateView loads the TRANSPORTERECORRIDO rows
 * for the argument "id", ordered by direction and sequence, into two index-aligned lists, then
 * requests the map asynchronously. The ready callback draws the municipal boundary, splits the
 * "lat,lng" rows into an outbound ("I") and a return ("V") list, and draws them as red and blue
 * polylines. When a return leg exists it also adds start and end markers and shows two panels
 * whose clicks toggle each leg. The nested AsyncTask, snapToRoads and geocodeSnappedPoint use the
 * GeoApiContext to call the Roads and Geocoding web services on mCapturedLocations, with
 * snapToRoads sending the points in overlapping pages.
 */
package ar.gov.melvono.varela.movil;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.RoadsApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;
import com.google.maps.model.SpeedLimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Actualizar el dibujo de una polyline en base a un array.
 * <p>
 **/
public class MapaTransporte extends Fragment {

    /**
     * Kept as a field so the map-ready callback can find the direction panels after onCreateView
     * has returned.
     */
    private View rootView;
    private GoogleMap mMap;
    /**
     * Stored so the panel click listeners can flip each leg's visibility later.
     */
    private Polyline polylineIda;
    private Polyline polylineVta;

    private List<String> iovList = new ArrayList<String>();
     private List<String> coordList = new ArrayList<String>();

    /**
     * Each stays null unless the ready callback finds a return leg and a point for it, hence the
     * null checks in the click listeners.
     */
    private Marker markIdaIni = null;
    private Marker markIdaFin = null;
    private Marker markVtaIni = null;
    private Marker markVtaFin = null;

    /**
     * Becomes true once any "V" row with coordinates is read; it decides whether markers are added
     * and the panels shown.
     */
    private Boolean idayvuelta = false;

    /**
     * Código para limitar el número de puntos en una llamada.
     */
    private static final int PAGE_SIZE_LIMIT = 100;

    /**
     * Array de ubicaciones capturadas.
     */
    private List<LatLng> mCapturedLocations;

    /**
     * Espacio superpuesto a usar en solicitudes de paginación.
     */
    private static final int PAGINATION_OVERLAP = 5;

    /**
     * Built in onCreateView; every Roads and Geocoding request here is created from this context.
     */
    private GeoApiContext mContext;

    /**
     * Límites de velocidad encontrados en la ruta ajustada.
     */
    private Map<String, SpeedLimit> mPlaceSpeeds;

    /**
     * Tarea que ajusta las ubicaciones capturadas a las calles y dibuja el resultado.
     */

    private class mTaskSnapToRoads extends AsyncTask<Void, Void, List<SnappedPoint>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread because the client calls block until the service answers; on
         * failure the message is toasted and null is returned.
         */
        @Override
        protected List<SnappedPoint> doInBackground(Void... params) {
            try {
                return snapToRoads(mContext);
            } catch (Exception ex) {
                toastException(ex);
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread, the only thread where polylines may be added to the map.
         */
        @Override
        protected void onPostExecute(List<SnappedPoint> snappedPoints) {
            showSnappedRoute(snappedPoints);
        }

        /**
         * Converts each snapped point to an Android LatLng, draws them as one blue line and
         * animates the camera to fit their bounds with no padding; i tracks the next free array
         * slot.
         */
        protected void showSnappedRoute(List<SnappedPoint> snapPoints) {
            com.google.android.gms.maps.model.LatLng[] mapPoints = new com.google.android.gms.maps.model.LatLng[snapPoints.size()];
            int i = 0;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (SnappedPoint point : snapPoints) {
                mapPoints[i] = new com.google.android.gms.maps.model.LatLng(
                        point.location.lat, point.location.lng);
                builder.include(mapPoints[i]);
                i += 1;
            }

            mMap.addPolyline(new PolylineOptions().add(mapPoints).color(Color.BLUE));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        }

    }


    /**
     * Looks up the place by the snapped point's placeId, blocking until the Geocoding API answers,
     * and returns the first result or null when none came back.
     */
    private GeocodingResult geocodeSnappedPoint(GeoApiContext context, SnappedPoint snapPoint) throws Exception {
        GeocodingResult[] results = GeocodingApi.newRequest(context)
                .place(snapPoint.placeId).await();

        if (results.length > 0) {
            return results[0];
        }

        return null;
    }

    /**
     * Ajusta las ubicaciones capturadas a las calles, en páginas que se superponen.
     */
    private List<SnappedPoint> snapToRoads(GeoApiContext context) throws Exception {
        List<SnappedPoint> snappedPoints = new ArrayList<SnappedPoint>();

        int offset = 0;

        // Pages hold at most PAGE_SIZE_LIMIT points, and each after the first starts
        // PAGINATION_OVERLAP points back so the service sees the join. With 230 points: page 0–100
        // keeps all; offset steps back to 95, page 95–195 keeps points from index 100 on; then
        // 190–230 keeps 195 on. The loop ends when offset reaches the size; an empty list gives an
        // empty result.
        while (offset < mCapturedLocations.size()) {
            // Calcular cuantos puntos están disponibles para ajustar [1-100] y sumarlos
            // por cada solictud al API.
            if (offset > 0) {
                // Superponer con la página anterior
                offset -= PAGINATION_OVERLAP;
            }

            int lowerBound = offset;
            int upperBound = Math.min(offset + PAGE_SIZE_LIMIT,
                    mCapturedLocations.size());

            LatLng[] page = mCapturedLocations.subList(lowerBound, upperBound)
                    .toArray(new LatLng[upperBound - lowerBound]);

            SnappedPoint[] points;
            points = RoadsApi.snapToRoads(context, false, page).await();

            // Once a point whose originalIndex is at or past the overlap appears, it and every
            // later point of the page are kept; on the first page all points are kept.
            boolean passedOverlap = false;
            for (SnappedPoint point : points) {
                if (offset == 0 || point.originalIndex >= PAGINATION_OVERLAP) {
                    passedOverlap = true;
                }

                if (passedOverlap) {
                    snappedPoints.add(point);
                }
            }

            // The next page starts at this page's end, before the step back by the overlap.
            offset = upperBound;
        }

        return snappedPoints;
    }


    /**
     * Toasts must be shown on the UI thread and this is called from doInBackground, so the toast
     * is posted with runOnUiThread.
     */
    private void toastException(final Exception ex) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_maps, container, false);

        // Makes Global.db usable before the query: connect when absent, reopen when closed.
        if (Global.db == null) {
            Global.ConnectDB(this.getActivity());
        } else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        /* Se recibe el id del registro */

        Bundle objetoEnviado = getArguments();
        String idRegistroRecibido = objetoEnviado.getString("id");

        // Fuerzo al SupportMapFragment a obtener el mapa de forma asíncrona
        FragmentManager childFM = this.getChildFragmentManager();

        SupportMapFragment mapFragment =
                (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        // When no map fragment is found, a new one is placed under R.id.map through the child
        // fragment manager.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();

            childFM.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        // Instanciar un nuevo GeoApiContext para poder llamar al api de google.
        mContext = new GeoApiContext().setApiKey("YOUR_API_KEY");


        // Leer los datos desde la DB
        if (Global.db != null) {
            // Ordering by treidaovuelta then treorden groups each direction's rows and keeps them
            // in route sequence, so consecutive points are joined in order.
            String query = "SELECT treidaovuelta, trecoordenadas FROM TRANSPORTERECORRIDO  where id_transporte=" + idRegistroRecibido;

            /* Ordenar por identificador y orden */
            query += " order by treidaovuelta,treorden";

            Cursor resultado = Global.db.rawQuery(query, null);

            // Both lists grow together row by row, so index i in each refers to the same stored
            // point.
            if (resultado.moveToFirst()) {
                do {
                    iovList.add(resultado.getString(0));
                    coordList.add(resultado.getString(1));
                } while (resultado.moveToNext());
            }

            // Close cursor
            resultado.close();

        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Removes anything drawn on this map by an earlier ready callback before
                // redrawing.
                mMap.clear();

                // La zona a mostrar está definida por el límite del municipio
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                PolylineOptions rectOptions = new PolylineOptions();
                // Boundary points are converted to the Android LatLng type and collected into the
                // bounds builder and the green outline.
                for (LatLng point : Global.varelaPoints()) {
                    com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    builder.include(latLng);
                    rectOptions.add(latLng);
                }
                mMap.addPolyline(rectOptions.color(ContextCompat.getColor(requireActivity(), R.color.verde)));


                /*  Genero el trayecto a partir de las coordenadas obtenidas */
                String lat;
                String lng;
                com.google.android.gms.maps.model.LatLng ubicacionIniIda = null;
                com.google.android.gms.maps.model.LatLng ubicacionFinIda = null;
                com.google.android.gms.maps.model.LatLng ubicacionIniVta = null;
                com.google.android.gms.maps.model.LatLng ubicacionFinVta = null;

                List<LatLng> listIda = new ArrayList<>();
                List<LatLng> listVta = new ArrayList<>();

                for (int i = 0; i < coordList.size(); i++) {

                    // Each stored value is "lat,lng" with a dot decimal, so "1.5,2.5" gives lat
                    // "1.5" and lng "2.5". A null value or one without a comma leaves both empty.
                    String[] partes = coordList.get(i) == null ? new String[0] : coordList.get(i).split(",");
                    lat = partes.length > 1 ? partes[0].trim() : "";
                    lng = partes.length > 1 ? partes[1].trim() : "";
                    // Si lat o lng llegan vacios se omite el punto
                    if (lat.isEmpty() || lng.isEmpty()) {

                    } else {

                        /*  Si es ida, crear array de posiciones para generar la línea.  */

                        String sentido =  iovList.get(i).trim();
                        // Values other than "I" and "V" add nothing. The first point of a
                        // direction sets its start and each point overwrites its end, so points A,
                        // B, C give start A and end C, and a single point is both; Double.valueOf
                        // throws on text that is not a number.
                        if (sentido.equals("I")) {
                            if (ubicacionIniIda == null) {
                                ubicacionIniIda = new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            }
                            ubicacionFinIda =  new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            listIda.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));
                        }

                        /*  Si es vuelta, crear array de posiciones para generar la línea.  */
                        if (sentido.equals("V")) {

                            // Any return point marks the route as two-way.
                            idayvuelta = true;
                            if (ubicacionIniVta == null){
                                ubicacionIniVta = new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            }
                            ubicacionFinVta =  new com.google.android.gms.maps.model.LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            listVta.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));
                        }

                    }
                }

                // Markers are added only for two-way routes: red for each start, violet for each
                // end, kept in fields so the panels can toggle them.
                if(idayvuelta) {
                        /*Crear los marcadores  */
                        if (ubicacionIniIda != null) {
                            markIdaIni = mMap.addMarker(new MarkerOptions()
                                    .position(ubicacionIniIda)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))  // ROJO
                                    .title("Inicio"));
                        }
                        if (ubicacionFinIda != null) {
                            markIdaFin = mMap.addMarker(new MarkerOptions()
                                    .position(ubicacionFinIda)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)) // VIOLETA
                                    .title("Fin"));
                        }

                        if (ubicacionIniVta != null) {
                            markVtaIni = mMap.addMarker(new MarkerOptions()
                                    .position(ubicacionIniVta)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    .title("Inicio"));
                        }
                        if (ubicacionFinVta != null) {
                            markVtaFin = mMap.addMarker(new MarkerOptions()
                                    .position(ubicacionFinVta)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                                    .title("Fin"));
                        }


                    }


                // Crear la polylinea  de la ida
                PolylineOptions opciones = new PolylineOptions();

                // mCapturedLocations points first at the outbound list and then at the return
                // list, so it ends holding the return points.
                mCapturedLocations = listIda;


                // Repetir los puntos para crear el recorrido
                for (LatLng point : mCapturedLocations) {
                    com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    // Route points join the boundary in the bounds builder.
                    builder.include(latLng);
                    opciones.add(latLng);
                }

                // addPolyline returns a Polyline even for an empty list, so both line fields are
                // non-null when the listeners use them.
                polylineIda = mMap.addPolyline(opciones.width(10).color(Color.RED));


                // Crear la polylinea  de la vuelta
                opciones = new PolylineOptions();

                mCapturedLocations = listVta;


                // Repetir los puntos para crear el recorrido
                for (LatLng point : mCapturedLocations) {
                    com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    builder.include(latLng);
                    opciones.add(latLng);
                }

                polylineVta = mMap.addPolyline(opciones.width(10).color(Color.BLUE));



                // Definir la posición y zoom de la ubicación
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Global.LatDefault, Global.LngDefault), 12);
                // The camera centres on Global's default coordinates at zoom 12 rather than on the
                // route.
                mMap.animateCamera(cameraUpdate);

                // Definir el click  sobre el layout
                RelativeLayout rlIda = rootView.findViewById(R.id.RL_Ida);
                RelativeLayout rlVuelta = rootView.findViewById(R.id.RL_Vuelta);

                if(idayvuelta) {

                    // Panels are shown and made clickable only for two-way routes.
                    rlIda.setVisibility(View.VISIBLE);
                    rlVuelta.setVisibility(View.VISIBLE);

                    rlIda.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each click inverts the visibility of the outbound line and its
                            // markers together, so a second click restores them.
                            polylineIda.setVisible(!polylineIda.isVisible());

                            if (markIdaIni != null) {
                                markIdaIni.setVisible(!markIdaIni.isVisible());
                            }
                            if (markIdaFin != null) {
                                markIdaFin.setVisible(!markIdaFin.isVisible());
                            }
                        }
                    });

                    rlVuelta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same toggle for the return line and its markers.
                            polylineVta.setVisible(!polylineVta.isVisible());

                            if (markVtaIni != null) {
                                markVtaIni.setVisible(!markVtaIni.isVisible());
                            }
                            if (markVtaFin != null) {
                                markVtaFin.setVisible(!markVtaFin.isVisible());
                            }

                        }
                    });
                }else{
                    // INVISIBLE hides the panels but keeps their space in the layout.
                    rlIda.setVisibility(View.INVISIBLE);
                    rlVuelta.setVisibility(View.INVISIBLE);
                }
            }



        });
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
        return rootView;
    }
}
