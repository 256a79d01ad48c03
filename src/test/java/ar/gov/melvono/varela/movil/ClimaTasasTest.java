/*
 * Robolectric tests of two home sections. Weather is checked for current conditions, river-level
 * risk bands read offline from CLIMAVARELA, the seven-day forecast, screenshot sharing and the
 * colour-key info screen; rates for login, the receipt list, the print link, server failures and
 * field validation. Each test opens ActividadPrincipal through abrir, then waits for the
 * asynchronously loaded fragment views before reading them with textos and fondo. Tests that pass
 * through 4 and 5 s delays use esperarReloj to move the looper clock.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClimaTasasTest extends Prueba {

    /**
     * Today as yyyy-MM-dd, fixed when the class loads; Locale.US keeps the digits ASCII so the
     * substring offsets hold.
     */
    static final String HOY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /** ActividadPrincipal como la deja Splash, con un boton de Inicio tocado. */
    static ActividadPrincipal abrir(Context ctx, int boton) {
        // Connects first so the activity and the tests share Global.db; returns right after the
        // click, so callers wait for the section's views.
        Global.ConnectDB(ctx);
        ActividadPrincipal ap = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        ap.findViewById(boton).performClick();
        return ap;
    }

    /** Los textos de esas vistas, unidos por "|". */
    static String textos(View raiz, int... ids) {
        StringBuilder s = new StringBuilder();
        // The separator goes only between texts: ids showing "9º" and "19º" give "9º|19º". Each id
        // must name a TextView inside raiz, else the cast or the null throws.
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(((TextView) raiz.findViewById(id)).getText());
        return s.toString();
    }

    private static int fondo(View v) {
        // Only plain colour backgrounds can be read; any other drawable throws ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Como esperar, pero adelanta el reloj un segundo por vuelta (las esperas de 4 y 5 s). */
    private void esperarReloj(Callable<Boolean> condicion) {
        esperar(() -> {
            // Each check moves the looper one second ahead, so a 5 s delay passes after five
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condicion.call();
        });
    }

    @Test
    public void climaActualConElArroyoCompartirEInfo() {
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b2);
        View v = ap.getWindow().getDecorView();
        // The null check comes first because the fragment's views appear only after loading, and
        // textos would throw on a missing view.
        esperar(() -> v.findViewById(R.id.act_temperatura) != null && textos(v, R.id.act_temperatura).equals("15.4 ºC"));
        assertEquals("Clima en Varela", ap.getTitle().toString());
        // The date line starts with the weekday name and the two-digit day of month, substring(8)
        // of HOY.
        assertTrue(textos(v, R.id.act_fecha).startsWith(Global.dameDiaSemana(HOY, false) + " " + HOY.substring(8)));
        assertEquals(Color.parseColor("#4CAF50"), fondo(v.findViewById(R.id.LL_act_fecha)));
        assertEquals("9º|19º|14.8 ºC|12.5 km/h Noreste|0 mm|1016.2 hPa|62 %|8.1 ºC|1.35 m.|SIN RIESGO DE INUNDACIÓN",
                textos(v, R.id.act_tmin, R.id.act_tmax, R.id.act_senstermica, R.id.act_viento, R.id.act_lluvia,
                        R.id.act_presion, R.id.act_humedad, R.id.act_rocio, R.id.act_nivelarroyo, R.id.act_riesgo));
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.sol, shadowOf(((ImageView) v.findViewById(R.id.act_ico_clima)).getDrawable()).getCreatedFromResId());

        // compartir: una captura, una sola eleccion de app
        shadowOf(ap.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted first so the screenshot can be written before the share
        // intent starts.
        shadowOf(ap).clickMenuItem(R.id.compartir_item);
        Intent enviar = shadowOf(ap).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        // The stream's file has bytes, so the capture was written.
        assertTrue(new File(((Uri) enviar.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertNull(shadowOf(ap).getNextStartedActivity());

        // info: los cuatro colores
        shadowOf(ap).clickMenuItem(R.id.info_item);
        // Built from the intent info_item started; each pair maps a colour's WebView to the string
        // whose first line it must contain.
        ActividadComun ac = Robolectric.buildActivity(ActividadComun.class, shadowOf(ap).getNextStartedActivity()).setup().get();
        int[][] info = {{R.id.webView_verde, R.string.clima_info_verde}, {R.id.webView_amarillo, R.string.clima_info_amarillo},
                {R.id.webView_naranja, R.string.clima_info_naranja}, {R.id.webView_rojo, R.string.clima_info_rojo}};
        for (int[] p : info) {
            assertTrue(shadowOf((WebView) ac.findViewById(p[0])).getLastLoadData().data.contains(ac.getString(p[1]).split("\n")[0]));
        }
    }

    @Test
    public void nivelDelArroyoPorBandasYSinConexion() throws Exception {
        Global.ConnectDB(ctx);
        // Fills the current-weather row locally, then goes offline so every refresh below redraws
        // from that row alone.
        assertEquals(1, (int) new Sincro().actualizar(ctx, "CLIMAVARELAACTUAL", Global.SDF.format(new Date())));
        conexion(false);
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b2);
        View v = ap.getWindow().getDecorView();
        // un nivel entero se lee sin decimales: 2.0 se muestra "2 m."
        Object[][] bandas = {{"1.99", "SIN RIESGO DE INUNDACIÓN", R.color.verde1},
                {"2", "RIESGO MODERADO DE INUNDACIÓN", R.color.amarillo},
                {"3", "RIESGO MODERADO DE INUNDACIÓN", R.color.amarillo},
                {"3.01", "RIESGO CRÍTICO DE  INUNDACIÓN", R.color.rojo}};
        // Each band holds stored level, expected risk text and colour: under 2 shows no risk, 2
        // through 3 inclusive moderate, above 3 critical; the critical text has two spaces and
        // must match exactly.
        for (Object[] b : bandas) {
            esperar(() -> v.findViewById(R.id.act_nivelarroyo) != null);
            // Writes the level to every CLIMAVARELA row, then a pull-to-refresh redraws; the wait
            // on the level text confirms the redraw before the risk is read.
            Global.db.execSQL("UPDATE CLIMAVARELA SET nivelarroyo = ?", new Object[]{Double.valueOf((String) b[0])});
            deslizar(v.findViewById(R.id.swipeContainerClimaActual));
            esperar(() -> textos(v, R.id.act_nivelarroyo).equals(b[0] + " m."));
            assertEquals(b[1], textos(v, R.id.act_riesgo));
            assertEquals(ap.getResources().getColor((int) b[2]), fondo(v.findViewById(R.id.act_color_riesgo)));
            // Offline, each refresh also shows this toast.
            assertEquals("Sin conexión a Internet", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pronosticoDesdeHoyTrasSincronizar() {
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b2);
        // Page 1 of the tabs holds the forecast list, which fills after the sync.
        esperar(() -> ap.findViewById(R.id.vp_tabs) != null);
        ((ViewPager) ap.findViewById(R.id.vp_tabs)).setCurrentItem(1);
        ListView lista = ap.findViewById(R.id.listView_Clima);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        assertEquals(View.GONE, ap.findViewById(R.id.sinDatosClima).getVisibility());
        assertTrue(textos(ap.getWindow().getDecorView(), R.id.ultActClima).startsWith("Ultima actualización "));

        // Position 3 is three days after today: for 2026-12-19 the date reads "19/12", followed by
        // the short weekday in capitals and a period.
        View fila = lista.getAdapter().getView(3, null, lista);
        String dia = Global.cambiarDia(HOY, 3);
        assertEquals(dia.substring(8) + "/" + dia.substring(5, 7) + "|" + Global.dameDiaSemana(dia, true).toUpperCase()
                        + ".|Fuerte del sector S|tormenta|11º|16º",
                textos(fila, R.id.single_post_tv_fec, R.id.single_post_tv_dia, R.id.single_post_tv_vie,
                        R.id.single_post_tv_pre, R.id.single_post_tv_tmin, R.id.single_post_tv_tmax));
        // The row's first column takes the orange colour.
        assertEquals(Color.parseColor("#FF9800"), fondo(fila.findViewById(R.id.LL_col1)));
    }

    @Test
    public void tasasIngresaVuelveATasasYListaLosRecibos() {
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b1);
        esperar(() -> ap.findViewById(R.id.btnIngreso) != null);
        ((EditText) ap.findViewById(R.id.Email)).setText("marta.tasas@varela.test");
        ((EditText) ap.findViewById(R.id.Clave)).setText("tasas2018");
        ap.findViewById(R.id.btnIngreso).performClick();
        // esperarReloj because login passes through timed delays before the TASAS form appears.
        esperarReloj(() -> ap.findViewById(R.id.PartidaTasas) != null);
        assertEquals("TASAS", ap.getTitle().toString());

        ((EditText) ap.findViewById(R.id.PartidaTasas)).setText("12345");
        ap.findViewById(R.id.btnEnviar).performClick();
        ListView lista = ap.findViewById(R.id.listViewTasas);
        esperarReloj(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(1, null, lista);
        // Row 1 is the second receipt; its due dates are 10 and 20 days after today.
        assertEquals("0012345002|Cuota 2|1523.40|" + Global.cambiarDia(HOY, 10) + "|" + Global.cambiarDia(HOY, 20),
                textos(fila, R.id.tasa_recibo, R.id.tasa_periodo, R.id.tasa_importe, R.id.tasa_venc1, R.id.tasa_venc2));

        fila.findViewById(R.id.iconoImpresoraTasas).performClick();
        Intent imprimir = shadowOf(ap).getNextStartedActivity();
        // The print icon opens a view of the server's print page with the receipt number as r and
        // an empty p.
        assertEquals(Intent.ACTION_VIEW + " " + Global.SERVIDOR + "sitio/android/imprimirtasa.php?type=alu&r=0012345002&p=",
                imprimir.getAction() + " " + imprimir.getDataString());

        // el servidor responde 404, o no responde: un aviso, no los recibos del pedido anterior
        View enviar = ap.findViewById(R.id.btnEnviar);
        // The stored URLTASAS is kept in tasas and written back after the loop; each url is saved
        // to PARAMETROS before its click.
        String sql = "INSERT OR REPLACE INTO PARAMETROS(parnombre, parvalor) VALUES('URLTASAS', ?)", tasas = Global.URLTASAS;
        for (String url : new String[]{Global.SERVIDOR + "sitio/android/otra.php", "http://127.0.0.1:1/"}) {
            Global.db.execSQL(sql, new Object[]{url});
            // The last dialog before the click; assertNotSame then proves each failure showed a
            // new one, and the button coming back enabled marks the request as finished.
            AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
            enviar.performClick();
            esperarReloj(enviar::isEnabled);
            assertNotSame(antes, ShadowAlertDialog.getLatestAlertDialog());
        }
        // Restores the stored URL so the next request reaches the rate data again.
        Global.db.execSQL(sql, new Object[]{tasas});
        // una partida sin recibos: la lista mostrada sigue con los suyos
        ((EditText) ap.findViewById(R.id.PartidaTasas)).setText("99999");
        enviar.performClick();
        esperarReloj(enviar::isEnabled);
        // Checked after the button is enabled again, so the request for 99999 has finished.
        assertEquals(2, lista.getAdapter().getCount());
    }

    @Test
    public void tasasPartidaVaciaDesconocidaSinConexionYSinDatos() {
        Global.ConnectDB(ctx);
        // Registration 77 with partida 99999, chosen through IDREG, so the form opens with that
        // partida filled in.
        Global.db.execSQL("INSERT INTO REGISTRO(id_registro, regpartida, reglegajo, regcodigoweb) VALUES(77, 99999, 0, 1234)");
        Global.IDREG = 77;
        ActividadPrincipal ap = abrir(ctx, R.id.RL_b1);
        esperar(() -> ap.findViewById(R.id.PartidaTasas) != null);
        EditText partida = ap.findViewById(R.id.PartidaTasas);
        View enviar = ap.findViewById(R.id.btnEnviar);
        assertEquals("99999", partida.getText().toString());
        enviar.performClick();
        esperar(enviar::isEnabled);
        assertEquals("No hemos podido obtener las tasas!!!\nVerifique el número de partida.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An empty partida fails validation on the field at once, without a request, so no wait
        // follows the click.
        partida.setText("");
        enviar.performClick();
        assertEquals(ap.getString(R.string.field_required), partida.getError().toString());

        partida.setText("12345");
        // Offline, the click ends with the sininternet toast once the button is enabled again.
        conexion(false);
        enviar.performClick();
        esperar(enviar::isEnabled);
        assertEquals(ap.getString(R.string.sininternet), ShadowToast.getTextOfLatestToast());

        // con cuenta pero sin partida ni legajo
        Global.db.execSQL("UPDATE REGISTRO SET regpartida = 0, regcodigoweb = 0");
        // Zero partida and web code give the reclamoInactivo2 dialog on opening; its positive
        // button starts ActividadPrincipal again.
        ActividadPrincipal ap2 = abrir(ctx, R.id.RL_b1);
        esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(ap2.getString(R.string.reclamoInactivo2)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActividadPrincipal.class.getName(), shadowOf(ap2).getNextStartedActivity().getComponent().getClassName());
    }
}
