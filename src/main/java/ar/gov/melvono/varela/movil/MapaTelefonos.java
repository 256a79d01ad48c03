/*
 * Shows phone locations on a map: onCreateView reads "id" and "filtro" from the arguments, loads
 * matching TELEFONOS rows from Global.db into four index-aligned lists, then asks the
 * SupportMapFragment for its map asynchronously. When the map is ready, the callback draws the
 * municipal boundary from Global.varelaPoints() in green, adds one marker per row whose
 * coordinates parse, and moves the camera to Global's default point. The lists are filled
 * synchronously before getMapAsync is called, so the callback always sees the loaded rows.
 * onDestroyView asks for the map fragment to be removed.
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
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapaTelefonos extends Fragment {

    /**
     * Index-aligned per row: position i in all four lists comes from the same cursor row, so the
     * marker loop reads one phone with a single index.
     */
    private List<String> telNomList = new ArrayList<String>();
    private List<String> telDirList = new ArrayList<String>();
    private List<String> telLatList = new ArrayList<String>();
    private List<String> telLngList = new ArrayList<String>();

    private GoogleMap mMap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;
        try {
            // If inflation throws InflateException, the view stored in Global.globalView by an
            // earlier successful inflation is returned instead.
            view = getActivity().getLayoutInflater().inflate(R.layout.mapa, container, false);
            Global.globalView = view;
        } catch (InflateException e) {
            view = Global.globalView;
        }

        // Makes Global.db usable before the query: connect when there is no database object,
        // reopen when one exists but is closed.
        if (Global.db == null) {
            Global.ConnectDB(this.getActivity());
        } else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        /* Se reciben desde el fragmento anterior el ide de entidad y lo buscado
        (todos o alguien en particular) */

        Bundle objetoEnviado = getArguments();
        String idEntidadRecibido = objetoEnviado.getString("id");
        String mFiltroBuscar = objetoEnviado.getString("filtro");

        // A missing id falls back to entity 0; a non-numeric id makes parseInt throw
        // NumberFormatException.
        int vIdEntidad;
        if (idEntidadRecibido == null) {
            vIdEntidad = 0;
        } else {
            vIdEntidad = Integer.parseInt(idEntidadRecibido);
        }

        /* Identifico el mapa */

        // Fuerzo al SupportMapFragment a obtener el mapa de forma asíncrona
        FragmentManager childFM = this.getChildFragmentManager();
        SupportMapFragment mapFragment =
                (SupportMapFragment) childFM.findFragmentById(R.id.map);
        // A map fragment is created under R.id.map only when the child manager holds none, so a
        // view built again keeps the existing one.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            childFM.beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        // Leer los datos desde la DB
        if (Global.db != null) {
            String query;
            String[] args;
            /* El query varía según si es búsqueda unificada o por entidad en particular */
            if (mFiltroBuscar.isEmpty()) {
                // An empty filter selects every phone of entity vIdEntidad, with no bound
                // arguments.
                query = "SELECT teldescripcion, teldireccion, telbarrio, tellatitud, tellongitud " +
                        "  FROM TELEFONOS " +
                        " WHERE id_entidad = " + vIdEntidad;
                args = null;
            } else {
                query = "SELECT teldescripcion, teldireccion, telbarrio, tellatitud, tellongitud " +
                        "  FROM TELEFONOS " +
                        " WHERE teldescripcion LIKE ?";
                // A non-empty filter searches names across all entities; the % wildcards make LIKE
                // match the text anywhere, so "poli" matches any description containing it, and
                // binding it as an argument means quotes in it are matched as plain text.
                args = new String[]{"%" + mFiltroBuscar + "%"};
            }
            // A view built again for the same fragment starts from empty lists.
            telNomList.clear();
            telDirList.clear();
            telLatList.clear();
            telLngList.clear();
            Cursor resultado = Global.db.rawQuery(query, args);

            if (resultado.moveToFirst()) {
                do {
                    telNomList.add(resultado.getString(0));
                    // Address and neighbourhood are joined by CRLF into the marker snippet; a null
                    // column appears as the text "null" after string concatenation.
                    telDirList.add(resultado.getString(1) + "\r\n" + resultado.getString(2));
                    telLatList.add(resultado.getString(3));
                    telLngList.add(resultado.getString(4));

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

                // Removes markers and lines left on this map by an earlier ready callback so they
                // do not pile up.
                mMap.clear();

                // La zona a mostrar está definida por el límite del municipio
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Each boundary point is converted from the web-services LatLng type to the
                // Android maps LatLng and added both to the bounds builder and to the outline.
                PolylineOptions rectOptions = new PolylineOptions();
                for (LatLng point : Global.varelaPoints()) {
                    com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(point.lat, point.lng);
                    builder.include(latLng);
                    rectOptions.add(latLng);
                }
                mMap.addPolyline(rectOptions.color(ContextCompat.getColor(requireActivity(), R.color.verde)));


                /*  Genero los Marker a partir de las coordenadas obtenidas */
                for (int i = 0; i < telNomList.size(); i++) {
                    try {
                        lat = telLatList.get(i);
                        lng = telLngList.get(i);
                        // Rows with both coordinates null get no marker; if only one is null,
                        // replace throws and the catch skips that row.
                        if (lat == null && lng == null) {


                        } else {
                            // Stored values may use a decimal comma, so "-34,78" becomes "-34.78"
                            // before parsing; text that still fails to parse throws and that row
                            // is skipped.
                            lat = lat.replace(",", ".");
                            lng = lng.replace(",", ".");
                            Lat = Double.parseDouble(lat);
                            Lng = Double.parseDouble(lng);

                            com.google.android.gms.maps.model.LatLng ubicacion = new com.google.android.gms.maps.model.LatLng(Lat, Lng);
                            mMap.addMarker(new MarkerOptions().position(ubicacion).title(telNomList.get(i)).snippet(telDirList.get(i)));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Definir la posición y zoom de la ubicación
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Global.LatDefault, Global.LngDefault), 12);
                // The camera always centres on Global's default coordinates at zoom 12, whichever
                // markers were added.
                mMap.animateCamera(cameraUpdate);
            }

        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment under R.id.map is removed in a transaction on the activity's fragment
        // manager; any exception is printed and teardown continues.
        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);

        if (mapFragment != null)
            try {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Scratch fields rewritten for each row in the marker loop: lat and lng hold the text after
     * comma replacement, Lat and Lng its parsed values.
     */
    private String lat;
    private String lng;
    private Double Lat;
    private Double Lng;


}
