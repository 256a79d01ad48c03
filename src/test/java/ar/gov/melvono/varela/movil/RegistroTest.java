/*
 * Robolectric tests for registration, login, password reminder, profile editing and logout, run
 * against the local test server that the base class starts. Each test drives the screens with
 * clicks and text, then checks three places: the dialogs and toasts the app shows, the REGISTRO
 * table in the app's database, and what the server returns through pedir. RecursosConArroba lets
 * resource lookups by name with a leading at sign succeed. Galeria stands in for the phone's
 * MediaStore so that a picked gallery photo resolves to a real file. Accounts and photos must
 * exist on the server before a test opens the app and logs in.
 */
package ar.gov.melvono.varela.movil;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.*;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class RegistroTest extends PruebaUsuario {

    /**
     * Android acepta "@drawable/logo" en getIdentifier (lo usa Salir); Robolectric no: se quita la arroba
     * (en robolectric.properties, para todas las pruebas y el arranque).
     */
    @Implements(Resources.class)
    public static class RecursosConArroba extends ShadowResources {
        /**
         * The shadowed Resources instance, needed so the lookup below can reach its real
         * implementation.
         */
        @RealObject private Resources real;

        @Implementation
        protected int getIdentifier(String nombre, String tipo, String paquete) {
            // Only a leading at sign is dropped, so "@drawable/logo" becomes "drawable/logo". The
            // @Direct reflector calls the real method and not this shadow again, which avoids
            // endless recursion.
            return reflector(Directo.class, real).getIdentifier(nombre.replaceFirst("^@", ""), tipo, paquete);
        }

        @ForType(Resources.class)
        interface Directo {
            @Direct
            int getIdentifier(String nombre, String tipo, String paquete);
        }
    }

    /** La galeria del telefono (MediaStore): guarda la ruta (DATA) de cada foto y abre su archivo. */
    public static class Galeria extends ContentProvider {
        /**
         * Maps each URI handed out by insert to the file path stored with it. query and openFile
         * read back from this map.
         */
        private final Map<String, String> rutas = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /**
         * Every query returns a single DATA column with one row, the stored path, whatever columns
         * or selection were asked for. The row holds null for a URI that was never inserted.
         */
        @Override
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String orden) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{rutas.get(uri.toString())});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // IDs count up from the map size, so the first insert gets id 1 and the second gets id
            // 2.
            Uri nueva = ContentUris.withAppendedId(uri, rutas.size() + 1);
            rutas.put(nueva.toString(), v.getAsString(MediaStore.MediaColumns.DATA));
            return nueva;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String modo) throws java.io.FileNotFoundException {
            // Opens the real file behind the URI in the requested mode, which is how the app reads
            // the picked image's bytes.
            return ParcelFileDescriptor.open(new File(rutas.get(uri.toString())), ParcelFileDescriptor.parseMode(modo));
        }
    }

    /** El archivo, puesto en la galeria del telefono; su direccion en ella. */
    static Uri enGaleria(Activity a, File archivo) {
        // Registers the provider under the "media" authority, so the app's MediaStore calls land
        // here.
        Robolectric.setupContentProvider(Galeria.class, "media");
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, archivo.getPath());
        return a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Una foto de la galeria para el perfil, girada y recortada en circulo. */
    private static void fotoDePerfil(Activity a, String nombre) throws Exception {
        // Writes a JPEG to DCIM, then opens the profile editor and feeds the picked image back as
        // a gallery result. It then taps rotate and load, and idles so the result is applied
        // before returning.
        File archivo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + nombre);
        foto(archivo, null, null);
        a.findViewById(R.id.img_perfil).performClick();
        a.findViewById(R.id.botEditarPerf).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(enGaleria(a, archivo)));
        a.findViewById(R.id.botGirarPerf).performClick();
        a.findViewById(R.id.botLoadPicturePerf).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** La respuesta del servidor al ingreso con ese email y clave. */
    private static JSONObject enElServidor(String email, String clave) throws Exception {
        // Email and password go into the body unencoded, so callers must pass values without &, =
        // or + characters.
        return new JSONObject(pedir(SINCRO, "tipo=identificacion&k=" + Global.SEGURIDAD + "&Email=" + email + "&C=" + clave))
                .getJSONArray("res").getJSONObject(0);
    }

    /** Registrarse desde Ingresar: el formulario vacio. */
    private ActividadComun registrarse() {
        // The app requests ActividadComun when the register button is tapped, and iniciada builds
        // that activity from the requested intent.
        ActividadPrincipal ap = abrir();
        menu(ap, R.id.nav_ingresar);
        ap.findViewById(R.id.btnRegistro).performClick();
        return iniciada(ActividadComun.class);
    }

    private static String error(Activity a, int id) {
        // A field without an error yields null, which lets assertions tell "no error" apart from
        // an error message.
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Toca la vista y devuelve el dialogo que se abre despues. */
    private AlertDialog dialogo(View v) {
        // The identity of the latest dialog is compared before and after the click. This works
        // even when an older dialog exists, and esperar fails after 20 seconds if no new one
        // appears.
        Dialog antes = ShadowAlertDialog.getLatestAlertDialog();
        v.performClick();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String mensaje(View v) {
        return shadowOf(dialogo(v)).getMessage().toString();
    }

    /** Cabecera del menu y opciones visibles (Ingresar, Mi Perfil, Salir). */
    private static String menuLateral(Activity a) {
        // Builds a string such as "Ana Paz|false true true": the header name, then whether
        // Ingresar, Mi Perfil and Salir are visible.
        NavigationView nav = a.findViewById(R.id.nav_view);
        Menu m = nav.getMenu();
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.nombre_registrado)).getText() + "|" + m.findItem(R.id.nav_ingresar).isVisible()
                + " " + m.findItem(R.id.nav_perfil).isVisible() + " " + m.findItem(R.id.nav_log_out).isVisible();
    }

    @Test
    public void altaConFotoQuedaEnElServidorYLlevaAIngresar() throws Exception {
        ActividadComun ac = registrarse();
        Spinner barrio = ac.findViewById(R.id.Barrio);
        // The barrio spinner fills asynchronously, so the test waits for all 7 entries before
        // selecting one.
        esperar(() -> barrio.getCount() == 7);
        escribir(ac, R.id.Documento, "28123456");
        escribir(ac, R.id.Nombre, "Carla");
        escribir(ac, R.id.Apellido, "Sosa");
        ac.findViewById(R.id.regGenF).performClick();
        ac.findViewById(R.id.Fec_Nac).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March; the field shows "05/03/1985" and
        // the server stores 1985-03-05.
        fecha.updateDate(1985, 2, 5);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("05/03/1985", texto(ac, R.id.Fec_Nac));
        escribir(ac, R.id.Email, "carla.sosa@varela.test");
        // Spinner position 2 reaches the server as barrio 1, as the assertion below checks.
        barrio.setSelection(2);
        escribir(ac, R.id.Clave, "clave5");
        escribir(ac, R.id.ConfClave, "clave5");
        fotoDePerfil(ac, "carla.jpg");

        AlertDialog gracias = dialogo(ac.findViewById(R.id.btnEnviarRegistro));
        assertEquals("Varela app: Gracias por Registrarse", shadowOf(gracias).getTitle().toString());
        gracias.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Tapping OK on the thanks dialog must request the login screen.
        pedida(RegistroIngresoAct.class);
        // The account is activated before it is read back through identification.
        activar("carla.sosa@varela.test");
        JSONObject c = enElServidor("carla.sosa@varela.test", "clave5");
        assertEquals("Carla Sosa F 28123456 1985-03-05 1", c.get("nom") + " " + c.get("ape") + " " + c.get("gen") + " "
                + c.get("doc") + " " + c.get("fnac") + " " + c.get("barrio"));
        Bitmap perfil = BitmapFactory.decodeStream(new URL(Global.URLIMGWEBPERFIL + c.get("foto")).openStream());
        // The 800x600 source image arrives on the server as 300x300 after the profile editor
        // processes it.
        assertEquals("300x300", perfil.getWidth() + "x" + perfil.getHeight());
    }

    @Test
    public void formularioDeRegistroYRechazosDelServidor() throws Exception {
        String conPartida = ReclamosTest.vecino(34567);
        ActividadComun ac = registrarse();
        escribir(ac, R.id.Nombre, "Luis");
        ac.findViewById(R.id.btnEnviarRegistro).performClick();
        // With only the name filled in, each of these five required fields reports the
        // required-field error.
        for (int id : new int[]{R.id.Documento, R.id.Apellido, R.id.Fec_Nac, R.id.Email, R.id.Clave})
            assertEquals(ac.getString(R.string.field_required), error(ac, id));
        escribir(ac, R.id.Documento, "12345");
        escribir(ac, R.id.Apellido, "Gil");
        escribir(ac, R.id.Fec_Nac, "01/02/1990");
        escribir(ac, R.id.Email, "luis@");
        // A partida without a web code makes CodWeb required, as asserted below.
        escribir(ac, R.id.Partida, "34567");
        escribir(ac, R.id.Clave, "abc");
        escribir(ac, R.id.ConfClave, "abcd");
        ac.findViewById(R.id.btnEnviarRegistro).performClick();
        assertEquals(ac.getString(R.string.invalid_documento), error(ac, R.id.Documento));
        assertEquals(ac.getString(R.string.invalid_email), error(ac, R.id.Email));
        assertEquals(ac.getString(R.string.field_required), error(ac, R.id.CodWeb));
        assertEquals(ac.getString(R.string.invalid_password), error(ac, R.id.Clave));
        assertEquals(ac.getString(R.string.invalid_coincidencia), error(ac, R.id.ConfClave));

        escribir(ac, R.id.Documento, "30222333");
        escribir(ac, R.id.Email, conPartida);
        escribir(ac, R.id.CodWeb, "1");
        escribir(ac, R.id.NroTelMovil, "1155");
        escribir(ac, R.id.Clave, "clave9");
        escribir(ac, R.id.ConfClave, "clave9");
        View enviar = ac.findViewById(R.id.btnEnviarRegistro);
        // The server checks run in order. First the email already used by vecino's account is
        // rejected. Then, with a new email, the wrong web code "1" is rejected. Finally, with the
        // right code 7654, the partida that already has an account is rejected.
        assertEquals("Ya existe una cuenta con el email ingresado", mensaje(enviar));
        escribir(ac, R.id.Email, "luis.gil@varela.test");
        assertEquals("Partida y Código Web\nincorrectos.", mensaje(enviar));
        escribir(ac, R.id.CodWeb, "7654");
        assertEquals("Ya existe una cuenta con la \nPartida y Código Web ingresado.", mensaje(enviar));
        // None of the rejected attempts created an account for this email.
        assertEquals("noautorizado", enElServidor("luis.gil@varela.test", "clave9").get("e"));
    }

    @Test
    public void activacionRecordatorioEIngresoLlenanRegistroYElMenu() throws Exception {
        String email = "ana+varela@varela.test", clave = "cl&ve%=1";
        foto(null, "registrado", "ana.jpg");
        // The email and password contain +, @, &, % and =, so they are percent-encoded here to
        // reach the server intact.
        pedir(SINCRO, "tipo=registro&k=" + Global.SEGURIDAD + "&accion=1&Nom=Ana&Ape=Paz&fn=ana.jpg&Email=ana%2Bvarela%40varela.test"
                + "&C=cl%26ve%25%3D1");
        ActividadPrincipal ap = abrir();
        menu(ap, R.id.nav_ingresar);
        escribir(ap, R.id.Email, email);
        escribir(ap, R.id.Clave, "otraclave");
        ap.findViewById(R.id.btnIngreso).performClick();
        // A wrong password shows its error on the Clave field once the server answers.
        esperar(() -> error(ap, R.id.Clave) != null);
        assertEquals("Email o contraseña invalida!", error(ap, R.id.Clave));
        // Sin activar: ofrece mandar de nuevo el correo de activacion
        escribir(ap, R.id.Clave, clave);
        ap.findViewById(R.id.btnIngreso).performClick();
        // With the right password but an unactivated account, the app opens a dialog that offers
        // to resend the activation email.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.botDialActivarEmail) != null);
        assertTrue(mensaje(ShadowDialog.getLatestDialog().findViewById(R.id.botDialActivarEmail)).startsWith("Se ha enviado un email"));
        activar(email);
        // Recordar clave: el servidor manda el correo
        AlertDialog recordar = dialogo(ap.findViewById(R.id.txt_recordarclave));
        assertTrue(mensaje(recordar.getButton(DialogInterface.BUTTON_POSITIVE)).contains("nueva contraseña"));
        // The reminder is only confirmed once the server has printed a "nueva clave" link for this
        // email.
        esperar(() -> enlace("nueva clave", email) != null);

        // Ingresa y, antes de que pasen los 4 segundos del saludo, va a Telefonos: se queda alli
        ap.findViewById(R.id.btnIngreso).performClick();
        // The login is accepted once IDREG is set. Moving to Telefonos before the 4-second
        // greeting ends must keep the app there and not finish it.
        esperar(() -> Global.IDREG > 0);
        menu(ap, R.id.nav_telefonos);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ap.isFinishing());
        assertEquals(email + " Ana Paz", fila("SELECT regemail, regnombre, regapellido FROM REGISTRO"));
        // The account was registered with the uploaded ana.jpg, so logging in stores a local
        // profile photo.
        assertTrue(new File(Global.dirPerfil, "perfil.jpg").exists());
        assertEquals("Ana Paz|false true true", menuLateral(ap));
        NavigationView nav = ap.findViewById(R.id.nav_view);
        assertNotNull(((ImageView) nav.getHeaderView(0).findViewById(R.id.circle_image)).getDrawable());
    }

    @Test
    public void miPerfilGuardaLaEdicionEnServidorRegistroYCabecera() throws Exception {
        foto(null, "registrado", "perfil1.jpg");
        // The account is created with the already-uploaded perfil1.jpg as its photo.
        cuenta("perfil@varela.test", "clave4", "&fn=perfil1.jpg");
        ActividadPrincipal ap2 = ingresado("perfil@varela.test", "clave4");
        menu(ap2, R.id.nav_perfil);
        assertEquals("Mi Perfil Ana Paz 04/05/1980", ap2.getTitle() + " " + texto(ap2, R.id.Nombre) + " "
                + texto(ap2, R.id.Apellido) + " " + texto(ap2, R.id.Fec_Nac));
        escribir(ap2, R.id.Nombre, "Ana María");
        escribir(ap2, R.id.Apellido, "Paz Gómez");
        assertEquals("Modificación Correcta", aviso(ap2.findViewById(R.id.btnEnviarRegistro)));
        // The drawer header picks up the edited name right after saving.
        assertEquals("Ana María Paz Gómez|false true true", menuLateral(ap2));
        // Sin foto nueva queda la que tenia
        assertEquals("Ana María Paz Gómez s", fila("SELECT regnombre, regapellido, regfoto FROM REGISTRO"));
        JSONObject c = enElServidor("perfil@varela.test", "clave4");
        assertEquals("Ana María Paz Gómez perfil1.jpg", c.get("nom") + " " + c.get("ape") + " " + c.get("foto"));
        // Una foto nueva que el servidor no recibe (404): el aviso, y la modificacion va sin ella
        fotoDePerfil(ap2, "perfil2.jpg");
        // Pointing uploads at a missing script makes the photo upload fail. The finally block
        // restores the URL because reiniciarGlobal does not reset it, and later tests would
        // otherwise inherit the broken address.
        String subir = Global.URLSUBIRIMAGEN;
        Global.URLSUBIRIMAGEN = Global.SERVIDOR + "sitio/android/no.php";
        try {
            int avisos = ShadowToast.shownToastCount();
            ap2.findViewById(R.id.btnEnviarRegistro).performClick();
            // Two toasts are expected: one for the failed upload, then the modification
            // confirmation, which must be the latest.
            esperar(() -> ShadowToast.shownToastCount() == avisos + 2);
        } finally {
            Global.URLSUBIRIMAGEN = subir;
        }
        assertEquals("Modificación Correcta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salirVaciaRegistroYVuelveIngresar() throws Exception {
        cuenta("salir@varela.test", "clave6", "");
        ActividadPrincipal ap2 = ingresado("salir@varela.test", "clave6");
        // An account created without a photo stores "n" in regfoto.
        assertEquals("n", fila("SELECT regfoto FROM REGISTRO"));
        menu(ap2, R.id.nav_log_out);
        assertNull(fila("SELECT * FROM REGISTRO"));
        // After logout IDREG is 0, the header name is empty and only Ingresar is visible, giving
        // "0 |true false false".
        assertEquals("0 |true false false", Global.IDREG + " " + menuLateral(ap2));
    }
}
