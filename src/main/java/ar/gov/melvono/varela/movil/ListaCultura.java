/*
 * Shows one level of a tree of culture entries stored in the local CULTURA and CULTURADET tables,
 * or the matches for a search text, and routes each tap to a deeper level, a detail screen, a PDF
 * viewer or an external link. onCreateView reads the fragment arguments and the last sync time,
 * then calls LoadCultura. LoadCultura queries the database, fills six parallel lists indexed by
 * row position, binds the adapter, and may start SincroCultura. When a sync returns 0 or 1, it
 * stores the new sync time and calls LoadCultura again. The flags primeraVez and mostrarMje carry
 * state between these steps.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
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

public class ListaCultura extends Fragment  {
    private View rootView;
    private Sincro BDSincro = new Sincro();

    /**
     * Parent id as text, concatenated straight into the SQL. "0" means the root level, and it is
     * also the fallback when the arguments cannot be read.
     */
    private String idCulParam;
    private String DesParam;
    /**
     * An empty string means plain browsing. Any other value switches LoadCultura to a LIKE search.
     */
    private String textoFiltro;

    /**
     * Together with the lists below, these are parallel lists: index i in each describes the same
     * row. LoadCultura rebuilds all of them on every call, and the adapter and click handler read
     * them by position.
     */
    private List<String> CulturaList;
    private List<Integer> idList;
    private List<Integer> cantHijosList;
    private List<Integer> cantDetalleList;
    private List<Integer> idCulDetList;
    private List<String> linkList;
    private RelativeLayout ProgressContainer;

    private AsyncTask syncTask;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Holds the sentinel until a row in SINCRO replaces it. onCreateView compares against the
     * sentinel to detect a first run.
     */
    private String Fecha_Sincro_Cultura = Global.FECHASINCRO_DEFAULT;
    private SimpleDateFormat sdf = Global.SDF;
    /**
     * Set once in onCreateView. It is both the reference time for the hours-elapsed check and the
     * value saved as the new sync time after a successful sync.
     */
    private String currentDateandTime = "";

    /**
     * primeraVez forces a sync even inside the sync period. mostrarMje decides whether the sync
     * result is shown as a toast.
     */
    private Boolean primeraVez = false;
    private Boolean mostrarMje = false;

    public ListaCultura() {
        textoFiltro = "";
    }

    /**
     * Runs on the UI thread. It is called from onCreateView and again from
     * SincroCultura.onPostExecute after a good sync, so it must tolerate a rootView that already
     * has an adapter.
     */
    private void LoadCultura() {
        //cargar los datos en un arrayList
        Global.verFrame();

        idList = new ArrayList<Integer>();
        CulturaList = new ArrayList<String>();
        idCulDetList = new ArrayList<Integer>();
        cantHijosList = new ArrayList<Integer>();
        cantDetalleList = new ArrayList<Integer>();
        linkList = new ArrayList<String>();

        if (Global.db!=null) {
            String[] args = null;
            // Each row is one entry with the count of its children and of its detail rows. When an
            // entry has no children, cantdetalle equals its real detail count. id_culturadet and
            // link come from one of the group's detail rows, or are null when it has none.
            String SQL =" SELECT a.id_cultura,a.descripcion,count(b.id_cultura) as canthijos,count(c.id_culturadet) as cantdetalle,c.id_culturadet,c.link " +
                        "   FROM CULTURA a " +
                        "   LEFT JOIN CULTURA b on a.id_cultura = b.id_culturapadre " +
                        "   LEFT JOIN CULTURADET c on a.id_cultura = c.id_cultura ";
            // Without a filter, only the direct children of idCulParam are listed, sorted by
            // description. With a filter at the root ("0"), every level is searched. The search
            // text is bound as a parameter, and those results are left unsorted.
            if (textoFiltro.isEmpty()){
                SQL =  SQL +" WHERE a.id_culturapadre = " + idCulParam + "  " +
                        "  GROUP BY a.id_cultura, a.descripcion  order by a.descripcion";
            }else{
                if (! idCulParam.equals("0")){
                    SQL = SQL +  " WHERE  a.id_culturapadre = " + idCulParam + " AND";
                }else{
                    SQL = SQL +  " WHERE ";
                }
                SQL = SQL + "         a.descripcion LIKE '%' || ? || '%' " +
                        "  GROUP BY a.id_cultura, a.descripcion";
                args = new String[]{textoFiltro};
            }

            Log.i(Global.TAG, "sql: " + SQL);

            // args stays null on the unfiltered path because that SQL has no placeholder.
            Cursor cur = Global.db.rawQuery(SQL, args);
            if (cur.moveToFirst()) {
                do {
                    Log.i(Global.TAG, cur.getInt(0) + " Hijos: " + cur.getInt(2) + " cantDetalleList: " + cur.getInt(3) + " Link: " + cur.getString(5) );
                    idList.add(cur.getInt(0));
                    CulturaList.add(cur.getString(1));
                    cantHijosList.add(cur.getInt(2));
                    cantDetalleList.add(cur.getInt(3));
                    idCulDetList.add(cur.getInt(4));
                    // A null link is stored as an empty string so the click handler can trim and
                    // compare it without a null check.
                    linkList.add(cur.getString(5)!=null?cur.getString(5):"");

                } while (cur.moveToNext());
            }
            cur.close();
        }

        // A search with no matches shows the no-results dialog and clears the filter. The
        // empty-list view below is still shown for this call.
        if (!textoFiltro.isEmpty()){
            if (idList.size()==0) {
                AlertDialog.Builder dialogo0 = new AlertDialog.Builder(getActivity());
                dialogo0.setIcon(R.mipmap.ic_launcher);
                dialogo0.setTitle(Global.FragActual);
                dialogo0.setMessage(R.string.busquedaNeg);
                dialogo0.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) {
                        dialogo.dismiss();
                    }
                });
                dialogo0.show();

                textoFiltro = "";
            }
        }

        try{
            // Locate the ListView
            ListView listview = rootView.findViewById(R.id.listView_TraTel);

            RelativeLayout SinContacto = rootView.findViewById(R.id.RLSinTraTel);

            if (idList.size() >0) {
                // Pass results to ListViewAdapter Class
                listview.setAdapter(new ListViewAdapterCultura(getActivity()));

                // Capture ListView item click
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {


                        Boolean hayDetalle = false;
                        Intent i = null;
                        // Entries with children open the next level in a new ActividadComun.
                        // Otherwise the entry needs a detail id above zero, and without one a
                        // toast ends the tap.
                        if (!(cantHijosList.get(position) > 0)) {
                            hayDetalle = (idCulDetList.get(position) > 0);

                            if (!hayDetalle) {
                                Toast.makeText(getActivity(), "No hay Información ", Toast.LENGTH_LONG).show();
                                return;
                            }else{
                                String sitio = linkList.get(position);

                                // A non-empty link needs a connection. The last three characters
                                // decide the viewer: "Doc.PDF" gives "pdf" and opens the in-app
                                // viewer, and any other ending goes to the system through
                                // ACTION_VIEW. Math.max keeps a link shorter than three characters
                                // from giving a negative index.
                                if (!sitio.trim().equals("")){
                                    if (Global.hasInternetConnection(getActivity())){
                                        String ext = sitio.trim().substring(Math.max(0, sitio.trim().length()-3)).toLowerCase();
                                        if (ext.equals("pdf")) {
                                            i = new Intent(getActivity(), ActividadComun.class);
                                            i.putExtra("frag", "verPdf");
                                            i.putExtra("LinkTo", sitio);
                                            i.putExtra("Des", CulturaList.get(position));
                                            getActivity().startActivity(i);
                                            return;
                                        }else{
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sitio)));
                                            return;
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), R.string.sininternet, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } else {
                                    Log.i(Global.TAG, "IR A DETALLE :" );
                                    // More than one detail row opens the detail list for the
                                    // tapped entry. Exactly one opens that detail directly by its
                                    // id. Both screens receive the parent id and title of this
                                    // level, not those of the tapped entry.
                                    if (cantDetalleList.get(position) > 1) {
                                        Log.i(Global.TAG, "idCul INT:" + String.valueOf(idList.get(position)));
                                        Log.i(Global.TAG, "idCul STRING:" + String.valueOf(idList.get(position)));

                                        i = new Intent(getActivity(), ListaDetCulturaAct.class);
                                        i.putExtra("idCul", String.valueOf(idList.get(position)));
                                        i.putExtra("idCulPadre", idCulParam);
                                        i.putExtra("Des", DesParam);
                                    } else {
                                        i = new Intent(getActivity(), DetalleCulturaAct.class);
                                        i.putExtra("idCulDet", String.valueOf(idCulDetList.get(position)));
                                        i.putExtra("idCul", idCulParam);
                                        i.putExtra("Des", DesParam);

                                    }
                                }
                            }
                        } else {
                            i = new Intent(getActivity(), ActividadComun.class);
                            i.putExtra("frag", "ListaCultura");
                            i.putExtra("idCul", String.valueOf(idList.get(position)));
                            i.putExtra("Des", CulturaList.get(position));
                            i.putExtra("textoFiltro", "");

                        }
                        // Reached only when one of the branches above has built an Intent. Every
                        // other path has already returned.
                        getActivity().startActivity(i);
                    }
                });
                SinContacto.setVisibility(View.GONE);
            }else{
                listview.setAdapter(null);
                SinContacto.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){e.printStackTrace();}

        swipeContainer.setRefreshing(false);

        // Hours between the stored sync time and this fragment's creation time. A sync is skipped
        // when this is not the first run and the gap is within PERIODO_SINCRO_CULTURA. Otherwise
        // the progress indicators stay up until the task finishes.
        Integer horasTrans = Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_Cultura, currentDateandTime, "horas"));
        if ( (!primeraVez) && (horasTrans <= Global.PERIODO_SINCRO_CULTURA) ){
            ProgressContainer.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);
        }else {
            // Automatic syncs after the first run stay silent, while a first run keeps whatever
            // mostrarMje already holds. Clearing primeraVez ends the cycle: after a good sync the
            // stored time equals currentDateandTime, so the reload sees zero hours and does not
            // sync again.
            if (!primeraVez) {
                mostrarMje = false;
            }
            primeraVez = false;
            // Stored so onDestroyView can cancel it. The task started by pull-to-refresh is not
            // stored here.
            syncTask = new SincroCultura().execute();
        }
    }

    /**
     * Runs the table update off the UI thread, then applies the result on the UI thread, reading
     * and writing the fragment's fields directly.
     */
    private class SincroCultura extends AsyncTask<String, Void, String>{
        private Integer SINCRONIZADO = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Asks for changes to CULTURA since the stored sync time and keeps the returned status
            // code for onPostExecute.
            SINCRONIZADO = BDSincro.actualizar(getActivity(),"CULTURA",Fecha_Sincro_Cultura);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (mostrarMje){
                    // An empty message means there is nothing to toast for this code.
                    String mensaje = Global.mensajeResSincro(getActivity(), SINCRONIZADO);
                    if (!mensaje.equals("")){
                        Toast.makeText(getActivity(),mensaje, Toast.LENGTH_LONG).show();
                    }
                }
                // Only results 0 and 1 (rows brought) record the new sync time and reload the
                // list. Any other code just stops the progress indicators.
                if (SINCRONIZADO.equals(0) || SINCRONIZADO.equals(1)){
                    Fecha_Sincro_Cultura = currentDateandTime;
                    LoadCultura();
                }else{
                    ProgressContainer.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the outer fragment's lists directly, so row positions match the click handler's
     * indexes. The count comes from CulturaList.
     */
    private class ListViewAdapterCultura extends BaseAdapter {

        private Context context;

        //DASH BOARD DECLARACION DE VARIABLES
        private class ViewHolder {
            TextView textDesc;
            ImageView icon;
        }

        private Boolean Flecha;

        // Constructor
        private ListViewAdapterCultura(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return CulturaList.size();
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
            //DASHBOARD MANEJO DE LA CONFIGURACION DEL ADAPTER VIEW HOLDER
            ViewHolder holder;

            holder = new ViewHolder();
            // A new row view is inflated for every position. convertView is never reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_simple_flecha,null);  //ACCESO AL XML DEL ITEM

            holder.textDesc = convertView.findViewById(R.id.single_post_tv_Desc);        //REFERENCIA A LA VISTA
            holder.icon = convertView.findViewById(R.id.iconoFlecha);

            try{
                holder.textDesc.setText(CulturaList.get(position));     //ASIGNACION DE LOS VALORES
                // The arrow appears only when a tap can lead somewhere: the entry has children or
                // at least one detail row.
                Flecha=(cantHijosList.get(position) > 0)||(cantDetalleList.get(position) > 0);
                holder.icon.setVisibility(Flecha?View.VISIBLE:View.INVISIBLE);

            }catch (Exception e){e.printStackTrace();}
            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ){
        // The search item is declared by the host menu. This fragment only makes it visible and
        // attaches the listener, so nothing happens if it is absent.
        MenuItem item = menu.findItem(R.id.buscar_item);
        if (item!=null){
            item.setVisible(true);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit does not filter this list in place. It checks that matches exist
                    // and then opens a new screen carrying the filter.
                    textoFiltro = query;
                    searchView.setQuery("", false);
                    searchView.setIconified(true);

                    Boolean hayDatos = false;

                    // Counts only matches that have children or details, because of the extra OR
                    // condition. A leaf entry with no detail does not count as a hit. hayDatos
                    // looks only at the first group returned.
                    String SQL = " SELECT count(*) , count(b.id_cultura) as canthijos" +
                            "    FROM CULTURA a " +
                            "    LEFT JOIN CULTURA b on a.id_cultura = b.id_culturapadre " +
                            "    LEFT JOIN CULTURADET c on a.id_cultura = c.id_cultura " ;

                    if (! idCulParam.equals("0")){
                        SQL =  SQL + " WHERE  a.id_culturapadre = " + idCulParam + " AND";
                    }else{
                        SQL =  SQL + " WHERE ";
                    }

                    SQL = SQL +
                            "         a.descripcion LIKE '%' || ? || '%' " +
                            "     AND (b.id_cultura> 0 OR c.id_cultura > 0)  " +
                            "  GROUP BY a.id_cultura, a.descripcion";

                    Log.i(Global.TAG, "sql ListaCultura:" + SQL);
                    Cursor c = Global.db.rawQuery(SQL, new String[]{textoFiltro});
                    if (c.moveToFirst()) {
                        hayDatos = (c.getInt(0)>0);
                    }
                    c.close();

                    if (hayDatos){
                        Log.i(Global.TAG, "hayDatos: idCul"+idCulParam+" Des"+textoFiltro);
                        // The new screen receives the current parent id and the query. There,
                        // LoadCultura takes the filtered branch and uses the query as its title.
                        Intent i = new Intent(getActivity(), ActividadComun.class);
                        i.putExtra("frag", "ListaCultura");
                        i.putExtra("idCul", idCulParam);
                        i.putExtra("textoFiltro", textoFiltro);
                        i.putExtra("Des", textoFiltro);

                        getActivity().startActivity(i);
                    }else{
                        AlertDialog.Builder dialogo0 = new AlertDialog.Builder(getActivity());
                        dialogo0.setIcon(R.mipmap.ic_launcher);
                        dialogo0.setTitle(Global.FragActual);
                        dialogo0.setMessage(R.string.busquedaNeg);
                        dialogo0.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogo, int id) {
                                dialogo.dismiss();
                            }
                        });
                        dialogo0.show();
                    }

                    // Cleared so this fragment's own state stays unfiltered after the search
                    // screen is opened.
                    textoFiltro = "";
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lista_tra_tel, container, false);

        // Connects when no database exists yet, or reopens a closed one, before any query below.
        if (Global.db==null){
            Global.ConnectDB(getActivity());
        }else {
            if (!Global.db.isOpen()) {
                Global.OpenDB();
            }
        }

        // The progress overlay belongs to the host activity, not to rootView, so it outlives this
        // fragment's view.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        try {
            Bundle bundle = getArguments();

            idCulParam = bundle.getString("idCul");
            DesParam = bundle.getString("Des");
            textoFiltro = bundle.getString("textoFiltro");
            if (textoFiltro==null){textoFiltro="";}

            getActivity().setTitle(DesParam);
        }catch (Exception ex) {
            idCulParam = "0";
        }

        swipeContainer = rootView.findViewById(R.id.swipeContainerTraTel);
        // Pull-to-refresh always resets to the root and clears the filter, and it asks for the
        // result toast. After a good sync, LoadCultura reloads the root even when the fragment was
        // showing a deeper level.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mostrarMje = true;
                idCulParam = "0";
                textoFiltro = "";
                new SincroCultura().execute();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);

        currentDateandTime = sdf.format(new Date());

        try {
            if (Global.db!=null){
                // With no SINCRO row for CULTURA, the sentinel stays in place and the next check
                // treats this as a first run.
                Cursor cur = Global.db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'CULTURA'", null);
                if (cur.moveToFirst()) {Fecha_Sincro_Cultura = cur.getString(0);}
                cur.close();
            }
        }catch (SQLiteDatabaseLockedException dl){dl.printStackTrace();}

        // A first run is recognized only at the unfiltered root with no recorded sync. It shows
        // the overlay, and LoadCultura then syncs regardless of the elapsed hours.
        if (idCulParam.equals("0")){
            if (textoFiltro.isEmpty()){
                if (Fecha_Sincro_Cultura.equals(Global.FECHASINCRO_DEFAULT)) {
                    primeraVez = true;
                    ProgressContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        LoadCultura();
        // Requested after the first load so onCreateOptionsMenu can attach the search listener.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Hides the shared overlay so it is not left visible on the activity, and cancels the stored
     * sync task.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);

        if (syncTask!=null){syncTask.cancel(true); }

    }

}
