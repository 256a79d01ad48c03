package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClimaTasasTest extends Prueba {

    private final String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    private ActividadPrincipal abrir() {
        Global.ConnectDB(ctx);
        return Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static int fondo(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Tira hacia abajo la lista: corre el aviso de la SwipeRefreshLayout. */
    static void deslizar(SwipeRefreshLayout s) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /** Como esperar, pero adelanta el reloj un segundo por vuelta (las esperas de 4 y 5 s). */
    private void esperarReloj(Callable<Boolean> condicion) {
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condicion.call();
        });
    }

    private void registro(int partida, int legajo, int codigoWeb) {
        Global.ConnectDB(ctx);
        Global.db.execSQL("INSERT INTO REGISTRO(id_registro, regnombre, regapellido, regpartida, reglegajo, regcodigoweb)"
                + " VALUES(?, 'Ana', 'Paz', ?, ?, ?)", new Object[]{77, partida, legajo, codigoWeb});
        Global.IDREG = 77;
    }

    @Test
    public void climaActualConElArroyoCompartirEInfo() {
        ActividadPrincipal ap = abrir();
        ap.findViewById(R.id.RL_b2).performClick();
        esperar(() -> texto(ap.getWindow().getDecorView(), R.id.act_temperatura).equals("15.4 ºC"));
        View v = ap.getWindow().getDecorView();
        assertEquals("Clima en Varela", ap.getTitle().toString());
        assertTrue(texto(v, R.id.act_fecha).startsWith(Global.dameDiaSemana(hoy, false) + " " + hoy.substring(8)));
        assertEquals(Color.parseColor("#4CAF50"), fondo(v.findViewById(R.id.LL_act_fecha)));
        assertEquals("9º", texto(v, R.id.act_tmin));
        assertEquals("19º", texto(v, R.id.act_tmax));
        assertEquals("14.8 ºC", texto(v, R.id.act_senstermica));
        assertEquals("12.5 km/h Noreste", texto(v, R.id.act_viento));
        assertEquals("0 mm", texto(v, R.id.act_lluvia));
        assertEquals("1016.2 hPa", texto(v, R.id.act_presion));
        assertEquals("62 %", texto(v, R.id.act_humedad));
        assertEquals("8.1 ºC", texto(v, R.id.act_rocio));
        assertEquals(R.drawable.sol, shadowOf(((ImageView) v.findViewById(R.id.act_ico_clima)).getDrawable()).getCreatedFromResId());
        assertEquals("1.35 m.", texto(v, R.id.act_nivelarroyo));
        assertEquals("SIN RIESGO DE INUNDACIÓN", texto(v, R.id.act_riesgo));

        // compartir: una captura, una sola eleccion de app
        shadowOf(ap.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(ap).clickMenuItem(R.id.compartir_item);
        Intent elegir = shadowOf(ap).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertTrue(new File(((Uri) enviar.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertNull(shadowOf(ap).getNextStartedActivity());

        // info: los cuatro colores
        shadowOf(ap).clickMenuItem(R.id.info_item);
        Intent info = shadowOf(ap).getNextStartedActivity();
        assertEquals("ClimaVarelaInfo", info.getStringExtra("frag"));
        ActividadComun ac = Robolectric.buildActivity(ActividadComun.class, info).setup().get();
        int[] vistas = {R.id.webView_verde, R.id.webView_amarillo, R.id.webView_naranja, R.id.webView_rojo};
        int[] textos = {R.string.clima_info_verde, R.string.clima_info_amarillo, R.string.clima_info_naranja, R.string.clima_info_rojo};
        for (int i = 0; i < 4; i++) {
            String cargado = shadowOf((WebView) ac.findViewById(vistas[i])).getLastLoadData().data;
            String primera = ac.getString(textos[i]).split("\n")[0];
            assertTrue(cargado, cargado.contains(primera));
        }
    }

    @Test
    public void nivelDelArroyoPorBandasYSinConexion() throws Exception {
        Global.ConnectDB(ctx);
        assertEquals(1, (int) new Sincro().actualizar(ctx, "CLIMAVARELAACTUAL", Global.SDF.format(new Date())));
        conexion(false);
        ActividadPrincipal ap = abrir();
        ap.findViewById(R.id.RL_b2).performClick();
        View v = ap.getWindow().getDecorView();
        esperar(() -> texto(v, R.id.act_nivelarroyo).equals("1.35 m."));
        // un nivel entero se lee sin decimales: 2.0 se muestra "2 m."
        Object[][] bandas = {{"1.99", "SIN RIESGO DE INUNDACIÓN", R.color.verde1},
                {"2", "RIESGO MODERADO DE INUNDACIÓN", R.color.amarillo},
                {"3", "RIESGO MODERADO DE INUNDACIÓN", R.color.amarillo},
                {"3.01", "RIESGO CRÍTICO DE  INUNDACIÓN", R.color.rojo}};
        for (Object[] b : bandas) {
            Global.db.execSQL("UPDATE CLIMAVARELA SET nivelarroyo = ?", new Object[]{Double.valueOf((String) b[0])});
            deslizar(v.findViewById(R.id.swipeContainerClimaActual));
            esperar(() -> texto(v, R.id.act_nivelarroyo).equals(b[0] + " m."));
            assertEquals(b[1], texto(v, R.id.act_riesgo));
            assertEquals(ap.getResources().getColor((int) b[2]), fondo(v.findViewById(R.id.act_color_riesgo)));
            assertEquals("Sin conexión a Internet", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pronosticoDesdeHoyTrasSincronizar() {
        ActividadPrincipal ap = abrir();
        ap.findViewById(R.id.RL_b2).performClick();
        esperar(() -> ap.findViewById(R.id.vp_tabs) != null);
        ((ViewPager) ap.findViewById(R.id.vp_tabs)).setCurrentItem(1);
        ListView lista = ap.findViewById(R.id.listView_Clima);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        assertEquals(View.GONE, ap.findViewById(R.id.sinDatosClima).getVisibility());
        assertTrue(texto(ap.getWindow().getDecorView(), R.id.ultActClima).startsWith("Ultima actualización "));

        View fila = lista.getAdapter().getView(3, null, lista);
        String dia = Global.cambiarDia(hoy, 3);
        assertEquals(dia.substring(8) + "/" + dia.substring(5, 7), texto(fila, R.id.single_post_tv_fec));
        assertEquals(Global.dameDiaSemana(dia, true).toUpperCase() + ".", texto(fila, R.id.single_post_tv_dia));
        assertEquals("Fuerte del sector S", texto(fila, R.id.single_post_tv_vie));
        assertEquals("tormenta", texto(fila, R.id.single_post_tv_pre));
        assertEquals("11º", texto(fila, R.id.single_post_tv_tmin));
        assertEquals("16º", texto(fila, R.id.single_post_tv_tmax));
        assertEquals(Color.parseColor("#FF9800"), fondo(fila.findViewById(R.id.LL_col1)));
    }

    @Test
    public void tasasIngresaVuelveATasasYListaLosRecibos() {
        ActividadPrincipal ap = abrir();
        ap.findViewById(R.id.RL_b1).performClick();
        esperar(() -> ap.findViewById(R.id.btnIngreso) != null);
        ((EditText) ap.findViewById(R.id.Email)).setText("marta.tasas@varela.test");
        ((EditText) ap.findViewById(R.id.Clave)).setText("tasas2018");
        ap.findViewById(R.id.btnIngreso).performClick();
        esperarReloj(() -> ap.findViewById(R.id.PartidaTasas) != null);
        assertEquals("TASAS", ap.getTitle().toString());
        for (Intent i; (i = shadowOf(ap).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(ActividadPrincipal.class.getName()));
        }

        ((EditText) ap.findViewById(R.id.PartidaTasas)).setText("12345");
        ap.findViewById(R.id.btnEnviar).performClick();
        ListView lista = ap.findViewById(R.id.listViewTasas);
        esperarReloj(() -> lista.getAdapter() != null);
        ListAdapter recibos = lista.getAdapter();
        assertEquals(2, recibos.getCount());
        View fila = recibos.getView(1, null, lista);
        assertEquals("0012345002", texto(fila, R.id.tasa_recibo));
        assertEquals("Cuota 2", texto(fila, R.id.tasa_periodo));
        assertEquals("1523.40", texto(fila, R.id.tasa_importe));
        assertEquals(Global.cambiarDia(hoy, 10), texto(fila, R.id.tasa_venc1));
        assertEquals(Global.cambiarDia(hoy, 20), texto(fila, R.id.tasa_venc2));

        fila.findViewById(R.id.iconoImpresoraTasas).performClick();
        Intent imprimir = shadowOf(ap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, imprimir.getAction());
        assertEquals(Global.SERVIDOR + "sitio/android/imprimirtasa.php?type=alu&r=0012345002&p=", imprimir.getDataString());
    }

    @Test
    public void tasasPartidaVaciaDesconocidaSinConexionYSinDatos() {
        registro(99999, 0, 1234);
        ActividadPrincipal ap = abrir();
        ap.findViewById(R.id.RL_b1).performClick();
        esperar(() -> ap.findViewById(R.id.PartidaTasas) != null);
        EditText partida = ap.findViewById(R.id.PartidaTasas);
        assertEquals("99999", partida.getText().toString());
        ap.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> ap.findViewById(R.id.btnEnviar).isEnabled());
        assertEquals("No hemos podido obtener las tasas!!!\nVerifique el número de partida.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        partida.setText("");
        ap.findViewById(R.id.btnEnviar).performClick();
        assertEquals(ap.getString(R.string.field_required), partida.getError().toString());

        partida.setText("12345");
        conexion(false);
        ap.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> ap.findViewById(R.id.btnEnviar).isEnabled());
        assertEquals(ap.getString(R.string.sininternet), ShadowToast.getTextOfLatestToast());

        // con cuenta pero sin partida ni legajo
        Global.db.execSQL("UPDATE REGISTRO SET regpartida = 0, regcodigoweb = 0");
        ActividadPrincipal ap2 = abrir();
        ap2.findViewById(R.id.RL_b1).performClick();
        esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(ap2.getString(R.string.reclamoInactivo2)));
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActividadPrincipal.class.getName(), shadowOf(ap2).getNextStartedActivity().getComponent().getClassName());
    }
}
