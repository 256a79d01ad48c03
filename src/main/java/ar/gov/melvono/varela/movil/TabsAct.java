package ar.gov.melvono.varela.movil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * Activity with tabs to manage the different screens associated with weather,
 * pharmacies information and other services displayed in tabs.
 */
public class TabsAct extends AppCompatActivity {

    /**
     * Main loop where OnCreate event takes place inflating the layout of this
     * section.
     *
     * @param savedInstanceState Bundle representing the last saved instance
     *        that activity was in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.actividad_principal);

        // This affects only an action bar that already exists before the toolbar is installed
        // below.
        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true); //Show the up button.
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            //To navigate to parent activity for backward.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Setting title bar, according to municipality or service, also after a recreation.
        setTitle(this.getIntent().getExtras().getString("titulo"));

        //Prepare parameters.
        if (savedInstanceState == null) {

            // These extras are read only on first creation. On recreation the FragmentManager
            // restores TabsFra itself, and skipping this block avoids adding a second copy.
            // getExtras() is assumed non-null.
            String item = this.getIntent().getExtras().getString("item");
            String ItemId = this.getIntent().getExtras().getString("id");
            String TituloScreen = this.getIntent().getExtras().getString("titulo");
            String Filtro = this.getIntent().getExtras().getString("filtro");

            Bundle arguments = new Bundle();
            arguments.putString("item", item); //Value to make decisions.
            arguments.putString("id", ItemId); //Value to select items.
            arguments.putString("titulo", TituloScreen); //Value to set title bar.
            arguments.putString("filtro", Filtro); //Value to set as default type to filter.

            TabsFra fragment = new TabsFra();
            fragment.setArguments(arguments);

            //Setting the layers according to municipality or service.
            findViewById(R.id.contenido_inicio).setVisibility(View.GONE);
            findViewById(R.id.contenido_principal).setVisibility(View.VISIBLE);
            findViewById(R.id.contenido_principal2).setVisibility(View.GONE);

            // replace leaves exactly one fragment in contenido_principal.
            getSupportFragmentManager().beginTransaction().replace(R.id.contenido_principal, fragment).commit();

        }
    }


    /**
     * Method to control the options selected from the menu in the ActionBar.
     * Navigate to parent activity for backward, handle ActionBar item clicks
     * here. The ActionBar will automatically handle clicks on the
     * Home/Up button, so long as you specify a parent activity in the
     * AndroidManifest.xml.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //Navigate up to the transport list, or to the parent activity if that fails.
        if (id == android.R.id.home) {
            Intent intent;

            // The code tries to go up to ListaTransporte explicitly. If that throws, it falls back
            // to the parent declared in the manifest.
            try {
                intent = new Intent(this, ListaTransporte.class);
                NavUtils.navigateUpTo(this, intent);
            } catch (Exception ex) {
                NavUtils.navigateUpFromSameTask(this);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
