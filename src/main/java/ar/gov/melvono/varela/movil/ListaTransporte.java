/*
 * Shows the rows of the local TRANSPORTE table as a searchable list and keeps that table refreshed
 * through a background sync. onCreateView opens the shared database, reads the last sync date from
 * SINCRO and calls LoadTransporte. LoadTransporte queries the rows, optionally filtered by the
 * search text, binds them to the adapter and then decides whether a sync is due. The
 * SincroTransporte task runs the sync and, on a success code, calls LoadTransporte again.
 * Pull-to-refresh and the search box both feed this path through the shared textoFiltro and
 * mostrarMje fields.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static ar.gov.melvono.varela.movil.Global.FECHASINCRO_DEFAULT;
import static ar.gov.melvono.varela.movil.Global.FragActual;
import static ar.gov.melvono.varela.movil.Global.PERIODO_SINCRO_TRANSPORTE;
import static ar.gov.melvono.varela.movil.Global.SDF;
import static ar.gov.melvono.varela.movil.Global.db;
import static ar.gov.melvono.varela.movil.Global.diferenciaFechas;
import static ar.gov.melvono.varela.movil.Global.mensajeResSincro;
import static ar.gov.melvono.varela.movil.Global.verFrame;

public class ListaTransporte extends Fragment {
    /**
     * Performs the actual table update; this one instance is reused by every sync task.
     */
    private Sincro BDSincro = new Sincro();
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout ProgressContainer;
    /**
     * Handle to the most recently started sync, kept so onDestroyView can cancel it; earlier tasks
     * are not tracked.
     */
    private AsyncTask syncTask;
    /**
     * Last sync date of TRANSPORTE in the SDF format; while it still equals FECHASINCRO_DEFAULT
     * the fragment treats the run as the first one.
     */
    private String Fecha_Sincro_Tran = FECHASINCRO_DEFAULT;
    private SimpleDateFormat sdf = SDF;
    /**
     * Captured once in onCreateView, then used both to measure elapsed hours and as the new sync
     * date after a successful sync.
     */
    private String currentDateandTime = "";
    /**
     * Filled together row by row, so index i in each of the four lists describes the same
     * TRANSPORTE row; the adapter and the click handler both rely on this.
     */
    private List<Integer> idList = new ArrayList<Integer>();
    private List<String> tituloList = new ArrayList<String>();
    private List<String> linkList = new ArrayList<String>();
    private List<String> recorridoList = new ArrayList<String>();
    /**
     * Whether the sync result toast is shown: pull-to-refresh sets it, and automatic periodic
     * syncs clear it.
     */
    private Boolean mostrarMje = false;
    /**
     * Forces a sync on the next LoadTransporte when no sync date was stored yet.
     */
    private Boolean primeraVez = false;
    /**
     * Search text; an empty string means no filter.
     */
    private String textoFiltro = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lista_tra_tel, container, false);

        // Every query below uses the shared connection in Global, so it is created here or
        // reopened if it was closed.
        if (db == null) {
            Global.ConnectDB(getActivity());
        } else {
            if (!db.isOpen()) { Global.OpenDB(); }
        }

        // The spinner belongs to the host activity's layout, not to this fragment's view.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        swipeContainer = rootView.findViewById(R.id.swipeContainerTraTel);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh clears the filter and asks for the toast, so the reload after the sync
                // shows all rows.
                mostrarMje = true;
                textoFiltro = "";
                syncTask = new SincroTransporte().execute();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2,
                R.color.amarillo, R.color.rojo);

        currentDateandTime = sdf.format(new Date());

        try {
            if (db != null) {
                // If SINCRO has no row for TRANSPORTE, or the database is locked (only logged),
                // the default date stays and the run counts as the first one.
                Cursor c = db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'TRANSPORTE'", null);
                if( c.moveToFirst()) {
                    Fecha_Sincro_Tran = c.getString( 0 );
                }
                c.close();
            }
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }

        if (Fecha_Sincro_Tran.equals(FECHASINCRO_DEFAULT)) {
            primeraVez = true;
            // On the first run the table is likely empty until the sync ends, so the spinner is
            // shown meanwhile.
            ProgressContainer.setVisibility(View.VISIBLE);
        }
        LoadTransporte();

        // Needed so onCreateOptionsMenu is called to set up the search item.
        setHasOptionsMenu(true);

        return rootView;
    }


    private void LoadTransporte() {
        verFrame();

        // Fresh lists on every call; the adapter reads these fields directly, so it sees the new
        // contents.
        idList = new ArrayList<Integer>();
        tituloList = new ArrayList<String>();
        linkList = new ArrayList<String>();
        recorridoList = new ArrayList<String>();

        if(db != null) {
            String sql = "SELECT id_transporte, tratitulo, tralink, trarecorrido FROM TRANSPORTE ";
            String[] args = null;

            // The OR is wrapped in parentheses so the title match applies to both alternatives,
            // since AND binds tighter than OR. The text is bound as a parameter with wildcards,
            // e.g. "bus" becomes "%bus%". Both branches list only rows with a non-empty link or a
            // route flag of 's'.
            if (!textoFiltro.equals("")) {
                sql += " WHERE tratitulo LIKE ?" +
                        "   AND (tralink != '' or trarecorrido = 's') ";
                args = new String[] { "%" + textoFiltro + "%" };
            } else {
                sql += " WHERE tralink != '' or trarecorrido = 's' ";
            }

            sql += "order by tratitulo";

            Cursor c = db.rawQuery(sql, args);

            if (c.moveToFirst()){
                do{
                    idList.add( c.getInt(0) );
                    tituloList.add( c.getString(1) );
                    linkList.add( c.getString(2) );
                    recorridoList.add( c.getString(3) );
                }while(c.moveToNext());
            }
            c.close();
        }

        // A search with no hits shows a dialog and resets the filter, so the next load is
        // unfiltered; the list meanwhile shows the empty-state layout.
        if (!textoFiltro.isEmpty() && idList.size() == 0) {
            new AlertDialog.Builder(requireActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(FragActual)
                    .setMessage(R.string.busquedaNeg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            textoFiltro = "";
        }

        // Errors while binding the views are only logged, and the sync check below still runs.
        try {
            final ListView listView = rootView.findViewById(R.id.listView_TraTel);
            final RelativeLayout RLSinTraTel = rootView.findViewById(R.id.RLSinTraTel);

            if (idList.size() > 0) {
                listView.setAdapter(new ListViewAdapterTransporte(getActivity()));

                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent;
                                // Routing by row: a route flag of 's' opens TabsAct with id and
                                // title; a link ending in "pdf" after trimming, in any case, opens
                                // the PDF viewer; any other link opens ACTION_VIEW; an empty link
                                // opens DetalleTransporte. The two link branches start their own
                                // activity and return early.
                                if (recorridoList.get(position).equals("s")) {
                                    intent = new Intent(getActivity(), TabsAct.class);
                                    intent.putExtra("id", String.valueOf(idList.get(position)));
                                    intent.putExtra("titulo", String.valueOf(tituloList.get(position)));
                                } else {
                                    String link = linkList.get(position);
                                    if (!link.equals("")) {
                                        if (link.trim().toLowerCase().endsWith("pdf")) {
                                            intent = new Intent(getActivity(), ActividadComun.class);
                                            intent.putExtra("frag", "verPdf");
                                            intent.putExtra("LinkTo", link);
                                            intent.putExtra("Des", tituloList.get(position));
                                            getActivity().startActivity(intent);
                                        } else {
                                            Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(intentLink);
                                        }
                                        return;
                                    } else {
                                        intent = new Intent(getActivity(), ActividadComun.class);
                                        intent.putExtra("frag", "DetalleTransporte");
                                        intent.putExtra("id", String.valueOf(idList.get(position)));
                                    }
                                }
                                getActivity().startActivity(intent);
                            }

                        }
                );

                RLSinTraTel.setVisibility(View.GONE);
            } else {
                listView.setAdapter(null);
                RLSinTraTel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hours between the stored sync date and the timestamp taken in onCreateView, returned as
        // text by diferenciaFechas and parsed here.
        Integer int_horas = Integer.parseInt(diferenciaFechas(Fecha_Sincro_Tran, currentDateandTime, "horas"));

        // Say PERIODO_SINCRO_TRANSPORTE were 24 and the last sync 30 hours old: 30 > 24, so a sync
        // starts without a toast.
        if (primeraVez || int_horas > PERIODO_SINCRO_TRANSPORTE) {

            // On the first run mostrarMje keeps whatever value it has; only periodic syncs force
            // it off.
            if (!primeraVez) {
                mostrarMje = false;
            }
            // Cleared before the task starts so the reload after the sync does not start another
            // sync.
            primeraVez = false;

            syncTask = new SincroTransporte().execute();
        } else {
            // No sync needed, so both progress indicators are hidden here.
            ProgressContainer.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        // Share and info are hidden for this screen; only search is shown.
        menu.findItem(R.id.compartir_item).setVisible(false);
        menu.findItem(R.id.info_item).setVisible(false);

        menu.findItem(R.id.buscar_item).setVisible(true);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar_item));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The search box is emptied and collapsed on submit, while the text stays in
                // textoFiltro.
                textoFiltro = query;

                searchView.setQuery("", false);
                searchView.setIconified(true);

                Boolean hayalgo = false;

                // Uses the same WHERE clause as the filtered branch of LoadTransporte, so a count
                // above zero means the reload will show rows. With no hits only the dialog is
                // shown and the list stays as it was.
                String sql = "SELECT count(*) FROM TRANSPORTE " +
                             "WHERE tratitulo LIKE ?" +
                             "   AND (tralink != '' or trarecorrido = 's') ";

                Cursor c = db.rawQuery(sql, new String[] { "%" + textoFiltro + "%" });

                if (c.moveToFirst()){
                    hayalgo = (c.getInt(0)>0);
                    c.close();
                }

                if (hayalgo) {
                    LoadTransporte();
                } else {
                    new AlertDialog.Builder(requireActivity())
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(FragActual)
                            .setMessage(R.string.busquedaNeg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does nothing; filtering happens only on submit.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner lives in the activity and would otherwise stay visible after this view is
        // gone.
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);

        if (syncTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the UI code
            // there does not run for this view.
            syncTask.cancel(true);
        }
    }

    /**
     * Runs BDSincro.actualizar on a background thread and handles the result on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroTransporte extends AsyncTask<String,String,String> {
        /**
         * Only 0 and 1 (rows brought) are treated as success below; any code is passed to
         * mensajeResSincro to build the message.
         */
        private Integer SINCRONIZADO = 0;

        @Override
        protected String doInBackground( String... param ) {
            // The last sync date is passed so the update knows where to start; the code is kept in
            // the field for onPostExecute, and the return value is unused.
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "TRANSPORTE", Fecha_Sincro_Tran);

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                if (mostrarMje) {
                    // requireActivity throws if the fragment is detached; the catch below only
                    // logs it.
                    String mensSincro = mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!mensSincro.equals("")) {
                        Toast.makeText(getActivity(), mensSincro, Toast.LENGTH_LONG).show();
                    }
                }

                if (SINCRONIZADO.equals( 0 ) || SINCRONIZADO.equals( 1 )) {
                    // Moving the sync date to the timestamp from onCreateView makes the reload
                    // compute 0 hours, so LoadTransporte does not start another sync.
                    Fecha_Sincro_Tran = currentDateandTime;
                    LoadTransporte();
                } else {
                    // On failure the old sync date and the current list stay; only the indicators
                    // are hidden.
                    ProgressContainer.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Reads the fragment's lists directly, so getView always shows what LoadTransporte last built.
     */
    private class ListViewAdapterTransporte extends BaseAdapter{
        Context context;

        private ListViewAdapterTransporte(Context context) {
            this.context = context;
        }

        public int getCount() {
            return tituloList.size();
        }

        /**
         * Item objects and ids are unused; the click handler works from the position alone.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // New rows are inflated once and keep their looked-up views in the tag; recycled rows
            // reuse them through the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_simple_flecha, null);
                holder.descriptionView = convertView.findViewById(R.id.single_post_tv_Desc);
                holder.arrowIcon = convertView.findViewById(R.id.iconoFlecha);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.descriptionView.setText(tituloList.get(position));

            // Route entries get a red arrow and others a grey one. A filter is set in both
            // branches because a recycled row keeps its previous filter.
            if (recorridoList.get(position).equals("s")) {
                holder.arrowIcon.setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.arrowIcon.setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_ATOP);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView descriptionView;
            ImageView arrowIcon;
        }
    }

}
