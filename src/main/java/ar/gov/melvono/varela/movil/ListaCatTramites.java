/*
 * Shows a list of procedure categories read from the local SQLite tables TRAMITESCATE and
 * TRAMITES. Without a search it shows the direct children of one parent category; with a search it
 * shows the matching categories that have no child categories and are linked to a procedure.
 * onCreateView reads the arguments and the last sync date, then calls LoadTramites. LoadTramites
 * fills five parallel lists, binds them to the ListView, and may start SincroTramites in the
 * background; when a sync succeeds, its completion stores the new sync date and reloads the list.
 * A tapped item opens one of four things: a deeper list, a PDF viewer, an external link or a
 * detail screen. A submitted search is counted first and, if it has matches, opens a new instance
 * of this fragment with the filter text.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListaCatTramites extends Fragment {

    //variables
    private List<String> catTramiteList; private List<Integer> idList;private List<Integer> idTramiteList; private List<Integer> cantHijosList;private List<String> linkList;
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Parent category id kept as text and placed directly in the SQL. It becomes "0" when the
     * arguments can't be read or the list is refreshed by a swipe.
     */
    private String idCatParam;
    private String DesParam;
    // ProgressBar Circular
    private RelativeLayout ProgressContainer;

    private Sincro BDSincro = new Sincro();
    /**
     * Last TRAMITES sync time. While it still equals the default, the table is treated as never
     * synced when deciding on the first-load progress bar.
     */
    private String Fecha_Sincro_Tram = Global.FECHASINCRO_DEFAULT;
    private SimpleDateFormat sdf = Global.SDF;
    private String currentDateandTime = "";
    private AsyncTask syncTask;
    /**
     * Set only for the top-level, unfiltered first load of a table that was never synced. It
     * forces one sync and is cleared as soon as that sync starts.
     */
    private Boolean primeraVez = false;
    /**
     * Controls whether the sync result is shown as a toast. A swipe refresh sets it, and syncs
     * started because enough time passed clear it.
     */
    private Boolean mostrarMje = false;
    /**
     * When not empty, LoadTramites runs a LIKE search instead of listing children. For example,
     * "lic" is bound as "%lic%".
     */
    private String textoFiltro="";

    /**
     * All lists are recreated before querying. If Global.db is null they stay empty and the empty
     * view is shown.
     */
    private void LoadTramites() {
        Global.verFrame();
        idList = new ArrayList<>();
        catTramiteList = new ArrayList<>();
        idTramiteList = new ArrayList<>();
        cantHijosList = new ArrayList<>();
        linkList = new ArrayList<>();

        String sql;
        String[] filterArgs = null;
        if (Global.db != null ) {
            // The WHERE clause requires a child or a procedure, and HAVING canthijos = 0 removes
            // categories with children. So the rows left are leaf categories linked to a procedure
            // whose description contains the text.
            if(!textoFiltro.isEmpty())
            {

                // A parent other than "0" limits the search to its direct children. With "0" the
                // parent condition is dropped and every level is searched. The trailing AND joins
                // the clause appended next.
                if(!idCatParam.equals("0")){
                    sql =  " SELECT a.id_tramitecate,a.tcadescripcion,count(b.id_tramitecate) as canthijos,c.id_tramite,c.tralink "
                         + "   FROM TRAMITESCATE a "
                         + "   LEFT JOIN TRAMITESCATE b on a.id_tramitecate = b.id_tramitecatepadre "
                         + "   LEFT JOIN TRAMITES c on a.id_tramitecate = c.id_tramitecate "
                         + "  WHERE  a.id_tramitecatepadre = " + idCatParam + " AND";
                }else
                {
                    sql =  " SELECT a.id_tramitecate,a.tcadescripcion,count(b.id_tramitecate) as canthijos,c.id_tramite,c.tralink "
                         + "   FROM TRAMITESCATE a "
                         + "   LEFT JOIN TRAMITESCATE b on a.id_tramitecate = b.id_tramitecatepadre "
                         + "   LEFT JOIN TRAMITES c on a.id_tramitecate = c.id_tramitecate "
                         + "  WHERE ";
                }

                sql +=  "         a.tcadescripcion LIKE ? " +
                        "     AND (b.id_tramitecate> 0 OR c.id_tramitecate > 0)  GROUP BY a.id_tramitecate, a.tcadescripcion HAVING canthijos = 0 ";
                filterArgs = new String[]{"%" + textoFiltro + "%"};
            }else
            {
                // Direct children of idCatParam that have a child category or a procedure, sorted
                // by description. canthijos counts their child rows, and a value above 0 makes an
                // item open a deeper list.
                sql = " SELECT a.id_tramitecate,a.tcadescripcion,count(b.id_tramitecate) as canthijos,c.id_tramite,c.tralink "
                        + "   FROM TRAMITESCATE a "
                        + "   LEFT JOIN TRAMITESCATE b on a.id_tramitecate = b.id_tramitecatepadre "
                        + "   LEFT JOIN TRAMITES c on a.id_tramitecate = c.id_tramitecate "
                        + "  WHERE a.id_tramitecatepadre = " + idCatParam + " AND (b.id_tramitecate> 0 OR c.id_tramitecate > 0) "
                        + " GROUP BY a.id_tramitecate, a.tcadescripcion "
                        + " order by a.tcadescripcion";
            }
            Log.i(Global.TAG,"sql: "+ sql);
            // filterArgs stays null when there is no filter, which matches the unfiltered query
            // having no ? placeholder.
            Cursor c = Global.db.rawQuery(sql, filterArgs);
            if (c.moveToFirst()) {
                do {
                    idList.add(c.getInt(0));
                    catTramiteList.add(c.getString(1));
                    cantHijosList.add(c.getInt(2));
                    idTramiteList.add(c.getInt(3));
                    linkList.add(c.getString(4));
                } while (c.moveToNext());
            }
            c.close();
        }

        // A search with no rows shows a dialog and clears the filter. Later reloads, such as the
        // one after a sync, then run the plain child query.
        if(!textoFiltro.isEmpty() && idList.size()==0)
        {
            new AlertDialog.Builder(requireActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(Global.FragActual)
                    .setMessage(R.string.busquedaNeg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).show();
            textoFiltro ="";
        }

        try {
                    ListView list = rootView.findViewById(R.id.listView_TraTel);
                    RelativeLayout vacio = rootView.findViewById(R.id.RLSinTraTel);
                    if (idList.size() > 0) {
                            list.setAdapter(new ListViewAdapterTramites(this.getActivity()));
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    Intent i;
                                    // A category with children opens another instance of this
                                    // fragment for that category with an empty filter, so each tap
                                    // goes one level deeper.
                                    if (cantHijosList.get(position) > 0) {
                                        i = new Intent(getActivity(), ActividadComun.class);
                                        i.putExtra("frag", "ListaCatTramites");
                                        i.putExtra("idCat", String.valueOf(idList.get(position)));
                                        i.putExtra("Des", catTramiteList.get(position));
                                        i.putExtra("textoFiltro","");
                                    }//if
                                    else {

                                        // An idTramiteList value of 0 or below is taken as having
                                        // no procedure.
                                        boolean tieneTramite = idTramiteList.get(position) > 0;
                                        if (tieneTramite) {
                                            String link = linkList.get(position);
                                            if (!link.trim().equals("")) {

                                                if (Global.hasInternetConnection(getActivity())) {

                                                    // The check ignores case after trimming, so a link
                                                    // ending in ".PDF" opens the in-app viewer. Any
                                                    // other link goes to an ACTION_VIEW intent.
                                                    if (link.trim().toLowerCase().endsWith("pdf")) {
                                                        i = new Intent(getActivity(), ActividadComun.class);
                                                        i.putExtra("frag", "verPdf");
                                                        i.putExtra("LinkTo", link);
                                                        i.putExtra("Des", catTramiteList.get(position));
                                                        getActivity().startActivity(i);
                                                        // The branches that start their own activity or show
                                                        // a toast return early, so the shared startActivity
                                                        // below is skipped.
                                                        return;
                                                    }//if pdf
                                                    else {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                                        return;
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(), R.string.sininternet, Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                            }//link vacio
                                            else {
                                                // A blank link opens the detail screen. It passes
                                                // this list's own category id and title, not the
                                                // tapped item's.
                                                i = new Intent(getActivity(), DetalleTramiteAct.class);
                                                i.putExtra("idTra", String.valueOf(idTramiteList.get(position)));
                                                i.putExtra("idCat", idCatParam);
                                                i.putExtra("Des", DesParam);
                                            }
                                        }
                                        else {
                                            Toast.makeText(getActivity(), "No hay Información " , Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    // Only the child-category branch and the detail branch reach
                                    // this line, and both have set i.
                                    getActivity().startActivity(i);
                                }
                            });

                        vacio.setVisibility(View.GONE);
                    } else {
                        list.setAdapter(null);
                        vacio.setVisibility(View.VISIBLE);
                    }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The progress container is hidden either in the else branch below or when the started
        // sync finishes.
        swipeContainer.setRefreshing(false);

        //Sincronizar Tramites solo si ingreso por primera vez o si han pasado mas de x horas
        int canthorasdif = Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_Tram, currentDateandTime, "horas"));
        if (primeraVez || canthorasdif > Global.PERIODO_SINCRO_TRAMITES) {
            // Syncs started because enough time passed run without a message. A first-time sync
            // keeps mostrarMje as it was.
            if(!primeraVez)mostrarMje=false;
            primeraVez=false;
            // The task is stored so onDestroyView can cancel it.
            syncTask = new SincroTramites().execute(new String[0]);
        } else {
            ProgressContainer.setVisibility(View.INVISIBLE);
            swipeContainer.setRefreshing(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // se buscara solo por Descripcion
        MenuItem BuscarItem = menu.findItem(R.id.buscar_item);
        if (BuscarItem != null) {
            BuscarItem.setVisible(true);
            final    SearchView searchView = (SearchView) MenuItemCompat.getActionView(BuscarItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    textoFiltro = query;
                    // The search view is cleared and collapsed before the query runs, so it starts
                    // empty next time.
                    searchView.setQuery("",false);
                    searchView.setIconified(true);
                    boolean encontrado =false;
                    String sql;
                    if(!idCatParam.equals("0")){
                        // Because of GROUP BY, each row is one matching category. A successful
                        // moveToFirst already means there is a match, and its count(*) is then at
                        // least 1.
                        sql =  " SELECT count(*) , count(b.id_tramitecate) as canthijos "
                                + "   FROM TRAMITESCATE a "
                                + "   LEFT JOIN TRAMITESCATE b on a.id_tramitecate = b.id_tramitecatepadre "
                                + "   LEFT JOIN TRAMITES c on a.id_tramitecate = c.id_tramitecate "
                                + "  WHERE  a.id_tramitecatepadre = " + idCatParam + " AND";
                    }else
                    {
                        sql =  " SELECT count(*) , count(b.id_tramitecate) as canthijos "
                                + "   FROM TRAMITESCATE a "
                                + "   LEFT JOIN TRAMITESCATE b on a.id_tramitecate = b.id_tramitecatepadre "
                                + "   LEFT JOIN TRAMITES c on a.id_tramitecate = c.id_tramitecate "
                                + "  WHERE ";
                    }

                    sql +=  "         a.tcadescripcion LIKE ? " +
                            "     AND (b.id_tramitecate> 0 OR c.id_tramitecate > 0)  GROUP BY a.id_tramitecate, a.tcadescripcion HAVING canthijos = 0 ";

                    Log.i(Global.TAG,"sql: "+ sql);
                    Cursor c = Global.db.rawQuery(sql, new String[]{"%" + textoFiltro + "%"});
                    if (c.moveToFirst()) {

                        int cantRegistros = c.getInt(0);
                        if(cantRegistros > 0)encontrado=true;
                    }
                    c.close();

                    // The new instance keeps this parent id and uses the search text as its filter
                    // and title, so it runs the LIKE query in LoadTramites.
                    if(encontrado) {
                        Intent i = new Intent(getActivity(), ActividadComun.class);
                        i.putExtra("frag", "ListaCatTramites");
                        i.putExtra("idCat", idCatParam);
                        i.putExtra("textoFiltro",textoFiltro);
                        i.putExtra("Des", textoFiltro);
                        getActivity().startActivity(i);
                    }
                    else {
                        new AlertDialog.Builder(requireActivity())
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(Global.FragActual)
                                .setMessage(R.string.busquedaNeg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }).show();

                    }

                    // The filter is cleared so later reloads of this fragment still show its plain
                    // child list.
                    textoFiltro = "";
                    return true;


                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return true;
                }


            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the outer fragment's lists directly. getItem and getItemId return fixed values because
     * the click handler works only from position.
     */
    private class ListViewAdapterTramites extends BaseAdapter {
        private Context context;

        private ListViewAdapterTramites(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return catTramiteList.size();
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
        public View getView(int position, View view, ViewGroup parent) {

            // A new row is inflated on every call, and the passed view is not reused.
            ViewHolder holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_simple_flecha, null);
            holder.description = view.findViewById(R.id.single_post_tv_Desc);
            holder.arrowIcon = view.findViewById(R.id.iconoFlecha);
            try {
                holder.description.setText(catTramiteList.get(position));
                // The arrow appears only on categories with children, the same test the click
                // handler uses to open a deeper list.
                holder.arrowIcon.setVisibility(cantHijosList.get(position) > 0 ? View.VISIBLE : View.INVISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        private class ViewHolder {
            TextView description;
            ImageView arrowIcon;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        //Asignamos la vista
        rootView = inflater.inflate(R.layout.lista_tra_tel, container, false);
        //Asignamos la conexion
        if(Global.db == null) Global.ConnectDB(getActivity());
        else if (!Global.db.isOpen()) Global.OpenDB();
        // The progress container belongs to the host activity, not to rootView, so it stays after
        // this view is gone.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        try {
            //Reconocemos los parametros
            Bundle bun = getArguments();
            // Any exception in this block falls back to idCatParam "0". That includes missing
            // arguments, a missing id or a null title.
            idCatParam = bun.getString("idCat");
            DesParam = bun.getString("Des");
            textoFiltro =  bun.getString("textoFiltro");
            if(textoFiltro==null)textoFiltro="";
            getActivity().setTitle(DesParam);
            //Si es AMIP , se utiliza la imagen banner
            if(DesParam.trim().equals("AMIP"))
            {
                ImageView ivb = rootView.findViewById(R.id.imagen_banner_tram);
                String urlImg = Global.getUrlImgPath("IMAGENES", 0, "planpagos.jpg", "");
                Glide.with(getActivity()).load(urlImg).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivb);
                ivb.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            idCatParam = "0";
        }

        //Swipe Refresh
        //Swip de Refresco
        swipeContainer = rootView.findViewById(R.id.swipeContainerTraTel);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always shows the sync result and resets the fragment to parent "0" with
                // no filter. A successful sync then reloads the list at that level.
                mostrarMje=true;
                idCatParam = "0";
                textoFiltro = "";
                new SincroTramites().execute(new String[0]);
            }
        });

        // Configura los colores de las animaciones del indicador de actualización
        swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);

        //Para sincronizar Trámites
        currentDateandTime = sdf.format(new Date());
        try {

            if (Global.db != null) {
                // With no TRAMITES row, Fecha_Sincro_Tram keeps its default, which marks a
                // first-time load.
                Cursor c = Global.db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'TRAMITES'", null);
                if (c.moveToFirst()) {
                    Fecha_Sincro_Tram = c.getString(0);
                }
                c.close();
            }
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
        //Vemos si se utiliza el progres bar de carga inicial
        if(idCatParam.equals("0") && textoFiltro.isEmpty() && Fecha_Sincro_Tram.equals(Global.FECHASINCRO_DEFAULT)) {
            primeraVez = true;
            ProgressContainer.setVisibility(View.VISIBLE);
        }

        LoadTramites();
        setHasOptionsMenu(true);
        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    private class SincroTramites extends AsyncTask {
        private Integer SINCRONIZADO = 0;

        protected String syncTramites(String... params) {
            // The stored sync date is passed to the update. syncTramites always returns null, so
            // txtEstado is null.
            SINCRONIZADO = BDSincro.actualizar(getActivity(), "TRAMITES", Fecha_Sincro_Tram);
            return null;
        }

        protected void onSyncFinished(String txtEstado) {
            try {
                if(mostrarMje) {
                    // An empty message string means no toast is shown.
                    String txtMensaje = Global.mensajeResSincro(requireActivity(), SINCRONIZADO);
                    if (!txtMensaje.equals(""))
                        Toast.makeText(getActivity(), txtMensaje, Toast.LENGTH_LONG).show();
                }

                // 0 and 1 (rows brought) are taken as success: Fecha_Sincro_Tram is updated and
                // the list is reloaded, which also hides the progress views.
                if (SINCRONIZADO.equals(0) || SINCRONIZADO.equals(1)) {
                    Fecha_Sincro_Tram = currentDateandTime;
                    LoadTramites();
                } else {
                    // Fecha_Sincro_Tram stays the same, so the next LoadTramites checks the
                    // elapsed hours against the old date again.
                    ProgressContainer.setVisibility(View.INVISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Ejecutado en un hilo en segundo plano
        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[0]) passes that String[] as params, which is why the cast holds.
            return syncTramites((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object txtEstado) {
            onSyncFinished((String) txtEstado);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The progress container belongs to the activity and outlives this view, so it is hidden
        // here. The stored sync task is cancelled with interruption.
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);
        if(syncTask!=null)syncTask.cancel(true);
    }


}
