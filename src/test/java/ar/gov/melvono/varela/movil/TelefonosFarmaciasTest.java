/*
 * Robolectric tests for the phone directory and on-duty pharmacy screens of ActividadPrincipal.
 * Each test opens a screen with ClimaTasasTest.abrir, or with a controller it builds itself, and
 * waits on `lista` until a list has an exact row count. It reads row text through `filas`, and
 * follows a tap by taking the next started Intent and building that activity with `lanzar`. `mapa`
 * reads a map fragment's private `mMap` field by reflection, so marker and polyline checks need no
 * map callback. Location tests call `ubicacion` before permission is granted or handled, so a last
 * known position already exists when the lists work out distances.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static ar.gov.melvono.varela.movil.ClimaTasasTest.HOY;
import static ar.gov.melvono.varela.movil.ClimaTasasTest.abrir;
import static ar.gov.melvono.varela.movil.ClimaTasasTest.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends Prueba, which supplies `ctx`, `esperar` and `deslizar` used throughout.
 */
public class TelefonosFarmaciasTest extends Prueba {

    /** La lista una vez que tiene n filas. */
    private ListView lista(FragmentActivity a, int id, int n) {
        // The parts are checked left to right, so a missing view or a null adapter makes the
        // condition false instead of throwing. Waiting for exactly n rows, not just a non-empty
        // list, keeps a partly filled list from being read.
        esperar(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null
                && ((ListView) a.findViewById(id)).getAdapter().getCount() == n);
        return a.findViewById(id);
    }

    /** El texto id de cada fila. */
    private static List<String> filas(ListView lv, int id) {
        List<String> t = new ArrayList<>();
        // Each row is built with a null convertView, so it gets a fresh view and no state left
        // over from another row; textos pulls the text of the given view id.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) t.add(textos(lv.getAdapter().getView(i, null, lv), id));
        return t;
    }

    /** El telefono esta junto a la Farmacia Central. */
    private void ubicacion() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The same point is set for every provider the shadow reports, so the result doesn't
        // depend on which provider the app asks for its last known location.
        for (String p : lm.getAllProviders()) {
            Location aqui = new Location(p);
            aqui.setLatitude(-34.8087);
            aqui.setLongitude(-58.2767);
            shadowOf(lm).setLastKnownLocation(p, aqui);
        }
    }

    /** Toca la fila que dice texto y devuelve lo que abrio. */
    private static Intent tocar(FragmentActivity a, ListView lv, int id, String texto) {
        // The text must match a row exactly; indexOf gives the first matching row.
        int i = filas(lv, id).indexOf(texto);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
        // Only the next queued intent is returned; it is null when the tap started nothing, as
        // with the pharmacy that has no location and shows a toast instead.
        return shadowOf(a).getNextStartedActivity();
    }

    private static <T extends FragmentActivity> T lanzar(Class<T> clase, Intent i) {
        // Checking the target class first makes a tap that opens the wrong screen fail here with
        // both class names, rather than later on a cast. setup() then takes the activity through
        // create, start and resume.
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    /** El mapa del fragment de esa clase en la actividad o en una de sus pestañas. */
    private static GoogleMap mapa(FragmentActivity a, Class<?> clase) throws Exception {
        List<Fragment> fs = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        // Child fragments are gathered one level deep, because a map can sit inside a tab fragment
        // rather than at the top of the activity.
        for (Fragment t : a.getSupportFragmentManager().getFragments()) fs.addAll(t.getChildFragmentManager().getFragments());
        for (Fragment f : fs) {
            if (clase.isInstance(f)) {
                // getDeclaredField only finds a field declared by `clase` itself, not one it
                // inherits. The value is returned as read, so it is null if the map is not set
                // yet.
                Field c = clase.getDeclaredField("mMap");
                c.setAccessible(true);
                return (GoogleMap) c.get(f);
            }
        }
        // No fragment of that class was found at either level; the class name becomes the failure
        // message.
        throw new AssertionError(clase.getName());
    }

    @Test
    public void telefonosNivelesDetalleMapaYDeslizar() throws Exception {
        // RL_b6 on the home screen opens the phone directory, whose root level should show three
        // categories.
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b6);
        ListView raiz = lista(ap, R.id.listView_TraTel, 3);
        assertEquals(List.of("Emergencias", "Municipalidad", "Salud"), filas(raiz, R.id.single_post_tv_Desc));
        // The arrow is hidden on Emergencias and shown on Salud, the row the test then opens as a
        // sub-level.
        assertEquals(View.INVISIBLE, raiz.getAdapter().getView(0, null, raiz).findViewById(R.id.iconoFlecha).getVisibility());
        assertEquals(View.VISIBLE, raiz.getAdapter().getView(2, null, raiz).findViewById(R.id.iconoFlecha).getVisibility());

        ActividadComun salud = lanzar(ActividadComun.class, tocar(ap, raiz, R.id.single_post_tv_Desc, "Salud"));
        assertEquals("Salud", salud.getTitle().toString());
        ListView sub = lista(salud, R.id.listView_TraTel, 2);
        assertEquals(List.of("Centros de atención primaria", "Hospitales"), filas(sub, R.id.single_post_tv_Desc));

        // mas de un telefono ubicado: listado y mapa en pestañas
        TabsAct tabs = lanzar(TabsAct.class, tocar(salud, sub, R.id.single_post_tv_Desc, "Hospitales"));
        assertEquals("Hospitales", tabs.getTitle().toString());
        ViewPager pager = tabs.findViewById(R.id.vp_tabs);
        // Both page titles are joined with a space, so one assert checks them and their order.
        assertEquals("LISTADO MAPA", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1));
        lista(tabs, R.id.listView_Telefonos, 2);
        GoogleMap m = mapa(tabs, MapaTelefonos.class);
        // One polyline and one marker for each of the two hospitals listed in the other tab.
        assertEquals(1, m.getPolylines().size());
        assertEquals(2, m.getMarkers().size());
        Marker zonal = m.getMarkers().get(0);
        // Title and snippet are joined with "|"; the snippet keeps the "\r\n" that separates the
        // address lines.
        assertEquals("Hospital zonal|Av. Calchaquí 5401\r\nZeballos", zonal.getTitle() + "|" + zonal.getSnippet());

        // Tapping Municipalidad on the root list opens a list of phone numbers directly
        // (listView_Telefonos) rather than a further level of categories.
        ActividadComun muni = lanzar(ActividadComun.class, tocar(ap, raiz, R.id.single_post_tv_Desc, "Municipalidad"));
        assertEquals("Municipalidad", muni.getTitle().toString());
        ListView tels = lista(muni, R.id.listView_Telefonos, 2);
        View palacio = tels.getAdapter().getView(1, null, tels);
        assertEquals("Palacio Municipal", textos(palacio, R.id.single_post_tv_teldesc));
        palacio.findViewById(R.id.tel_link).performClick();
        Intent marcar = shadowOf(muni).getNextStartedActivity();
        // The phone link queues ACTION_DIAL with a tel: URI; action and data are joined to compare
        // in one assert.
        assertEquals(Intent.ACTION_DIAL + " tel:4275-6100", marcar.getAction() + " " + marcar.getDataString());
        palacio.findViewById(R.id.geo_link).performClick();
        // The location link opens GoogleMapAct, whose marker should carry the same latitude the
        // test location uses, within 1e-9.
        GoogleMapAct enMapa = lanzar(GoogleMapAct.class, shadowOf(muni).getNextStartedActivity());
        Marker punto = mapa(enMapa, GoogleMapFra.class).getMarkers().get(0);
        assertEquals(-34.8087, punto.getPosition().latitude, 1e-9);
        // The info window splits the address with "\n", while the list snippet above uses "\r\n".
        assertEquals("Av. San Martín 2500\nCentro", textos(punto.getInfoWindowView(), R.id.gm_tv_info));

        // deslizar sincroniza (nada nuevo en el servidor)
        deslizar(salud.findViewById(R.id.swipeContainerTraTel));
        // The toast may come after the swipe returns, so the test waits for it rather than reading
        // it once.
        esperar(() -> "No hay novedades".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void telefonosBuscarYSinResultado() {
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b6);
        lista(ap, R.id.listView_TraTel, 3);
        // The search view is taken from the static Global.toolbar menu, not from the activity's
        // own views.
        SearchView buscar = (SearchView) Global.toolbar.getMenu().findItem(R.id.buscar_item).getActionView();
        // Passing true submits the query, which should start a results activity carrying the
        // filter.
        buscar.setQuery("hospital", true);
        Intent i = shadowOf(ap).getNextStartedActivity();
        // The intent carries id "0" and the query as string extras, joined to compare in one
        // assert.
        assertEquals("0 hospital", i.getStringExtra("id") + " " + i.getStringExtra("filtro"));
        ListView halladas = lista(lanzar(ActividadComun.class, i), R.id.listView_Telefonos, 2);
        assertEquals(List.of("Hospital de niños", "Hospital zonal"), filas(halladas, R.id.single_post_tv_teldesc));

        buscar.setQuery("veterinaria", true);
        // With no matches a dialog shows instead of a new activity, so the test waits until one is
        // showing.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ap.getString(R.string.busquedaNeg), textos(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // The first search's intent was already taken above, so null here means the second search
        // started no activity.
        assertNull(shadowOf(ap).getNextStartedActivity());
    }

    @Test
    public void farmaciasDeTurnoPorDiaYAlMapa() {
        // RL_b9 on the home screen opens the pharmacy screen, with three pharmacies on duty today.
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b9);
        ListView turno = lista(ap, R.id.listView_TurFarmacias, 3);
        assertEquals(List.of("Farmacia Bosques", "Farmacia Central", "Farmacia Zeballos"), filas(turno, R.id.single_post_tv_Tit));
        // The expected header is the third dash-separated part of HOY, then " de ", then the long
        // month name for the second part as a number.
        String[] f = HOY.split("-");
        assertEquals(f[2] + " de " + Global.getTextoMesLargo(Integer.parseInt(f[1])), textos(ap.getWindow().getDecorView(), R.id.textView_Farmacias_fecha));
        // sin permiso de ubicacion: se pide y no hay distancias
        ShadowActivity.PermissionsRequest pedido = shadowOf(ap).getLastRequestedPermission();
        assertTrue(List.of(pedido.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Row 1 is Farmacia Central, which has a location, yet its distance view stays gone while
        // there is no permission.
        assertEquals(View.GONE, turno.getAdapter().getView(1, null, turno).findViewById(R.id.single_post_tv_Dist).getVisibility());
        // el vecino lo concede: la lista FARMACIAS se recarga con distancias
        ubicacion();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not deliver the result by itself after granting, so the callback is
        // invoked directly with the request's own code and permissions.
        ap.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // listView_Simple is the full pharmacy list; row 3 is Farmacia Zeballos, now showing a
        // distance.
        ListView todas = ap.findViewById(R.id.listView_Simple);
        assertEquals("2.6k", textos(todas.getAdapter().getView(3, null, todas), R.id.single_post_tv_Dist));

        Intent i = tocar(ap, turno, R.id.single_post_tv_Tit, "Farmacia Central");
        assertEquals(GoogleMapAct.class.getName(), i.getComponent().getClassName());
        // The map intent title gets a "Farmacia " prefix; lat and lng travel as strings with four
        // decimals.
        assertEquals("Farmacia Farmacia Central|Av. San Martín 2450\r\nCentro|-34.8080|-58.2755", i.getStringExtra("tit") + "|"
                + i.getStringExtra("info") + "|" + i.getStringExtra("lat") + "|" + i.getStringExtra("lng"));
        // Farmacia Bosques has no location, so the tap starts nothing and shows a toast.
        tocar(ap, turno, R.id.single_post_tv_Tit, "Farmacia Bosques");
        assertEquals("Ubicación no definida ! ", ShadowToast.getTextOfLatestToast());

        // The right arrow moves to the next day, which has two other pharmacies on duty.
        ap.findViewById(R.id.bot_TurFarmacias_derecha).performClick();
        assertEquals(List.of("Farmacia La Capilla", "Farmacia del Pueblo"), filas(lista(ap, R.id.listView_TurFarmacias, 2), R.id.single_post_tv_Tit));
        ap.findViewById(R.id.bot_TurFarmacias_izquierda).performClick();
        // Two taps left from the next day land one day before today, where the empty-state view
        // must show.
        ap.findViewById(R.id.bot_TurFarmacias_izquierda).performClick();
        assertEquals(View.VISIBLE, ap.findViewById(R.id.sinTurnoFarmacias).getVisibility());
    }

    @Test
    public void farmaciasUbicacionNegada() {
        // The test connects the database and builds the controller itself instead of using abrir,
        // so it can keep the controller for pause, resume and recreate.
        Global.ConnectDB(ctx);
        ActivityController<ActividadPrincipal> c = Robolectric.buildActivity(ActividadPrincipal.class).setup();
        c.get().findViewById(R.id.RL_b9).performClick();
        lista(c.get(), R.id.listView_TurFarmacias, 3);
        ShadowActivity.PermissionsRequest pedido = shadowOf(c.get()).getLastRequestedPermission();
        // The denial is delivered directly, as with the grant in the test above.
        c.get().onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // el vecino lo niega: al volver a la app no se le pide otra vez
        c.pause().resume();
        // assertSame proves that no new request replaced the one already denied.
        assertSame(pedido, shadowOf(c.get()).getLastRequestedPermission());
        // ya en Teléfonos, girar la pantalla no trae de vuelta las pestañas de Farmacias
        c.get().displayView(c.get().getString(R.string.Telefonos_item));
        // recreate() builds a new activity instance, as a screen rotation would.
        c.recreate();
        lista(c.get(), R.id.listView_TraTel, 3);
        // The new instance's shadow has recorded no permission request, so Farmacias did not come
        // back.
        assertNull(shadowOf(c.get()).getLastRequestedPermission());
    }

    @Test
    public void farmaciasTodasConDistancia() {
        // Both permissions are granted before the screen opens, so no request is made and
        // distances show at once.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ubicacion();
        // como al arrancar, Splash ya trajo las farmacias
        Global.ConnectDB(ctx);
        // The sync of the FARMACIAS table should report 1.
        assertEquals(1, (int) new Sincro().actualizar(ctx, "FARMACIAS", Global.FECHASINCRO_DEFAULT));
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b9);
        // The full list holds five pharmacies, Bosques first.
        ListView todas = lista(ap, R.id.listView_Simple, 5);
        ListAdapter a = todas.getAdapter();
        assertEquals("Farmacia Bosques", textos(a.getView(0, null, todas), R.id.single_post_tv_Tit));
        View zeballos = a.getView(3, null, todas);
        // textos with two ids gives the distance and the address text separated by "|"; the
        // address ends with the phone number.
        assertEquals("2.6k|Calle 1208 N° 455\r\nZeballos\r\n4237-3030 ", textos(zeballos, R.id.single_post_tv_Dist, R.id.single_post_tv_Dir));
        // una fila sin ubicacion que reusa la vista de otra no muestra distancia
        View bosques = a.getView(0, zeballos, todas);
        // Passing the Zeballos view as convertView checks that the adapter hides the distance and
        // icon again instead of keeping them from the reused view.
        assertEquals(View.GONE, bosques.findViewById(R.id.single_post_tv_Dist).getVisibility());
        assertEquals(View.GONE, bosques.findViewById(R.id.iconoPosicion).getVisibility());

        ListView turno = lista(ap, R.id.listView_TurFarmacias, 3);
        View central = turno.getAdapter().getView(1, null, turno);
        assertEquals("0.1k", textos(central, R.id.single_post_tv_Dist));
        // The same reuse check on the on-duty list: Bosques rebuilt over Central's view hides the
        // distance Central had shown.
        assertEquals(View.GONE, turno.getAdapter().getView(0, central, turno).findViewById(R.id.single_post_tv_Dist).getVisibility());

        // Tapping a row in the full list also opens the map intent with that pharmacy's
        // coordinates.
        assertEquals("-58.2598", tocar(ap, todas, R.id.single_post_tv_Tit, "Farmacia Zeballos").getStringExtra("lng"));
    }

    @Test
    public void farmaciasMapaConLasDeTurno() throws Exception {
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b9);
        lista(ap, R.id.listView_TurFarmacias, 3);
        ((ViewPager) ap.findViewById(R.id.vp_tabs)).setCurrentItem(2);
        // The deTurno notice has to be shown before the map is read.
        esperar(() -> ap.findViewById(R.id.deTurno) != null && ap.findViewById(R.id.deTurno).isShown());
        GoogleMap m = mapa(ap, MapaFarmacias.class);
        assertEquals(1, m.getPolylines().size());
        List<String> deTurno = new ArrayList<>(), otras = new ArrayList<>();
        for (Marker k : m.getMarkers()) {
            (k.getIcon().getResourceId() == R.drawable.ic_map_farmacia_turno ? deTurno : otras).add(k.getTitle());
        }
        assertEquals(List.of("Farmacia Central", "Farmacia Zeballos"), deTurno);
        assertEquals(List.of("Farmacia del Pueblo", "Farmacia La Capilla"), otras);

        // fuera de Farmacias el aviso no queda a la vista
        ap.displayView(ap.getString(R.string.Inicio_item));
        // The notice may be gone from the hierarchy or only hidden; either case passes.
        assertFalse(ap.findViewById(R.id.deTurno) != null && ap.findViewById(R.id.deTurno).isShown());
    }
}
