/*
 * Shows a daily weather forecast for Varela, read from the local CLIMAVARELA table from today
 * onward, and syncs it in the background when the stored sync time is too old or the user pulls to
 * refresh. onCreateView opens the database, stamps the current time and calls LoadClimaVarela.
 * LoadClimaVarela fills six parallel lists, sets the last-update label, binds the adapter or shows
 * the empty state, and decides whether to start SincroClimaVarela. The task calls
 * Sincro.actualizar off the main thread; on result 0 or 1 it calls LoadClimaVarela again.
 * ListViewAdapterRes reads the same lists by position, so they must always have equal length.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClimaPronosticoFra extends Fragment {
    private TextView UltAct;
    private Sincro BDSincro = new Sincro();
    private AsyncTask sincroTask;
    /**
     * Last sync time for CLIMAVARELA. It keeps the default until a SINCRO row is read, and it is
     * the starting point passed to BDSincro.actualizar.
     */
    private String Fecha_Sincro_Clima = Global.FECHASINCRO_DEFAULT;
    private Boolean mostrarMje;
    private Boolean primeraVez;
    private RelativeLayout ProgressContainer;
    private SwipeRefreshLayout swipeContainer;
    private View rootView;
    /**
     * Set once per view creation from Global.SDF. Its first 10 characters are the date cutoff in
     * the query, and the whole value is the end point for the hours-since-sync check.
     */
    private String currentDateandTime = "";
    /**
     * Parallel lists indexed by row: position i in each holds one forecast day. They are rebuilt
     * on every load.
     */
    private List<String> fecList;
    private List<String> colList;
    private List<String> vieList;
    private List<String> preList;
    private List<Integer> tminList;
    private List<Integer> tmaxList;
    private SimpleDateFormat sdf = Global.SDF;

    public ClimaPronosticoFra() {
        this.mostrarMje = false;
        this.primeraVez = false;
    }

    private void LoadClimaVarela() {
        Global.verFrame();
        String sql;
        Cursor cur;
        this.fecList = new ArrayList<>();
        this.colList = new ArrayList<>();
        this.vieList = new ArrayList<>();
        this.preList = new ArrayList<>();
        this.tminList = new ArrayList<>();
        this.tmaxList = new ArrayList<>();
        if (Global.db != null) {
            // The date prefix is compared as a string against fecha, so past days drop out and
            // ORDER BY fecha keeps the rows in calendar order.
            sql = "SELECT fecha, color, riesgo, viento, precipitacion, tmin, tmax  FROM CLIMAVARELA  WHERE  fecha >= '" + this.currentDateandTime.substring(0, 10) + "' ORDER by fecha";
            cur = Global.db.rawQuery(sql, null);
            // An empty result leaves every list empty, which later shows the no-data view.
            if (cur.moveToFirst()) {
                do {
                    this.fecList.add(cur.getString(0));
                    this.colList.add(cur.getString(1));
                    this.vieList.add(cur.getString(3));
                    this.preList.add(cur.getString(4));
                    this.tminList.add(cur.getInt(5));
                    this.tmaxList.add(cur.getInt(6));
                } while (cur.moveToNext());
            }
            cur.close();
        }
        if (Global.db != null) {
            sql = "SELECT fecha_sincro FROM SINCRO where tabla = 'CLIMAVARELA'";
            cur = Global.db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                this.Fecha_Sincro_Clima = cur.getString(0);
            }
            cur.close();
        }
        // The default value means no sync was ever recorded, so the label keeps its layout text.
        if (!this.Fecha_Sincro_Clima.equals(Global.FECHASINCRO_DEFAULT)) {
            this.UltAct.setText("Ultima actualización " + Global.getHace(this.Fecha_Sincro_Clima));
        }
        // A failure while binding the list is only printed, and the sync decision below still
        // runs.
        try {
            RelativeLayout sinDatosTxt = rootView.findViewById(R.id.sinDatosClima);
            ListView listView = rootView.findViewById(R.id.listView_Clima);
            if (fecList.size() > 0) {
                listView.setAdapter(new ListViewAdapterRes(getActivity()));
                sinDatosTxt.setVisibility(View.GONE);
            } else {
                sinDatosTxt.setVisibility(View.VISIBLE);
                listView.setAdapter(null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Hours between the last sync and the view-creation time, parsed from a string. For
        // example, a sync five hours old against a period of three starts a new sync.
        Integer difHoras = Integer.parseInt(Global.diferenciaFechas(this.Fecha_Sincro_Clima, this.currentDateandTime, "horas"));
        if (this.primeraVez || difHoras > Global.PERIODO_SINCRO_CLIMAVARELA) {
            this.ProgressContainer.setVisibility(View.VISIBLE);
            // An automatic sync stays silent: with mostrarMje false, no result toast appears
            // unless a swipe set it.
            if (!this.primeraVez) {
                this.mostrarMje = false;
            }
            this.primeraVez = false;
            this.sincroTask = new SincroClimaVarela().execute(new String[0]);
        }
        else {
            // No sync is needed, so both the activity-level spinner and the swipe spinner are
            // cleared.
            this.ProgressContainer.setVisibility(View.INVISIBLE);
            this.swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Only the info item is shown on this screen; the other two shared menu items are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.info_item).setVisible(true);
        menu.findItem(R.id.action_settings1).setVisible(false);
        menu.findItem(R.id.compartir_item).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The order matters: the database must be open and currentDateandTime and UltAct set before
     * LoadClimaVarela, because it queries, takes substring(0, 10) and writes the label.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.clima_varela, container, false);
        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        } else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }
        getActivity().setTitle("Clima en Varela");
        // The progress container belongs to the activity layout, not to this fragment's view.
        this.ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        this.swipeContainer = rootView.findViewById(R.id.swipeContainerClima);
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh shows the sync result as a toast.
                mostrarMje = true;
                // The sync still running from the view's creation gives way to this one.
                if (sincroTask != null) sincroTask.cancel(true);
                sincroTask = new SincroClimaVarela().execute(new String[0]);
            }
        });
        this.swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);
        currentDateandTime = sdf.format(new Date());
        this.UltAct = this.rootView.findViewById(R.id.ultActClima);
        this.UltAct.setVisibility(View.VISIBLE);
        LoadClimaVarela();
        this.setHasOptionsMenu(true);
        return this.rootView;
    }

    /**
     * The activity-owned spinner outlives this view, so it is hidden here. Cancelling the task
     * with AsyncTask semantics skips onPostExecute, so no reload touches the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.ProgressContainer.setVisibility(View.INVISIBLE);
        this.swipeContainer.setRefreshing(false);
        if (sincroTask != null) {
            sincroTask.cancel(true);
        }
    }

    /**
     * Raw AsyncTask. doInBackground runs sincronizar on a worker thread, and onPostExecute runs
     * onSincroResult on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroClimaVarela extends AsyncTask {
        /**
         * Result code from BDSincro.actualizar. It is written in the background step and read on
         * the main thread after it finishes.
         */
        private Integer SINCRONIZADO = 0;

        protected String sincronizar(String... urls) {
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "CLIMAVARELA", Fecha_Sincro_Clima);
            return null;
        }

        protected void onSincroResult(String sResult) {
            try {
                if (mostrarMje) {
                    // An empty message means there is nothing to tell the user.
                    String mensaje = Global.mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!mensaje.equals("")) {
                        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
                    }
                }
                // On 0 or 1 (rows brought) the sync time becomes the view-creation time. The
                // reload then computes 0 hours and does not start another sync. Otherwise only the
                // progress indicators are cleared.
                if (SINCRONIZADO.equals(0) || SINCRONIZADO.equals(1)) {
                    Fecha_Sincro_Clima = currentDateandTime;
                    LoadClimaVarela();
                } else {
                    ProgressContainer.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sincronizar((String[])objects);
        }

        @Override
        protected void onPostExecute(Object sResult) {
            onSincroResult((String)sResult);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Binds rows straight from the fragment's parallel lists. getItem and getItemId return
     * placeholders, and each row is inflated fresh without reusing convertView.
     */
    private class ListViewAdapterRes extends BaseAdapter {
        Context context;
        LayoutInflater inflater;

        private ListViewAdapterRes(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return fecList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = this.inflater.inflate(R.layout.item_climavarela, parent, false);
            LinearLayout LL_col1 = itemView.findViewById(R.id.LL_col1);
            TextView txtFecha = itemView.findViewById(R.id.single_post_tv_fec);
            TextView txtDia = itemView.findViewById(R.id.single_post_tv_dia);
            TextView txtVie = itemView.findViewById(R.id.single_post_tv_vie);
            TextView txtPre = itemView.findViewById(R.id.single_post_tv_pre);
            TextView txtTmin = itemView.findViewById(R.id.single_post_tv_tmin);
            TextView txtTmax = itemView.findViewById(R.id.single_post_tv_tmax);
            // fecha is split on '-' and shown as third/second part, so a y-m-d value appears as
            // d/m.
            final String[] arrFecha = fecList.get(position).split("-");
            final String strFecha = arrFecha[2] + "/" + arrFecha[1];
            final String strDia = Global.dameDiaSemana(fecList.get(position), true).toUpperCase() + ".";
            // An empty color leaves the layout's background; any other value goes through
            // Color.parseColor, which throws on an unrecognized color string.
            if (!colList.get(position).equals("")) {
                LL_col1.setBackgroundColor(Color.parseColor(colList.get(position)));
            }
            txtFecha.setText(strFecha);
            txtDia.setText(strDia);
            txtVie.setText(vieList.get(position));
            txtPre.setText(preList.get(position));
            // Temperatures are whole numbers from getInt, with a degree sign appended.
            txtTmin.setText(tminList.get(position).toString() + "º");
            txtTmax.setText(tmaxList.get(position).toString() + "º");
            return itemView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens ActividadComun, which receives the fragment key to show.
        if (item.getItemId() == R.id.info_item) {
            Intent intent = new Intent(getActivity(), ActividadComun.class);
            intent.putExtra("frag", "ClimaVarelaInfo");
            getActivity().startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
