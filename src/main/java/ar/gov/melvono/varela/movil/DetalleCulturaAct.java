/*
 * Hosts DetalleCulturaFra, passing it the idCulDet extra as its argument. It keeps the idCul and
 * Des extras so that Up can rebuild the culture list screen in ActividadComun.
 */
package ar.gov.melvono.varela.movil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class DetalleCulturaAct extends AppCompatActivity {
    private String idCul;
    private String Des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_principal);

        // Mostrar el logo de la app en la action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Inicializar la Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // After setSupportActionBar the toolbar is the action bar, so the home arrow is
            // enabled on it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Read on every creation, so Up still has them after a recreation.
        this.idCul = getIntent().getExtras().getString("idCul");
        this.Des = getIntent().getExtras().getString("Des");

        // On a recreation the FragmentManager restores the fragment itself; adding it again here
        // would place a second copy in the container.
        if (savedInstanceState == null) {
            // Inicializar primer Fragment
            Bundle args = new Bundle();
            args.putString("idCulDet", getIntent().getExtras().getString("idCulDet"));

            DetalleCulturaFra frag = new DetalleCulturaFra();
            frag.setArguments(args);

            final FragmentManager fm = getSupportFragmentManager();

            // The shared layout has three content areas; only contenido_principal, the fragment's
            // container, stays visible.
            findViewById(R.id.contenido_inicio).setVisibility(View.GONE);
            findViewById(R.id.contenido_principal).setVisibility(View.VISIBLE);
            findViewById(R.id.contenido_principal2).setVisibility(View.GONE);

            fm.beginTransaction().replace(R.id.contenido_principal, frag).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up builds an explicit ActividadComun intent that asks for the ListaCultura fragment with
        // the same idCul and Des. If that throws, navigateUpFromSameTask falls back to the parent
        // activity declared for this one.
        if (item.getItemId() == android.R.id.home) {
            try {
                Intent upIntent = new Intent(this, ActividadComun.class);
                // Indicar el fragment
                upIntent.putExtra("frag", "ListaCultura");
                upIntent.putExtra("idCul", this.idCul);
                upIntent.putExtra("Des", this.Des);
                NavUtils.navigateUpTo(this, upIntent);
            }
            catch (Exception e) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
