package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Base de las pruebas de Reclamos y de Registro: cuentas en el servidor, la app abierta, el ingreso. */
public abstract class PruebaUsuario extends Prueba {

    static final String SINCRO = "sitio/android/sincro.php";

    /** Alta y activacion de una cuenta en el servidor, hechas desde otro equipo. */
    static void cuenta(String email, String clave, String extra) throws Exception {
        pedir(SINCRO, "tipo=registro&k=" + Global.SEGURIDAD + "&accion=1&Doc=30111222&Nom=Ana&Ape=Paz&Gen=F&FNac=1980-05-04&Email="
                + URLEncoder.encode(email, "UTF-8") + "&C=" + URLEncoder.encode(clave, "UTF-8") + extra);
        activar(email);
    }

    /** Abre el enlace de activacion que el servidor mando por correo. */
    static void activar(String email) throws Exception {
        String url = null;
        for (int i = 0; url == null && i < 250; i++, Thread.sleep(20)) url = enlace("activar cuenta", email);
        pedir(url.substring(Global.SERVIDOR.length()), "");
    }

    /** Una foto en el archivo, o subida al servidor (archivo null) con ese tipo y nombre. */
    static void foto(File archivo, String tipo, String nombre) throws Exception {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        if (archivo == null) {
            pedir("sitio/android/subirimagen.php", "tipo=" + tipo + "&filename=" + nombre + "&image="
                    + URLEncoder.encode(Base64.encodeToString(jpg.toByteArray(), 0), "UTF-8"));
            return;
        }
        archivo.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(archivo)) {
            jpg.writeTo(o);
        }
    }

    /** La app en Inicio, con la base abierta como la deja Splash y los permisos dados. */
    ActividadPrincipal abrir() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Global.ConnectDB(ctx);
        return Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
    }

    /** El siguiente pedido de abrir una actividad de esa clase. */
    static Intent pedida(Class<?> clase) {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i.getComponent() == null || !clase.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    static <T extends Activity> T iniciada(Class<T> clase) {
        return Robolectric.buildActivity(clase, pedida(clase)).setup().get();
    }

    static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Ingresar en la pantalla de ingreso que muestra la actividad; pasan los 4 segundos del saludo. */
    void ingresar(Activity a, String email, String clave) {
        esperar(() -> a.findViewById(R.id.btnIngreso) != null);
        escribir(a, R.id.Email, email);
        escribir(a, R.id.Clave, clave);
        a.findViewById(R.id.btnIngreso).performClick();
        esperar(() -> Global.IDREG > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** Ingresar desde el menu: la app abre de nuevo la pantalla principal. */
    ActividadPrincipal ingresado(String email, String clave) {
        ActividadPrincipal ap = abrir();
        menu(ap, R.id.nav_ingresar);
        ingresar(ap, email, clave);
        return iniciada(ActividadPrincipal.class);
    }

    /** El aviso (Toast) que aparece al tocar la vista. */
    String aviso(View v) {
        int antes = ShadowToast.shownToastCount();
        v.performClick();
        esperar(() -> ShadowToast.shownToastCount() > antes);
        return ShadowToast.getTextOfLatestToast();
    }

    /** La primera fila de la consulta a la base de la app, o null. */
    static String fila(String sql, String... args) {
        try (Cursor c = Global.db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return null;
            StringBuilder s = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) s.append(' ').append(c.getString(i));
            return s.toString();
        }
    }

    static Object campo(Object o, Class<?> clase, String nombre) throws Exception {
        Field f = clase.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(o);
    }
}
