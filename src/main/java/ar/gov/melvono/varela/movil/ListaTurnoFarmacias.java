/*
 * Shows the pharmacies on duty for one day, read from the local FARMACIAS and FARMACIASTURNO
 * tables. The user can step a day back or forward, pull to refresh, or tap a row to open its
 * coordinates on a map. onCreateView opens the shared db, reads the last FARMACIAS sync time from
 * SINCRO and calls LoadTurFarmacias. LoadTurFarmacias fills five parallel lists that the adapter
 * and the click handler index by the same position, and it decides whether to start a
 * SincroFarmacias task. When that task succeeds it calls LoadTurFarmacias again.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static ar.gov.melvono.varela.movil.Global.*;

public class ListaTurnoFarmacias extends Fragment {

    private View rootView;
    private TextView TitFecFarmacias;
    private List<String> farNomList, farDirList, farTelList, farLatList, farLngList;
    private String strLat,strLng;
    /**
     * Stays at FECHASINCRO_DEFAULT when SINCRO has no FARMACIAS row or the read fails, and that
     * value marks a first run.
     */
    private String Fecha_Sincro_Far = FECHASINCRO_DEFAULT;
    private String currentDateandTime;
    private Sincro BDSincro = new Sincro();
    /**
     * Empty until the first LoadTurFarmacias call sets it to today in yyyy-MM-dd form; the arrow
     * buttons and the query both rely on that form.
     */
    private String v_fec = "";
    /**
     * mostrarMje decides whether finalizarSincro shows the result toast: a manual refresh sets it,
     * an automatic sync for an old copy clears it; primeraVez forces a sync on the first load.
     */
    private Boolean mostrarMje = false, primeraVez = false;
    private RelativeLayout ProgressContainer;
    private SwipeRefreshLayout swipeContainer;
    private String v_TitFecFarmacias;
    /**
     * Kept so onDestroyView can cancel a sync still running.
     */
    private AsyncTask sincroTask;

    private SimpleDateFormat sdf = SDF;
    /**
     * Produces the yyyy-MM-dd text compared against ftufecha in the query.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the host activity's share, info and settings items while this list is shown.
        menu.findItem(R.id.compartir_item).setVisible(false);
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_settings1).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lista_turno_farmacias, container, false);

        // Makes sure the shared Global db connection exists and is open before the queries below
        // use it.
        if (db == null)
            ConnectDB(getActivity());
        else if (!db.isOpen())
            OpenDB();
        currentDateandTime = sdf.format(new Date());

        // The title takes the part before the first space, splits it on '-', and reads index 1 as
        // the month number and index 2 as the day; parts [y, m, d] give "d de " plus
        // getTextoMesLargo(m).
        String[] partes = currentDateandTime.split(" ");
        String fechasplit = partes[0];
        String[] partesFecha = fechasplit.split("-");
        String mes = getTextoMesLargo(Integer.parseInt(partesFecha[1]));
        v_TitFecFarmacias = partesFecha[2] + " de " + mes;

        TitFecFarmacias=rootView.findViewById(R.id.textView_Farmacias_fecha);
        TitFecFarmacias.setText(v_TitFecFarmacias);

        // The progress overlay belongs to the activity layout, not to rootView, so it is looked up
        // through getActivity().
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        swipeContainer = rootView.findViewById(R.id.swipeContainerTurFarmacias);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual pull always shows the sync result; the task's completion, not this
                // listener, reloads the list.
                mostrarMje = true;
                sincroTask = new SincroFarmacias().execute(); // al finalizar se encarga de volver a cargar los datos de las farmacias
            }
        });
        // Scheme colors for animation
        swipeContainer.setColorSchemeResources(
                R.color.azulclaro, // Azul
                R.color.verde2,  // Verde
                R.color.amarillo,
                R.color.rojo  // Rojo
        );

        // Obtenemos la posicion
        Location loc = getLocation(getActivity());
        // Without a location strLat and strLng stay null, and the adapter then skips distances.
        if (loc != null) {
            strLat = String.valueOf(loc.getLatitude());
            strLng = String.valueOf(loc.getLongitude());
        }

        // Botones de navegacion entre fechas
        ImageButton btnRight = rootView.findViewById(R.id.bot_TurFarmacias_derecha);
        btnRight.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // substring(0, 10) keeps only the yyyy-MM-dd part;
                                            // v_fec is already set because LoadTurFarmacias runs
                                            // in onCreateView before any click.
                                            v_fec = cambiarDia(v_fec.substring(0, 10), 1);
                                            LoadTurFarmacias();
                                        }
                                    }
        );
        ImageButton btnLeft = rootView.findViewById(R.id.bot_TurFarmacias_izquierda);
        btnLeft.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           v_fec = cambiarDia(v_fec.substring(0, 10), -1);
                                           LoadTurFarmacias();
                                       }
                                   }
        );

        // Obtenemos la última fecha de sincronización
        try {
            if (db != null) {
                Cursor cursor_fec;
                // Only the first row is read; a locked database is caught below and leaves the
                // default, which is then treated as a first run.
                cursor_fec = db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'FARMACIAS'",null);
                if (cursor_fec.moveToFirst())
                {
                    Fecha_Sincro_Far = cursor_fec.getString(0);
                }
                cursor_fec.close();
            }
        }catch (SQLiteDatabaseLockedException error){
            error.printStackTrace();
        }

        // On a first run the overlay stays visible until the sync that LoadTurFarmacias starts has
        // finished.
        if (Fecha_Sincro_Far.equals(FECHASINCRO_DEFAULT)) {
            primeraVez = true;
            ProgressContainer.setVisibility(View.VISIBLE);
        }

        // Levantamos los turnos
        LoadTurFarmacias();

        // Inflamos el menu
        setHasOptionsMenu(true);
        Toast.makeText(getActivity(), "El turno comprende desde las 9hs. del día indicado hasta las 9hs. del día siguiente",Toast.LENGTH_LONG).show();
        return rootView;
    }


    private void LoadTurFarmacias(){

        verFrame();

        // New lists on every load keep the adapter tied to the shown day; all five grow together,
        // so one position means the same pharmacy in each.
        farNomList = new ArrayList<String>();
        farDirList = new ArrayList<String>();
        farTelList = new ArrayList<String>();
        farLatList = new ArrayList<String>();
        farLngList = new ArrayList<String>();

        if (v_fec.equals("")) {
            v_fec = sdf2.format(new Date());
        }

        String[] partesFecha = v_fec.split("-");
        String mes = getTextoMesLargo(Integer.parseInt(partesFecha[1]));
        v_TitFecFarmacias = partesFecha[2] + " de " + mes;

        if (db != null) {
            String sql = "Select a.farnombre," + "       a.fardireccion," + "       a.farbarrio," + "       a.fartelefono," + "       a.farlatitud," + "       a.farlongitud" +
                    "   from FARMACIAS a inner join FARMACIASTURNO b on a.id_farmacia = b.id_farmacia where " + " b.ftufecha = ?" +
                    " order by a.farnombre ";

            // The join returns the pharmacies with a duty row for v_fec, sorted by name; a day
            // with no rows leaves the lists empty.
            Cursor cursor = db.rawQuery(sql, new String[]{v_fec});
            if (cursor.moveToFirst()) {
                do {
                    farNomList.add(cursor.getString(0));
                    // Address and neighbourhood are joined with CRLF into one string, which is
                    // also sent as the map's info text.
                    farDirList.add(cursor.getString(1) + "\r\n" + cursor.getString(2));
                    farTelList.add(cursor.getString(3));
                    farLatList.add(cursor.getString(4));
                    farLngList.add(cursor.getString(5));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        try {
            // Mostramos fecha que corresponde la lista de farmacias de turno
            TitFecFarmacias = rootView.findViewById(R.id.textView_Farmacias_fecha);
            TitFecFarmacias.setText(v_TitFecFarmacias);

            ListView listView_TurFarmacias = rootView.findViewById(R.id.listView_TurFarmacias);
            RelativeLayout sinTurnoFarmacias = rootView.findViewById(R.id.sinTurnoFarmacias);

            if (farNomList.size() > 0) {
                sinTurnoFarmacias.setVisibility(View.GONE);
                listView_TurFarmacias.setAdapter(new AdapterTurFarmacias(getActivity()));
                listView_TurFarmacias.setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // An empty latitude marks a pharmacy without coordinates, so a toast replaces
                    // the map.
                    if (farLatList.get(position).equals(""))
                        Toast.makeText(getActivity(),"Ubicación no definida ! ",Toast.LENGTH_LONG).show();
                    else {
                        String tit = "Farmacia " + farNomList.get(position);
                        // Abrimos el mapa
                        Intent goToMapa = new Intent(getActivity(), GoogleMapAct.class);
                        goToMapa.putExtra("tit", tit);
                        goToMapa.putExtra("mostrarInfo", "s");
                        goToMapa.putExtra("info", String.valueOf(farDirList.get(position)));
                        goToMapa.putExtra("lat", String.valueOf(farLatList.get(position)));
                        goToMapa.putExtra("lng", String.valueOf(farLngList.get(position)));
                        getActivity().startActivity(goToMapa);
                    }
                    }
                });
            } else {
                // Clearing the adapter removes the previous day's rows before the no-duty message
                // is shown.
                listView_TurFarmacias.setAdapter(null);
                sinTurnoFarmacias.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Stops the pull spinner after every load, including the reload that follows a sync.
        swipeContainer.setRefreshing(false);
        // Hours between the last sync and the time taken in onCreateView; after a successful sync
        // both are equal, so the value is 0.
        Integer intervaloHorasFarmacias = Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_Far,currentDateandTime,"horas"));
        if (primeraVez || intervaloHorasFarmacias > PERIODO_SINCRO_FARMACIAS) {
            // A sync started only because the data is old runs without a toast, while a first-run
            // sync keeps mostrarMje as it was.
            if (!primeraVez)
                mostrarMje = false;
            // Cleared before starting so the reload after this sync does not start another one.
            primeraVez = false;
            sincroTask = new SincroFarmacias().execute(); // al finalizar se encarga de volver a cargar los datos de las farmacias
        } else
            ProgressContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Reads the outer lists directly; getItem and getItemId return fixed placeholders, and the
     * click handler works by position alone.
     */
    private class AdapterTurFarmacias extends BaseAdapter {
        Context contexto;
        Double distancia;
        public AdapterTurFarmacias(Context c) {
            contexto = c;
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
            ViewHolder holder;
            // Inflates a row only when no view is recycled and caches its child views in the tag,
            // so recycled rows skip findViewById.
            if(null == convertView){
                holder = new ViewHolder();
                // inflamos la vista que sera usada como template para los items
                convertView = LayoutInflater.from(contexto).inflate(R.layout.item_farmacias, null);

                holder.titulo = convertView.findViewById(R.id.single_post_tv_Tit);
                holder.distancia = convertView.findViewById(R.id.single_post_tv_Dist);
                holder.direccion = convertView.findViewById(R.id.single_post_tv_Dir);
                holder.icono = convertView.findViewById(R.id.iconoPosicion);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.titulo.setText(farNomList.get(position));

            String dir = farDirList.get(position);
            String tel = farTelList.get(position);
            // A CRLF is added only after a non-empty address and a space only after a non-empty
            // phone.
            String infoDir = dir + (dir.equals("") ? "" : "\r\n") + tel + (tel.equals("") ? "" : " ");
            holder.direccion.setText(infoDir);
            // Distance and position icon appear only for pharmacies with coordinates. The distance
            // also needs a device location. A reused row starts with both hidden.
            holder.distancia.setVisibility(View.GONE);
            holder.icono.setVisibility(View.GONE);
            if (!farLatList.get(position).trim().equals("")) {
                String strDist;
                // strLat and strLng are set together, so checking one covers both.
                if (strLat!=null) {
                    distancia = null;
                    try {
                        // The "K" unit is formatted with "##.#", so 3.46 becomes "3.5k"; a
                        // NumberFormatException keeps the distance hidden while the icon still
                        // shows.
                        distancia = calculateDistance(strLat, strLng, farLatList.get(position), farLngList.get(position), "K");
                        strDist = new DecimalFormat("##.#").format(distancia) + "k";
                        holder.distancia.setText(strDist);
                        holder.distancia.setVisibility(View.VISIBLE);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                holder.icono.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder{
            TextView titulo;
            TextView distancia;
            TextView direccion;
            ImageView icono;
        }
    }

    /**
     * Calls BDSincro.actualizar on a background thread. A result of 0 or 1 (rows brought) counts as
     * success and triggers a reload.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroFarmacias extends AsyncTask<String, Void, String> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private Integer SINCRONIZADO = 0;

        protected String sincronizar(String... params) {
            SINCRONIZADO = BDSincro.actualizar(getActivity(),"FARMACIAS",Fecha_Sincro_Far);
            return null;
        }

        protected void finalizarSincro(String resultado) {
            if (mostrarMje) {
                // requireActivity throws if the fragment is no longer attached when the task ends.
                String mensajes = mensajeResSincro(requireActivity(), SINCRONIZADO);
                if (!mensajes.equals(""))
                    Toast.makeText(getActivity(), mensajes, Toast.LENGTH_LONG).show();
            }
            // Results 0 and 1 count as success: the sync time is set to the onCreateView time and
            // the list reloads; any other result only hides the overlay and spinner and leaves the
            // list as it was.
            if (SINCRONIZADO.equals(0) || SINCRONIZADO.equals(1)){
                // vuelvo a levantar los turnos
                Fecha_Sincro_Far = currentDateandTime;
                LoadTurFarmacias();
            } else {
                ProgressContainer.setVisibility(View.INVISIBLE);
                swipeContainer.setRefreshing(false);
            }

        }


        @Override
        protected String doInBackground(String... params) {
            return this.sincronizar(params);
        }

        @Override
        protected void onPostExecute(String resultado) {
            this.finalizarSincro(resultado);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay lives in the activity and outlives this view, so it is hidden here; a
        // cancelled AsyncTask skips onPostExecute, so no reload touches the destroyed views.
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);
        if (sincroTask != null){
            sincroTask.cancel(true);
        }
    }


}
