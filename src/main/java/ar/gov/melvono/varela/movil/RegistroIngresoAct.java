/*
 * Hosts the login fragment inside the main activity layout, with a toolbar that offers the up
 * button. On first creation it sets the title, records it in Global.FragActual, leaves only the
 * contenido_principal area visible and places RegistroIngresoFra there.
 */
package ar.gov.melvono.varela.movil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

@SuppressWarnings("ConstantConditions")
public class RegistroIngresoAct extends AppCompatActivity
{

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {

        super.onCreate( savedInstanceState );

        setContentView(R.layout.actividad_principal);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        if(toolbar != null){
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // here would create a second copy.
        if ( savedInstanceState == null )
        {

            CharSequence titulo = getResources().getText(R.string.Login_item);
            setTitle(titulo);
            Global.FragActual = titulo.toString();

            Fragment frag;
            frag = new RegistroIngresoFra();
            FragmentManager fragmentManager = getSupportFragmentManager();

            // findViewById returns null for a view missing from the layout; the resulting
            // exception is caught so the fragment is still added.
            try {
                View contenido_inicio = findViewById(R.id.contenido_inicio);
                View contenido_principal = findViewById(R.id.contenido_principal);
                View contenido_principal2 = findViewById(R.id.contenido_principal2);
                contenido_inicio.setVisibility(View.GONE);
                contenido_principal.setVisibility(View.VISIBLE);
                contenido_principal2.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fragmentManager
                    .beginTransaction()
                    .replace(R.id.contenido_principal, frag)
                    .commit();

        }

    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.my, menu);

        return true;
    }

}
