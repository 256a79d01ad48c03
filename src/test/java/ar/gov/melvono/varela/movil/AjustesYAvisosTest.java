/*
 * Robolectric tests, built on Prueba's arrancar, menu, esperar, conexion, pedir and ctx, covering
 * four features: the suggestions form, the start-screen setting, the survey dialog and push
 * notices. Settings are checked by reading PARAMETROS back through parametro. Notices are checked
 * by feeding messages straight into MyFirebaseMessagingService and inspecting what it posts. Steps
 * that depend on background work wait with esperar before asserting on toasts or started
 * activities.
 */
package ar.gov.melvono.varela.movil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AjustesYAvisosTest extends Prueba {

    /**
     * Returns the stored value of one PARAMETROS entry, or null when that name has no row.
     */
    private static String parametro(String nombre) {
        Cursor c = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = ?", new String[]{nombre});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    @Test
    public void sugerenciaRechazadaYGuardada() {
        ActividadPrincipal ap = arrancar();
        menu(ap, R.id.nav_sugerencias);
        assertEquals("Sugerencias", ap.getTitle().toString());
        EditText nombre = ap.findViewById(R.id.sug_nombre), email = ap.findViewById(R.id.sug_email);
        EditText tel = ap.findViewById(R.id.sug_tel), texto = ap.findViewById(R.id.sug_descripcion);
        nombre.setText("Ana Pérez");
        email.setText("ana@correo");
        tel.setText("4255-0000");
        texto.setText("Más luces en la plaza");
        // The first send uses an incomplete email address and expects an error on that field. The
        // second send fixes the email but empties the text, and expects the error there instead.
        ap.findViewById(R.id.sug_btnEnvio).performClick();
        assertNotNull(email.getError());
        email.setText("ana@correo.com");
        texto.setText("");
        ap.findViewById(R.id.sug_btnEnvio).performClick();
        assertNotNull(texto.getError());
        texto.setText("Más luces en la plaza");
        ap.findViewById(R.id.sug_btnEnvio).performClick();
        // After a valid send, the test waits for the thank-you toast. The emptied name field shows
        // that the form was reset.
        esperar(() -> "Gracias por colaborar!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", nombre.getText().toString());

        // Registrado: sus datos llenos y bloqueados.
        Global.db.execSQL("INSERT INTO REGISTRO(id_registro, regnombre, regapellido, regemail, regtelmovil, regtelfijo, regfoto)"
                + " VALUES(7, 'Juan', 'Gómez', 'juan@correo.com', '1155', '', 'n')");
        // Moving to Ajustes and back rebuilds the suggestions screen, so it loads again with the
        // REGISTRO row just inserted.
        menu(ap, R.id.nav_ajustes);
        menu(ap, R.id.nav_sugerencias);
        EditText nombreReg = ap.findViewById(R.id.sug_nombre);
        assertEquals("Juan Gómez", nombreReg.getText().toString());
        assertEquals("1155", ((EditText) ap.findViewById(R.id.sug_tel)).getText().toString());
        assertFalse(nombreReg.isEnabled());
    }

    @Test
    public void inicioElegidoEnAjustesAbreSuPantalla() {
        conexion(false);
        ActividadPrincipal ap = arrancar();
        menu(ap, R.id.nav_ajustes);
        Spinner inicio = ap.findViewById(R.id.UsuarioInicia);
        // Noticias, Reclamos, Tramites: se guardan como se ven y abren su titulo del menu.
        for (int i : new int[]{1, 2, 8}) {
            String elegido = (String) inicio.getItemAtPosition(i);
            inicio.setSelection(i);
            // Runs the spinner's posted selection callback, so the choice is saved before
            // parametro reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(elegido, parametro("INICIAREN"));
            // Resetting the in-memory value leaves only the stored parameter to decide which
            // screen the next start opens. That screen's FragActual is the chosen text in upper
            // case.
            Global.INICIAREN = "Inicio";
            arrancar();
            assertEquals(elegido.toUpperCase(), Global.FragActual);
        }
    }

    /**
     * Lets pending main-thread work run, then counts the EncuestaDialogFra fragments that are
     * attached.
     */
    private static long encuestas(ActividadPrincipal ap) {
        shadowOf(Looper.getMainLooper()).idle();
        return ap.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EncuestaDialogFra).count();
    }

    @Test
    public void encuestaOfrecidaVotadaYNoOfrecidaOtraVez() throws Exception {
        ActividadPrincipal ap = arrancar();
        // Exactly one survey is offered at the first start.
        assertEquals(1, encuestas(ap));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Encuesta de servicios municipales", ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((RadioButton) dialogo.findViewById(2)).setChecked(true);
        ((RadioButton) dialogo.findViewById(6)).setChecked(true);
        // Ids 2 and 6 are item ids, because the dialog uses them as option view ids. Pressing
        // Votar sends both, and the test waits for the success toast.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "Gracias por participar!".equals(ShadowToast.getTextOfLatestToast()));
        // After the vote, the server's ENCUESTAS sync list no longer includes this survey.
        assertFalse(pedir("sitio/android/sincro.php", "tipo=sincro&dat=ENCUESTAS&k=" + Global.SEGURIDAD + "&fec=&idreg=0")
                .contains("Encuesta de servicios"));
        // A fresh activity offers no survey, since the vote was recorded locally.
        assertEquals(0, encuestas(Robolectric.buildActivity(ActividadPrincipal.class).setup().get()));
    }

    /**
     * Builds the data map of a push message: title, text, the screen to open and, when given, a
     * notification id.
     */
    private static Map<String, String> aviso(String inicio, String id) {
        Map<String, String> datos = new HashMap<>();
        datos.put("titulo", "Varela");
        datos.put("message", "Aviso " + inicio);
        datos.put("inicio", inicio);
        if (id != null) datos.put("idnotif", id);
        return datos;
    }

    /** Entrega el aviso al servicio como lo haria el servicio de push; devuelve la notificacion o null. */
    private Notification avisar(String inicio, String id) {
        // Earlier notifications are cancelled first, so the list afterwards holds only what this
        // one message produced.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("fcm", aviso(inicio, id)));
        List<Notification> n = shadowOf(nm).getAllNotifications();
        return n.isEmpty() ? null : n.get(0);
    }

    private static ActividadPrincipal tocar(Notification n) {
        // The notice's pending intent must target ActividadPrincipal. A fresh activity is then
        // started with that same intent.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActividadPrincipal.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ActividadPrincipal.class, i).setup().get();
    }

    @Test
    public void avisosAbrenSuPantallaYSeSilencianEnAjustes() {
        // Con la app cerrada: el toque abre la pantalla que nombra inicio.
        assertEquals("Inicio", tocar(avisar("", null)).getTitle().toString());
        // The activity kept in ap is started offline and later used for the Ajustes part. The
        // connection is turned back on for the notices that follow.
        conexion(false);
        ActividadPrincipal ap = arrancar();
        conexion(true);
        assertEquals("TASAS", tocar(avisar("TASAS", null)).getTitle().toString());
        // La noticia avisada llega con la sincronizacion de la lista y se abre.
        ActividadPrincipal conNoticia = tocar(avisar("NOTICIAS", "2"));
        assertEquals("NOTICIAS", conNoticia.getTitle().toString());
        // The detail screen opens only after the list sync brings news item 2, so the test waits
        // for a started activity.
        esperar(() -> shadowOf(conNoticia).peekNextStartedActivity() != null);
        Intent detalle = shadowOf(conNoticia).getNextStartedActivity();
        assertEquals("DetalleNoticia", detalle.getStringExtra("frag"));
        assertEquals("2", detalle.getStringExtra("id"));

        // Cada interruptor de Ajustes silencia solo su tipo de aviso: los demas, noticias, nueva version.
        menu(ap, R.id.nav_ajustes);
        int[] interruptores = {R.id.swNot1, R.id.swNot2, R.id.swNot3};
        String[] tipos = {"CLIMA", "Noticias", "NuevaVersion"};
        // For switch i, a notice of type j must be posted exactly when j differs from i. Each
        // switch is turned back on before the next one, so only one is ever off.
        for (int i = 0; i < 3; i++) {
            Switch sw = ap.findViewById(interruptores[i]);
            sw.setChecked(false);
            assertEquals("n", parametro("NOTIF" + (i + 1)));
            for (int j = 0; j < 3; j++) assertEquals(tipos[j], i != j, avisar(tipos[j], "3") != null);
            sw.setChecked(true);
        }
    }
}
