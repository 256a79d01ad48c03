/*
 * Shows news stored in the local SQLite database as a list, rebuilt from a query each time
 * LoadNoticias runs. onCreateView opens the database, reads the last sync time and the saved view
 * mode, then calls LoadNoticias. LoadNoticias fills parallel lists indexed by row position, and
 * both the inner adapter and the click listener read them. It starts a SincroNoticias task on the
 * first load or when the last sync is too old, and a sync that reports 1 reloads the list. The
 * search box and the view-mode menu items change shared fields and call LoadNoticias again.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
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

public class ListaNoticias extends Fragment {

    private Menu menu;
    private RelativeLayout ProgressContainer;
    private View rootView;
	private Sincro BDSincro=new Sincro();
	/**
	 * Starts at the default marker and onCreateView replaces it with the stored sync time. If no
	 * SINCRO row exists it keeps the marker, which forces a first sync and leaves the last-update
	 * label unchanged.
	 */
	private String Fecha_Sincro_Noticias = Global.FECHASINCRO_DEFAULT;
	/**
	 * Captured once in onCreateView. It is both the "now" of the staleness check and the value
	 * recorded after a successful sync, so the recorded time is when the view was created, not
	 * when the sync ended.
	 */
	private String currentDateandTime = "";

	private SimpleDateFormat sdf = Global.SDF;
    /**
     * mostrarMje decides whether a finished sync shows its result toast. primeraVez forces a sync
     * on the next load whatever the age of the last one.
     */
    private Boolean mostrarMje=false, primeraVez=false;
    
	// LISTA
    private List<Integer> idList,idImg,cantImg;
    /**
     * Parallel lists in which index i of each refers to the same query row, so LoadNoticias
     * rebuilds them together and they keep equal length.
     */
    private List<String> videoList, seccionList, tituloList, detList,nomvideoList,duracionList,haceList;
    private AsyncTask sincroTask;
    private SwipeRefreshLayout swipeContainer;
    /**
     * An empty textoFiltro means no search. toastMSG holds a message that is shown once, by a load
     * that does not start a sync.
     */
    private	String textoFiltro="",toastMSG="";
    /**
     * v_vista is 1 for the compact row layout and 2 for the square-image layout. anchoPantalla is
     * computed only while the mode is 2.
     */
    private Integer v_vista = 1, anchoPantalla;
	private TextView UltAct;

    /**
     * Rebuilds the lists from the database, rebinds the list view, decides whether to sync, and
     * opens a notified news row if one is pending and now loaded.
     */
    private void LoadNoticias(){
        Global.verFrame();
        if (v_vista.equals(2)){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Side of the square image container in mode 2 rows. For example, a screen 1080 pixels
            // wide gives 1070.
            anchoPantalla = displayMetrics.widthPixels - 10;
        }
        idList = new ArrayList<>();videoList = new ArrayList<>();seccionList = new ArrayList<>();tituloList = new ArrayList<>();
        detList = new ArrayList<>();nomvideoList = new ArrayList<>();duracionList = new ArrayList<>();haceList = new ArrayList<>();
        idImg = new ArrayList<>();cantImg = new ArrayList<>();
		try {
			if (Global.db!=null){
				// A search with no title matches is dropped before the main query. The filter is
				// cleared and a message is queued, so the list falls back to the newest 100 rows.
				if (!textoFiltro.equals("")){
					Cursor cr;
					// The wildcards surround a bound argument, so the search text matches anywhere
					// in the title and is not part of the SQL text.
					cr=Global.db.rawQuery("SELECT count(*) FROM NOTICIAS WHERE  nottitulo LIKE ?", new String[]{"%" + textoFiltro + "%"});
					if(cr.moveToFirst()) {
						if (cr.getInt(0)==0){
							toastMSG="No se encontrar\u00f3n Noticias con el cr\u00edterio de b\u00fasqueda ingresado.";
							textoFiltro="";
						}
					}
					cr.close();
				}
				String SQLtit;
				String[] args = null;
				if (textoFiltro.equals("")) {
					// Join c picks each news item's main image and join d counts all of its
					// images. Grouping by id folds d's rows into that count. Without a filter only
					// the 100 newest rows are read.
					SQLtit = "SELECT a.id_noticia, a.notvideo, a.nottitulo, a.notfecalta, a.notnomvideo, a.notduracion, b.nsetitulo, c.id_imagen, count(d.id_refmodulo), a.notdescripcion "
							+ " FROM NOTICIAS a "
							+ " LEFT JOIN NOTICIASECCIONES b on a.id_noticiaseccion = b.id_noticiaseccion "
							+ " LEFT JOIN IMAGENES c on a.id_noticia = c.id_refmodulo and c.imgprincipal = 's' AND c.imgmodulo = 'NOTICIAS'"
							+ " LEFT JOIN IMAGENES d on a.id_noticia = d.id_refmodulo AND d.imgmodulo = 'NOTICIAS'";
					SQLtit += " GROUP by a.id_noticia ";
					SQLtit += " ORDER by a.notfecalta DESC LIMIT 100";
				} else {
					SQLtit = "SELECT a.id_noticia, a.notvideo, a.nottitulo, a.notfecalta, a.notnomvideo, a.notduracion, b.nsetitulo, c.id_imagen, count(d.id_refmodulo), a.notdescripcion "
							+ " FROM NOTICIAS a "
							+ " LEFT JOIN NOTICIASECCIONES b on a.id_noticiaseccion = b.id_noticiaseccion "
							+ " LEFT JOIN IMAGENES c on a.id_noticia = c.id_refmodulo and c.imgprincipal = 's' AND c.imgmodulo = 'NOTICIAS'"
							+ " LEFT JOIN IMAGENES d on a.id_noticia = d.id_refmodulo AND d.imgmodulo = 'NOTICIAS'";
					SQLtit += " WHERE  a.nottitulo LIKE ?";
					SQLtit += " GROUP by a.id_noticia ";
					// Unlike the unfiltered query, the filtered one has no row limit.
					SQLtit += " ORDER by a.notfecalta DESC";
					args = new String[]{"%" + textoFiltro + "%"};
				}
				Cursor cursor=Global.db.rawQuery(SQLtit, args);
				if(cursor.moveToFirst()) {
					do {
						idList.add(cursor.getInt(0));
						videoList.add(cursor.getString(1));
						tituloList.add(cursor.getString(2));
						// The raw date becomes a relative text here, so the list keeps only the
						// display form.
						haceList.add(Global.getHace(cursor.getString(3)));
						nomvideoList.add(cursor.getString(4));
						duracionList.add(cursor.getString(5));
						seccionList.add(cursor.getString(6));
						// The adapter treats 0 here as "no main image" and shows the placeholder
						// drawable.
						idImg.add(cursor.getInt(7));
						cantImg.add(cursor.getInt(8));
						detList.add(cursor.getString(9));
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}

		catch (Exception e)
		{e.printStackTrace();}

		// While no sync time has been stored, the label is left as inflated.
		if (!Fecha_Sincro_Noticias.equals(Global.FECHASINCRO_DEFAULT)) {
			UltAct.setText("Ultima actualizaci\u00f3n " + Global.getHace(Fecha_Sincro_Noticias));
		}

        try {
			// LISTA
			ListView listView = rootView.findViewById(R.id.listView);
			// Loaders held by the old adapter are released before it is replaced, because the new
			// adapter starts with an empty loader map.
			liberarMiniaturas();
			if (idList.size() > 0) {
				listView.setAdapter(new ListViewAdapterRes(getActivity()));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Intent i;
						// Video rows open the video screen with the video name. Other rows open
						// the shared activity with the detail fragment and the image count.
						if (videoList.get(position).equals("s")) {
							i = new Intent(getActivity(), DetalleVideoAct.class);
							i.putExtra("lnk", nomvideoList.get(position));
						} else {
							i = new Intent(getActivity(), ActividadComun.class);
							i.putExtra("frag", "DetalleNoticia");
							i.putExtra("imagenes", cantImg.get(position));
						}
						i.putExtra("id", String.valueOf(idList.get(position)));
						getActivity().startActivity(i);
					}
				});
			} else {
				// A null adapter clears the rows of an earlier load when this query returns none.
				listView.setAdapter(null);
			}
        }

        catch (Exception e)
        {e.printStackTrace();}

		swipeContainer.setRefreshing(false);
		// Hours since the last sync. A sync starts on a first load, or once this gap exceeds the
		// configured period.
		Integer diferencia=Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_Noticias, currentDateandTime, "horas"));
		if (primeraVez || (diferencia > Global.PERIODO_SINCRO_NOTICIAS)) {
			// On a first load mostrarMje is left as it is.
			if (!primeraVez) mostrarMje = false; // SINCRONIZACIÓN AUTOMÁTICA: NO MOSTRAR 'TOAST'
			primeraVez = false;
			// After a result of 1 the sync time equals currentDateandTime. The reload then sees a
			// gap of zero hours and does not start another sync.
			sincroTask = new SincroNoticias().execute();
		} else {
			// A pending message is kept while a sync starts. A later load that does not sync shows
			// it.
			if (!toastMSG.equals("")){
				Toast.makeText(getActivity(),toastMSG, Toast.LENGTH_LONG).show();
				toastMSG="";
			}
			ProgressContainer.setVisibility(View.INVISIBLE);
		}
		// The notified id is looked up in every load until it is found, so a row that arrives
		// with the sync opens on the reload after it. The flag is cleared once it opens, or when
		// that sync ends.
		if (Global.PAR_FCM_NOTICIA){
			try {
				// A non-numeric id throws here and is caught below, so the flag stays set.
				Integer id = Integer.parseInt(Global.PAR_FCM_ID);
				Integer pos = Global.obtenerPosicion(idList,id);
				// -1 means the notified id is not among the loaded rows.
				if (!pos.equals(-1)) {
					// Cleared before opening, so later reloads do not open the same news again.
					Global.PAR_FCM_NOTICIA=false;
					Intent i = new Intent(getActivity(), ActividadComun.class);
					i.putExtra("frag", "DetalleNoticia");
					i.putExtra("id", String.valueOf(idList.get(pos)));
					i.putExtra("imagenes", cantImg.get(pos));
					getActivity().startActivity(i);
				}
			}
			catch (Exception e)
			{e.printStackTrace();}
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
		menu.findItem(R.id.compartir_item).setVisible(false);
		menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.buscar_item).setVisible(true);
        // Only the item for the other mode is shown, so the menu offers a switch away from the
        // current view.
        menu.findItem(v_vista.equals(1) ? R.id.vista2_item : R.id.vista1_item).setVisible(true);
        menu.findItem(R.id.buscar_item).setVisible(true);
		final SearchView searchView = (SearchView) menu.findItem(R.id.buscar_item).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing does not filter. Only a submitted query does.
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A query of blanks trims to empty, which loads the unfiltered list.
				textoFiltro = query.trim();
				searchView.clearFocus();
                LoadNoticias();
                return true;
            }
		});
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
				textoFiltro = "";
                LoadNoticias();
                // Returning false lets SearchView carry out its default close handling after the
                // unfiltered reload.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.lista_con_imagenes, container, false);
				
		// DB - Sincro
		if (Global.db==null) {
			Global.ConnectDB(getActivity());
		} else {
			if (!Global.db.isOpen()) Global.OpenDB();
		}
		UltAct = rootView.findViewById(R.id.ultAct);
		UltAct.setVisibility(View.VISIBLE);

		// The progress overlay belongs to the hosting activity, so it is looked up there rather
		// than in this fragment's view.
		ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mostrarMje=true; // SI SE EJECUTA EL SincroNoticias QUE MUESTRE 'TOAST'
            	sincroTask = new SincroNoticias().execute();
            }
        });
        swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);

        // Taken once per view creation. Later loads and syncs reuse it until the view is created
        // again.
        currentDateandTime = sdf.format(new Date());
        try {

        	if (Global.db!=null){
		   		Cursor cursor=Global.db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'NOTICIAS'", null);
		   		if(cursor.moveToFirst()) {
		   			Fecha_Sincro_Noticias = cursor.getString(0);
				}
		   		cursor.close();

		   		cursor=Global.db.rawQuery("SELECT parvalor FROM PARAMETROS where parnombre = 'NOTICIAS_VISTA'", null);
		   		if(cursor.moveToFirst()) {
		   			// An empty stored value falls back to mode 1. Any other value is read as an
		   			// integer.
		   			v_vista = cursor.getString(0).equals("") ? 1 : cursor.getInt(0);
		   		}
		   		cursor.close();
        	}
        } catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		}
        // A missing sync time or a pending notification forces a sync on the first load and shows
        // the overlay until it ends.
        if ((Fecha_Sincro_Noticias.equals(Global.FECHASINCRO_DEFAULT)) || (Global.PAR_FCM_NOTICIA)){
        	primeraVez=true;
        	ProgressContainer.setVisibility(View.VISIBLE);
        }
		LoadNoticias();
		setHasOptionsMenu(true);
		return rootView;
	}
	

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        ProgressContainer.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a pending sync does
        // not reload into the destroyed view.
        if (sincroTask!=null) sincroTask.cancel(true);
        // rootView is still referenced here, so the list's loaders can still be released.
        liberarMiniaturas();
	}

	/**
	 * Releases the thumbnail loaders of the list's rows, before its adapter is replaced or its view
	 * goes away.
	 */
	private void liberarMiniaturas() {
		ListView listView = rootView.findViewById(R.id.listView);
		// The type check also skips the null adapter set when no rows were found.
		if (listView.getAdapter() instanceof ListViewAdapterRes) {
			for (YouTubeThumbnailLoader loader : ((ListViewAdapterRes) listView.getAdapter()).thumbnailLoaders.values()) loader.release();
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class SincroNoticias extends AsyncTask<String, Void, String>{
		/**
		 * Result code of the update. Codes 0 and 1 both move the sync time forward, and only 1
		 * reloads the list.
		 */
		private Integer SINCRONIZADO=0;
		
		protected String doInBackground(String... urls) {
			// Uses the last sync time as the starting point of the update.
			SINCRONIZADO = BDSincro.actualizar(getActivity(),"NOTICIAS",Fecha_Sincro_Noticias);
			return null;
		}


		protected void onPostExecute(String response) {
			try {
				if (mostrarMje){
					// requireActivity throws if the fragment is detached, and the catch below then
					// skips the rest of this method.
					String m=Global.mensajeResSincro(requireActivity(),SINCRONIZADO);
					if (!m.equals(""))Toast.makeText(getActivity(),m,Toast.LENGTH_LONG).show();
				}
				// Code 0 records the new time without a reload. Any code other than 0 or 1 leaves
				// the time unchanged, so the next load may sync again.
				if (SINCRONIZADO.equals(0))Fecha_Sincro_Noticias=currentDateandTime;
				if (SINCRONIZADO.equals(1)) {
					Fecha_Sincro_Noticias=currentDateandTime;
					LoadNoticias();
				} else {
					// Without a reload nothing else hides the overlay or stops the refresh
					// spinner, so both are done here.
					ProgressContainer.setVisibility(View.INVISIBLE);
					swipeContainer.setRefreshing(false);
				}
				Global.PAR_FCM_NOTICIA=false;
			}
			catch (Exception e)
			{e.printStackTrace();}
		}

		
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Binds each row from the fragment's parallel lists by position. The click listener reads
	 * those lists directly, so getItem and getItemId are never consulted.
	 */
	private class ListViewAdapterRes extends BaseAdapter {

		Context context;
		private Boolean Video=false;
        private final ThumbnailListener thumbnailListener;
        /**
         * Maps each thumbnail view to the loader it received on initialization. Recycled rows
         * reuse it, and liberarMiniaturas releases every entry.
         */
        Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailLoaders;

		private ListViewAdapterRes(Context context) {
			this.context = context;
            thumbnailLoaders = new HashMap<>();
            thumbnailListener = new ThumbnailListener();
		}

		@Override
		public int getCount() {
			// The count comes from tituloList, which has the same length as the other lists.
			return tituloList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recomputed on every call, because a recycled view may have shown the other kind of
            // row.
            Video=videoList.get(position).equals("s");
			if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                if (v_vista.equals(1)){
					convertView = inflater.inflate(R.layout.item_imagenes_v1, null);
				} else {
                    convertView = inflater.inflate(R.layout.item_imagenes_v2, null);
                    holder.contImgNotV2 = convertView.findViewById(R.id.contImgNotV2);
                    ViewGroup.LayoutParams params = holder.contImgNotV2.getLayoutParams();
                    // Makes the image container square with the side computed in LoadNoticias.
                    params.height = anchoPantalla;
                    params.width = anchoPantalla;
                    holder.contImgNotV2.setLayoutParams(params);
                    // The section view exists only in the mode 2 layout. holder.seccion stays null
                    // in mode 1, so it is touched only when v_vista is 2.
                    holder.seccion = convertView.findViewById(R.id.single_post_tv_seccion);
                }
                holder.titulo = convertView.findViewById(R.id.single_post_tv_titulo);
				holder.detalle = convertView.findViewById(R.id.single_post_tv_detalle);
				holder.hace = convertView.findViewById(R.id.single_post_tv_hace);
				holder.llImagenNoticia = convertView.findViewById(R.id.ll_imagen_noticia);
				holder.imagenNoticia = convertView.findViewById(R.id.imagen_noticia);
				holder.llImagenVideo = convertView.findViewById(R.id.ll_imagen_video);
                holder.imagenVideo = convertView.findViewById(R.id.imagen_video);
				holder.duracionVideo = convertView.findViewById(R.id.duracion_video);
				holder.imagenes = convertView.findViewById(R.id.imagenes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            if (v_vista.equals(2)){
                String seccion = seccionList.get(position) == null ? "" :  seccionList.get(position).toUpperCase();
				if(seccion.equals("")){
					holder.seccion.setVisibility(View.GONE);
				} else {
					holder.seccion.setText(seccion);
					holder.seccion.setVisibility(View.VISIBLE);
				}
			}
			try {
				// 0 means no main image, and the placeholder drawable is set without a network
				// load.
				if (idImg.get(position).equals(0)){
					holder.imagenNoticia.setImageResource(R.drawable.sin_imagen);
				} else {
                    String imgPath = Global.getUrlImgPath("NOTICIAS", idImg.get(position), "noticia.jpg", "m");
					// Glide shows the placeholder while loading and the same drawable on failure.
					// It caches on disk for later loads.
					Glide.with(getActivity())
							.load(imgPath)
							.diskCacheStrategy(DiskCacheStrategy.ALL) // CACHE
							.error(R.drawable.sin_imagen)
							.placeholder(R.drawable.sin_imagen)
							.into(holder.imagenNoticia);
				}
				if (Video) {
                    // The tag carries the video name to onInitializationSuccess, which loads it
                    // once this view's loader is ready.
                    holder.imagenVideo.setTag(nomvideoList.get(position));
                    // A recycled row reuses its view's loader; only a view without one is
                    // initialized.
                    YouTubeThumbnailLoader loader = thumbnailLoaders.get(holder.imagenVideo);
                    if (loader == null) holder.imagenVideo.initialize("YOUR_YOUTUBE_API_KEY",thumbnailListener);
                    else loader.setVideo(nomvideoList.get(position));
                    holder.detalle.setVisibility(View.GONE);
					holder.llImagenNoticia.setVisibility(View.GONE);
					holder.llImagenVideo.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the icon's space in the row, unlike GONE.
					holder.imagenes.setVisibility(View.INVISIBLE);
					holder.duracionVideo.setText(duracionList.get(position));
				} else {
					holder.llImagenVideo.setVisibility(View.GONE);
					// can is the image count. More than one shows the multi-image icon with the
					// image, exactly one shows the image alone, and zero shows the detail text
					// instead. For example, 3 images make the icon and image visible and hide the
					// detail.
					Integer can = cantImg.get(position);
					if (can > 1) {
						holder.imagenes.setVisibility(View.VISIBLE);
						holder.llImagenNoticia.setVisibility(View.VISIBLE);
						holder.detalle.setVisibility(View.GONE);
					}
					else {
						holder.imagenes.setVisibility(View.INVISIBLE);
						if (can <= 0) {
							holder.llImagenNoticia.setVisibility(View.GONE);
							holder.detalle.setText(detList.get(position));
							holder.detalle.setVisibility(View.VISIBLE);
                        }
                        else{
							holder.llImagenNoticia.setVisibility(View.VISIBLE);
							holder.detalle.setVisibility(View.GONE);
                        }
					}
				}
				holder.titulo.setText(tituloList.get(position));
				holder.hace.setText(haceList.get(position));
			}
			catch (Exception e)
			{e.printStackTrace();}
			return convertView;
		}

        /**
         * One listener serves view initialization and thumbnail loading for every row of this
         * adapter.
         */
        private final class ThumbnailListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener, YouTubeThumbnailView.OnInitializedListener{

            @Override
            public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {}
            @Override
            public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
                // A failed thumbnail or a failed initialization both fall back to the same
                // drawable.
                view.setImageResource(R.drawable.no_thumbnail);
            }
            @Override
            public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {
                view.setImageResource(R.drawable.no_thumbnail);
            }
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
                loader.setOnThumbnailLoadedListener(this);
                // Each loader is kept by its thumbnail view. One it replaces, from a second
                // initialize that ran before the first ended, is released.
                YouTubeThumbnailLoader anterior = thumbnailLoaders.put(view, loader);
                if (anterior != null) anterior.release();
                // The tag is read now, so the view loads the video of the row it currently shows,
                // even if it was recycled during initialization.
                loader.setVideo((String) view.getTag());
            }
        }

		private class ViewHolder {
            TextView seccion;
            TextView titulo;
			TextView detalle;
			TextView hace;
			LinearLayout llImagenNoticia;
			ImageView imagenNoticia;
			LinearLayout llImagenVideo;
            YouTubeThumbnailView imagenVideo;
			TextView duracionVideo;
			ImageView imagenes;
            RelativeLayout contImgNotV2;
		}
	}

	@Override
    public void onResume(){
        super.onResume();
        // Shows the service's error dialog, with request code 0, whenever the YouTube service is
        // not available on the device.
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
        if (result != YouTubeInitializationResult.SUCCESS) {
            result.getErrorDialog(requireActivity(), 0).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.buscar_item) {
            // The search item is handled by its action view, so selecting it needs no further
            // work.
            return true;
        }

        boolean cambio = false;
        if(item.getItemId() == R.id.vista1_item){
            v_vista = 1;
            menu.findItem(R.id.vista1_item).setVisible(false);
            menu.findItem(R.id.vista2_item).setVisible(true);
			cambio = true;
        }
        if(item.getItemId() == R.id.vista2_item){
            v_vista = 2;
            menu.findItem(R.id.vista1_item).setVisible(true);
            menu.findItem(R.id.vista2_item).setVisible(false);
			cambio = true;
        }
        if (cambio) {
			// Writes the mode as 1 or 2. INSERT OR REPLACE removes an earlier row only when it
			// conflicts on a unique column.
			String SQL = "INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('NOTICIAS_VISTA','" + v_vista + "') ";
			try {
				Global.db.execSQL(SQL);
			} catch (Exception e) {
				e.printStackTrace();
			}
            // The reload computes anchoPantalla, which mode 2 rows need when inflated, and sets a
            // new adapter so the rows use the new layout.
            LoadNoticias();
        }
        return super.onOptionsItemSelected(item);
    }

}
