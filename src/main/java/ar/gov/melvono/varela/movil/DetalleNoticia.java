/*
 * Shows one news item from the local SQLite database, chosen by the string "id" argument.
 * onCreateView starts LoadImagenes to collect the item's image ids in the background, then fills
 * the title, subtitle, relative age, HTML body and an optional static map preview from one joined
 * query. LoadImagenes stores the ids in idImgNot, which both the image pager and the share action
 * read. Sharing can download the first image in compartirImagen, write it as a JPEG under
 * Global.dirPantallas and pass it with the text to enviarCompartir. onDestroyView deletes that
 * file.
 */
package ar.gov.melvono.varela.movil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DetalleNoticia extends Fragment{
    /**
     * Kept so LoadImagenes.onPostExecute can reach the image container after its background query
     * ends.
     */
    private View rootView;
    /**
     * Null until LoadImagenes.doInBackground assigns it. Main images come first, so index 0 is the
     * image chosen for sharing.
     */
    private List<Integer> idImgNot;
    /**
     * Stays 0 when no "id" argument is given, and is reused in the image query and the share link.
     */
    private Integer idNoticia=0;
    private String titulo;
    private String Detalle;

    /**
     * Written on the background thread by downloadBitmap and read on the main thread by
     * saveAndShare.
     */
    private Bitmap myBitmap;
    /**
     * The JPEG handed to the last share chooser; onDestroyView deletes it.
     */
    private File imageFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.detalle_noticia, container, false);

        Bundle bundle = this.getArguments();
        String argIdNoticia = bundle.getString("id");
        // A missing "id" becomes 0, but a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        idNoticia = (argIdNoticia == null) ? 0 : Integer.parseInt(argIdNoticia);

        // Started before the text query, so the image ids load while the text is filled in; the
        // pager is only built once the task finishes.
        new LoadImagenes().execute();

        if (Global.db != null) {
            // The loop below reads columns by index: 2 title, 3 subtitle, 4 body, 5 creation date,
            // 7 and 8 latitude and longitude. The LEFT JOIN keeps a news row that has no matching
            // section.
            String query = "SELECT a.nottipo, a.id_noticiaseccion, a.nottitulo, a.notsubtitulo, a.notdescripcion,   " +
                    "a.notfecalta, b.nsetitulo, a.notlatitud, a.notlongitud   FROM NOTICIAS a " +
                    "  LEFT JOIN NOTICIASECCIONES b on a.id_noticiaseccion = b.id_noticiaseccion  " +
                    "where a.id_noticia="+idNoticia;

            Cursor cursor = Global.db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // When several rows match, each one writes to the same views, so the last row
                // decides what is shown and shared.
                do {
                    titulo = cursor.getString(2);
                    ((TextView) rootView.findViewById(R.id.tv_det_titulo)).setText(titulo);

                    // The subtitle view is only filled and made visible when the text is
                    // non-empty; otherwise it keeps its layout default.
                    if(!cursor.getString(3).equals("")){
                        TextView tvsub = rootView.findViewById(R.id.tv_det_subtitulo);
                        tvsub.setText(cursor.getString(3));
                        tvsub.setVisibility(View.VISIBLE);
                    }

                    ((TextView) rootView.findViewById(R.id.tv_det_hace)).setText(Global.getHace(cursor.getString(5)));

                    LinearLayout LL_GeoPosDetNot = rootView.findViewById(R.id.LL_GeoPosDetNot);
                    ImageView imgMapa = rootView.findViewById(R.id.detnot_mapa);

                    Detalle = cursor.getString(4);

                    // Newlines become <br /> so the WebView keeps line breaks. "\r\n" is tried
                    // first, so "a\r\nb" gives one break ("a<br />b") and does not leave a stray
                    // carriage return.
                    String contenidoHTML  = "<html><body style=\"text-align:justify\">"+ cursor.getString(4).replaceAll("(\r\n|\n)","<br />") + "</body></Html>";

                    WebView myWebView = rootView.findViewById(R.id.tv_det_contenido);
                    myWebView.loadData(String.format(" %s ", contenidoHTML),"text/html; charset=UTF-8", null);

                    // Trimmed so coordinates that hold only spaces count as missing in the test
                    // below.
                    final String latitude = cursor.getString(7).trim();
                    final String longitude =cursor.getString(8).trim();

                    // INVISIBLE hides the map block but keeps its space in the layout.
                    if(latitude.equals("") || longitude.equals("")){
                        LL_GeoPosDetNot.setVisibility(View.INVISIBLE);
                    }else {
                        LL_GeoPosDetNot.setVisibility(View.VISIBLE);
                        LL_GeoPosDetNot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(), GoogleMapAct.class);
                                i.putExtra("tit", String.valueOf(titulo));
                                i.putExtra("lat", String.valueOf(latitude));
                                i.putExtra("lng", String.valueOf(longitude));
                                getActivity().startActivity(i);
                            }
                        });

                        // Centers the static map and puts a red marker on the same coordinates.
                        // Zoom and size come from Global, and scale=2 doubles the pixel density of
                        // the image.
                        String imgMapaURL = "http://maps.google.com/maps/api/staticmap?" + "center="+latitude+","+longitude+"&markers=color:red|"+latitude+","+longitude+"&zoom="+Global.ZoomMapaFijo+"&size="+Global.TamMapaFijo+"&scale=2&sensor=false";
                        // DiskCacheStrategy.ALL caches both the downloaded and the resized image,
                        // so reopening the same item can load the map from disk.
                        Glide.with(getActivity()).load(imgMapaURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(new GlideDrawableImageViewTarget(imgMapa) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                                super.onResourceReady(resource, anim);

                            }
                        });

                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {

        // Shows only the share item. If an item is missing from the menu, setVisible throws; the
        // exception is printed and the menu is left as it is.
        try {
            MenuItem menuItem = menu.findItem(R.id.compartir_item);
            menuItem.setVisible(true);

            menuItem = menu.findItem(R.id.info_item);
            menuItem.setVisible(false);

            menuItem = menu.findItem(R.id.action_settings1);
            menuItem.setVisible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the JPEG written by saveAndShare once the view goes away.
        if( imageFile != null && imageFile.exists()){
            imageFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.compartir_item) {
            // The image path needs at least one image id and a connection; otherwise only the text
            // is shared.
            if ( idImgNot.size() > 0 && Global.hasInternetConnection(getActivity())){
                new compartirImagen().execute();
            }else{
                // compartir solo el texto.
                enviarCompartir(null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void enviarCompartir(File imageFile) {
        // Envia a compartir
        try {
            // Link added to the share text, built from Global.SERVIDOR and the current idNoticia.
            String SERVIDOR_LINK = Global.SERVIDOR + "sitio/android/Noticia.php?tipo=listNoticia&k=YOUR_ANDROID_KEY&id="+idNoticia;
            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
            // Header, title, full body and link, separated by blank lines.
            twitterIntent.putExtra(Intent.EXTRA_TEXT,"#VarelaApp Noticias:" + "\n\n" + titulo +"\n\n"+ Detalle +"\n\n"+"M\u00e1s info en: "+ SERVIDOR_LINK);
            twitterIntent.setType("text/plain");

            // With an image, the type becomes image/jpeg and the file URI goes in EXTRA_STREAM,
            // while the text stays in EXTRA_TEXT.
            if (imageFile!=null){
                twitterIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
                twitterIntent.setType("image/jpeg");
            }
            // The chooser lets the user pick any app that accepts the intent.
            // ActivityNotFoundException is caught and answered with a toast.
            startActivity(Intent.createChooser(twitterIntent, "Seleccionar"));

        } catch(ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "No se detecto la app Twitter en su movil", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads on the background thread; onPostExecute then saves and shares on the main thread.
     */
    private class compartirImagen extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            saveAndShare(result);
        }

        protected Boolean downloadBitmap(Void... params) {
            Boolean imagenDescargada = false;
            try {
                // Requests the first image with the "m" argument, while the pager loads the same
                // ids with "g".
                String source = Global.getUrlImgPath("NOTICIAS",idImgNot.get(0),"noticia.jpg","m");

                HttpURLConnection connection;
                URL url = new URL(source);

                connection = (HttpURLConnection) url.openConnection();

                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, yet the flag is still set
                // to true; saveAndShare therefore checks myBitmap separately.
                myBitmap = BitmapFactory.decodeStream(input);
                imagenDescargada = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return imagenDescargada;
        }

        protected void saveAndShare(Boolean imageDl) {
            if (imageDl) {
                if (myBitmap != null) {
                    File wallpaperDirectory = new File(Global.dirPantallas);
                    boolean creado = false;
                    // On Android M and later the directory is only created when
                    // Global.mePermitenGrabar returns true. Earlier versions grant storage
                    // permission at install time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Global.mePermitenGrabar(getActivity()) && !wallpaperDirectory.exists()) {
                            creado = wallpaperDirectory.mkdirs();
                        }
                    } else {
                        if (!wallpaperDirectory.exists()) {
                            creado = wallpaperDirectory.mkdirs();
                        }
                    }

                    // creado is true only when this call made the directory, so .nomedia is added
                    // once. That file keeps the media scanner from indexing the folder.
                    if (creado){
                        File nomedia = new File(wallpaperDirectory,".nomedia");
                        try {
                            nomedia.createNewFile();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // If the directory is still missing, nothing is shared at all.
                    if (wallpaperDirectory.exists()){
                        // The fixed name means each share overwrites the previous file. The path
                        // is joined by plain concatenation, so Global.dirPantallas must end with a
                        // separator.
                        String imagePath = Global.dirPantallas + "Noticia.jpg";
                        try {
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(imagePath));
                            imageFile = new File(imagePath);
                            enviarCompartir(imageFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private class LoadImagenes extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params)  {
            // A new list is made on each run, on the background thread, before any row is read.
            idImgNot = new ArrayList<Integer>();

            try{
                if(Global.db != null){
                    // imgprincipal DESC puts main images first; ties are ordered by id.
                    String query = "SELECT id_imagen FROM IMAGENES  " +
                            "WHERE imgmodulo = 'NOTICIAS' AND id_refmodulo = "+ String.valueOf(idNoticia) +
                            " ORDER by imgprincipal DESC, id_imagen " ;

                    Cursor cursor = Global.db.rawQuery(query, null);
                    if (cursor.moveToFirst()) {
                        do {
                            idImgNot.add(cursor.getInt(0));
                        }while (cursor.moveToNext());
                    }
                    cursor.close();
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String param) {
            RelativeLayout contImgNot= rootView.findViewById(R.id.contImgNot);
            // With no images, GONE collapses the whole gallery area.
            if(idImgNot.size() == 0 ){
                contImgNot.setVisibility(View.GONE);
                return;
            }else{
                // The container is made square with the screen width as its side; for example, a
                // 1080 px wide screen gives 1080 by 1080.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                Integer contentWidth = displaymetrics.widthPixels;

                //to get the current parent object
                ViewGroup.LayoutParams para = contImgNot.getLayoutParams();
                para.height = contentWidth;
                para.width = contentWidth;
                contImgNot.setLayoutParams(para);

                ViewPager viewPager = getActivity().findViewById(R.id.pagerDetImg);
                viewPager.setAdapter(new ViewPagerAdapter(getActivity(), idImgNot));

                UnderlinePageIndicator indicator=getActivity().findViewById(R.id.indicator);
                indicator.setFades(idImgNot.size() < 1);
                indicator.setViewPager(viewPager);
            }
        }
    }

    /**
     * One page per image id. Each page inflates detalle_noticia_imagen and loads the "g" variant
     * of that image through Glide.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        Context context;
        List<Integer> pageIds = new ArrayList<Integer>();
        LayoutInflater inflater;

        private ViewPagerAdapter (Context context, List<Integer> pageIds) {
            this.context = context;
            this.pageIds = pageIds;
        }

        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.detalle_noticia_imagen, container, false);
            ImageView img = itemView.findViewById(R.id.det_imagen);
            String source = Global.getUrlImgPath("NOTICIAS",pageIds.get(position),"noticia.jpg","g");
            // Fades the image in over 3000 ms and caches it on disk like the map.
            Glide.with(getActivity()).load(source).diskCacheStrategy(DiskCacheStrategy.ALL).crossFade(3000).into(new GlideDrawableImageViewTarget(img) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation anim) {
                    super.onResourceReady(resource, anim);


                }
            });

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the root of detalle_noticia_imagen to be a RelativeLayout; any other
            // root would throw ClassCastException.
            container.removeView((RelativeLayout) object);
        }
    }


}
