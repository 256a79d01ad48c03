/*
 * Shows a navigable tree of phone-directory entities read from the local SQLite tables
 * TELEFONOSENTIDADES and TELEFONOS, one level per fragment instance. onCreateView reads the parent
 * id and optional filter from the arguments, loads the last sync date and calls LoadTel, which
 * queries, binds the ListView and decides whether a background SincroTel run is needed. When a
 * sync ends with code 0 or 1, SincroTel calls LoadTel again, so the list is rebuilt from the
 * refreshed tables. Tapping an entity either opens the next level or opens the phone detail
 * screens, and the search box opens details for matching phones.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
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
import android.view.MenuItem;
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

import static ar.gov.melvono.varela.movil.Global.ConnectDB;
import static ar.gov.melvono.varela.movil.Global.FECHASINCRO_DEFAULT;
import static ar.gov.melvono.varela.movil.Global.FragActual;
import static ar.gov.melvono.varela.movil.Global.OpenDB;
import static ar.gov.melvono.varela.movil.Global.PERIODO_SINCRO_TELEFONOS;
import static ar.gov.melvono.varela.movil.Global.SDF;
import static ar.gov.melvono.varela.movil.Global.db;
import static ar.gov.melvono.varela.movil.Global.diferenciaFechas;
import static ar.gov.melvono.varela.movil.Global.mensajeResSincro;
import static ar.gov.melvono.varela.movil.Global.verFrame;

@SuppressWarnings("all")
public class ListaTelefonos extends Fragment {

    /**
     * Four parallel lists filled row by row by LoadTel, so one index refers to the same entity in
     * each: its id, its description, its child count and one phone id.
     */
    private List<Integer> idEntList;//id_ent
    private List<String> entList;//desc
    private List<Integer> cantHijosList;//hijos
    private List<Integer> idTelList;//id_tel
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout ProgressContainer;
    /**
     * Id of the parent entity whose children are listed; "0" means the top level, and it also
     * selects the text-filter query when a filter is set.
     */
    private String idTelParam;
    private AsyncTask syncTask;
    private View rootView;
    private Sincro BDSincro = new Sincro();
    /**
     * Starts at FECHASINCRO_DEFAULT until onCreateView finds a stored date in SINCRO, which is how
     * a never-synced table is recognised.
     */
    private String Fecha_Sincro_Tel = FECHASINCRO_DEFAULT, currentDateandTime = "";
    private SimpleDateFormat sdf = SDF;
    /**
     * primeraVez forces a sync on the first load of a never-synced directory; mostrarMje decides
     * whether SincroTel shows its result toast.
     */
    private Boolean primeraVez = false, mostrarMje = false;
    private String textoFiltro = "";

    /**
     * Rebuilds the four lists from the database, shows the list or the empty view, then either
     * starts a sync or hides the progress indicators. It runs from onCreateView and again after
     * each sync that ends with code 0 or 1.
     */
    private void LoadTel() {

        verFrame();
        idEntList = new ArrayList<>();
        entList = new ArrayList<>();
        idTelList = new ArrayList<>();
        cantHijosList = new ArrayList<>();

        if (db != null) {
            String sql;
            String[] sqlArgs = null;
            // With a filter at the top level, the query keeps only entities whose description
            // matches and that have no children (HAVING canthijos = 0), so a search lists leaf
            // entities with phones. The filter is bound as a LIKE argument wrapped in % signs.
            if (idTelParam.equals("0") && !textoFiltro.isEmpty()) {
                sql = " SELECT a.id_entidad,a.entdescripcion,count(b.id_entidad) as canthijos,c.id_telefono" +
                        "    FROM TELEFONOSENTIDADES a" +
                        "    LEFT JOIN TELEFONOSENTIDADES b on a.id_entidad = b.id_entidadpadre" +
                        "    LEFT JOIN TELEFONOS c on a.id_entidad = c.id_entidad" +
                        "   WHERE a.entdescripcion LIKE ?" +
                        "     AND (b.id_entidad> 0 OR c.id_entidad > 0)" +
                        "  GROUP BY a.id_entidad, a.entdescripcion" +
                        " HAVING canthijos = 0" +
                        "   order by a.entdescripcion";
                sqlArgs = new String[]{"%" + textoFiltro + "%"};
            } else {
                // Lists the direct children of idTelParam that have either sub-entities or phones.
                // canthijos counts joined child rows and is only tested for being greater than
                // zero. The phone join can repeat each child row, so the count may exceed the real
                // number of children.
                sql = " SELECT a.id_entidad,a.entdescripcion,count(b.id_entidad) as canthijos,c.id_telefono" +
                        "    FROM TELEFONOSENTIDADES a" +
                        "    LEFT JOIN TELEFONOSENTIDADES b on a.id_entidad = b.id_entidadpadre" +
                        "    LEFT JOIN TELEFONOS c on a.id_entidad = c.id_entidad" +
                        "   WHERE a.id_entidadpadre = " + idTelParam +
                        " AND (b.id_entidad> 0 OR c.id_entidad > 0)" +
                        "  GROUP BY a.id_entidad, a.entdescripcion" +
                        "  order by a.entdescripcion";
            }

            // Each cursor row feeds all four lists at once, keeping them the same length, which
            // the adapter and click handler rely on.
            Cursor cu = db.rawQuery(sql, sqlArgs);
            if (cu.moveToFirst()) {
                do {
                    idEntList.add(cu.getInt(0));
                    entList.add(cu.getString(1));
                    cantHijosList.add(cu.getInt(2));
                    idTelList.add(cu.getInt(3));
                } while (cu.moveToNext());
            }
            cu.close();
        }

        // A filtered query that matched nothing shows the no-results dialog and drops the filter,
        // so the empty view below is shown for this load.
        if (!(textoFiltro.isEmpty()) && idEntList.size() == 0) {
            new AlertDialog.Builder(requireActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(FragActual)
                    .setMessage(R.string.busquedaNeg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            textoFiltro = "";
        }

        try {
            final ListView lv = rootView.findViewById(R.id.listView_TraTel);
            RelativeLayout vacio = rootView.findViewById(R.id.RLSinTraTel);
            // The click listener reads the lists by position, so it stays valid only while the
            // adapter was built from these same lists.
            if (idEntList.size() > 0) {
                lv.setAdapter(new ListViewAdapterTels(getActivity()));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i;
                        String tit = "";
                        String key;
                        // An entity with children opens another ListaTelefonos for that entity,
                        // passing its id and name. The key set here makes the extra put at the end
                        // an empty textoFiltro, so the next level loads unfiltered.
                        if (cantHijosList.get(position) > 0) {
                            i = new Intent(getActivity(), ActividadComun.class);
                            i.putExtra("frag", "ListaTelefonos");
                            i.putExtra("idTel", String.valueOf(idEntList.get(position)));
                            i.putExtra("Des", entList.get(position));
                            key = "textoFiltro";
                        } else {
                            // A leaf entity with a phone counts its phones that have a non-empty
                            // tellatitud. For example, 2 such phones opens TabsAct, while 0 or 1
                            // opens DetalleTelefonos inside ActividadComun. Both get the entity id
                            // and an empty filter.
                            if (idTelList.get(position) > 0) {
                                int count = 0;
                                String sql = "SELECT count(*) FROM TELEFONOS  WHERE id_entidad = " + String.valueOf(idEntList.get(position)) + "   AND tellatitud <> ''";
                                Cursor cu = db.rawQuery(sql, null);
                                if (cu.moveToFirst()) {
                                    count = cu.getInt(0);
                                    cu.close();
                                }

                                if (count > 1) {
                                    i = new Intent(getActivity(), TabsAct.class);
                                } else {
                                    i = new Intent(getActivity(), ActividadComun.class);
                                    i.putExtra("frag", "DetalleTelefonos");
                                }
                                i.putExtra("id", String.valueOf(idEntList.get(position)));
                                i.putExtra("filtro", "");
                                tit = entList.get(position);
                                key = "titulo";
                            } else {
                                Toast.makeText(getActivity(), "No hay Información ", Toast.LENGTH_LONG).show();
                                return;
                            }

                        }
                        // Depending on the branch taken above, this puts either the empty
                        // textoFiltro or the entity name as titulo.
                        i.putExtra(key, tit);
                        getActivity().startActivity(i);
                    }

                });
                vacio.setVisibility(View.GONE);
            } else {
                lv.setAdapter(null);
                vacio.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // diferenciaFechas returns the hours between the last sync and the time captured in
        // onCreateView, as a string parsed here. For example, a gap of 30 hours starts a sync when
        // PERIODO_SINCRO_TELEFONOS is below 30.
        Integer difSincro = Integer.parseInt(diferenciaFechas(Fecha_Sincro_Tel, currentDateandTime, "horas"));
        if (primeraVez || difSincro > PERIODO_SINCRO_TELEFONOS) {

            // An automatic sync caused by elapsed time runs silently. A first-time sync keeps
            // whatever mostrarMje already holds.
            if (!primeraVez) {
                mostrarMje = false;
            }
            // Cleared before starting the task, so the LoadTel call made after a successful sync
            // does not start another sync. The updated date also brings the gap back under the
            // period.
            primeraVez = false;
            syncTask = new SincroTel().execute(new String[0]);

        } else {

            ProgressContainer.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);

        }

    }

    /**
     * Hides the share and info items for this screen and shows the search action. Missing items
     * are caught by the try, so the search setup below still runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {
            menu.findItem(R.id.compartir_item).setVisible(false);
            menu.findItem(R.id.info_item).setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MenuItem item = menu.findItem(R.id.buscar_item);
        if (item != null) {
            item.setVisible(true);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // A submitted query is held in textoFiltro only for this lookup, and the
                    // SearchView is cleared and collapsed right away.
                    textoFiltro = s;
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                    boolean busqOK = false;

                    // Counts phones whose description contains the text. Any match opens
                    // DetalleTelefonos with id "0" and the text as filter; no match shows the
                    // no-results dialog.
                    String sql = "SELECT count(*) FROM TELEFONOS WHERE teldescripcion LIKE ?";
                    Cursor cur = db.rawQuery(sql, new String[]{"%" + textoFiltro + "%"});
                    if (cur.moveToFirst()) {
                        if (cur.getInt(0) > 0) {
                            busqOK = true;
                        }
                        cur.close();
                    }

                    if (busqOK) {
                        Intent i = new Intent(getActivity(), ActividadComun.class);
                        i.putExtra("frag", "DetalleTelefonos");
                        i.putExtra("id", "0");
                        i.putExtra("filtro", textoFiltro);
                        getActivity().startActivity(i);
                    } else {
                        new AlertDialog.Builder(requireActivity())
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(FragActual)
                                .setMessage(R.string.busquedaNeg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                    // The filter is cleared after either branch, so this list keeps its own level
                    // and is not reloaded with the search text.
                    textoFiltro = "";
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Inflates the layout, makes sure the shared database is connected and open, reads the
     * arguments and the last TELEFONOS sync date, then calls LoadTel. The date and primeraVez must
     * be set before LoadTel, because LoadTel uses them to decide whether to sync.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lista_tra_tel, container, false);

        if (db == null) {
            ConnectDB(getActivity());
        } else {
            if (!db.isOpen()) {
                OpenDB();
            }
        }

        // The progress overlay belongs to the hosting activity, not to this fragment's layout, so
        // it is looked up through getActivity().
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        // Without arguments, getString on the null Bundle throws, and the catch falls back to the
        // top level. textoFiltro then keeps its empty default.
        try {
            Bundle extras = this.getArguments();
            idTelParam = extras.getString("idTel");
            textoFiltro = extras.getString("textoFiltro");

            if (extras.getString("Des") != null) {
                getActivity().setTitle(extras.getString("Des"));
            }

            if (textoFiltro == null) {
                textoFiltro = "";
            }
        } catch (Exception ex) {
            idTelParam = "0";
        }

        swipeContainer = rootView.findViewById(R.id.swipeContainerTraTel);

        // Pull-to-refresh always shows the result message and resets to the top level with no
        // filter, so after the sync the list reloads from the root.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mostrarMje = true;
                idTelParam = "0";
                textoFiltro = "";
                new SincroTel().execute(new String[0]);
            }
        });

        //setear colores pull to refresh
        swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);

        //OBTENER FECHA ACTUAL
        currentDateandTime = sdf.format(new Date());

        // The single SINCRO row for TELEFONOS holds the last sync date. If no row exists, or the
        // database is locked, the default date stays and the directory is treated as never synced.
        try {
            if (db != null) {
                Cursor cu = db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'TELEFONOS'", null);
                if (cu.moveToFirst()) {
                    Fecha_Sincro_Tel = cu.getString(0);
                }
                cu.close();
            }
        } catch (SQLiteDatabaseLockedException sqlex) {
            sqlex.printStackTrace();
        }

        // Only the unfiltered top level of a never-synced directory triggers the first sync, and
        // the overlay shows until that sync finishes.
        if (idTelParam.equals("0") && textoFiltro.isEmpty() && Fecha_Sincro_Tel.equals(FECHASINCRO_DEFAULT)) {
            primeraVez = true;
            ProgressContainer.setVisibility(View.VISIBLE);
        }

        LoadTel();

        setHasOptionsMenu(true);

        return rootView;

    }

    /**
     * Hides the activity-owned indicators, which would otherwise stay visible after this view is
     * gone. It also cancels the sync started by LoadTel, so its completion does not reload a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);
        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }

    /**
     * Binds entList to rows holding the description and an arrow. The row count comes from
     * entList, and cantHijosList decides whether the arrow is shown.
     */
    private class ListViewAdapterTels extends BaseAdapter {

        private Context context;

        @Override
        public int getCount() {
            return entList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private ListViewAdapterTels(Context context) {
            super();
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the tag, so the views are looked up only when
            // a row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_simple_flecha, null);
                holder.textDesc = convertView.findViewById(R.id.single_post_tv_Desc);
                holder.arrowIcon = convertView.findViewById(R.id.iconoFlecha);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {

                holder.textDesc.setText(entList.get(position));

                // The arrow is shown only for entities with children, which are the rows that open
                // another level when tapped.
                if (cantHijosList.get(position) > 0) {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }

        private class ViewHolder {

            TextView textDesc;
            ImageView arrowIcon;

        }

    }

    /**
     * Runs the TELEFONOS table update off the UI thread and reports back on it. The result code
     * travels in SINCRONIZADO, not in the task result.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroTel extends AsyncTask {

        /**
         * Status code from Sincro.actualizar, read in onSyncDone; it stays 0 if the background
         * step never assigns it.
         */
        private Integer SINCRONIZADO = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Passes the last sync date so Sincro.actualizar can update the TELEFONOS table, and
         * stores its status code in SINCRONIZADO.
         */
        protected String runSync(String... params) {
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "TELEFONOS", Fecha_Sincro_Tel);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            onSyncDone((String) result);
        }

        /**
         * The try keeps a detached fragment, where requireActivity would throw, from crashing the
         * app.
         */
        protected void onSyncDone(String result) {
            try {

                if (mostrarMje) {
                    String msjSincro = mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!msjSincro.equals("")) {
                        Toast.makeText(getActivity(), msjSincro, Toast.LENGTH_LONG).show();
                    }
                }

                // 0, and 1 (rows brought), update the date and reload. Any other value just stops
                // the progress indicators.
                if (SINCRONIZADO.equals(0) || SINCRONIZADO.equals(1)) {
                    Fecha_Sincro_Tel = currentDateandTime;
                    LoadTel();
                } else {
                    ProgressContainer.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * AsyncTask does not call onPostExecute for a cancelled task, so a task cancelled in
         * onDestroyView ends without reloading or touching the views.
         */
        @Override
        protected void onCancelled() {

        }

        /**
         * execute is called with a String[] as the whole varargs array, so params is that String[]
         * at runtime and the cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runSync((String[]) params);
        }

    }
}
