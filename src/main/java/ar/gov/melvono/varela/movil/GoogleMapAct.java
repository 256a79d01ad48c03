/*
 * Shows one map screen chosen by the extras of the launching Intent. A positive idTransito selects
 * a MapaCorteTransito; otherwise a GoogleMapFra is built for the lat/lng point, with the optional
 * info texts. The title and the extras that apply are copied into a fresh argument Bundle and the
 * fragment replaces contenido_principal. The fragment is built only on first creation; after
 * recreation the fragment manager restores the one already there. Up navigation returns to
 * ListaTurnoFarmacias.
 */
package ar.gov.melvono.varela.movil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class GoogleMapAct extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_principal);

		if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowHomeEnabled(true);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			try {
				// Only the main container stays visible. If a view is missing from the layout,
				// findViewById returns null and the resulting exception is printed and skipped.
				findViewById(R.id.contenido_inicio).setVisibility(View.GONE);
				findViewById(R.id.contenido_principal).setVisibility(View.VISIBLE);
				findViewById(R.id.contenido_principal2).setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Fragment fra = null;
			FragmentManager fragmentManager = getSupportFragmentManager();

			// Defaults to 0, so a missing, zero or negative id takes the point-map branch.
			int idTransito = 0;
			if (getIntent().hasExtra("idTransito")) {
				idTransito = getIntent().getExtras().getInt("idTransito");
			}

			// The Intent must carry extras, and "tit" must be present, because GoogleMapFra calls
			// isEmpty() on it.
			String tit = getIntent().getExtras().getString("tit");

			Bundle args = new Bundle();
			args.putString("tit", tit);

			if (idTransito > 0) {

				args.putInt("idTransito", idTransito);

				fra = new MapaCorteTransito();
				fra.setArguments(args);

			} else {
				// Optional extras are forwarded only when present, so the fragment sees a missing
				// key rather than a null entry.
				String mostrarInfo = null, info = null;
				if (getIntent().hasExtra("mostrarInfo")) {
					mostrarInfo = getIntent().getExtras().getString("mostrarInfo");
				}
				if (getIntent().hasExtra("info")) {
					info = getIntent().getExtras().getString("info");
				}

				// lat and lng are forwarded even when null; GoogleMapFra handles the missing case
				// with a toast.
				String lat = getIntent().getExtras().getString("lat");
				String lng = getIntent().getExtras().getString("lng");
				String ubi = null;
				if (getIntent().hasExtra("ubi")) {
					ubi = getIntent().getExtras().getString("ubi");
				}

				if (mostrarInfo != null) args.putString("mostrarInfo", mostrarInfo);
				if (info != null) args.putString("info", info);
				args.putString("lat", lat);
				args.putString("lng", lng);
				if (ubi != null) args.putString("ubi", ubi);

				fra = new GoogleMapFra();
				fra.setArguments(args);
			}

			fragmentManager.beginTransaction()
					.replace(R.id.contenido_principal, fra)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the Action Bar.
				Intent parentActivityIntent = new Intent(this, ListaTurnoFarmacias.class);
				try {
					// If navigateUpTo throws, the fallback instead uses the parent activity
					// declared for this one.
					NavUtils.navigateUpTo(this, parentActivityIntent);
				} catch (Exception e) {
					NavUtils.navigateUpFromSameTask(this);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
