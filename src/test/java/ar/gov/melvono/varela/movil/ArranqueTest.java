package ar.gov.melvono.varela.movil;

import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArranqueTest extends Prueba {

    private int contar(String tabla) {
        Cursor c = Global.db.rawQuery("SELECT count(*) FROM " + tabla, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void splashSincronizaYAbreInicio() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        ShadowActivity sombra = shadowOf(splash.get());
        esperar(() -> splash.get().isFinishing());
        Intent siguiente = sombra.getNextStartedActivity();
        assertEquals(ActividadPrincipal.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(contar("NOTICIAS") > 0);
        assertTrue(contar("FARMACIAS") > 0);
        assertTrue(contar("TELEFONOS") > 0);

        ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class, siguiente).setup().get();
        assertEquals("Inicio", ap.getTitle().toString());
        assertEquals(View.VISIBLE, ap.findViewById(R.id.LL_2018).getVisibility());
        NavigationView nav = ap.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_ingresar).isVisible());
    }

    @Test
    public void sinConexionAbreIgualALosDosSegundos() {
        conexion(false);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.get().isFinishing());
        assertEquals(0, contar("NOTICIAS"));
    }
}
