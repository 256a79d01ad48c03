/*
 * Runs the app's main screen: a navigation drawer and toolbar whose items either show the home
 * panel or swap a fragment into the main content container. onCreate makes sure the database is
 * open and picks the start item, taking a pending push parameter over the stored default. It may
 * open the store page or ask about a new version, then fills the drawer header and menu, opens the
 * start item, may offer a survey dialog, and registers the FCM token with the web server. Every
 * navigation path (drawer taps, home buttons, back key, startup) goes through selectItem and
 * displayView. These keep the current screen title in Global.FragActual, and much of the screen's
 * state lives in static Global fields shared with other screens.
 */
package ar.gov.melvono.varela.movil;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActividadPrincipal extends AppCompatActivity {
    private Menu menu;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private View header;
    private Boolean inicioCargado=false;
    //para las notificaciones push
    public static String newRegID = "";
    /**
     * Request code handed to the Play services error dialog, so a result coming back from that
     * dialog can be told apart from other requests.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Header avatar: loaded from the stored profile photo path in onCreate and reset to the logo
     * drawable on logout in selectItem.
     */
    private CircleImageView foto;


    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it returns false in every
     * case. A user-resolvable error shows Google's error dialog, or a toast if showing the dialog
     * throws, and any other error closes the activity. A false result makes onCreate skip the
     * server registration and leave PAR_FCM_REGISTRO_SERVICIO false, so a later onCreate tries
     * again.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                try {
                    apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                catch (Exception e) {
                    Toast.makeText(this, "Falta o debe actualizarse Google Play Services",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // finish() only schedules the activity to close; control still returns false to
                // onCreate, which runs to its end.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Static nested task, so it keeps no reference to the activity. It reads the static newRegID
     * and the Global values on its background thread when it runs, so it sends the token that
     * onCreate stored just before execute().
     */
    private static class WebServerRegistrationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return sendRegistrationToServer(params);
        }

        protected Void sendRegistrationToServer(Void... params) {
            // Builds the POST body as a string that starts with "&", holding the security value,
            // the FCM token and the registered user id. For example, with token abc and IDREG 0 it
            // ends in "&ID_FCMTOKEN=abc&ID_REG=0".
            String parametros="&k="+Global.SEGURIDAD+"&ID_FCMTOKEN="+ActividadPrincipal.newRegID+"&ID_REG="+Global.IDREG.toString();
            JSONParser jsonParser = new JSONParser();
            // The response is discarded and the task always returns null, so nothing about the
            // outcome reaches the activity.
            jsonParser.makeHttpRequest(Global.WEB_SERVER_URL, "POST", parametros);
            return null;
        }
    }

    /**
     * Looks for a survey not yet voted on (encyavoto 'n') whose date range includes today, and
     * shows EncuestaDialogFra with its id and name. Only the first row the query returns is used.
     * If no row is found, or the id read is 0 or less, nothing is shown.
     */
    private void hayEncuesta() {
        // Dates are compared as yyyy-MM-dd text. Because year, month and day are zero-padded in
        // that order, text order matches date order; Locale.US keeps the digits in the form the
        // stored dates use.
        String fecha_hoy=new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        int id_encuesta=0;
        String title_encuesta="";
        // Same open-database guard as in onCreate, so the query works even if the database was
        // closed from the back-key dialog.
        if (Global.db==null) Global.ConnectDB(this);
        else if (!Global.db.isOpen()) Global.OpenDB();
        String selectQuery = "select id_encuesta, encnombre from ENCUESTAS " +
                " where encyavoto = 'n' and encfecdesde <= '"+fecha_hoy+"'" +
                " and encfechasta >= '"+fecha_hoy+"'";
        Cursor c = Global.db.rawQuery(selectQuery, null);
        // An empty result leaves id_encuesta at 0, which the check below treats as no survey.
        if (c.moveToFirst()){
            id_encuesta=c.getInt(0);
            title_encuesta=c.getString(1);
        }
        c.close();
        if (id_encuesta>0) {
            Bundle args = new Bundle();
            args.putInt("idEnc",id_encuesta);
            args.putString("encnombre",title_encuesta);
            FragmentManager fragmentManager = getSupportFragmentManager();
            EncuestaDialogFra newFragment=new EncuestaDialogFra();
            newFragment.setArguments(args);
            newFragment.show(fragmentManager, "");
        }
    }


    /**
     * Single entry point for drawer taps, the back key and startup. The logout title is handled
     * here; every other title goes to displayView.
     */
    private void selectItem(String itemsel) {// remplaza con un nuevo fragment
        mDrawerLayout.closeDrawers();
        if (itemsel.equals(getString(R.string.Salir_item))) {
            // Clears the static login fields so other screens read the user as logged out.
            Global.IDREG = 0; //reset identificador de registrado
            Global.NOMBRE = ""; //reset Nombre de registrado
            Global.APELLIDO = ""; //reset Apellido de registrado
            TextView nombreRegistrado = header.findViewById(R.id.nombre_registrado);
            nombreRegistrado.setText("");
            // Looks up the logo drawable by name at runtime. The theme-aware getDrawable overload
            // is used from Lollipop on, the older one-argument form before it.
            int id = getResources().getIdentifier("@drawable/logo", null, getPackageName());
            Drawable imagen = null;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                imagen = getResources().getDrawable(id, getApplicationContext().getTheme());
            } else {
                imagen = getResources().getDrawable(id);
            }
            foto.setImageDrawable(imagen);
            // Switches the drawer to the logged-out set: profile and logout hidden, sign-in shown,
            // the mirror of what onCreate does for IDREG > 0.
            navigationView.getMenu().findItem(R.id.nav_perfil).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_ingresar).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_log_out).setVisible(false);
            // Removes every stored registration row as well as the in-memory fields; skipped when
            // the database was never connected.
            if (Global.db!=null) Global.db.execSQL("DELETE FROM REGISTRO ");
            // When the user is on home, profile or claims, the screen is redirected to the home
            // panel. The recursion stops after one call, because the home title is not the logout
            // title and so goes to displayView. On any other screen the user stays where they are.
            if (Global.FragActual.equals(getString(R.string.Inicio_item)) ||
                    Global.FragActual.equals(getString(R.string.MiPerfil_item)) ||
                    Global.FragActual.equals(getString(R.string.Reclamo_item))) {
                Global.FragActual="";
                selectItem(getString( R.string.Inicio_item));
            }
        } else {
            displayView(itemsel);
        }
    }

    /**
     * Stores the toolbar and action bar in Global so other code can reach them; for example,
     * displayView clears the toolbar menu through Global.toolbar. The home-as-up icon becomes the
     * menu icon, and a tap on it reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setToolbar() {
        Global.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(Global.toolbar);
        Global.ActionBar = getSupportActionBar();
        if (Global.ActionBar != null) {

            Global.ActionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
            Global.ActionBar.setDisplayHomeAsUpEnabled(true);
            Global.ActionBar.setDisplayShowHomeEnabled(false);
            Global.ActionBar.setDisplayShowTitleEnabled(true);

            // A custom view is inflated and attached, but it stays hidden while display of custom
            // views is disabled.
            Global.ActionBar.setDisplayShowCustomEnabled(false);
            Global.ActionBar.setCustomView(getLayoutInflater().inflate(R.layout.toolbar, null));
        }
    }


    /**
     * Routing is by the tapped item's visible title text, so drawer titles must equal the strings
     * that selectItem and displayView compare against. Returning true keeps the item shown as
     * selected.
     */
    private void setupDrawerContent(final NavigationView navView){
        navView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    menuItem.setChecked(true);
                    String itemSel = menuItem.getTitle().toString();
                    selectItem(itemSel);
                    return true;
                }
            }
        );
    }

    /**
     * Works in two stages. First it checks the drawer item that belongs to the title. Then it
     * either shows the home panel, for the home title, or asks Global.itemSeleccionado for a
     * fragment and puts it into contenido_principal.
     */
    public void displayView(String itemsel) {
        Fragment fragment=null;

        Log.i(Global.TAG, "title: "+itemsel+" FragActual: "+Global.FragActual);

        // update selected item and title
        int pos = 0;
        // The case labels are fixed texts compared exactly, while callers pass string resources or
        // menu titles. A title matches only if its text is exactly one of these labels; anything
        // else gets pos -1.
        switch (itemsel) {
            case "Ingresar":
                pos=0;
                break;
            case "Mi Perfil":
                pos=1;
                break;
            case "NOTICIAS":
                pos=2;
                break;
            case "RECLAMOS":
                pos=3;
                break;
            case "CLIMA":
                pos=4;
                break;
            case "TASAS":
                pos=5;
                break;
            case "TELEFONOS":
                pos=6;
                break;
            case "FARMACIAS":
                pos=7;
                break;
            case "TRANSPORTE":
                pos=8;
                break;
            case "TRAMITES":
                pos = 9;
                break;
            case "ESTACION CULTURAL":
                pos = 10;
                break;
            default:
                pos=-1;
                break;
        }
        MenuItem item=null;
        Menu menuNav = null;
        // The drawer index is pos + 1, so index 0 is left for the default. For example, "CLIMA"
        // gives pos 4 and checks getItem(5). The table depends on the order of items in the drawer
        // menu, so reordering that menu means updating these indexes.
        switch (pos) {
            case 0:
                item=navigationView.getMenu().getItem(1);
                break;
            case 1:
                item=navigationView.getMenu().getItem(2);
                break;
            case 2:
                item=navigationView.getMenu().getItem(3);
                break;
            case 3:
                item=navigationView.getMenu().getItem(4);
                break;
            case 4:
                item=navigationView.getMenu().getItem(5);
                break;
            case 5:
                item=navigationView.getMenu().getItem(6);
                break;
            case 6:
                item=navigationView.getMenu().getItem(7);
                break;
            case 7:
                item=navigationView.getMenu().getItem(8);
                break;
            case 8:
                item=navigationView.getMenu().getItem(9);
                break;
            case 9:
                menuNav = navigationView.getMenu();
                item=menuNav.getItem(10);
                break;
            case 10:
                menuNav = navigationView.getMenu();
                item=menuNav.getItem(11);
                break;
            default:
                item=navigationView.getMenu().getItem(0);
                break;


        }
        // Every branch above assigns item, so it is never null here.
        item.setChecked(true);

        // Home uses no fragment. It hides both principal containers and shows contenido_inicio,
        // and clears any toolbar actions the last screen added.
        if (itemsel.equals(getString(R.string.Inicio_item))) {
            Global.toolbar.getMenu().clear();
            setTitle(itemsel);
            Global.FragActual=itemsel;
            Global.contenido_inicio.setVisibility(View.VISIBLE);
            Global.contenido_principal.setVisibility(View.GONE);
            Global.contenido_principal2.setVisibility(View.GONE);
            // Which button set is wired depends on SKIN_INICIO: 2017 shows LL_2017 and hides
            // LL_2018, and 2018 does the reverse. Any other value leaves both as the layout
            // defines them. Each button calls displayView with a title resource, so it takes the
            // same path as a drawer tap.
            if (!inicioCargado) {
                if (Global.SKIN_INICIO == 2017) {
                    Global.contenido_inicio.findViewById(R.id.LL_2017).setVisibility(View.VISIBLE);
                    Global.contenido_inicio.findViewById(R.id.LL_2018).setVisibility(View.GONE);
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b1).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Noticias_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b2).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Reclamo_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b3).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Clima_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b4).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Tasas_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b5).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Telefonos_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b6).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Farmacias_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b7).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Transporte_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.v2017_RL_b8).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Tramites_item));
                                }
                            }
                    );
                    // The window starts 2 minutes ago (1000 * 60 * 2 = 120000 ms), formatted with
                    // Global.SDF and compared as text against notfecsincro. The count of news rows
                    // synced since then is shown on Cont_b7 only when it is above 0; a count of 0
                    // leaves the badge as the layout has it.
                    String since = Global.SDF.format(new Date(System.currentTimeMillis() - (1000 * 60 * 2)));// menos 2 minutos
                    String query = "select count(*) from NOTICIAS where  notfecsincro >= '"+since+"'";
                    Cursor c = Global.db.rawQuery(query, null);
                    if (c.moveToFirst()) {
                        if (c.getInt(0) > 0) {
                            TextView tvCount = Global.contenido_inicio.findViewById(R.id.Cont_b7);
                            tvCount.setText(String.valueOf(c.getInt(0)));
                            tvCount.setVisibility(View.VISIBLE);
                        }
                    }
                    c.close();
                }
                if (Global.SKIN_INICIO == 2018) {
                    Global.contenido_inicio.findViewById(R.id.LL_2017).setVisibility(View.GONE);
                    Global.contenido_inicio.findViewById(R.id.LL_2018).setVisibility(View.VISIBLE);
                    Global.contenido_inicio.findViewById(R.id.RL_b1).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Tasas_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b2).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Clima_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b3).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Reclamo_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b4).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Tramites_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b5).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Transporte_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b6).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Telefonos_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b7).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Noticias_item));
                                }
                            }
                    );
                    // Same two-minute news count as in the 2017 branch, shown on the same Cont_b7
                    // badge. Here RL_b7 is the button that opens the news screen.
                    String since = Global.SDF.format(new Date(System.currentTimeMillis() - (1000 * 60 * 2)));// menos 2 minutos
                    String query = "select count(*) from NOTICIAS where  notfecsincro >= '"+since+"'";
                    Cursor c = Global.db.rawQuery(query, null);
                    if (c.moveToFirst()) {
                        if (c.getInt(0) > 0) {
                            TextView tvCount = Global.contenido_inicio.findViewById(R.id.Cont_b7);
                            tvCount.setText(String.valueOf(c.getInt(0)));
                            tvCount.setVisibility(View.VISIBLE);
                        }
                    }
                    c.close();
                    Global.contenido_inicio.findViewById(R.id.RL_b8).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Cultura_item));
                                }
                            }
                    );
                    Global.contenido_inicio.findViewById(R.id.RL_b9).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    displayView(getString(R.string.Farmacias_item));
                                }
                            }
                    );
                }
            }
        } else {
            // If itemSeleccionado returns null, the screen is left unchanged, although the drawer
            // item was already checked above. If the title is already FragActual, the replace is
            // skipped so a repeated tap does not recreate the fragment. FragActual and the title
            // change only when a replace happens.
            fragment = Global.itemSeleccionado(itemsel);
            if (fragment != null && !Global.FragActual.equals(itemsel)) {
                setTitle(itemsel);
                Global.FragActual=itemsel;
                // update the main content by replacing fragments
                android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.contenido_principal, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actividad_principal);
        // A notification tap can open this activity without Splash, before the database is open.
        if (Global.db==null) Global.ConnectDB(this);
        else if (!Global.db.isOpen()) Global.OpenDB();
        // A title sent by a push notification wins over the stored start screen. It is cleared
        // right after reading, so a later recreation of the activity falls back to INICIAREN.
        String item_inicial="";
        if (Global.PAR_FCM_INICIO.equals("")) {
            item_inicial = Global.INICIAREN;
        } else {
            item_inicial = Global.PAR_FCM_INICIO;
        }
        Global.PAR_FCM_INICIO = "";
        // Each flag is reset before it is acted on, so it fires once per time it is set. The
        // market: URI opens the store app; ActivityNotFoundException means no app handles that
        // scheme, and the web store page is opened instead.
        if (Global.NUEVAVERSION) {
            Global.NUEVAVERSION=false;
            final String appName = getPackageName();// application package name
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        // Asks before opening the store, using the same store-app-then-web-page fallback as above;
        // "no" only closes the dialog.
        if (Global.NUEVAVERSION_DIALOG) {
            Global.NUEVAVERSION_DIALOG=false;
            new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.actualizar_version)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String appName = getPackageName();// application package name
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                        }

                    }).setNegativeButton(R.string.no, null).show();
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        header = navigationView.getHeaderView(0);

        // The three content containers are stored in Global, where displayView switches between
        // them.
        Global.contenido_inicio = findViewById(R.id.contenido_inicio);
        Global.contenido_principal = findViewById(R.id.contenido_principal);
        Global.contenido_principal2 = findViewById(R.id.contenido_principal2);


        String nombre = Global.NOMBRE + " " + Global.APELLIDO;
        TextView nombreRegistrado = header.findViewById(R.id.nombre_registrado);
        nombreRegistrado.setText(nombre);
        foto = header.findViewById(R.id.circle_image);
        // The profile photo is read from the file path only when a path is stored; a non-empty
        // path that BitmapFactory cannot decode yields a null bitmap.
        if (!Global.FOTOPERFIL.isEmpty()) {
            if (foto!=null) {
                foto.setImageBitmap(BitmapFactory.decodeFile(Global.FOTOPERFIL));
            }
        }
        String version_info = "v" + Global.getVersionName(this);
        TextView titver = header.findViewById(R.id.titvers);
        titver.setText(version_info);

        /* habilita uso de la toolbar(en vez de la action bar y agrega items */
        setToolbar();
        /* Seteo el icono del boton para abrir el navigation menu */
        if (navigationView != null) {
            navigationView.setItemIconTintList(null);
            setupDrawerContent(navigationView);
            MenuItem item=null;
            // IDREG > 0 means a logged-in user and shows the profile item. Otherwise sign-in is
            // shown and logout hidden. The 2017 skin also hides nav_cultura, which matches the
            // 2017 home buttons having no culture entry.
            if (Global.IDREG > 0) {
                item=navigationView.getMenu().findItem(R.id.nav_perfil);
            } else {
                item=navigationView.getMenu().findItem(R.id.nav_ingresar);
                navigationView.getMenu().findItem(R.id.nav_log_out).setVisible(false);
            }
            if (Global.SKIN_INICIO == 2017) {
                navigationView.getMenu().findItem(R.id.nav_cultura).setVisible(false);
            }
            item.setVisible(true);
        }

        // Maps the start key to a title resource, so the title passed on is the resource text
        // rather than the key. Keys are compared in upper case (Ajustes stores "Noticias", a push
        // may send "NOTICIAS"), and any key not listed, including an empty one, opens Inicio.
        int titresid=R.string.Inicio_item;
        item_inicial = item_inicial.toUpperCase(Locale.US);
        if(item_inicial.equals("NOTICIAS")) {
            titresid=R.string.Noticias_item;
        } else if (item_inicial.equals("RECLAMOS")) {
            titresid=R.string.Reclamo_item;
        } else if (item_inicial.equals("CLIMA")) {
            titresid=R.string.Clima_item;
        } else if (item_inicial.equals("TASAS")) {
            titresid=R.string.Tasas_item;
        } else if (item_inicial.equals("TELEFONOS")) {
            titresid=R.string.Telefonos_item;
        } else if (item_inicial.equals("FARMACIAS")) {
            titresid=R.string.Farmacias_item;
        } else if (item_inicial.equals("TRANSPORTE")) {
            titresid=R.string.Transporte_item;
        } else if (item_inicial.equals("ESTACION CULTURAL")) {
            titresid=R.string.Cultura_item;
        } else if (item_inicial.equals("TRAMITES")) {
            titresid=R.string.Tramites_item;
        }
        // The start screen is opened through selectItem with the resource text, taking the same
        // path as a drawer tap.
        selectItem(getResources().getString(titresid));

        // The survey check needs both a connection and the ENCUESTA_ACTIVA flag.
        if (Global.hasInternetConnection(this) && Global.ENCUESTA_ACTIVA) {
            hayEncuesta();
        }

        // getToken returns the current token, or null if none has been generated yet. The flag is
        // set only once the task is started, so missing Play services or no connection leaves it
        // false and the next onCreate repeats the topic subscription and registration. It is set
        // when the task starts, not when the server answers.
        if (!Global.PAR_FCM_REGISTRO_SERVICIO) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            newRegID = FirebaseInstanceId.getInstance().getToken();
            if (checkPlayServices() && Global.hasInternetConnection(ActividadPrincipal.this)) {
                new WebServerRegistrationTask().execute();
                Global.PAR_FCM_REGISTRO_SERVICIO = true;
            }
        }

    }


    @Override
    // menu.my
    public boolean onCreateOptionsMenu(Menu mimenu) {
        // Keeps the options menu and inflates R.menu.my, making the share item visible.
        menu = mimenu;
        getMenuInflater().inflate(R.menu.my, mimenu);
        mimenu.findItem(R.id.action_settings1).setVisible(true);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {

            if (Global.FragActual.equals(getString(R.string.Inicio_item))) {
                new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.really_quit)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The database is closed before finishing; the open guards in onCreate
                            // and hayEncuesta reopen it when needed.
                            if (Global.db!=null)
                                Global.db.close();
                            ActividadPrincipal.this.finish();
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            } else {
                this.selectItem( getString(R.string.Inicio_item));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon opens the drawer from the start edge. action_settings1 shares a plain-text
        // recommendation with the store link through a chooser. Any exception thrown while
        // building or starting the share intent is caught, and the item is still reported as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
            case R.id.action_settings1:
                //se selecciono icono de compartir
                final String appPackageName = getPackageName();// getPackageName() from Context or Activity object
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String sAux = "\nQueria recomendarte esta aplicación\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + appPackageName;
                    sAux = sAux + " \n\n";
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(intent, "Seleccionar"));
                } catch(Exception e) {}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
