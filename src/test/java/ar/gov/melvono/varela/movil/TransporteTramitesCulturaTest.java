/*
 * Robolectric tests for the transport, procedures and cultural centre screens reached from the
 * home screen. Helpers find the screen's list under either of two ids, read each row's title, tap
 * a row by its title, submit toolbar searches, and read and dismiss the latest dialog. `siguiente`
 * builds whatever activity the last action queued, so each test walks from screen to screen by
 * following intents. The SubirAlPadre shadow turns Up navigation into a normal start, so the tests
 * can check which list Up returns to. Connectivity is switched with `conexion` from Prueba.
 */
package ar.gov.melvono.varela.movil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transporte, Trámites y Estación Cultural desde la pantalla de inicio, contra el servidor de prueba.
 */
public class TransporteTramitesCulturaTest extends Prueba {

    /**
     * Up hacia ActividadComun (en robolectric.properties, para todas las pruebas): el sistema, cuando esa actividad esta debajo en la tarea, la vuelve a
     * abrir con el intent de Up; aqui se abre con ese intent para ver a que lista vuelve.
     */
    @Implements(Activity.class)
    public static class SubirAlPadre extends ShadowActivity {
        /**
         * Robolectric injects the shadowed activity here.
         */
        @RealObject private Activity actividad;

        @Implementation
        protected boolean navigateUpTo(Intent arriba) {
            // Starting the Up intent as a normal start puts it in the shadow's queue of started
            // activities, where siguiente can pick it up; the activity then finishes, as Up leaves
            // it.
            actividad.startActivity(arriba);
            actividad.finish();
            return true;
        }
    }

    /** La pantalla de inicio, como la deja Splash sin conexion. */
    private ActividadPrincipal inicio() {
        // The database is connected before the activity is built, so the home screen has it from
        // the start.
        Global.ConnectDB(ctx);
        return Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
    }

    /** Toca un boton del inicio y espera la lista que trae la primera sincronizacion. */
    private List<String> abrir(ActividadPrincipal ap, int boton) {
        ap.findViewById(boton).performClick();
        // Waits until the first sync has filled the list; filas gives an empty list while the
        // adapter is still null.
        esperar(() -> !filas(ap).isEmpty());
        return filas(ap);
    }

    /** La actividad que abrio la ultima accion, ya creada. */
    private Activity siguiente(Activity desde) throws Exception {
        Intent i = shadowOf(desde).getNextStartedActivity();
        // The class is loaded from the intent's component name; asSubclass throws if it is not an
        // Activity.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        esperar(() -> true);
        return a;
    }

    private ListView lista(Activity a) {
        ListView l = a.findViewById(R.id.listView_TraTel);
        // Some screens use listView_TraTel and others listView; the first one found is used.
        return l != null ? l : (ListView) a.findViewById(R.id.listView);
    }

    private List<String> filas(Activity a) {
        List<String> textos = new ArrayList<>();
        ListView l = lista(a);
        // A null adapter yields no rows instead of throwing, which the waits in abrir and
        // elsewhere rely on.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            TextView t = v.findViewById(R.id.single_post_tv_Desc);
            // Depending on the row layout, the title is in single_post_tv_Desc or in
            // single_post_tv_titulo.
            textos.add((t != null ? t : (TextView) v.findViewById(R.id.single_post_tv_titulo)).getText().toString());
        }
        return textos;
    }

    private void tocar(Activity a, String fila) {
        // The first row whose title matches exactly is tapped.
        int i = filas(a).indexOf(fila);
        ListView l = lista(a);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, 0);
    }

    private void buscar(Activity a, String texto) {
        Toolbar barra = a.findViewById(R.id.toolbar);
        ((SearchView) barra.getMenu().findItem(R.id.buscar_item).getActionView()).setQuery(texto, true);
    }

    private String dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The message is read before dismissing, so the dialog does not stay open for later steps.
        String texto = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return texto;
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void transporteLineasRecorridoYEnlaces() throws Exception {
        // The test starts offline, so the transport screen first shows its empty view RLSinTraTel.
        conexion(false);
        ActividadPrincipal ap = inicio();
        ap.findViewById(R.id.RL_b5).performClick();
        esperar(() -> ap.findViewById(R.id.RLSinTraTel).getVisibility() == View.VISIBLE);

        // Deslizar hacia abajo con conexion trae las lineas y las muestra.
        conexion(true);
        deslizar(ap.findViewById(R.id.swipeContainerTraTel));
        esperar(() -> !filas(ap).isEmpty());
        assertEquals(Arrays.asList("Línea 324", "Línea 500", "Tren Roca"), filas(ap));
        // A sync that brought data shows "Datos actualizados", unlike "No hay novedades" when
        // nothing changed.
        assertEquals("Datos actualizados", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lista(ap).getAdapter().getView(0, null, lista(ap)).findViewById(R.id.iconoFlecha).getVisibility());
        // Un punto del recorrido aun sin coordenadas: el mapa lo omite (abajo, sigue con 4 de ida).
        Global.db.execSQL("INSERT INTO TRANSPORTERECORRIDO VALUES (?, ?, ?, ?, ?, ?)", new Object[]{8, 1, "I", "Plaza", "", 5});

        // Línea 500 opens a screen whose WebView loads its PDF through the Google Docs viewer URL,
        // with the file URL appended.
        tocar(ap, "Línea 500");
        Activity pdf = siguiente(ap);
        assertEquals("Línea 500", pdf.getTitle());
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https://www.example.org/varela/transporte/linea-500.pdf",
                shadowOf((WebView) pdf.findViewById(R.id.webView)).getLastLoadedUrl());

        // Tren Roca starts no screen of the app; it queues an ACTION_VIEW intent for its web page.
        tocar(ap, "Tren Roca");
        Intent web = shadowOf(ap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/varela/transporte/tren", web.getDataString());

        // Línea 324 opens TabsAct with a map tab and a route tab.
        tocar(ap, "Línea 324");
        TabsAct tabs = (TabsAct) siguiente(ap);
        assertEquals("Línea 324", tabs.getTitle());
        ViewPager paginas = tabs.findViewById(R.id.vp_tabs);
        assertEquals("MAPA", paginas.getAdapter().getPageTitle(0));
        assertEquals("RECORRIDO", paginas.getAdapter().getPageTitle(1));

        MapaTransporte mapa = null;
        // The map fragment is one of the children of the fragment in contenido_principal.
        for (Fragment f : tabs.getSupportFragmentManager().findFragmentById(R.id.contenido_principal).getChildFragmentManager().getFragments()) {
            if (f instanceof MapaTransporte) mapa = (MapaTransporte) f;
        }
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) mapa.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Polyline 0 is not checked here; 1 is the red outbound leg and 2 the blue return leg.
        Polyline ida = m[0].getPolylines().get(1), vuelta = m[0].getPolylines().get(2);
        assertEquals(Color.RED, ida.getColor());
        assertEquals(4, ida.getPoints().size());
        assertEquals(Color.BLUE, vuelta.getColor());
        assertEquals(3, vuelta.getPoints().size());
        List<Marker> marcas = m[0].getMarkers();
        // Markers 0 and 1 belong to the outbound leg and 2 and 3 to the return, as the visibility
        // checks below show.
        assertEquals(4, marcas.size());
        assertEquals("Inicio", marcas.get(0).getTitle());
        assertEquals(-34.8352, marcas.get(1).getPosition().latitude, 1e-9);

        // Cada panel muestra u oculta su tramo con sus marcadores.
        tabs.findViewById(R.id.RL_Ida).performClick();
        // Tapping RL_Ida hides the outbound line and its markers and leaves the return leg
        // visible.
        assertFalse(ida.isVisible() || marcas.get(0).isVisible() || marcas.get(1).isVisible());
        assertTrue(vuelta.isVisible() && marcas.get(2).isVisible());
        tabs.findViewById(R.id.RL_Vuelta).performClick();
        assertFalse(vuelta.isVisible() || marcas.get(3).isVisible());
        tabs.findViewById(R.id.RL_Ida).performClick();
        // A second tap on the same panel shows the leg again, so each panel toggles its leg.
        assertTrue(ida.isVisible());

        String recorrido = texto(tabs, R.id.tv_det_contenido);
        // The full text is the assertion message, so a failure shows what the screen actually
        // shows.
        assertTrue(recorrido, recorrido.startsWith("Une la estación de trenes"));
        assertTrue(recorrido, recorrido.contains("IDA\nEstación de trenes\nAv. San Martín y Monteagudo\nRuta 53\nLa Capilla"));
        assertTrue(recorrido, recorrido.endsWith("VUELTA\nLa Capilla\nAv. Eva Perón\nEstación de trenes"));
    }

    @Test
    public void tramitesPorCategoriaDetalleYEnlaces() throws Exception {
        ActividadPrincipal ap = inicio();
        // RL_b4 opens procedures; the first sync should give three categories.
        assertEquals(Arrays.asList("AMIP", "Habilitaciones", "Licencias de conducir"), abrir(ap, R.id.RL_b4));

        tocar(ap, "Habilitaciones");
        Activity habilitaciones = siguiente(ap);
        assertEquals("Habilitaciones", habilitaciones.getTitle());
        assertEquals(Arrays.asList("Comercios", "Industrias"), filas(habilitaciones));
        tocar(habilitaciones, "Comercios");
        assertEquals("Comercios", siguiente(habilitaciones).getTitle());
        // Industrias is a link: it queues an intent for its web page instead of opening a detail
        // screen.
        tocar(habilitaciones, "Industrias");
        assertEquals("https://www.example.org/varela/tramites/industrias",
                shadowOf(habilitaciones).getNextStartedActivity().getDataString());
        conexion(false);
        tocar(habilitaciones, "Industrias");
        // Offline, the same link shows the no-internet toast instead.
        assertEquals(ctx.getString(R.string.sininternet), ShadowToast.getTextOfLatestToast());
        conexion(true);

        tocar(ap, "AMIP");
        Activity amip = siguiente(ap);
        ImageView banner = amip.findViewById(R.id.imagen_banner_tram);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is visible at once, but its image arrives through Glide, so the test waits
        // for the Glide drawable.
        esperar(() -> banner.getDrawable() instanceof GlideDrawable);

        tocar(amip, "Plan de pagos");
        Activity tramite = siguiente(amip);
        assertEquals("Plan de pagos de tasas", tramite.getTitle());
        assertEquals("Regularice sus tasas municipales hasta en 12 cuotas sin interés.", texto(tramite, R.id.tv_det_contenido));
        // Recreada, por ejemplo al girar la pantalla, Up vuelve igual a su categoria.
        tramite = Robolectric.buildActivity(DetalleTramiteAct.class, tramite.getIntent()).setup().recreate().get();

        // Up goes through SubirAlPadre, which queues the parent's intent for siguiente.
        shadowOf(tramite).clickMenuItem(android.R.id.home);
        Activity arriba = siguiente(tramite);
        assertEquals("AMIP", arriba.getTitle());
        // The parent must be the AMIP category with its single procedure, rebuilt from the Up
        // intent.
        assertEquals(Arrays.asList("Plan de pagos"), filas(arriba));
    }

    @Test
    public void culturaEntradasDetallesYVuelta() throws Exception {
        ActividadPrincipal ap = inicio();
        // RL_b8 opens the cultural centre with three categories.
        assertEquals(Arrays.asList("Artistas plásticos", "Escritores", "Talleres"), abrir(ap, R.id.RL_b8));

        // Varios detalles: los mas nuevos primero, con video, imagen o texto.
        tocar(ap, "Escritores");
        Activity escritores = siguiente(ap);
        assertEquals(Arrays.asList("Entrevista a escritores locales", "Carlos Benítez", "María Rosa Ledesma"), filas(escritores));
        ListView l = lista(escritores);
        View video = l.getAdapter().getView(0, null, l), imagen = l.getAdapter().getView(1, null, l);
        View texto = l.getAdapter().getView(2, null, l);
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_imagen_video).getVisibility());
        // The video row keeps the video id as the image view's tag and shows the duration text.
        assertEquals("Lp3sN8wQ1cZ", video.findViewById(R.id.imagen_video).getTag());
        assertEquals("12:05", ((TextView) video.findViewById(R.id.duracion_video)).getText().toString());
        ImageView foto = imagen.findViewById(R.id.imagen_noticia);
        // The photo loads through Glide, so the test waits for its drawable.
        esperar(() -> foto.getDrawable() instanceof GlideDrawable);
        assertEquals(View.VISIBLE, imagen.findViewById(R.id.imagenes).getVisibility());
        assertEquals(View.VISIBLE, texto.findViewById(R.id.single_post_tv_detalle).getVisibility());

        // Un solo detalle: se abre directo.
        tocar(ap, "Artistas plásticos");
        Activity muestra = siguiente(ap);
        assertEquals("Muestra de pintura", muestra.getTitle());
        assertTrue(texto(muestra, R.id.tv_det_contenido).startsWith("Obras de artistas"));

        tocar(ap, "Talleres");
        Activity talleres = siguiente(ap);
        assertEquals(Arrays.asList("Taller de música", "Taller de pintura", "Taller de teatro"), filas(talleres));
        tocar(talleres, "Taller de música");
        // Taller de música is a link and queues an intent for the sign-up page.
        assertEquals("https://www.example.org/varela/cultura/inscripcion",
                shadowOf(talleres).getNextStartedActivity().getDataString());
        tocar(talleres, "Taller de teatro");
        // Taller de teatro has a single detail and opens it directly.
        assertEquals("Taller de teatro", siguiente(talleres).getTitle());

        // Up desde la lista de detalles y desde un detalle, tambien recreados (al girar), vuelve a la lista de talleres.
        tocar(talleres, "Taller de pintura");
        Activity pintura = siguiente(talleres);
        assertEquals(Arrays.asList("Pintura para adultos", "Pintura para chicos"), filas(pintura));
        tocar(pintura, "Pintura para chicos");
        Activity chicos = siguiente(pintura);
        assertEquals("Sábados de 10 a 12.", texto(chicos, R.id.tv_det_contenido));
        // Up is checked from four places: the detail, the list of details, and recreated copies of
        // each built from the same intents. Each must rebuild the same Talleres list.
        for (Activity desde : new Activity[]{chicos, pintura,
                Robolectric.buildActivity(DetalleCulturaAct.class, chicos.getIntent()).setup().recreate().get(),
                Robolectric.buildActivity(ListaDetCulturaAct.class, pintura.getIntent()).setup().recreate().get()}) {
            shadowOf(desde).clickMenuItem(android.R.id.home);
            Activity arriba = siguiente(desde);
            assertEquals("Talleres", arriba.getTitle());
            assertEquals(filas(talleres), filas(arriba));
        }
    }

    @Test
    public void busquedas() throws Exception {
        String sinResultado = ctx.getString(R.string.busquedaNeg);
        ActividadPrincipal ap = inicio();
        abrir(ap, R.id.RL_b5);
        // On the transport list a search filters the rows in place; no new activity is started.
        buscar(ap, "500");
        assertEquals(Arrays.asList("Línea 500"), filas(ap));
        buscar(ap, "subte");
        assertEquals(sinResultado, dialogo());
        // A search with no match shows the dialog and leaves the earlier filter in place.
        assertEquals(Arrays.asList("Línea 500"), filas(ap));

        // Raiz y subnivel de Tramites y de Estacion Cultural, con y sin resultado.
        String[][] casos = {
                {ctx.getString(R.string.Tramites_item), "licencia", "Licencias de conducir", "patentes",
                        "Habilitaciones", "indus", "Industrias", "licencia"},
                {ctx.getString(R.string.Cultura_item), "escri", "Escritores", "danza",
                        "Talleres", "teatro", "Taller de teatro", "escri"}};
        // Per case: [0] menu item, [1] a query that matches at root, [2] its one result, [3] a
        // query with no match at root, [4] the sub-level to open, [5] a query that matches there,
        // [6] its result, [7] the root query used again inside the sub-level.
        for (String[] c : casos) {
            ap.displayView(c[0]);
            // displayView switches the section, and the test waits for its three root rows before
            // searching.
            esperar(() -> filas(ap).size() == 3);
            buscar(ap, c[1]);
            Activity hallado = siguiente(ap);
            // The results screen is titled with the query itself.
            assertEquals(c[1], hallado.getTitle());
            assertEquals(Arrays.asList(c[2]), filas(hallado));
            buscar(ap, c[3]);
            assertEquals(sinResultado, dialogo());
            tocar(ap, c[4]);
            Activity subnivel = siguiente(ap);
            buscar(subnivel, c[5]);
            assertEquals(Arrays.asList(c[6]), filas(siguiente(subnivel)));
            // The query that matched at root finds nothing inside the sub-level, so the search
            // covers only the current level.
            buscar(subnivel, c[7]);
            assertEquals(sinResultado, dialogo());
        }
    }
}
