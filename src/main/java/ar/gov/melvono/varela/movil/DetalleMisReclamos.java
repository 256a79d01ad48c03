/*
 * Shows one stored complaint read from the local SQLite database, using the id passed in the
 * fragment arguments. onCreateView fills an HTML summary in a WebView, the state and state date,
 * an optional static map and an optional photo. The reload control starts SincroReclamoEstado,
 * which posts the current state to the sync URL on a background thread, writes any returned states
 * into the RECLAMOS row and then refreshes the views on the UI thread. The fields estado,
 * idcallcenter, SINCRONIZADO and hayNovedades are shared between these steps. onCreateView must
 * find the row first, because it sets idcallcenter and estado, which the request sends.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleMisReclamos extends Fragment {

    /**
     * Comes from the activity's layout, not this fragment's; it is shown when reload is clicked
     * and hidden again in onPostExecute.
     */
    private RelativeLayout ProgressContainer;

    private JSONParser jParser = new JSONParser();

    private String urlSin = Global.URLSINCRO;

    /**
     * Id is the local row key matched against id_reclamo, while idcallcenter holds column 9, which
     * is both shown to the user and sent as tra_id.
     */
    private Integer Id;
    private String lat = "";
    private String lng = "";
    private View rootView;
    private String estado,fecestado;
    /**
     * SINCRONIZADO holds the result code of the last reload, where 0 means no code was set;
     * idcallcenter stays null until a row is read.
     */
    private Integer idcallcenter,SINCRONIZADO = 0;
    /**
     * Set to true only when the server reply holds a non-empty ESTADOS array.
     */
    private Boolean hayNovedades = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.detalle_reclamos, container, false);

        // Makes sure the shared database is connected and open before querying; if it is still
        // null afterwards, the query block is skipped and the layout is returned with no data
        // filled in.
        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        }else{
            if(! Global.db.isOpen()){
                Global.OpenDB();
            }
        }

        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        // The fragment must be created with arguments, or the getString call fails; a missing "id"
        // becomes 0, and a non-numeric one throws NumberFormatException.
        Bundle arguments = this.getArguments();
        String idstring = arguments.getString("id");
        Id = idstring == null ? 0 : Integer.parseInt(idstring);

        if (Global.db != null) {

            // Column indexes used below: 0 address, 1 description, 2 image, 3 creation date, 4
            // barrio, 5 state, 6 latitude, 7 longitude, 8 state date, 9 call-center id, 10 type.
            // The LEFT JOINs keep the row when its type or barrio is missing, leaving nulls at 4
            // or 10.
            String query = "SELECT a.recdireccion, a.recdescripcion,   a.recimagen, a.recfecalta, c.bardescripcion, a.recestado,  a.reclatitud, a.reclongitud, a.recfecestado, a.id_callcenter,   b.tredescripcion "+
                    " FROM RECLAMOS a   LEFT JOIN RECLAMOSTIPO b on a.id_tiporeclamo = b.id_tiporeclamo   LEFT JOIN BARRIOS c on a.id_barrio = c.id_barrio "+
                    " where a.id_reclamo="+Id.toString();

            Cursor cursor = Global.db.rawQuery(query, null);

            // If several rows matched, each pass would overwrite the same views and fields, so the
            // last row would win; no row leaves every view unfilled.
            if (cursor.moveToFirst()){
                do{

                    idcallcenter = cursor.getInt(9);

                    String idreclamo    ="<b>Reclamo Nro.: </b>"+idcallcenter+"<br><br>";
                    String fecalta      ="<b>Generado: </b>"+ Global.getHace(cursor.getString(3))+"<br><br>";
                    String direccion    = cursor.getString(0);
                    String barrio       ="<b>Barrio: </b>"+cursor.getString(4)+"<br><br>";
                    // For both tipo and reclamo, a null column adds nothing, while an empty string
                    // still adds the two line breaks.
                    String tipo         = cursor.getString(10)==null ? "":(!cursor.getString(10).isEmpty() ? "<b>Tipo: </b>"+cursor.getString(10):"")+"<br><br>";
                    String reclamo      = cursor.getString(1)!=null ? (!cursor.getString(1).isEmpty() ? "<b>Reclamo: </b>"+cursor.getString(1):"")+"<br><br>":"";

                    String mostrar =  idreclamo+fecalta + (direccion == null || direccion.isEmpty() ? "" : "<b>Dirección: </b>"+direccion+"<br><br>") +barrio+tipo+reclamo;

                    String html = "<html><body>" + mostrar + "</body></html>";

                    WebView wv_Descripcion = rootView.findViewById(R.id.detrec_wv);
                    // The charset is declared inside the MIME type, so the encoding argument is
                    // left null.
                    wv_Descripcion.loadData(String.format(" %s ", html), "text/html; charset=UTF-8", null);

                    // Kept in a field because the reload request sends it as "actual".
                    estado = cursor.getString(5);
                    TextView tx_estado = rootView.findViewById(R.id.detrec_estado);
                    tx_estado.setText(estado);

                    TextView tx_fecestado = rootView.findViewById(R.id.detrec_fecestado);
                    tx_fecestado.setText(Global.getHace(cursor.getString(8)));

                    LinearLayout LL_GeoPos = rootView.findViewById(R.id.LL_GeoPos);
                    LinearLayout LL_Recargar = rootView.findViewById(R.id.LL_Recargar);
                    ImageView Mapa = rootView.findViewById(R.id.detrec_mapa);
                    ImageView imgReclamo = rootView.findViewById(R.id.detrec_imagen);

                    // Stored in fields because the map click listener reads them later, when it
                    // runs.
                    lat = cursor.getString(6);
                    lng = cursor.getString(7);

                    // Attached only inside the row loop, so reload is possible only once a row
                    // exists, which also guarantees idcallcenter is set.
                    LL_Recargar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProgressContainer.setVisibility(View.VISIBLE);
                            new SincroReclamoEstado().execute();
                        }
                    });

                    // Both coordinates must be present and non-empty; otherwise the whole location
                    // section is hidden.
                    if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {

                        LL_GeoPos.setVisibility(View.VISIBLE);

                        LL_GeoPos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), GoogleMapAct.class);
                                intent.putExtra("tit", "Mi Reclamo");
                                intent.putExtra("lat", lat);
                                intent.putExtra("lng", lng);
                                getActivity().startActivity(intent);
                            }
                        });

                        // Centres the static map on the point and marks it in red; zoom and size
                        // come from Global, and scale=2 requests a double-density image.
                        final String urlmapa = "http://maps.google.com/maps/api/staticmap?" +
                                "center=" + lat + "," + lng +
                                "&markers=color:red|" + lat + "," + lng + "" +
                                "&zoom=" + Global.ZoomMapaFijo +
                                "&size=" + Global.TamMapaFijo +
                                "&scale=2&sensor=false";

                        // Glide caches the map image on disk; the target subclass only delegates
                        // to its parent.
                        Glide.with(getActivity()).load(urlmapa)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(new GlideDrawableImageViewTarget(Mapa) {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                        super.onResourceReady(resource, animation);
                                    }
                                });

                    } else {
                        LL_GeoPos.setVisibility(View.GONE);
                    }

                    String nombreimg = cursor.getString(2);

                    // "n": no image; "s": image stored on the server; anything else is a local file path
                    if (nombreimg != null && !nombreimg.isEmpty() && !nombreimg.equals("null") && !nombreimg.trim().equals("n")) {

                        // "s" means the photo is fetched from a URL built from the table name, the
                        // local Id and a fixed file name, with a fallback drawable shown while
                        // loading and on error.
                        if (nombreimg.trim().equals("s")) {

                            String urlImagen = Global.getUrlImgPath("RECLAMOS", Id, "reclamo.jpg", "g");

                            Glide.with(getActivity()).load(urlImagen)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(R.drawable.sin_imagen)
                                    .placeholder(R.drawable.sin_imagen)
                                    .into(imgReclamo);

                        } else {
                            // decodeFile returns null when the path can't be decoded, which leaves
                            // the view with no bitmap.
                            imgReclamo.setImageBitmap(BitmapFactory.decodeFile(nombreimg));
                        }

                    } else {
                        imgReclamo.setVisibility(View.GONE);
                    }

                }
                while(cursor.moveToNext());
            }
            // Closed after the loop, once all reads from the cursor are done.
            cursor.close();
        }

        return rootView;
    }

    /**
     * Each element overwrites estado and fecestado, so the last state in the array is what gets
     * shown. The raw "Fecha" goes to the database, and the getHace text goes to the screen. A
     * failed UPDATE does not stop the loop, but any failure sets code 4.
     */
    private void actualizarDatos(Context context,JSONArray states) throws JSONException {

        Boolean resultado = true;

        if (Global.db != null) {

            for (int i = 0; i < states.length(); i++) {

                JSONObject state = states.getJSONObject(i);

                estado = state.getString("Estado");
                fecestado = Global.getHace(state.getString("Fecha"));

                // The row id is concatenated into the SQL text, while the state and date are
                // passed as bound parameters.
                String query = "UPDATE RECLAMOS " +
                        " SET recestado = ?," +
                        "recfecestado = ?" +
                        " WHERE id_reclamo = " + Id.toString();

                try {
                    Global.db.execSQL(query, new Object[]{estado, state.getString("Fecha")});
                } catch (Exception e) {
                    resultado = false;
                }

            }

            if (!resultado)
                SINCRONIZADO = 4;
        }

    }

    /**
     * Runs on the AsyncTask background thread; it only sets fields, and onPostExecute reads them
     * on the UI thread. Result codes set here, as in Sincro: 2 no connection, 3 server returned no
     * states, 4 a local update failed, 5 a malformed reply.
     */
    private void actualizarEstado(Context context) {

        // Reset at the start of each run, so a code or news flag left from an earlier reload can't
        // leak into this result.
        SINCRONIZADO = 0;
        hayNovedades = false;
        if (!Global.hasInternetConnection(context)) {
            SINCRONIZADO = 2;
        }else {
            // Sends the call-center number, the local id, the state currently shown and
            // Global.SEGURIDAD as form fields.
            String parametros = "tipo=estadounreclamo" +
                    "&tra_id=" + idcallcenter.toString() +
                    "&id=" + Id.toString() +
                    "&actual=" + estado +
                    "&k=" + Global.SEGURIDAD;

            try {

                JSONObject json = jParser.makeHttpRequest(urlSin, "POST", parametros);

                // A null or empty response sets no code and no news, so SINCRONIZADO stays 0.
                if (json != null && json.length() > 0 ) {
                    // getJSONArray throws JSONException when the key is absent, which ends in code
                    // 5 below.
                    JSONArray states = json.getJSONArray("ESTADOS");

                    if (states.length() > 0) {
                        hayNovedades = true;
                        actualizarDatos(context,states);
                    }

                    // Reaching this point with hayNovedades false means ESTADOS was present but
                    // empty, so the code becomes 3.
                    if (!hayNovedades)
                        SINCRONIZADO = 3;

                }

            }catch (JSONException e) {
                // An exception thrown partway through actualizarDatos also lands here: UPDATEs for
                // earlier elements stay applied, but the result is 5.
                e.printStackTrace();
                SINCRONIZADO = 5;
            }

        }

    }

    /**
     * The inner class holds the fragment, and getActivity() is null once the fragment detaches,
     * so the task takes its context from rootView.
     */
    @SuppressLint("StaticFieldLeak")
    private class SincroReclamoEstado extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; only fields are written here, and onPostExecute touches the
            // views.
            actualizarEstado(rootView.getContext());
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The message comes from the code first and is replaced below only when the reload
            // succeeded with news.
            String mensaje =  Global.mensajeResSincro(getActivity(),SINCRONIZADO);

            // Code 0 with states received is success: the fields written by actualizarDatos are
            // copied into the views, replacing the generic message.
            if (SINCRONIZADO.equals(0) && hayNovedades) {

                TextView tx_estado = rootView.findViewById(R.id.detrec_estado);
                tx_estado.setText(estado);

                TextView tx_fecestado = rootView.findViewById(R.id.detrec_fecestado);
                tx_fecestado.setText(fecestado);

                mensaje = "Nuevo estado encontrado !";

            }

            // An empty message shows no toast.
            if (!mensaje.equals("")) {
                Toast.makeText(rootView.getContext(), mensaje, Toast.LENGTH_LONG).show();
            }

            // Runs for every outcome, so the overlay never stays visible after a reload.
            ProgressContainer.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {

            // findItem returns null for a missing id, and the resulting exception is caught, so
            // any items after the missing one stay visible.
            menu.findItem(R.id.compartir_item).setVisible(false);
            menu.findItem(R.id.info_item).setVisible(false);
            menu.findItem(R.id.action_settings1).setVisible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The parent call runs after the items are hidden, and only after the try block has
        // finished or been caught.
        super.onCreateOptionsMenu(menu, inflater);
    }

}
