/*
 * Static state and helpers used from every screen, with no instances. ConnectDB creates the SQLite
 * helper and opens the shared db handle; OpenDB reopens from that same helper, so ConnectDB must
 * run first. The date helpers parse and print through the one synchronized SDF and accept
 * date-only strings by padding them to midnight. The server addresses are built from SERVIDOR when
 * the class loads. The other methods cover connectivity, permissions, location, distances, menu
 * routing and the main activity's panels.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.maps.model.LatLng;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Values and helpers shared by every screen: the database, the sync dates, the server addresses,
 * the registered user, the settings and the main activity's panels.
 */
public class Global {

    // Base de datos
    public static SQLiteDatabase db;
    /**
     * Kept so that OpenDB can ask the same helper for a writable database again.
     */
    private static SQLmanager sqlManager;

    // Fechas: "yyyy-MM-dd HH:mm:ss", el mismo formato en SDF, SINCRO y FECHASINCRO_DEFAULT.
    // Las tareas en segundo plano usan SDF a la vez que las pantallas: formatea y lee de a uno.
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
        // SimpleDateFormat keeps one internal Calendar while working, so concurrent calls can mix
        // fields. The public format(Date) and parse(String) overloads route through these two
        // methods, which locks them as well.
        @Override
        public synchronized StringBuffer format(Date fecha, StringBuffer texto, FieldPosition pos) {
            return super.format(fecha, texto, pos);
        }

        @Override
        public synchronized Date parse(String texto, ParsePosition pos) {
            return super.parse(texto, pos);
        }
    };
    /**
     * Uses the same pattern as SDF, so leerFecha and diferenciaFechas can read it.
     */
    public static String FECHASINCRO_DEFAULT = "1971-08-25 22:30:00";

    // Periodos de sincronizacion (horas, BARRIOS en dias)
    public static int PERIODO_SINCRO_NOTICIAS = 2;
    public static int PERIODO_SINCRO_FARMACIAS = 12;
    public static int PERIODO_SINCRO_CULTURA = 24;
    public static int PERIODO_SINCRO_TELEFONOS = 168;
    public static int PERIODO_SINCRO_TRANSPORTE = 168;
    public static int PERIODO_SINCRO_TRAMITES = 168;
    public static int PERIODO_SINCRO_CLIMAVARELA = 3;
    public static int PERIODO_SINCRO_RECESTADO = 6;
    public static int PERIODO_SINCRO_BARRIOS = 30;

    // Servidor: la propiedad del sistema varela.servidor lo apunta a otra maquina
    public static String SERVIDOR = System.getProperty("varela.servidor", "http://127.0.0.1:8080/");
    /**
     * These addresses are concatenated once, at class load. Assigning SERVIDOR later leaves them
     * pointing at the earlier server.
     */
    public static String URLSINCRO = SERVIDOR + "sitio/android/sincro.php";
    public static String URLSUBIRIMAGEN = SERVIDOR + "sitio/android/subirimagen.php";
    public static String URLIMGWEBPERFIL = SERVIDOR + "sitio/imagenes/perfil/";
    public static String URLTASAS = SERVIDOR + "sitio/android/tasas.php";
    public static String URLTASASIMPRIMIR = SERVIDOR + "sitio/android/imprimirtasa.php";
    public static String WEB_SERVER_URL = SERVIDOR + "sitio/android/fcm.php";
    /**
     * Sent as the k parameter of server requests, for example in the survey vote.
     */
    public static String SEGURIDAD = "VarelaMovil2018";
    public static String TAG = "VarelaMovil";

    public static int VERSIONCODE = 0;
    public static boolean NUEVAVERSION_DIALOG = false;
    public static boolean NUEVAVERSION = false;

    // Usuario registrado y ajustes
    public static Integer IDREG = 0;
    public static String NOMBRE = "";
    public static String APELLIDO = "";
    public static String FOTOPERFIL = "";
    public static boolean ADMIN = false;
    public static boolean ENCUESTA_ACTIVA = false;
    public static String INICIAREN = "Inicio";
    public static boolean NOTIF1 = true;
    public static boolean NOTIF2 = true;
    public static boolean NOTIF3 = true;
    public static int SKIN_INICIO = 2018;

    // Notificaciones push
    public static String PAR_FCM_INICIO = "";
    public static String PAR_FCM_ID = "";
    public static boolean PAR_FCM_NOTICIA = false;
    public static boolean PAR_FCM_REGISTRO_SERVICIO = false;

    // Pantalla actual y paneles de ActividadPrincipal
    public static String FragActual = "";
    public static Toolbar toolbar;
    public static android.support.v7.app.ActionBar ActionBar;
    public static RelativeLayout contenido_inicio, contenido_principal, contenido_principal2;
    public static View globalView;

    // Mapas
    public static double LatDefault = -34.8097;
    public static double LngDefault = -58.2765;
    public static int ZoomMapaFijo = 15;
    public static String TamMapaFijo = "600x300";

    // Carpetas
    private static String dirApp = Environment.getExternalStorageDirectory() + "/FVmovil/";
    /**
     * Every folder sits under the external storage root. dirTemp, unlike the others, has no
     * trailing slash.
     */
    public static String dirPantallas = dirApp + "Pantallas/";
    public static String dirPerfil = dirApp + "Perfil/";
    public static String dirReclamos = dirApp + "Reclamos/";
    public static String dirTemp = dirApp + "Temp";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
     */
    private static final String[] DIAS = {"Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * Uses the application context so the helper does not hold an activity. This must run before
     * OpenDB, which relies on sqlManager being set here.
     */
    public static void ConnectDB(Context context) {
        sqlManager = new SQLmanager(context.getApplicationContext(), null);
        db = sqlManager.getWritableDatabase();
    }

    public static void OpenDB() {
        db = sqlManager.getWritableDatabase();
    }

    /**
     * Stamps tabla with the current time in SDF format. INSERT OR REPLACE overwrites a conflicting
     * row instead of failing. Nothing happens while the database is not open.
     */
    public static void actualizarSINCRO(String tabla) {
        if (db != null) {
            db.execSQL("INSERT OR REPLACE INTO SINCRO(tabla, fecha_sincro) VALUES(?, ?)",
                    new Object[]{tabla, SDF.format(new Date())});
        }
    }

    /**
     * A yyyy-MM-dd value of ten characters or fewer gets " 00:00:00" appended, so SDF's full
     * pattern can parse it.
     */
    private static Date leerFecha(String fecha) throws ParseException {
        if (fecha.length() <= 10) fecha = fecha + " 00:00:00";
        return SDF.parse(fecha);
    }

    /**
     * Horas o dias enteros entre dos fechas con el formato de SDF.
     */
    public static String diferenciaFechas(String desde, String hasta, String unidad) {
        try {
            // Whole hours, truncated toward zero; 47 hours gives "47", or "1" with unidad "dias".
            // If hasta is earlier than desde, the result is negative.
            long ms = leerFecha(hasta).getTime() - leerFecha(desde).getTime();
            long horas = ms / (1000L * 60 * 60);
            return String.valueOf(unidad.equals("dias") ? horas / 24 : horas);
        } catch (ParseException e) {
            // If either date cannot be parsed, the result is "0" rather than an error.
            return "0";
        }
    }

    /**
     * Suma dias a una fecha yyyy-MM-dd.
     */
    public static String cambiarDia(String fecha, int dias) {
        // Calendar.add rolls over months and years, so adding 1 to the last day of a month gives
        // the first day of the next, and negative dias go back. An unparsable fecha is returned
        // unchanged.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(f.parse(fecha));
        } catch (ParseException e) {
            return fecha;
        }
        cal.add(Calendar.DAY_OF_MONTH, dias);
        return f.format(cal.getTime());
    }

    /**
     * Texto de la antiguedad de una fecha: "Hace 5 minutos", "Hace 2 días".
     */
    public static String getHace(String fecha) {
        long seg;
        try {
            // A null fecha fails in leerFecha, and the catch returns it unchanged, i.e. null. A
            // future date gives negative seconds and falls into "Hace instantes".
            seg = (System.currentTimeMillis() - leerFecha(fecha).getTime()) / 1000;
        } catch (ParseException | NullPointerException e) {
            return fecha;
        }
        if (seg < 60) return "Hace instantes";
        // Whole minutes, hours, days, 30-day months and 365-day years.
        long[] valores = {seg / 60, seg / 3600, seg / 86400, seg / (86400 * 30), seg / (86400 * 365)};
        String[] unidades = {"minuto", "hora", "día", "mes", "año"};
        int i = 0;
        while (i < 4 && valores[i + 1] > 0) i++;
        String unidad = unidades[i];
        // "mes" takes "es" to make "meses", and the other units take "s". A count of exactly 1
        // stays singular.
        if (valores[i] > 1) unidad += i == 3 ? "es" : "s";
        return "Hace " + valores[i] + " " + unidad;
    }

    public static String dameDiaSemana(String fecha, boolean corto) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(leerFecha(fecha));
        } catch (ParseException e) {
            return "";
        }
        String dia = DIAS[cal.get(Calendar.DAY_OF_WEEK) - 1];
        // corto keeps the first three letters, for example "Mié".
        return corto ? dia.substring(0, 3) : dia;
    }

    public static String getTextoMesLargo(int mes) {
        // mes runs from 1 to 12, because the array is 0-based.
        return MESES[mes - 1];
    }

    public static String pad(int valor, int ancho) {
        // Builds a pattern such as "%05d", so pad(42, 5) gives "00042". A value wider than ancho
        // is not cut.
        return String.format(Locale.US, "%0" + ancho + "d", valor);
    }

    /**
     * Cambia el orden de dia, mes y año de una fecha. Por omision de dd/mm/yyyy a yyyy-mm-dd
     * (en estos patrones mm es el mes).
     */
    public static String formatLinealDate(String fecha, String desde, String hacia) {
        if (desde == null) desde = "dd/mm/yyyy";
        if (hacia == null) hacia = "yyyy-mm-dd";
        String resultado = hacia;
        for (String parte : new String[]{"dd", "mm", "yyyy"}) {
            int i = desde.indexOf(parte);
            // Each part is copied from its position in desde into its place in hacia. fecha must
            // follow desde's layout exactly. With the defaults, characters 0-1, 3-4 and 6-9 become
            // day, month and year in yyyy-mm-dd order.
            resultado = resultado.replace(parte, fecha.substring(i, i + parte.length()));
        }
        return resultado;
    }

    public static String mensajeResSincro(Context context, Integer resultado) {
        // Maps a sync result code to its message. Codes outside 0 to 6 give "", and a null
        // resultado fails when it is unboxed for the switch.
        switch (resultado) {
            case 0: return "No se obtuvieron datos del servidor";
            case 1: return "Datos actualizados";
            case 2: return "Sin conexión a Internet";
            case 3: return "No hay novedades";
            case 4: return "Error al grabar los datos";
            case 5: return "Error en los datos recibidos";
            case 6: return "Conexión lenta, intente más tarde";
            default: return "";
        }
    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Unlike Conexion.isConnectedFast, any connected network counts here, whatever its speed.
        return info != null && info.isConnected();
    }

    /**
     * Muestra el panel de los fragments y oculta el de Inicio.
     */
    public static void verFrame() {
        // The null checks let this run before the main activity has assigned its panels.
        if (contenido_inicio != null) contenido_inicio.setVisibility(View.GONE);
        if (contenido_principal != null) contenido_principal.setVisibility(View.VISIBLE);
    }

    /**
     * Pantalla de cada titulo del menu lateral; null para los titulos sin pantalla.
     */
    public static Fragment itemSeleccionado(String titulo) {
        // Matching is exact and case-sensitive. RECLAMOS, CLIMA and FARMACIAS all get a new
        // TabsFra.
        switch (titulo) {
            case "Ingresar": return new RegistroIngresoFra();
            case "Mi Perfil": return new Registro();
            case "NOTICIAS": return new ListaNoticias();
            case "RECLAMOS":
            case "CLIMA":
            case "FARMACIAS": return new TabsFra();
            case "TASAS": return new TasasFra();
            case "TELEFONOS": return new ListaTelefonos();
            case "TRANSPORTE": return new ListaTransporte();
            case "TRAMITES": return new ListaCatTramites();
            case "ESTACION CULTURAL": return new ListaCultura();
            case "Sugerencias": return new SugerenciasFra();
            case "Ajustes": return new Ajustes();
            default: return null;
        }
    }

    public static boolean mePermitenGrabar(Activity activity) {
        return permiso(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean mePermitenLeer(Activity activity) {
        return permiso(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the system
     * request with code 1 and returns false, so the caller has to act again after the user
     * answers.
     */
    private static boolean permiso(Activity activity, String permiso) {
        if (ContextCompat.checkSelfPermission(activity, permiso) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permiso}, 1);
        return false;
    }

    /**
     * Ultima posicion conocida del dispositivo, o null.
     */
    public static Location getLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first, then the network provider, and the first non-null last-known fix
            // wins. A missing location permission ends the search and returns null.
            for (String proveedor : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location loc = lm.getLastKnownLocation(proveedor);
                if (loc != null) return loc;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Distancia entre dos puntos: "K" kilometros, "N" millas nauticas, otra millas.
     */
    public static double calculateDistance(String lat1, String lng1, String lat2, String lng2, String unidad) {
        // Haversine formula on a sphere of radius 6371 km, with decimal-degree strings as input. A
        // non-numeric string throws NumberFormatException.
        double la1 = Math.toRadians(Double.parseDouble(lat1)), la2 = Math.toRadians(Double.parseDouble(lat2));
        double dLat = la2 - la1;
        double dLng = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        if (unidad.equals("K")) return km;
        // Kilometres are divided by 1.852 for nautical miles and by 1.609344 for statute miles.
        // Any unit other than "K" or "N" gives statute miles.
        return unidad.equals("N") ? km / 1.852 : km / 1.609344;
    }

    public static Integer obtenerPosicion(List<Integer> lista, Integer id) {
        // Returns -1 when id is absent. Elements are compared with equals, not by reference.
        return lista.indexOf(id);
    }

    public static String getUrlImgPath(String modulo, int id, String nombre, String tam) {
        return SERVIDOR + "sitio/android/imagen.php?mod=" + modulo + "&id=" + id + "&nom=" + nombre + "&tam=" + tam;
    }

    /**
     * Limite del partido, para dibujarlo en los mapas.
     */
    public static List<LatLng> varelaPoints() {
        // The first point is repeated at the end so the outline closes on itself.
        return Arrays.asList(
                new LatLng(-34.7450, -58.2950), new LatLng(-34.7560, -58.2330),
                new LatLng(-34.7880, -58.1960), new LatLng(-34.8420, -58.1800),
                new LatLng(-34.8850, -58.2280), new LatLng(-34.8790, -58.3050),
                new LatLng(-34.8260, -58.3380), new LatLng(-34.7700, -58.3250),
                new LatLng(-34.7450, -58.2950));
    }
}
