/*
 * Robolectric tests of the news section: the list opened from the drawer and filled by sync, the
 * row layout of view 2, the toolbar search, offline refreshes keeping saved rows, the detail
 * screen with image pager, map and sharing, and video rows. Tests start through arrancar and reach
 * the list with noticias; texto renders a row straight from the adapter and filas counts rows even
 * before an adapter exists.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoticiasTest extends Prueba {

    /** Toca el titulo NOTICIAS del menu lateral y espera la lista. */
    private ListView noticias(ActividadPrincipal ap) {
        NavigationView nav = ap.findViewById(R.id.nav_view);
        // Acts on the drawer menu as a tap on NOTICIAS would; the list view appears only once the
        // fragment is in place, hence the wait.
        nav.getMenu().performIdentifierAction(R.id.nav_noticias, 0);
        esperar(() -> ap.findViewById(R.id.listView) != null);
        return ap.findViewById(R.id.listView);
    }

    private static String texto(ListView lista, int pos, int id) {
        // A fresh row from getView with no recycled view, so any position can be read whatever is
        // on screen.
        View fila = lista.getAdapter().getView(pos, null, lista);
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static int filas(ListView lista) {
        ListAdapter a = lista.getAdapter();
        // No adapter yet counts as zero rows, so waits can test the count before the list is
        // filled.
        return a == null ? 0 : a.getCount();
    }

    @Test
    public void listaDesdeElMenuConLasNoticiasDelServidor() {
        ActividadPrincipal ap = arrancar();
        // Insignia del inicio: noticias sincronizadas en los ultimos dos minutos.
        assertEquals("5", ((TextView) ap.findViewById(R.id.Cont_b7)).getText().toString());
        // The badge is a direct child of the home button RL_b7.
        assertEquals(ap.findViewById(R.id.RL_b7), ap.findViewById(R.id.Cont_b7).getParent());
        // Una noticia borrada y la ultima sincronizacion vieja: la lista vuelve a sincronizar.
        Global.db.execSQL("DELETE FROM NOTICIAS WHERE id_noticia = 5");
        Global.db.execSQL("UPDATE SINCRO SET fecha_sincro = '2000-01-01 00:00:00' WHERE tabla = 'NOTICIAS'");
        ListView lista = noticias(ap);
        esperar(() -> filas(lista) == 5);
        assertEquals("NOTICIAS", ap.getTitle().toString());
        assertEquals("Se inauguró la nueva plaza del barrio Centro", texto(lista, 0, R.id.single_post_tv_titulo));
        assertEquals("Nuevo horario de atención en el Palacio Municipal", texto(lista, 4, R.id.single_post_tv_titulo));
        assertTrue(texto(lista, 1, R.id.single_post_tv_hace).startsWith("Hace "));
        assertEquals("3:42", texto(lista, 3, R.id.duracion_video));
        // La imagen principal viene del servidor.
        ImageView imagen = lista.getAdapter().getView(0, null, lista).findViewById(R.id.imagen_noticia);
        // Glide loads the image asynchronously, so the wait ends only when its drawable is in
        // place.
        esperar(() -> imagen.getDrawable() instanceof GlideDrawable);

        // Vista 2, guardada en PARAMETROS y usada al volver a la lista.
        shadowOf(ap).clickMenuItem(R.id.vista2_item);
        // The stored value is the string "2"; row 1 then shows its section, SALUD.
        Cursor c = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'NOTICIAS_VISTA'", null);
        assertTrue(c.moveToFirst());
        assertEquals("2", c.getString(0));
        c.close();
        assertEquals("SALUD", texto(lista, 1, R.id.single_post_tv_seccion));

        // Busqueda del menu: se toca la lupa y se busca; cerrar la busqueda vacia trae la lista entera.
        Global.toolbar.getMenu().performIdentifierAction(R.id.buscar_item, 0);
        // The search item is expanded and its button tapped before the query; submitting
        // "vacunación" filters at once to one row.
        SearchView busqueda = (SearchView) Global.toolbar.getMenu().findItem(R.id.buscar_item).getActionView();
        busqueda.findViewById(R.id.search_button).performClick();
        busqueda.setQuery("vacunación", true);
        assertEquals(1, filas(lista));
        assertEquals("Campaña de vacunación antigripal", texto(lista, 0, R.id.single_post_tv_titulo));
        View cerrar = busqueda.findViewById(R.id.search_close_btn);
        // The first close tap clears the query and the button stays visible; only the second
        // restores all five rows.
        cerrar.performClick();
        assertEquals(View.VISIBLE, cerrar.getVisibility());
        cerrar.performClick();
        assertEquals(5, filas(lista));
    }

    @Test
    public void sinConexionQuedaLaListaGuardadaYElMensaje() throws Exception {
        conexion(false);
        ActividadPrincipal ap = arrancar();
        ListView lista = noticias(ap);
        // Offline with nothing saved the list starts empty; back online a refresh fills it with
        // "Datos actualizados", and an offline refresh keeps the five rows.
        assertEquals(0, filas(lista));
        conexion(true);
        deslizar(ap.findViewById(R.id.swipeContainer));
        esperar(() -> filas(lista) == 5);
        assertEquals("Datos actualizados", ShadowToast.getTextOfLatestToast());
        conexion(false);
        deslizar(ap.findViewById(R.id.swipeContainer));
        esperar(() -> "Sin conexión a Internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, filas(lista));
    }

    /** Desde el inicio, toca la fila de la lista de noticias y devuelve lo que abre. */
    private Intent tocarFila(int pos) {
        ActividadPrincipal ap = arrancar();
        // A click with no row view at position pos; the started intent tells which screen the row
        // opens.
        noticias(ap).performItemClick(null, pos, 0);
        return shadowOf(ap).getNextStartedActivity();
    }

    @Test
    public void noticiaConImagenesMapaYCompartir() {
        Intent i = tocarFila(0);
        // A news row passes the fragment name, its id as a string and the image count as an int.
        assertEquals("DetalleNoticia", i.getStringExtra("frag"));
        assertEquals("1", i.getStringExtra("id"));
        assertEquals(3, i.getIntExtra("imagenes", 0));
        ActividadComun ac = Robolectric.buildActivity(ActividadComun.class, i).setup().get();
        esperar(() -> ((ViewPager) ac.findViewById(R.id.pagerDetImg)).getAdapter() != null);
        assertEquals("Se inauguró la nueva plaza del barrio Centro", ((TextView) ac.findViewById(R.id.tv_det_titulo)).getText().toString());
        assertEquals("Juegos, luminarias y una posta aeróbica", ((TextView) ac.findViewById(R.id.tv_det_subtitulo)).getText().toString());
        assertTrue(((TextView) ac.findViewById(R.id.tv_det_hace)).getText().toString().startsWith("Hace "));
        String cuerpo = shadowOf((WebView) ac.findViewById(R.id.tv_det_contenido)).getLastLoadData().data;
        // The body reaches the WebView with its line break as "<br />".
        assertTrue(cuerpo, cuerpo.contains("renovada junto a vecinos y vecinas.<br />La obra"));
        assertEquals(3, ((ViewPager) ac.findViewById(R.id.pagerDetImg)).getAdapter().getCount());

        // La posicion abre el mapa con un marcador.
        ac.findViewById(R.id.LL_GeoPosDetNot).performClick();
        Intent mapa = shadowOf(ac).getNextStartedActivity();
        GoogleMapAct gm = Robolectric.buildActivity(GoogleMapAct.class, mapa).setup().get();
        Fragment fra = gm.getSupportFragmentManager().findFragmentById(R.id.contenido_principal);
        SupportMapFragment smf = (SupportMapFragment) fra.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] m = new GoogleMap[1];
        // The lambda can't assign a local, so the map goes into a one-element array; idling runs
        // the callback.
        smf.getMapAsync(g -> m[0] = g);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, m[0].getMarkers().size());
        // Latitude compared within 1e-6 degrees.
        assertEquals(-34.8071, m[0].getMarkers().get(0).getPosition().latitude, 1e-6);

        // Compartir con imagen: un solo selector, de imagen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted the image is prepared asynchronously; peek waits without
        // consuming the intent.
        shadowOf(ac).clickMenuItem(R.id.compartir_item);
        esperar(() -> shadowOf(ac).peekNextStartedActivity() != null);
        Intent selector = shadowOf(ac).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", envio.getType());
        assertNotNull(envio.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(shadowOf(ac).getNextStartedActivity());
        // Sin conexion: un solo selector, de texto.
        conexion(false);
        // Offline the shared text carries the news title.
        shadowOf(ac).clickMenuItem(R.id.compartir_item);
        envio = shadowOf(ac).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", envio.getType());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("Se inauguró la nueva plaza"));
        assertNull(shadowOf(ac).getNextStartedActivity());
    }

    @Test
    public void videoAbreDetalleVideoAct() {
        // Row 3 is a video: it opens DetalleVideoAct with the clip code in lnk, and the WebView
        // loads the embed URL built from it.
        Intent i = tocarFila(3);
        assertEquals(DetalleVideoAct.class.getName(), i.getComponent().getClassName());
        assertEquals("Xq7vR2mK9aT", i.getStringExtra("lnk"));
        assertEquals("4", i.getStringExtra("id"));
        DetalleVideoAct video = Robolectric.buildActivity(DetalleVideoAct.class, i).setup().get();
        assertEquals("Video: festival de invierno en la Estación Cultural",
                ((TextView) video.findViewById(R.id.tv_det_titulo)).getText().toString());
        assertTrue(shadowOf((WebView) video.findViewById(R.id.webView)).getLastLoadedUrl().contains("/embed/Xq7vR2mK9aT"));
    }
}
