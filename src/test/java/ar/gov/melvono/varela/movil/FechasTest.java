/*
 * Checks the Global date helpers the sync decisions use: whole-unit differences, day shifting and
 * the "Hace" wording.
 */
package ar.gov.melvono.varela.movil;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The date rules the sync decisions rest on. */
public class FechasTest extends Prueba {

    @Test
    public void diferenciaEnHorasYDiasEnteros() {
        // Differences truncate: 04:00:00 to the next day's 10:59:59 is 30 h 59 min 59 s, so "30"
        // hours and "1" day.
        assertEquals("30", Global.diferenciaFechas("2026-12-16 04:00:00", "2026-12-17 10:59:59", "horas"));
        assertEquals("1", Global.diferenciaFechas("2026-12-16 04:00:00", "2026-12-17 10:59:59", "dias"));
        String ahora = Global.SDF.format(new Date());
        // The default sync date lies far enough back to exceed 400000 hours.
        assertTrue(Integer.parseInt(Global.diferenciaFechas(Global.FECHASINCRO_DEFAULT, ahora, "horas")) > 400000);
        assertTrue(Integer.parseInt(Global.diferenciaFechas(Global.FECHASINCRO_DEFAULT, ahora, "dias")) > 1);
    }

    @Test
    public void cambiarDiaCruzaMesYAnio() {
        assertEquals("2027-01-01", Global.cambiarDia("2026-12-31", 1));
        // The shift crosses year ends and lands on 29 February in leap years.
        assertEquals("2024-02-29", Global.cambiarDia("2024-03-01", -1));
    }

    @Test
    public void haceCuentaDesdeAhora() {
        long ahora = System.currentTimeMillis();
        assertEquals("Hace instantes", Global.getHace(Global.SDF.format(new Date(ahora - 5000))));
        // One extra minute keeps the age above three full hours: 3 h 1 min reads "Hace 3 horas".
        assertEquals("Hace 3 horas", Global.getHace(Global.SDF.format(new Date(ahora - 3 * 3600000L - 60000))));
        assertEquals("Hace 1 día", Global.getHace(Global.SDF.format(new Date(ahora - 26 * 3600000L))));
    }
}
