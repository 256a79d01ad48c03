/*
 * Hosts the culture detail list fragment inside the shared main layout. It takes idCul, idCulPadre
 * and Des from the launching intent, passes them to a new ListaDetCultura as arguments on first
 * creation, and on Up goes to ActividadComun showing the ListaCultura fragment for the parent id.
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

public class ListaDetCulturaAct extends AppCompatActivity {

    private String idCul;
    private String Des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_principal);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; a null bundle would throw here.
        idCul = bundle.getString("idCulPadre");
        Des = bundle.getString("Des");

        // Only on first creation; after recreation the fragment manager restores the fragment with
        // its arguments.
        if (savedInstanceState == null) {
            Bundle params = new Bundle();
            params.putString("idCul", bundle.getString("idCul"));
            params.putString("idCulPadre", idCul);
            params.putString("Des", Des);

            ListaDetCultura Fragmento = new ListaDetCultura();

            Fragmento.setArguments(params);


            FragmentManager fragmentManager = getSupportFragmentManager();

            // Of the three content areas in the layout, only contenido_principal stays visible.
            findViewById(R.id.contenido_inicio).setVisibility(View.GONE);
            findViewById(R.id.contenido_principal).setVisibility(View.VISIBLE);
            findViewById(R.id.contenido_principal2).setVisibility(View.GONE);

            fragmentManager.beginTransaction().replace(R.id.contenido_principal, Fragmento).commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() ==android.R.id.home) {
            try {
                Intent intent = new Intent(this, ActividadComun.class);
                intent.putExtra("frag", "ListaCultura");
                intent.putExtra("idCul", idCul);
                intent.putExtra("Des", Des);
                // Returns to ActividadComun with the parent culture id and description so it can
                // rebuild the parent list.
                NavUtils.navigateUpTo(this, intent);

            }catch(Exception e ){
                // If navigating to that intent throws, it falls back to the activity's declared
                // parent.
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
