package ar.gov.melvono.varela.movil;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base de las pruebas: arranca una vez por corrida el servidor de stubs/servidor en un puerto libre
 * de esta maquina, apunta Global.SERVIDOR a el, y deja Global como al abrir la app, con wifi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    static {
        if (System.getProperty("varela.servidor") == null) {
            try {
                int puerto;
                try (ServerSocket s = new ServerSocket(0)) {
                    puerto = s.getLocalPort();
                }
                File base = File.createTempFile("servidor", ".sqlite");
                base.delete();
                base.deleteOnExit();
                final Process p = new ProcessBuilder("python3", "stubs/servidor/servidor.py",
                        "--port", String.valueOf(puerto), "--db", base.getPath())
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                final BufferedReader salida = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                salida.readLine();
                // Lo que el servidor imprime despues (enlaces de activacion y de clave) va a un archivo
                final File avisos = File.createTempFile("servidor", ".txt");
                avisos.deleteOnExit();
                System.setProperty("varela.avisos", avisos.getPath());
                Thread copia = new Thread(() -> {
                    try (PrintStream a = new PrintStream(new FileOutputStream(avisos), true, "UTF-8")) {
                        for (String l; (l = salida.readLine()) != null; ) a.println(l);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
                copia.setDaemon(true);
                copia.start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                System.setProperty("varela.servidor", "http://127.0.0.1:" + puerto + "/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected Context ctx;

    @Before
    public void reiniciarGlobal() {
        ctx = RuntimeEnvironment.getApplication();
        Global.db = null;
        Global.IDREG = 0;
        Global.NOMBRE = Global.APELLIDO = Global.FOTOPERFIL = Global.FragActual = "";
        Global.PAR_FCM_INICIO = Global.PAR_FCM_ID = "";
        Global.INICIAREN = "Inicio";
        Global.SKIN_INICIO = 2018;
        Global.ADMIN = Global.ENCUESTA_ACTIVA = Global.PAR_FCM_NOTICIA = false;
        Global.NUEVAVERSION = Global.NUEVAVERSION_DIALOG = Global.PAR_FCM_REGISTRO_SERVICIO = false;
        Global.NOTIF1 = Global.NOTIF2 = Global.NOTIF3 = true;
        Global.contenido_inicio = Global.contenido_principal = Global.contenido_principal2 = null;
        conexion(true);
    }

    /** Wifi conectada, o ninguna red. */
    protected void conexion(boolean hay) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(hay ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Corre el hilo principal hasta que se cumple la condicion (tareas en segundo plano incluidas). */
    protected void esperar(Callable<Boolean> condicion) {
        long fin = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condicion.call()) return;
                if (System.currentTimeMillis() > fin) fail("no se cumplio a tiempo");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Splash (con o sin conexion) hasta la actividad principal que abre. */
    protected ActividadPrincipal arrancar() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        esperar(splash::isFinishing);
        return Robolectric.buildActivity(ActividadPrincipal.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /**
     * Deslizar para actualizar: llama al oyente del SwipeRefreshLayout (en Robolectric el gesto no
     * termina la animacion que lo avisa).
     */
    protected static void deslizar(View contenedor) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(contenedor)).onRefresh();
    }

    /** Toca un titulo del menu lateral. */
    protected static void menu(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Un pedido al servidor de prueba, como lo haria el personal del municipio. */
    protected static String pedir(String ruta, String cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Global.SERVIDOR + ruta).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder s = new StringBuilder();
            for (String l; (l = r.readLine()) != null; ) s.append(l).append('\n');
            return s.toString();
        }
    }

    /** El ultimo enlace que el servidor imprimio con ese aviso ("activar cuenta", "nueva clave") para el email, o null. */
    protected static String enlace(String aviso, String email) throws IOException {
        String url = null;
        for (String l : Files.readAllLines(Paths.get(System.getProperty("varela.avisos")), StandardCharsets.UTF_8)) {
            if (l.startsWith(aviso + " " + email + ": ")) url = l.substring(aviso.length() + email.length() + 3);
        }
        return url;
    }
}
