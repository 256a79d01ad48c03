/*
 * Robolectric tests of startup: Splash syncing and handing over to ActividadPrincipal, the
 * one-time new-version notice, sharing and the back-key question, the 2017 home skin, and offline
 * start. Tests read and write the static Global.db directly and use ctx, esperar and conexion from
 * the Prueba base.
 */
package ar.gov.melvono.varela.movil;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArranqueTest extends Prueba {

    private int contar(String tabla) {
        // The table name is concatenated into the SQL, so only fixed names belong here; the count
        // comes back as the single first column.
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
        // Read once Splash is finishing, so the intent it started is already recorded.
        Intent siguiente = sombra.getNextStartedActivity();
        assertEquals(ActividadPrincipal.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(contar("NOTICIAS") > 0);
        assertTrue(contar("FARMACIAS") > 0);
        assertTrue(contar("TELEFONOS") > 0);

        // Built from Splash's own intent so it gets whatever extras Splash passed.
        ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class, siguiente).setup().get();
        assertEquals("Inicio", ap.getTitle().toString());
        assertEquals(View.VISIBLE, ap.findViewById(R.id.LL_2018).getVisibility());
        NavigationView nav = ap.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_ingresar).isVisible());
    }

    private String mensaje(Dialog d) {
        // A dialog with no message view yields "", so the comparisons never hit null.
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void versionNuevaAvisaUnaVez() {
        Global.ConnectDB(ctx);
        // Stored VERSIONCODE set to '0'; the loop then expects the actualizar_version notice on
        // the first start and none on the second, so the first start must record the new value.
        Global.db.execSQL("INSERT OR REPLACE INTO PARAMETROS(parnombre, parvalor) VALUES('VERSIONCODE', '0')");
        for (int vez = 1; vez <= 2; vez++) {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            esperar(splash::isFinishing);
            // Clears dialogs from the previous pass and from Splash, so only this
            // ActividadPrincipal's notices are counted.
            ShadowDialog.reset();
            ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
            int avisos = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (mensaje(d).equals(ap.getString(R.string.actualizar_version))) avisos++;
            }
            assertEquals(vez == 1 ? 1 : 0, avisos);
            ap.finish();
        }
    }

    @Test
    public void inicioComparteYPreguntaAntesDeSalir() {
        Global.ConnectDB(ctx);
        ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        shadowOf(ap).clickMenuItem(R.id.action_settings1);
        Intent elegir = shadowOf(ap).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent compartir = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).contains(ap.getPackageName()));

        // A null event is enough here; the back key must raise the really_quit question and leave
        // the activity running.
        ap.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(ap.getString(R.string.really_quit), mensaje(ShadowDialog.getLatestDialog()));
        assertFalse(ap.isFinishing());
    }

    @Test
    public void piel2017SinCulturaYSusBotones() {
        Global.ConnectDB(ctx);
        // The static skin value is set before the activity is built, since it decides which home
        // layout is visible.
        Global.SKIN_INICIO = 2017;
        ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        assertEquals(View.VISIBLE, ap.findViewById(R.id.LL_2017).getVisibility());
        assertEquals(View.GONE, ap.findViewById(R.id.LL_2018).getVisibility());
        NavigationView nav = ap.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_cultura).isVisible());
        ap.findViewById(R.id.v2017_RL_b5).performClick();
        // Idling runs the posted fragment transaction that swaps in ListaTelefonos and sets the
        // title.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("TELEFONOS", ap.getTitle().toString());
        assertTrue(ap.getSupportFragmentManager().findFragmentById(R.id.contenido_principal) instanceof ListaTelefonos);
    }

    @Test
    public void sinConexionAbreIgualALosDosSegundos() {
        conexion(false);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Only 2 s of looper time: offline, Splash must finish on its own timer without syncing,
        // leaving NOTICIAS empty.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.get().isFinishing());
        assertEquals(0, contar("NOTICIAS"));
    }
}
