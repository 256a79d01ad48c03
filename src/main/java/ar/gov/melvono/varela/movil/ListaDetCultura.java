/*
 * Shows the detail entries of one culture place as a list read from the local SQLite database, in
 * one of two row layouts the user can pick. onCreateView opens the shared connection if needed,
 * reads the stored layout from PARAMETROS and calls LoadCulturaDet. LoadCulturaDet fills eight
 * parallel lists, one element per row, which the inner adapter reads by position. Picking a layout
 * in the top menu saves it back to PARAMETROS and reloads. Video rows get a YouTube thumbnail
 * whose loader is kept per view in the adapter's map, and liberarMiniaturas releases those loaders
 * before the adapter is replaced and when the view is destroyed.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragmento para mostrar detalle de un lugar de cultura
 */
public class ListaDetCultura extends Fragment{

    //Vista principal del fragmento y menu superior
    private View rootView;
    /**
     * Null until onCreateOptionsMenu runs; onOptionsItemSelected uses it to swap which layout item
     * is visible.
     */
    private Menu menu;

    /**
     * Row layout: 1 inflates item_imagenes_v1, 2 inflates item_imagenes_v2 with a square image
     * area. Loaded from the CULTURADET_VISTA parameter, default 1.
     */
    private Integer v_vista=1;
    /**
     * Culture id from the "idCul" argument, concatenated into the main query's WHERE clause.
     */
    private String IdCul;
    private String currentDateandTime = "";
    private SimpleDateFormat sdf = Global.SDF;
    /**
     * Title filter; empty means no filter and the query is capped at 100 rows. When non-empty and
     * nothing matches, LoadCulturaDet clears it and queues a toast.
     */
    private String textoFiltro = "";
    /**
     * Pending message, shown and cleared at the end of LoadCulturaDet.
     */
    private String toastMSG = "";

    /**
     * Parallel lists: index i of every list describes list row i, so all must be appended together
     * in the same loop.
     */
    private List<Integer> idList;
    private List<String> tituloList;
    private List<String> detList;
    private List<String> nomvideoList;
    private List<String> duracionList;
    private List<String> haceList;
    private List<Integer> idImg;
    private List<Integer> cantImg;
    /**
     * Screen width minus 10 px, set only for layout 2 and used as both width and height of the row
     * image container; a 1080 px wide screen gives 1070×1070.
     */
    private Integer anchoPantalla;

    /**
     * Guarda la referencia al menu superior
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; the reference is kept so the layout items can be found by id
        // and toggled later.
        this.menu = menu;
        return;
    }

    /**
     * Lee la vista preferida y carga el listado de detalle de cultura
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lista_con_imagenes, container, false);

        // Reuses the shared Global.db connection: connects when there is none, reopens it when
        // closed, so the queries below can run.
        if(Global.db == null)
            Global.ConnectDB(getActivity());
        else if(!Global.db.isOpen())
            Global.OpenDB();

        Bundle args = getArguments();
        // The fragment requires an arguments bundle; getArguments() returning null would throw
        // here.
        String idCul = args.getString("idCul");

        Log.i(Global.TAG, " Parametro ListaDetCultura id : "+ idCul);
        IdCul = idCul;

        //Fecha y hora actual
        currentDateandTime = sdf.format(new Date());
        try {
            if(Global.db != null) {
                String sql = "SELECT parvalor FROM PARAMETROS where parnombre = 'CULTURADET_VISTA'";
                Cursor myCursor = Global.db.rawQuery(sql, null);
                if (myCursor.moveToFirst()) {
                    // An empty stored value falls back to layout 1; otherwise the text is read as
                    // an int, so "2" selects layout 2.
                    this.v_vista = myCursor.getString(0).equals("") ? 1 : myCursor.getInt(0);
                }
                myCursor.close();
            }
        }catch(SQLiteDatabaseLockedException e){
            // If the database is locked the layout simply stays at 1.
            e.printStackTrace();
        }


        // The layout must be known before loading, because LoadCulturaDet measures the screen only
        // for layout 2 and the adapter inflates rows from v_vista.
        LoadCulturaDet();

        // Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        liberarMiniaturas();
    }

    /**
     * Libera los loaders de miniaturas de las filas, antes de cambiar el adapter o al irse la vista
     */
    private void liberarMiniaturas() {
        // Only this adapter type holds loaders; when the list has a null adapter (no rows) the
        // instanceof check skips the loop.
        ListView lstDetCultura = rootView.findViewById(R.id.listView);
        if (lstDetCultura.getAdapter() instanceof ListViewAdapterDetCul) {
            for (YouTubeThumbnailLoader loader : ((ListViewAdapterDetCul) lstDetCultura.getAdapter()).loaders.values()) loader.release();
        }
    }


    /**
     * Rebuilds all row data from the database, then installs a new adapter, or none when there are
     * no rows. Called on first view creation and after each layout change.
     */
    private void LoadCulturaDet(){
        Global.verFrame();


        //obtiene el ancho de la pantalla
        if(this.v_vista.equals(2)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.anchoPantalla = metrics.widthPixels - 10;
        }


        // New lists on each call, so a reload replaces the old rows instead of appending to them.
        idList = new ArrayList<>();
        tituloList = new ArrayList<>();
        detList = new ArrayList<>();
        nomvideoList = new ArrayList<>();
        duracionList = new ArrayList<>();
        haceList = new ArrayList<>();
        idImg = new ArrayList<>();
        cantImg = new ArrayList<>();

        try
        {
            if(Global.db != null) {
                String sql="";
                // Pre-check for the filter: with zero matching titles the filter is dropped, so
                // the query below shows the latest 100 entries of this culture and a toast
                // explains why.
                if (!textoFiltro.equals("")){
                    sql = "SELECT count(*) FROM CULTURADET WHERE  titulo LIKE '%"+textoFiltro+"%'";
                    Cursor myCursor = Global.db.rawQuery(sql, null);
                    if (myCursor.moveToFirst()) {
                        if(myCursor.getInt(0)==0) {
                            toastMSG = "No se encontrarón datos con el críterio de búsqueda ingresado.";
                            textoFiltro = "";
                        }
                    }
                    myCursor.close();
                }

                // Left joins keep entries that have no video or no main image. An entry matching
                // several videos or main images yields one row per combination. Column order here
                // fixes the getXxx indexes used below.
                sql = "SELECT a.id_culturadet, a.titulo, a.fecalta, b.vidtitulo, b.vidduracion, c.id_imagen, a.texto  FROM CULTURADET a  LEFT JOIN VIDEOS b on a.id_culturadet = b.id_refmodulo AND b.modulo = 'CULTURA' LEFT JOIN IMAGENES c on a.id_culturadet = c.id_refmodulo and c.imgprincipal = 's' AND c.imgmodulo = 'CULTURA' WHERE a.id_cultura = "+IdCul;
                // Unfiltered: newest 100 entries by fecalta. Filtered: every matching title, with
                // no limit.
                sql  = textoFiltro.equals("") ? sql+" ORDER by a.fecalta DESC LIMIT 100" : sql + " and a.titulo LIKE '%"+textoFiltro+"%' ORDER by a.fecalta DESC";

                Log.i(Global.TAG, "sql: " + sql);

                Cursor myCursor = Global.db.rawQuery(sql, null);

                if (myCursor.moveToFirst()) {

                    do {
                        Log.i(Global.TAG, "idList: " + myCursor.getInt(0) + " fecalta : "+ myCursor.getString(2) + " nomvideoList: " + myCursor.getString(3) + " duracionList: " + myCursor.getString(5));
                        idList.add(myCursor.getInt(0));
                        tituloList.add(myCursor.getString(1));
                        haceList.add(Global.getHace(myCursor.getString(2)));
                        // A null video title becomes "" so the adapter's trim-and-compare check
                        // treats the row as having no video.
                        nomvideoList.add(myCursor.getString(3) == null ? "" : myCursor.getString(3));
                        duracionList.add(myCursor.getString(4));
                        // Image id of the main image; the adapter treats 0 as no image and shows
                        // the sin_imagen drawable.
                        idImg.add(myCursor.getInt(5));
                        detList.add(myCursor.getString(6));

                        // Counts all CULTURA images of this entry, not only the main one; the
                        // adapter shows the multi-image icon when the count is above 1.
                        sql = "SELECT count(*) FROM IMAGENES WHERE id_refmodulo = "+myCursor.getInt(0)+" AND imgmodulo = 'CULTURA'";
                        Cursor myCursor2 = Global.db.rawQuery(sql, null);
                        if(myCursor2.moveToFirst()){
                            cantImg.add(myCursor2.getInt(0));
                        }
                        myCursor2.close();
                    } while(myCursor.moveToNext());
                }
                myCursor.close();

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try {
            ListView lstDetCultura = rootView.findViewById(R.id.listView);
            // The old adapter's loaders are released before setAdapter drops the adapter that
            // holds them.
            liberarMiniaturas();

            // With no rows the adapter is set to null, leaving an empty list and no click handler
            // installed.
            if(idList.size()>0) {
                lstDetCultura.setAdapter(new ListViewAdapterDetCul(getActivity()));

                lstDetCultura.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(),DetalleCulturaAct.class);
                        // The position maps straight to idList because the adapter rows follow the
                        // lists one to one.
                        intent.putExtra("idCulDet", String.valueOf(idList.get(position)));
                        // idCulPadre and Des are only passed through from this fragment's
                        // arguments to the detail activity.
                        intent.putExtra("idCul", getArguments().getString("idCulPadre"));
                        intent.putExtra("Des", getArguments().getString("Des"));
                        getActivity().startActivity(intent);
                    }
                });
            }else
                lstDetCultura.setAdapter(null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Shown after the list is set, so the "no results" toast appears next to the unfiltered
        // list.
        if (!toastMSG.equals("")) {
            Toast.makeText(getActivity(), toastMSG, Toast.LENGTH_LONG).show();
            toastMSG = "";
        }

    }


    /**
     * Controla el menu superior segun la opción seleccionada
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.buscar_item){

            // The search item is consumed here with no further action.
            return true;
        }
        boolean cambioVista = false;
        if(item.getItemId() == R.id.vista1_item){
            this.v_vista = 1;
            // Hides the item for the layout now active and shows the other one, so only the
            // alternative is offered.
            this.menu.findItem(R.id.vista1_item).setVisible(false);
            this.menu.findItem(R.id.vista2_item).setVisible(true);
            cambioVista = true;
        };
        if(item.getItemId() == R.id.vista2_item){
            this.v_vista = 2;
            this.menu.findItem(R.id.vista1_item).setVisible(true);
            this.menu.findItem(R.id.vista2_item).setVisible(false);
            cambioVista = true;
        };
        if(cambioVista) {
            //Actualiza la vista por default
            String sql = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('CULTURADET_VISTA','"+this.v_vista+"') ";
            try {
                Global.db.execSQL(sql);
            }catch(Exception e){
                e.printStackTrace();
            }
            // The reload builds a new adapter, so every row is inflated again in the new layout
            // rather than recycled from the old one.
            LoadCulturaDet();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks on every resume that the YouTube service is usable, since the thumbnails need it;
        // otherwise it shows the library's error dialog.
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
        if (result != YouTubeInitializationResult.SUCCESS) {
            // YouTube Api Service no esta disponible, muestra el error...
            result.getErrorDialog(getActivity(), 0 /* requestCode */).show();
        }
    }

    /**
     * Adapter that reads the outer fragment's lists by position. loaders maps each thumbnail view
     * to its loader; ThumbnailListener fills the map and liberarMiniaturas releases its entries.
     */
    private class ListViewAdapterDetCul extends BaseAdapter {

        Context context;
        Map<YouTubeThumbnailView,YouTubeThumbnailLoader> loaders;
        /**
         * Recomputed at the start of each getView, so it only holds for the row being bound.
         */
        private Boolean Video = false;
        private final ThumbnailListener thumbnailListener;


        private ListViewAdapterDetCul(Context context) {
            super();
            this.context = context;
            this.loaders = new HashMap<YouTubeThumbnailView,YouTubeThumbnailLoader>();
            this.thumbnailListener = new ThumbnailListener();
        }

        private class ViewHolder {
            TextView titleView;
            TextView detailView;
            TextView timeAgoView;
            LinearLayout newsImageContainer;
            ImageView newsImage;
            LinearLayout videoContainer;
            YouTubeThumbnailView videoThumbnail;
            TextView durationView;
            ImageView imagesIcon;
            RelativeLayout imageContainerV2;
        }

        @Override
        public int getCount() {
            // Row count comes from tituloList; the other lists are assumed to have the same
            // length.
            return tituloList.size();
        }

        @Override
        public Object getItem(int position) {
            // Item and id are not provided; the click handler works from position and idList
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            Video = nomvideoList.get(position).trim().equals("") ? false : true;


            // reuse views
            if (rowView == null) {
                ViewHolder viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(this.context);

                // The layout is chosen only when a new row is inflated; recycled rows keep theirs,
                // which matches because a layout change installs a new adapter.
                if (v_vista.equals(1)) {
                    rowView= inflater.inflate(R.layout.item_imagenes_v1, null);
                }else{
                    rowView= inflater.inflate(R.layout.item_imagenes_v2, null);

                    // Only layout 2 has this container; in layout 1 the field stays null.
                    viewHolder.imageContainerV2 = rowView.findViewById(R.id.contImgNotV2);

                    ViewGroup.LayoutParams params = viewHolder.imageContainerV2.getLayoutParams();
                    // Same value for height and width makes the image area a square as wide as the
                    // screen minus 10 px.
                    params.height = anchoPantalla;
                    params.width = anchoPantalla;
                    viewHolder.imageContainerV2.setLayoutParams(params);
                }

                // configure view holder
                viewHolder.titleView = rowView.findViewById(R.id.single_post_tv_titulo);
                viewHolder.detailView = rowView.findViewById(R.id.single_post_tv_detalle);
                viewHolder.timeAgoView = rowView.findViewById(R.id.single_post_tv_hace);
                viewHolder.newsImageContainer = rowView.findViewById(R.id.ll_imagen_noticia);
                viewHolder.newsImage = rowView.findViewById(R.id.imagen_noticia);
                viewHolder.videoContainer = rowView.findViewById(R.id.ll_imagen_video);
                viewHolder.videoThumbnail = rowView.findViewById(R.id.imagen_video);
                viewHolder.durationView = rowView.findViewById(R.id.duracion_video);
                viewHolder.imagesIcon = rowView.findViewById(R.id.imagenes);
                // The holder is stored on the row so a recycled row skips the findViewById calls.
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            try {
                // An id of 0 means the entry has no main image.
                if(idImg.get(position).equals(0))
                    holder.newsImage.setImageResource(R.drawable.sin_imagen);
                else{
                    String path = Global.getUrlImgPath("CULTURA", idImg.get(position), "cultura.jpg", "m");
                    Glide
                            .with(getActivity())
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.sin_imagen)
                            .placeholder(R.drawable.sin_imagen)
                            .into(holder.newsImage);

                }

                if(Video) {
                    // The tag carries the video to onInitializationSuccess, which runs later, once
                    // the loader exists.
                    holder.videoThumbnail.setTag(nomvideoList.get(position));

                    // Una fila reciclada reusa el loader de su vista; solo se inicializa una vista sin loader
                    YouTubeThumbnailLoader loader = loaders.get(holder.videoThumbnail);
                    // A view seen for the first time is initialized asynchronously; a recycled
                    // view that already has a loader just gets the new video.
                    if (loader == null)
                        holder.videoThumbnail.initialize("YOUR_YOUTUBE_API_KEY", this.thumbnailListener);
                    else
                        loader.setVideo(nomvideoList.get(position));

                    // Video rows hide the text, the image and the multi-image icon and show the
                    // thumbnail with its duration.
                    holder.detailView.setVisibility(View.GONE);
                    holder.newsImageContainer.setVisibility(View.GONE);
                    holder.videoContainer.setVisibility(View.VISIBLE);
                    holder.imagesIcon.setVisibility(View.INVISIBLE);
                    holder.durationView.setText(duracionList.get(position));
                }else {
                    holder.videoContainer.setVisibility(View.GONE);

                    // Non-video rows by image count: 3 shows image and icon, 1 shows the image
                    // only, 0 shows the detail text instead.
                    if(cantImg.get(position)>1){
                        holder.imagesIcon.setVisibility(View.VISIBLE);
                        holder.newsImageContainer.setVisibility(View.VISIBLE);
                        holder.detailView.setVisibility(View.GONE);
                    }else {
                        holder.imagesIcon.setVisibility(View.INVISIBLE);
                        if(cantImg.get(position)>0){
                            holder.newsImageContainer.setVisibility(View.VISIBLE);
                            holder.detailView.setVisibility(View.GONE);
                        }else {
                            holder.newsImageContainer.setVisibility(View.GONE);
                            holder.detailView.setText(detList.get(position));
                            holder.detailView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                holder.titleView.setText(tituloList.get(position));
                holder.timeAgoView.setText(haceList.get(position));
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return rowView;
        }

        /**
         * Listener de inicializacion y de carga de miniaturas para los {@link YouTubeThumbnailView}.
         */
        private final class ThumbnailListener implements
                YouTubeThumbnailView.OnInitializedListener,
                YouTubeThumbnailLoader.OnThumbnailLoadedListener {

            @Override
            public void onInitializationSuccess(
                    YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {

                // Registers this listener so thumbnail load errors fall back to the no_thumbnail
                // image.
                loader.setOnThumbnailLoadedListener(this);

                // Si reemplaza otro loader de la vista (dos initialize seguidos), lo libera
                YouTubeThumbnailLoader anterior = loaders.put(view, loader);
                if (anterior != null) anterior.release();

                // Reads the tag now rather than at initialize time, so a row rebound while
                // initializing loads its current video.
                loader.setVideo((String) view.getTag());
            }

            @Override
            public void onInitializationFailure(
                    YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {
                // Initialization failure leaves the view with a fixed placeholder image.
                view.setImageResource(R.drawable.no_thumbnail);
            }

            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
            }

            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
                view.setImageResource(R.drawable.no_thumbnail);
            }
        }
    }
}
