/*
 * Drives the app under Robolectric like a device: with a connected network faked, it starts
 * Splash, then loops advancing the main looper and following each activity the current one starts,
 * building it from the started intent. A deadline bounds the loop, and the optional drawer tap,
 * read from the titulo system property, happens once when ActividadPrincipal is reached. The last
 * activity's window is then walked for visible texts and drawn into a PNG.
 */
package ar.gov.melvono.varela.movil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric as the app's host. It launches Splash, lets its work and the
 * activities it starts run, optionally taps the drawer title given in -Dtitulo, then prints the
 * screen's title and visible texts and writes target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // The host's network: a wifi connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marked connected, so connectivity checks in the app see the device online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity actual = Robolectric.buildActivity(Splash.class).setup().get();
        String titulo = System.getProperty("titulo", "");
        // With no titulo property the tap counts as already done, so the drawer step never runs.
        boolean tocado = titulo.isEmpty();
        long fin = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fin) {
            // Advances the looper's clock 100 ms per turn so delayed posts run; the short real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            // getNextStartedActivity consumes the intent, so each started activity is built once
            // and becomes the one followed.
            Intent siguiente = shadowOf(actual).getNextStartedActivity();
            if (siguiente != null && siguiente.getComponent() != null) {
                actual = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                        .asSubclass(Activity.class), siguiente).setup().get();
                // Each new activity leaves at most 6 s more, never past the 30 s limit: one
                // started at 3 s moves the end to 9 s.
                fin = Math.min(fin, System.currentTimeMillis() + 6000);
            }
            if (!tocado && actual instanceof ActividadPrincipal) {
                NavigationView nav = actual.findViewById(R.id.nav_view);
                for (int j = 0; j < nav.getMenu().size(); j++) {
                    MenuItem item = nav.getMenu().getItem(j);
                    if (item.getTitle().toString().equals(titulo)) nav.getMenu().performIdentifierAction(item.getItemId(), 0);
                }
                tocado = true;
                // The tap resets the deadline to 6 s from now, even past the earlier limit.
                fin = System.currentTimeMillis() + 6000;
            }
        }
        View pantalla = actual.getWindow().getDecorView();
        System.out.println("== " + actual.getClass().getSimpleName() + ": " + actual.getTitle());
        textos(pantalla);
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        // The relative path depends on the working directory, and the target directory must
        // already exist.
        try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("== target/pantalla.png");
    }

    /**
     * Depth-first walk; isShown is false under any hidden ancestor, so a hidden subtree is skipped
     * whole, and every TextView subclass with text, buttons included, is printed.
     */
    private static void textos(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
