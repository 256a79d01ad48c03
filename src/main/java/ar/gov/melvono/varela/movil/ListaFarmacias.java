/*
 * Lists the pharmacies stored in the FARMACIAS table, one row each with name, address, phone and,
 * when the device position is known, the distance to it. onCreateView inflates the layout, picks a
 * location provider, reads the last known position into the static strLat/strLng, and then
 * LoadFarmacias fills five parallel lists and attaches the adapter that draws the rows from them.
 * Tapping a row that has a latitude opens GoogleMapAct with that pharmacy's title, address and
 * coordinates. onResume asks for fine location permission at most once per instance, and when it
 * is granted onRequestPermissionsResult rereads the position and reloads the list so distances
 * appear.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ListaFarmacias extends Fragment {

    /**
     * Parallel lists that share one index per pharmacy row; LoadFarmacias replaces all five
     * together so their sizes stay equal.
     */
    private List<String> farNomList;
    private List<String> farDirList;
    private List<String> farTelList;
    private List<String> farLatList;
    private List<String> farLngList;
    /**
     * Static view and context set in onCreateView and read by LoadFarmacias, the click listener
     * and the adapter.
     */
    private static View lfAView;
    private static Context lfActivity;
    /**
     * Last known coordinates as text; null until a position has been read, and the adapter shows a
     * distance only when strLat is non-null.
     */
    private static String strLat;
    private static String strLng;
    private LocationManager locationManager;
    private String provider;
    /**
     * Request code that onRequestPermissionsResult matches against its requestCode.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Set once the permission has been asked, so a denial is not asked again at every resume.
     */
    private boolean permisoPedido;


    /**
     * Rebuilds the lists from Global.db and reattaches the adapter; when Global.db is null the
     * lists stay empty and the list view gets a null adapter.
     */
    private void LoadFarmacias() {
        Global.verFrame();
        farNomList = new ArrayList<String>();
        farDirList = new ArrayList<String>();
        farTelList = new ArrayList<String>();
        farLatList = new ArrayList<String>();
        farLngList = new ArrayList<String>();

        if (Global.db != null) {

            String sSQL = "Select a.farnombre," +
                    "       a.fardireccion," +
                    "       a.farbarrio," +
                    "       a.fartelefono," +
                    "       a.farlatitud," +
                    "       a.farlongitud" +
                    "   from FARMACIAS a" +
                    " order by a.farnombre ";

            Cursor cursor = Global.db.rawQuery(sSQL, null);

            if (cursor.moveToFirst()) {
                do {
                    farNomList.add(cursor.getString(0));
                    // Street and neighbourhood are joined with CRLF, so the address text spans two
                    // lines.
                    farDirList.add(cursor.getString(1) + "\r\n" + cursor.getString(2));
                    farTelList.add(cursor.getString(3));
                    farLatList.add(cursor.getString(4));     // latitud
                    farLngList.add(cursor.getString(5));     // longitud

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        // Requires lfAView to be inflated already, which is why onCreateView calls this only after
        // inflating.
        final ListView listFarmacias = lfAView.findViewById(R.id.listView_Simple);

        // An empty result clears the list by setting a null adapter instead of an adapter with
        // zero rows.
        if (farNomList.size() > 0)
            listFarmacias.setAdapter(new ListViewAdapterFarmacias(lfActivity));
        else
            listFarmacias.setAdapter(null);

        listFarmacias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                 // A row whose latitude is the empty string gets a toast instead of a map.
                 if (farLatList.get(position).equals(""))    // latitud vacía
                    Toast.makeText(lfActivity, "Ubicación no definida ! ", Toast.LENGTH_LONG).show();
                else {
                    String titMapa = "Farmacia " + farNomList.get(position);
                    String info = String.valueOf(farDirList.get(position));
                    String lat = String.valueOf(farLatList.get(position));
                    String lng = String.valueOf(farLngList.get(position));
                    // Coordinates are passed as the same strings read from the database, under the
                    // keys lat and lng.
                    Intent intent = new Intent(lfActivity, GoogleMapAct.class);
                    intent.putExtra("tit", titMapa);      // título del mapa
                    intent.putExtra("mostrarInfo","s");   // muestra la info del marker
                    intent.putExtra("info", info);        // info a mostrar del marker
                    intent.putExtra("lat",lat);
                    intent.putExtra("lng",lng);
                    lfActivity.startActivity(intent);
                }
            }
        });
    }
    
    /**
     * Returns true only when fine location is already granted; otherwise it starts an asynchronous
     * request, first through an explanation dialog when the system says one should be shown, and
     * returns false. The answer arrives in onRequestPermissionsResult because the fragment's own
     * requestPermissions is used.
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed.  We can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // Set as soon as a request is started, so later resumes do not ask again even if the
            // user denies.
            permisoPedido = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing without fine or coarse permission; otherwise reads the cached position from the
     * provider chosen in onCreateView, without waiting for a new fix.
     */
    private void dondeEstoyFar(Context context) {

        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location location = locationManager.getLastKnownLocation(provider);
        onLocationChanged(location);
    }

    /**
     * Not a system listener: a helper that stores the position as text, for example -34.6 becomes
     * "-34.6". A null location makes getLatitude throw, the catch swallows it, and strLat/strLng
     * keep their previous values.
     */
    private void onLocationChanged(Location location) {

        try {
            double lat = location.getLatitude ();
            double lng = location.getLongitude ();
            strLat = String.valueOf(lat);
            strLng = String.valueOf(lng);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // These items must exist in the menu already inflated for the activity, since findItem
        // returns null for a missing id and setVisible would then throw.
        MenuItem item = menu.findItem(R.id.compartir_item);
        item.setVisible(false);
        item = menu.findItem(R.id.info_item);
        item.setVisible(false);
        item = menu.findItem(R.id.action_settings1);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored in the static field before LoadFarmacias, which looks up the list view through
        // it.
        lfAView = inflater.inflate(R.layout.lista_simple, container, false);

        lfActivity = getActivity();

        locationManager = (LocationManager) getActivity().getSystemService (Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria ();
        // Empty criteria with enabledOnly false lets any provider be chosen, even one that is
        // currently disabled.
        provider = locationManager.getBestProvider (criteria, false);
        // Position is read before LoadFarmacias so the first drawing of the rows can already show
        // distances when permission was granted earlier.
        dondeEstoyFar(lfActivity);

        LoadFarmacias();
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return lfAView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lfAView != null) {
            // Detaches every child of the container that holds the static view when the view is
            // destroyed.
            ViewGroup parentViewGroup = (ViewGroup) lfAView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
            // The permisoPedido test comes first, so checkLocationPermission runs only until one
            // request has been made.
            if (!permisoPedido && checkLocationPermission()) {
                int permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted: read the location and reload the list
                    dondeEstoyFar(lfActivity);
                    // Recreates the adapter so every row is redrawn with the fresh strLat/strLng.
                    LoadFarmacias();

                    int permissionCheck = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

                }
                break;
            }
        }
    }


    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder
    {
        TextView tit;
        TextView dist;
        TextView dir;
        ImageView ivp;
    }

    /**
     * Reads the outer fragment's lists directly; getCount follows farNomList, and getItem and
     * getItemId return placeholders.
     */
    private class ListViewAdapterFarmacias extends BaseAdapter {

        Context context;
        Double distance;

        private ListViewAdapterFarmacias(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return farNomList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi=convertView;
            ViewHolder holder;

            // A null convertView means a new row to inflate; otherwise the recycled row's holder
            // is reused.
            if(convertView==null) {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(context);
                vi = inflater.inflate(R.layout.item_farmacias, null);

                holder.tit = vi.findViewById( R.id.single_post_tv_Tit);
                holder.dist= vi.findViewById( R.id.single_post_tv_Dist);
                holder.dir = vi.findViewById( R.id.single_post_tv_Dir);
                holder.ivp = vi.findViewById(R.id.iconoPosicion);

                vi.setTag(holder);
            }
            else
                holder=(ViewHolder)vi.getTag();

            holder.tit.setText(farNomList.get(position));
            String sDireccion = farDirList.get(position);
            String sTelefono = farTelList.get(position);
            // Address and phone join with CRLF only when the address is non-empty; for example
            // "Calle 1\r\nCentro" and "4255" give "Calle 1\r\nCentro\r\n4255 " with a trailing
            // space.
            String sInfo = sDireccion + (sDireccion.equals("") ? "" : "\r\n") +
                    sTelefono + (sTelefono.equals("") ? "" : " ");
            holder.dir.setText(sInfo);
            // The position icon and distance appear only for rows that have a latitude after
            // trimming. A reused row starts with both hidden.
            holder.dist.setVisibility(View.GONE);
            holder.ivp.setVisibility(View.GONE);
            // A latitude of only spaces counts as missing here.
            if (!farLatList.get(position).trim().equals("")) {
                if (strLat != null) {
                    distance = null;
                    try {
                        // The four coordinate strings go to Global.calculateDistance with unit
                        // "K"; if it throws NumberFormatException the distance stays hidden while
                        // the icon is still shown.
                        distance = Global.calculateDistance(strLat, strLng, farLatList.get(position), farLngList.get(position), "K");
                        // The pattern keeps at most one decimal and drops a zero fraction, so 3.46
                        // prints "3.5k" and 12.0 prints "12k".
                        DecimalFormat formatoDecimal = new DecimalFormat("##.#");
                        String distancia = formatoDecimal.format(distance) + "k";
                        holder.dist.setText(distancia);
                        holder.dist.setVisibility(View.VISIBLE);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The icon depends only on the row having a latitude, not on the device position
                // being known.
                holder.ivp.setVisibility(View.VISIBLE);
            }

            return vi;
        }
    }
}
