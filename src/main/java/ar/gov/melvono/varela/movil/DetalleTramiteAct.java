/*
 * Hosts DetalleTramiteFra in the shared actividad_principal layout for the trámite given by the
 * "idTra" extra. It keeps the "idCat" and "Des" extras so that Up rebuilds ActividadComun showing
 * the trámite list for that category.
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

public class DetalleTramiteAct extends AppCompatActivity {

    private String idCat;
    private String Des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_principal);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Read on every creation, so Up still has them after a recreation.
        idCat = getIntent().getExtras().getString("idCat");
        Des = getIntent().getExtras().getString("Des");

        // The fragment is only added on first creation; after recreation the fragment manager
        // restores it, so adding it again would stack a duplicate.
        if (savedInstanceState == null ){
            /* Recibe el Id del Tramite que se paso en el intent */
            String idTramite = getIntent().getExtras().getString("idTra");

            // Envia el parametro idTramite al Fragment DetalleTramiteFra
            Bundle arguments = new Bundle();
            arguments.putString("idTra", idTramite);

            DetalleTramiteFra tramiteFragment = new DetalleTramiteFra();
            tramiteFragment.setArguments(arguments);

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Of the three content areas in the shared layout, only contenido_principal is shown.
            findViewById(R.id.contenido_inicio).setVisibility(View.GONE);
            findViewById(R.id.contenido_principal).setVisibility(View.VISIBLE);
            findViewById(R.id.contenido_principal2).setVisibility(View.GONE);

            fragmentManager.beginTransaction()
                    .replace(R.id.contenido_principal, tramiteFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            try {
                // Up opens ActividadComun with frag "ListaCatTramites" and the saved category
                // extras, so the list screen is rebuilt for the same category.
                Intent upIntent = new Intent(this, ActividadComun.class);
                upIntent.putExtra("frag","ListaCatTramites");
                upIntent.putExtra("idCat",idCat);
                upIntent.putExtra("Des",Des);
                NavUtils.navigateUpTo(this, upIntent);
            } catch (Exception e) {
                // If the explicit Up fails, this falls back to the parent activity declared in the
                // manifest.
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
