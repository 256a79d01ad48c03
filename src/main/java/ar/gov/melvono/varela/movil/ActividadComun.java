/*
 * Hosts one content fragment, picked by the "frag" string extra of the launching intent. On first
 * creation, onCreate maps that name to a numeric type and builds the matching fragment. It then
 * copies that type's own extras into the fragment's argument bundle. Next it shows one of three
 * content containers and places the fragment there. A news detail with at least one image uses the
 * alternate container with a transparent toolbar, and every other type uses the main container.
 * The options menu comes from a fixed menu resource, and onDestroy sends a back-key release event
 * after the normal teardown.
 */
package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

public class ActividadComun extends AppCompatActivity {
    /**
     * Filled from the "frag" extra only when onCreate runs without saved state; it is null if that
     * extra is absent.
     */
    String fragmentName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FragmentManager fragmentManager;
        Fragment frg=null;
        View contenido;
        String idCat;
        String Des;
        String textoFiltro;

        String idTel;
        String id;
        String filtro;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_principal);

        // Turns on the home icon only when the theme already supplies an action bar, which happens
        // before any toolbar is installed.
        ActionBar bar=getSupportActionBar();
        if (bar!=null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // When the layout has a toolbar, it becomes the action bar with an up arrow; the same
        // reference is used later to make it transparent.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar!=null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Muestra el Fragment
        if (savedInstanceState==null)
        {
            // This block runs only on first creation, because after a recreation the fragment
            // manager restores the previous fragment itself. The value -1 stays for a missing or
            // unknown name, which matches no case below, so frg stays null.
            int tipofragment=-1;
            // Decides which container receives the fragment; only type 4 can set it to true.
            boolean formatovar=false;
            fragmentName=getIntent().getExtras().getString("frag");
            Bundle info=new Bundle();
            if (fragmentName!=null)
            {
                // Translates the name into a type number, for example "DetalleNoticia" gives 4 and
                // "Registro" gives 0.
                switch (fragmentName) {
                    case "ClimaVarelaInfo":
                        tipofragment=1;
                        break;
                    case "ListaCatTramites":
                        tipofragment=2;
                        break;
                    case "ListaTelefonos":
                        tipofragment=3;
                        break;
                    case "DetalleNoticia":
                        tipofragment=4;
                        break;
                    case "DetalleTransporte":
                        tipofragment=5;
                        break;
                    case "DetalleTelefonos":
                        tipofragment=6;
                        break;
                    case "DetalleMisReclamos":
                        tipofragment=7;
                        break;
                    case "verPdf":
                        tipofragment=8;
                        break;
                    case "ListaCultura":
                        tipofragment=9;
                        break;
                    case "Registro":
                        tipofragment=0;
                        break;
                }
                // Each case reads only the extras its fragment needs and passes them under the
                // same keys; types 0 and 1 get no arguments.
                switch (tipofragment) {
                    case 0:
                        frg = new Registro();
                        formatovar=false;
                        break;
                    case 1:
                        frg = new ClimaVarelaInfoFra();
                        formatovar=false;
                        break;
                    case 2:
                        idCat=getIntent().getExtras().getString("idCat");
                        Des=getIntent().getExtras().getString("Des");
                        textoFiltro=getIntent().getExtras().getString("textoFiltro");
                        info.putString("idCat", idCat);
                        info.putString("Des", Des);
                        info.putString("textoFiltro", textoFiltro);
                        frg = new ListaCatTramites();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    // Example: an "imagenes" value of 3 gives formatovar true and the alternate
                    // container, while 0 gives the main container; getInt also returns 0 when the
                    // key is missing.
                    case 4:
                        // Clears the screen title for the news and transport details; the
                        // telephone detail instead sets its title from the "titulo" extra.
                        setTitle("");
                        id=getIntent().getExtras().getString("id");
                        int imagenes=getIntent().getExtras().getInt("imagenes");
                        info.putString("id", id);
                        frg = new DetalleNoticia();
                        frg.setArguments(info);
                        if (imagenes>0) formatovar=true;
                        else formatovar=false;
                        break;
                    case 5:
                        setTitle("");
                        id=getIntent().getExtras().getString("id");
                        info.putString("id", id);
                        frg = new DetalleTransporte();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    case 6:
                        id=getIntent().getExtras().getString("id");
                        filtro=getIntent().getExtras().getString("filtro");
                        String titulo=getIntent().getExtras().getString("titulo");
                        info.putString("id", id);
                        info.putString("filtro", filtro);
                        // Sets the activity title directly from the extra; the fragment receives
                        // only "id" and "filtro".
                        setTitle(titulo);
                        frg = new DetalleTelefonos();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    case 3:
                        idTel=getIntent().getExtras().getString("idTel");
                        Des=getIntent().getExtras().getString("Des");
                        textoFiltro=getIntent().getExtras().getString("textoFiltro");
                        info.putString("idTel", idTel);
                        info.putString("Des", Des);
                        info.putString("textoFiltro", textoFiltro);
                        frg = new ListaTelefonos();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    case 7:
                        id=getIntent().getExtras().getString("id");
                        info.putString("id", id);
                        frg = new DetalleMisReclamos();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    case 8:
                        // The "LinkTo" value and "Des" are passed to the fragment unchanged.
                        String urlCompleta=getIntent().getExtras().getString("LinkTo");
                        Des=getIntent().getExtras().getString("Des");
                        info.putString("LinkTo", urlCompleta);
                        info.putString("Des", Des);
                        frg = new verPdf();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                    case 9:
                        // The "idCul" value is stored in the idCat variable but keeps the key
                        // "idCul" in the arguments.
                        idCat=getIntent().getExtras().getString("idCul");
                        Des=getIntent().getExtras().getString("Des");
                        textoFiltro=getIntent().getExtras().getString("textoFiltro");
                        info.putString("idCul", idCat);
                        info.putString("Des", Des);
                        info.putString("textoFiltro", textoFiltro);
                        frg = new ListaCultura();
                        frg.setArguments(info);
                        formatovar=false;
                        break;
                }
            }
            // In both branches contenido_inicio is hidden, and exactly one of the other two
            // containers is shown.
            fragmentManager = getSupportFragmentManager();
            try {
                // For the image layout, the toolbar is made transparent and only
                // contenido_principal2 is visible.
                if (formatovar) {
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                    }
                    contenido = findViewById(R.id.contenido_inicio);
                    contenido.setVisibility(View.GONE);
                    contenido = findViewById(R.id.contenido_principal);
                    contenido.setVisibility(View.GONE);
                    contenido = findViewById(R.id.contenido_principal2);
                    contenido.setVisibility(View.VISIBLE);
                    fragmentManager.beginTransaction()
                            .replace(R.id.contenido_principal2, frg)
                            .commit();
                } else {
                    contenido = findViewById(R.id.contenido_inicio);
                    contenido.setVisibility(View.GONE);
                    contenido = findViewById(R.id.contenido_principal);
                    contenido.setVisibility(View.VISIBLE);
                    contenido = findViewById(R.id.contenido_principal2);
                    contenido.setVisibility(View.GONE);
                    // With an unknown name the containers are still switched, and the method
                    // returns, leaving the main container empty.
                    if (frg == null) return;
                    fragmentManager.beginTransaction()
                            .replace(R.id.contenido_principal, frg)
                            .commit();
                }
            }
            catch (Exception ex){
                // Any exception from the view lookups or the transaction is only printed, so the
                // activity stays open.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.my into the menu; returning true makes it appear.
        getMenuInflater().inflate(R.menu.my,menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the normal teardown, a back-key release event is sent through this activity's own
        // dispatchKeyEvent.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
