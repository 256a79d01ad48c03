package ar.gov.melvono.varela.movil;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReclamosTest extends PruebaUsuario {

    /** Un vecino con partida y codigo web (cada partida admite una sola cuenta por corrida del servidor). */
    static String vecino(int partida) throws Exception {
        cuenta(partida + "@varela.test", "clave1", "&Par=" + partida + "&CodWeb=7654&Tmov=1155");
        return partida + "@varela.test";
    }

    /** Un reclamo del vecino ingresado, hecho desde otro equipo; la respuesta del servidor. */
    private static JSONObject reclamoDeOtroEquipo(String dir, String foto) throws Exception {
        if (foto != null) foto(null, "reclamo", foto);
        return new JSONObject(pedir(SINCRO, "tipo=reclamos&k=" + Global.SEGURIDAD + "&accion=1&idreg=" + Global.IDREG + "&dir=" + dir
                + "&idbar=3&idmot=2&des=Bache&lat=-34.8123&lon=-58.2811&img=" + (foto != null ? "s&fn=" + foto : "n")))
                .getJSONArray("res").getJSONObject(0);
    }

    /** El reclamo numero i del vecino ingresado, como el servidor se lo da a la app. */
    private static JSONObject enElServidor(int i) throws Exception {
        return new JSONObject(pedir(SINCRO, "tipo=sincro&dat=RECLAMOS&fec=&k=" + Global.SEGURIDAD + "&idreg=" + Global.IDREG))
                .getJSONArray("datos").getJSONObject(0).getJSONArray("RECLAMOS").getJSONObject(i);
    }

    /** El municipio pasa el reclamo a "En curso". */
    private static void moverEstado(JSONObject rec) throws Exception {
        pedir("sitio/android/estado.php", "k=" + Global.SEGURIDAD + "&id=" + rec.get("id") + "&est=En+curso");
    }

    /** La lista de Mis Reclamos, cuando muestra esa cantidad. */
    private ListView misReclamos(android.app.Activity a, int cuantos) {
        ListView lista = a.findViewById(R.id.listView);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == cuantos);
        return lista;
    }

    /** Tirar hacia abajo la lista de Mis Reclamos. */
    @Test
    public void reclamoConLugarYFotoLlegaAlServidor() throws Exception {
        String email = vecino(34567);
        // La camara guarda en Pictures de la memoria externa, como en el telefono
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActividadPrincipal ap = abrir();
        menu(ap, R.id.nav_reclamos);
        // Nadie ingreso: la puerta lleva a Ingresar, y despues vuelve el formulario
        ingresar(ap, email, "clave1");
        esperar(() -> ap.findViewById(R.id.btnEnviar) != null);
        Spinner barrio = ap.findViewById(R.id.Barrio), tipo = ap.findViewById(R.id.TipoReclamo);
        esperar(() -> barrio.getCount() == 7 && tipo.getCount() == 6);
        ap.findViewById(R.id.btnEnviar).performClick();
        assertEquals(ap.getString(R.string.field_required), ((TextView) ap.findViewById(R.id.Direccion)).getError());

        barrio.setSelection(2);
        tipo.setSelection(1);
        escribir(ap, R.id.Descripcion, "Luminaria apagada");
        // El mapa: el contorno del partido; un toque pone la marca y el Geocoder da la direccion
        ap.findViewById(R.id.geo_link).performClick();
        shadowOf(getMainLooper()).idle();
        Address dir = new Address(Locale.getDefault());
        dir.setAddressLine(0, "Av. Calchaqui 1200");
        GoogleMapDialogFra dialogo = (GoogleMapDialogFra) ap.getSupportFragmentManager().findFragmentById(R.id.contenido_principal)
                .getChildFragmentManager().findFragmentByTag("");
        ShadowGeocoder geocoder = shadowOf((Geocoder) campo(dialogo, GoogleMapDialogFra.class, "geocoder"));
        geocoder.setFromLocation(Collections.singletonList(dir));
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) ap.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> mapa[0] = m);
        shadowOf(getMainLooper()).idle();
        mapa[0].getOnMapClickListener().onMapClick(new LatLng(-34.81, -58.28));
        esperar(() -> "Av. Calchaqui 1200\n".equals(ShadowToast.getTextOfLatestToast()));
        // Mi ubicacion dos veces: un solo cliente de ubicacion, que se desconecta al cerrar
        mapa[0].getOnMyLocationButtonClickListener().onMyLocationButtonClick();
        GoogleApiClient cliente = (GoogleApiClient) campo(dialogo, GoogleMapDialogFra.class, "mGoogleApiClient");
        mapa[0].getOnMyLocationButtonClickListener().onMyLocationButtonClick();
        // Otro punto, sin direccion: no lleva la del punto anterior
        geocoder.setFromLocation(Collections.emptyList());
        mapa[0].getOnMapClickListener().onMapClick(new LatLng(-34.8, -58.27));
        esperar(() -> "-34.8,-58.27".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1 1", mapa[0].getPolylines().size() + " " + mapa[0].getMarkers().size());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(" false", texto(ap, R.id.Direccion) + " " + cliente.isConnected());
        escribir(ap, R.id.Direccion, "Av. Calchaqui 1200");
        // La foto de la camara
        ap.findViewById(R.id.buttonTakePicture).performClick();
        Intent camara = shadowOf(ap).getNextStartedActivityForResult().intent;
        String nombre = ((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        foto(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FVmovil/" + nombre), null, null);
        shadowOf(ap).receiveResult(camara, android.app.Activity.RESULT_OK, null);

        ap.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> fila("SELECT * FROM RECLAMOS") != null);
        JSONObject s = enElServidor(0);
        assertEquals(s.get("id") + " " + s.get("idcall") + " Recibido Av. Calchaqui 1200 1 1 -34.8 -58.27", fila("SELECT id_reclamo,"
                + " id_callcenter, recestado, recdireccion, id_barrio, id_tiporeclamo, reclatitud, reclongitud FROM RECLAMOS"));
        assertEquals("Av. Calchaqui 1200 1 -34.8 -58.27 s", s.get("dir") + " " + s.get("idbar") + " " + s.get("lat") + " "
                + s.get("lng") + " " + s.get("img"));

        // El siguiente reclamo, con la camara cancelada y de la galeria un archivo que no es imagen, va sin foto
        // y no lleva la del anterior
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        escribir(ap, R.id.Direccion, "Mitre 50");
        escribir(ap, R.id.Descripcion, "Bache");
        ap.findViewById(R.id.buttonTakePicture).performClick();
        shadowOf(ap).receiveResult(shadowOf(ap).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // como en el telefono: un archivo que no es imagen no se decodifica
        File nota = new File(Environment.getExternalStorageDirectory(), "DCIM/nota.jpg");
        nota.getParentFile().mkdirs();
        Files.write(nota.toPath(), "nota".getBytes());
        ap.findViewById(R.id.buttonLoadPicture).performClick();
        shadowOf(ap).receiveResult(shadowOf(ap).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(RegistroTest.enGaleria(ap, nota)));
        assertEquals("No se ha podido cargar la imagen", ShadowToast.getTextOfLatestToast());
        ap.findViewById(R.id.btnEnviar).performClick();
        esperar(() -> fila("SELECT recimagen FROM RECLAMOS WHERE recdireccion = ?", "Mitre 50") != null);
        assertEquals("null n", fila("SELECT recimagen FROM RECLAMOS WHERE recdireccion = ?", "Mitre 50") + " " + enElServidor(1).get("img"));
        // Sin conexion: el aviso, y el progreso no queda tapando el formulario
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        escribir(ap, R.id.Direccion, "Mitre 60");
        escribir(ap, R.id.Descripcion, "Bache");
        conexion(false);
        assertEquals(ap.getString(R.string.sininternet), aviso(ap.findViewById(R.id.btnEnviar)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        conexion(true);

        // MIS RECLAMOS: deslizar la lista vacia baja los dos, que ya estaban en el telefono
        ((ViewGroup) ap.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
        deslizar(ap.findViewById(R.id.swipeContainer));
        misReclamos(ap, 2);
        assertEquals("Datos actualizados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinPartidaNiLegajoLaPuertaMuestraReclamoInactivo() throws Exception {
        cuenta("sin.partida@varela.test", "clave2", "");
        ActividadPrincipal ap2 = ingresado("sin.partida@varela.test", "clave2");
        menu(ap2, R.id.nav_reclamos);
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ap2.getString(R.string.reclamoInactivo2), shadowOf(dialogo).getMessage().toString());
        assertEquals(View.GONE, ap2.findViewById(R.id.formReclamo).getVisibility());
        dialogo.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        pedida(ActividadPrincipal.class);
        assertTrue(ap2.isFinishing());
    }

    @Test
    public void misReclamosTraeLosDelVecinoYElEstadoMovido() throws Exception {
        String email = vecino(34568);
        ActividadPrincipal ap = abrir();
        menu(ap, R.id.nav_reclamos);
        ingresar(ap, email, "clave1");
        JSONObject rec = reclamoDeOtroEquipo("Belgrano+300", "belgrano300.jpg");
        esperar(() -> ap.findViewById(R.id.btnEnviar) != null);
        ((ViewGroup) ap.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
        // Sin reclamos guardados, refrescar trae los del vecino, con su foto
        esperar(() -> ap.findViewById(R.id.RLSin).getVisibility() == View.VISIBLE);
        deslizar(ap.findViewById(R.id.swipeContainer));
        ListView lista = misReclamos(ap, 1);
        View v = lista.getAdapter().getView(0, null, lista);
        assertEquals("Nro. de Reclamo " + rec.get("idcall") + " " + View.VISIBLE, ((TextView) v.findViewById(R.id.single_post_tv_callcenter))
                .getText() + " " + v.findViewById(R.id.ll_imagen_reclamo).getVisibility());
        // Refrescar trae el estado que movio el municipio (en un segundo posterior al de la lista: las fechas van en segundos)
        Thread.sleep(1000);
        moverEstado(rec);
        deslizar(ap.findViewById(R.id.swipeContainer));
        esperar(() -> "En curso".equals(fila("SELECT recestado FROM RECLAMOS")));
    }

    @Test
    public void recargarGuardaElEstadoMasNuevo() throws Exception {
        ActividadPrincipal ap2 = ingresado(vecino(34569), "clave1");
        JSONObject rec = reclamoDeOtroEquipo("Sarmiento+77", null);
        menu(ap2, R.id.nav_reclamos);
        misReclamos(ap2, 1).performItemClick(null, 0, 0);
        ActivityController<ActividadComun> pantalla = Robolectric.buildActivity(ActividadComun.class, pedida(ActividadComun.class)).setup();
        ActividadComun ac = pantalla.get();
        assertTrue(shadowOf((WebView) ac.findViewById(R.id.detrec_wv)).getLastLoadData().data.contains("Sarmiento 77"));
        assertEquals("Recibido", texto(ac, R.id.detrec_estado));
        ac.findViewById(R.id.LL_GeoPos).performClick();
        Intent mapa = pedida(GoogleMapAct.class);
        assertEquals("-34.8123 -58.2811", mapa.getStringExtra("lat") + " " + mapa.getStringExtra("lng"));

        moverEstado(rec);
        View recargar = ac.findViewById(R.id.LL_Recargar);
        assertEquals("Nuevo estado encontrado !", aviso(recargar));
        assertEquals("En curso En curso", texto(ac, R.id.detrec_estado) + " " + fila("SELECT recestado FROM RECLAMOS"));
        // Sin novedad, con respuesta fallida o sin conexion no hay estado nuevo
        assertEquals("No hay novedades", aviso(recargar));
        String clave = Global.SEGURIDAD;
        Global.SEGURIDAD = "otra";
        try {
            assertEquals("No se obtuvieron datos del servidor", aviso(recargar));
        } finally {
            Global.SEGURIDAD = clave;
        }
        conexion(false);
        assertEquals("Sin conexión a Internet", aviso(recargar));
        // Salir de la pantalla mientras recarga (la tarea corre al tocar; su final, despues de salir)
        conexion(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        recargar.performClick();
        pantalla.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }
}
