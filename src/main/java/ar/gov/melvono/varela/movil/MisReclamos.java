/*
 * Shows the user's claims stored in the local database as a list and keeps their states in step
 * with the server. onCreateView reads the last state sync date from the SINCRO table. LoadReclamos
 * then fills five parallel lists from RECLAMOS, binds them through the adapter and starts a state
 * sync when that date is older than Global.PERIODO_SINCRO_RECESTADO. The two AsyncTasks call
 * BDSincro.actualizar off the main thread and, on success, call LoadReclamos again so the list is
 * rebuilt from the updated tables. A swipe, or a first visit with no stored sync date, also starts
 * these tasks, and onDestroyView cancels them.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MisReclamos extends Fragment {

    private View rootView;
    private TextView UltAct;
    private RelativeLayout ProgressContainer;

    /**
     * Parallel lists appended together row by row in LoadReclamos, so index i in each refers to
     * the same claim; the adapter and the click handler rely on this.
     */
    private List<Integer> idList;
    private List<String> descList;
    private List<String> imgList;
    private List<String> haceList;
    private List<Integer> nroCallCenter;

    private Sincro BDSincro = new Sincro();
    /**
     * Date of the last successful state sync. It stays at Global.FECHASINCRO_DEFAULT until the
     * SINCRO table holds a RECLAMOSESTADO row, and onCreateView treats that default as "claims
     * never downloaded".
     */
    private String Fecha_Sincro_EstReclamos = Global.FECHASINCRO_DEFAULT;
    private SimpleDateFormat sdf = Global.SDF;
    /**
     * Taken once in onCreateView; a successful state sync stores this time, not the moment the
     * sync finished, as the new sync date.
     */
    private String currentDateandTime = "";
    /**
     * Set to true only by a swipe, so toasts with the sync result appear for user-started
     * refreshes while automatic syncs stay silent.
     */
    private Boolean mostrarMje = false;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Kept so onDestroyView can cancel any task still running.
     */
    private AsyncTask syncReclamosTask;
    private AsyncTask syncEstadoTask;

    public MisReclamos() { }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        // findItem returns null when the menu has no such item; the resulting exception is caught
        // so the menu is still built.
        try {
            menu.findItem(R.id.compartir_item).setVisible(false);
            menu.findItem(R.id.info_item).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lista_con_imagenes, container, false);

        // Connects or reopens the shared database before the query below and LoadReclamos use it.
        if (Global.db == null){
            Global.ConnectDB(getActivity());
        }else if ( !Global.db.isOpen() ){
            Global.OpenDB();
        }

        // The progress overlay belongs to the host activity's layout, not to this fragment's view.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        UltAct = rootView.findViewById(R.id.ultAct);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mostrarMje = true;
                // With claims present, only their states are refreshed. With none, the date is
                // reset to the default and the full claim download runs instead. The swipe spinner
                // is stopped at once, because SincroReclamos shows the activity overlay rather
                // than the spinner.
                if ( idList.size() > 0) {
                    syncEstadoTask = new SincroReclamosEstado().execute();
                }else{
                    Fecha_Sincro_EstReclamos = Global.FECHASINCRO_DEFAULT;
                    syncReclamosTask = new SincroReclamos().execute();
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        swipeContainer.setColorSchemeResources(R.color.azulclaro,
                R.color.verde2,
                R.color.amarillo,
                R.color.rojo
        );

        if (Global.db != null){
            // If no row exists, the field keeps its default value.
            Cursor cursor = Global.db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'RECLAMOSESTADO'", null);
            if (cursor.moveToFirst()) {
                Fecha_Sincro_EstReclamos = cursor.getString(0);
            }
            cursor.close();
        }

        currentDateandTime = sdf.format(new Date());

        // A stored date means claims were downloaded before, so only the age label is shown.
        // Otherwise the claims are downloaded, but only when Global.IDREG is above zero.
        if (!Fecha_Sincro_EstReclamos.equals(Global.FECHASINCRO_DEFAULT)){
            UltAct.setText("Ultima actualización " + Global.getHace(Fecha_Sincro_EstReclamos));
        }else{
            if (Global.IDREG > 0){
                syncReclamosTask = new SincroReclamos().execute();
            }
        }

        UltAct.setVisibility(View.VISIBLE);

        // Loads whatever is stored now; a download started above calls LoadReclamos again when it
        // succeeds.
        LoadReclamos();
        setHasOptionsMenu(true);

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay is hidden here because the tasks cancelled next get onCancelled instead of
        // onPostExecute, and onPostExecute is where they would hide it.
        ProgressContainer.setVisibility(View.INVISIBLE);
        if (syncReclamosTask != null){
            syncReclamosTask.cancel(true);
        }
        if (syncEstadoTask != null){
            syncEstadoTask.cancel(true);
        }
    }

    /**
     * Rebuilds all lists from scratch and sets a new adapter, so it can be called again after
     * every successful sync.
     */
    private void LoadReclamos() {

        idList = new ArrayList<>();
        descList = new ArrayList<>();
        imgList = new ArrayList<>();
        haceList = new ArrayList<>();
        nroCallCenter = new ArrayList<>();

        if (Global.db != null) {
            // Takes the 50 newest claims by creation date; the LEFT JOIN keeps claims whose type
            // has no RECLAMOSTIPO row.
            String strSQL = "SELECT a.id_reclamo, a.id_tiporeclamo, a.recdescripcion," +
                    "  a.recimagen, a.recfecalta, b.tredescripcion, a.id_callcenter " +
                    " FROM RECLAMOS a " +
                    " LEFT JOIN RECLAMOSTIPO b on a.id_tiporeclamo = b.id_tiporeclamo " +
                    " ORDER by a.recfecalta DESC LIMIT 50";
            Cursor cursor = Global.db.rawQuery(strSQL, null);

            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the SELECT order: 0 id, 2 description, 3 image marker
                    // or path, 4 creation date turned into relative text, 6 call center number.
                    idList.add(cursor.getInt(0));
                    descList.add(cursor.getString(2));
                    imgList.add(cursor.getString(3));
                    haceList.add(Global.getHace(cursor.getString(4)));
                    nroCallCenter.add(cursor.getInt(6));
                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        RelativeLayout RLSin = rootView.findViewById(R.id.RLSin);

        // With rows, the empty-state panel is hidden. A click opens ActividadComun with the
        // DetalleMisReclamos fragment and the claim id as a string, taken from idList by row
        // position.
        if (idList.size() > 0) {

            RLSin.setVisibility(View.INVISIBLE);

            try {

                ListView lvListadoReclamos = rootView.findViewById(R.id.listView);
                lvListadoReclamos.setAdapter(new ListViewAdapterRes(getActivity()));
                lvListadoReclamos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        Intent intent = new Intent(getActivity(), ActividadComun.class);
                        intent.putExtra("frag",  "DetalleMisReclamos");
                        intent.putExtra("id",  String.valueOf(idList.get(position)));
                        getActivity().startActivity(intent);
                    }
                });

            }catch (Exception e) {
                    e.printStackTrace();
            }

        }else{
            TextView tx_Sin = rootView.findViewById(R.id.tx_Sin);
            tx_Sin.setText(getResources().getString(R.string.sin_reclamos));
            RLSin.setVisibility(View.VISIBLE);
        }

        // Hours since the last state sync, parsed from the string Global.diferenciaFechas returns;
        // parseInt throws if that string is not a whole number. After a successful state sync the
        // stored date is currentDateandTime itself, so the reload that follows compares two equal
        // dates.
        int DiffHoras = Integer.parseInt (Global.diferenciaFechas(Fecha_Sincro_EstReclamos, currentDateandTime, "horas"));
        if ( DiffHoras > Global.PERIODO_SINCRO_RECESTADO ){
            // An automatic sync shows no toast, and the overlay stays visible until the task's
            // onPostExecute hides it.
            mostrarMje = false;
            syncEstadoTask = new SincroReclamosEstado().execute();
            ProgressContainer.setVisibility(View.VISIBLE);
        }else{
            swipeContainer.setRefreshing(false);
            ProgressContainer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Sends the claim states changed since the last sync date through Sincro and, on success,
     * moves that date forward and reloads the list.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroReclamosEstado extends AsyncTask<String, Void, String> {

        /**
         * A value of 1 means success. Only then are the sync date and the list updated. Any other
         * code is turned into a message by Global.mensajeResSincro.
         */
        private Integer SINCRONIZADO = 0;

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread; the result code is read only later, in onPostExecute on the
            // main thread.
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "RECLAMOSESTADO", Fecha_Sincro_EstReclamos);
            return null;
        }

        protected void onPostExecute(String result) {
            try {
                if ( mostrarMje ){

                    String mje = Global.mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!mje.equals("")) {
                        Toast.makeText(getActivity(), mje, Toast.LENGTH_LONG).show();
                    }

                }
                // Any other code keeps the old date, so the next age check in LoadReclamos tries
                // again.
                if (SINCRONIZADO.equals(1)) {
                    Fecha_Sincro_EstReclamos = currentDateandTime;
                    UltAct.setText("Ultima actualización " + Global.getHace(Fecha_Sincro_EstReclamos));
                    LoadReclamos();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed outside the try so the overlay and spinner are cleared even when the update
            // above throws.
            ProgressContainer.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Downloads the claims themselves; it is started only when no sync date is stored, or when a
     * swipe finds the list empty.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroReclamos extends AsyncTask<String, Void, String> {

        /**
         * A value of 1 means success. The RECLAMOS download is given the state sync date as its
         * starting date.
         */
        private Integer SINCRONIZADO = 0;

        @Override
        protected String doInBackground(String... params) {
            // In both places that start this task, Fecha_Sincro_EstReclamos holds the default at
            // this point.
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "RECLAMOS", Fecha_Sincro_EstReclamos);
            return null;
        }

        protected void onPostExecute(String result) {
            try {
                if ( mostrarMje ){

                    String mje = Global.mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!mje.equals("")) {
                        Toast.makeText(getActivity(), mje, Toast.LENGTH_LONG).show();
                    }

                }
                // On success, LoadReclamos decides what happens to the overlay: it may start a
                // state sync and keep the overlay shown. On failure, the overlay is hidden here.
                if (SINCRONIZADO.equals(1)) {
                    LoadReclamos();
                }else{
                    ProgressContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download begins.
            ProgressContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds the parallel lists to rows. getItem and getItemId return fixed values, so the click
     * handler looks the id up in idList by position.
     */
    private class ListViewAdapterRes extends BaseAdapter {

        Context context;
        LayoutInflater inflater;

        private ListViewAdapterRes(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // All five lists grow together, so any of them gives the row count.
            return haceList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemView;
            itemView = inflater.inflate(R.layout.item_imagenes_reclamos, viewGroup, false);

            TextView tx_callcenter = itemView.findViewById(R.id.single_post_tv_callcenter);
            tx_callcenter.setText("Nro. de Reclamo " + nroCallCenter.get(i).toString());

            TextView tx_titulo = itemView.findViewById(R.id.single_post_tv_titulo);
            tx_titulo.setText(descList.get(i));

            TextView tx_hace = itemView.findViewById(R.id.single_post_tv_hace);
            tx_hace.setText(haceList.get(i));

            String IMG_URI;

            LinearLayout ll_imagen_reclamo = itemView.findViewById(R.id.ll_imagen_reclamo);
            ImageView  ImgReclamo = itemView.findViewById(R.id.imagen_reclamo);

            ll_imagen_reclamo.setVisibility(View.GONE);
            IMG_URI = imgList.get(i);
            Log.i(Global.TAG, "imgPath: " + IMG_URI);

            // The image field picks the source. Null, empty, "n" or "null" shows the built-in
            // no-image picture; "s" means the image is on the server; anything else is read as a
            // local file path. Only the server case makes the image container visible.
            if (IMG_URI == null || IMG_URI.isEmpty() || IMG_URI.trim().equals("n") || IMG_URI.trim().equals("null")){
                ImgReclamo.setImageResource(R.drawable.sin_imagen);
            }else{
                if (IMG_URI.trim().equals("s")){

                    ll_imagen_reclamo.setVisibility(View.VISIBLE);

                    // The server URL is built from the table name, this row's claim id, the file
                    // name and the "m" flag.
                    String urlImagen = Global.getUrlImgPath("RECLAMOS", idList.get(i), "reclamo.jpg", "m");
                    Log.i(Global.TAG, "urlImagen: " + urlImagen);

                    // Glide loads asynchronously with full disk caching and shows the no-image
                    // picture while loading and on error.
                    Glide.with(getActivity())
                        .load(urlImagen)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.sin_imagen)
                        .placeholder(R.drawable.sin_imagen)
                        .into(ImgReclamo);
                }else{
                    ImgReclamo.setImageBitmap(BitmapFactory.decodeFile(IMG_URI));
                }
            }

            return itemView;

        }

    }

}
