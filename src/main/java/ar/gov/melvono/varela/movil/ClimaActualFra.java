/*
 * Shows today's current weather for Varela from the local CLIMAVARELA table and keeps it fresh
 * with a background sync. onCreateView makes sure the database is open, fixes the current
 * timestamp and calls LoadClimaVarela. That method fills the views from today's row and, while
 * primeraVez is true, starts SincroClimaVarelaActual. The task runs Sincro.actualizar off the UI
 * thread, then reloads the views and clears primeraVez. A swipe starts a sync that reports its
 * result in a toast, the share action saves and sends a screenshot, and onDestroyView cancels any
 * running task and deletes that screenshot.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClimaActualFra extends Fragment {
    private RelativeLayout ProgressContainer;
    private SwipeRefreshLayout swipeContainer;
    private TextView UltAct;
    private Sincro BDSincro = new Sincro();
    /**
     * Shown as the last-sync time until a SINCRO row for CLIMAVARELAACTUAL is read.
     */
    private String Fecha_Sincro_Clima = Global.FECHASINCRO_DEFAULT;
    /**
     * Set in onCreateView with Global.SDF; its first ten characters are matched against the
     * CLIMAVARELA fecha column, and the whole value is passed to the sync.
     */
    private String  currentDateandTime = "";
    private SimpleDateFormat sdf = Global.SDF;
    private View rootView;
    /**
     * Kept so onDestroyView can cancel a sync still in progress.
     */
    private AsyncTask syncTask;
    /**
     * The last screenshot written, which is deleted when the view is destroyed.
     */
    private File imageFile;
    /**
     * mostrarMje is false for the automatic first sync (overlay shown, no toast) and becomes true
     * after a swipe (toast, no overlay). primeraVez lets LoadClimaVarela start the automatic sync.
     */
    private Boolean mostrarMje = false, primeraVez=true;

    @SuppressLint("ResourceAsColor")
    private void LoadClimaVarela() {
        String fecha, tactual, sensacion, dirviento, velviento="", lluvia, presion, humedad, rocio, color,precipitacion, nivelarroyo;
        int tmin =0, tmax=0;
        String query="";

        if (Global.db != null) {
			// Reads today's row only; the column order here fixes the getString and getInt indexes
			// used below.
			query = "SELECT fechorahoy, tactual, senstermica, velviento, dirviento, mmlluvia, presion, humedad, rocio, color, precipitacion, tmin, tmax, nivelarroyo  FROM CLIMAVARELA " +
					" WHERE  fecha = '" + currentDateandTime.substring(0, 10) + "'";

			Cursor fila = Global.db.rawQuery(query, null);
			if (fila.moveToFirst()) {
				fecha = fila.getString(0); //fechorahoy
				tactual = fila.getString(1) + " ºC";// tactual
				sensacion = fila.getString(2) + " ºC";//SensTermica
				velviento = fila.getString(3);//VelViento
				dirviento = fila.getString(4);//DirViento
				lluvia = fila.getString(5) + " mm"; //MmLluvia
				presion = fila.getString(6) + " hPa";
				humedad = fila.getString(7) + " %";
				rocio = fila.getString(8) + " ºC";
				color = fila.getString(9);
				// Trimmed and lowercased so the contains checks for the icon match regardless of
				// case.
				precipitacion = fila.getString(10).trim().toLowerCase();
				tmin = fila.getInt(11);
				tmax = fila.getInt(12);
				nivelarroyo = fila.getString(13);
			} else {
				// With no row for today, fecha stays empty, which skips every view update below,
				// so the views keep their previous or layout contents.
				tactual = sensacion = lluvia = fecha = tactual = precipitacion = fecha = "";
				nivelarroyo = rocio = "";
				humedad = presion = dirviento = velviento = "";
				color = " ";
			}
			fila.close();

			// The same table key that is passed to Sincro.actualizar, so this is the time of the
			// last sync of this data.
			Cursor fsincro = Global.db.rawQuery("SELECT fecha_sincro FROM SINCRO where tabla = 'CLIMAVARELAACTUAL'", null);
			if (fsincro.moveToFirst())
				Fecha_Sincro_Clima = fsincro.getString(0);

			fsincro.close();
		} else{
			tactual = sensacion = velviento = rocio = fecha = precipitacion = fecha = dirviento = nivelarroyo =  lluvia = humedad = presion = "";
			color = " ";
			tmin =0;
			tmax=0;
		}


		// Updated even when there is no weather row, using Global.getHace to express the time
		// since the last sync.
		UltAct.setText("Ultima actualización " + Global.getHace(Fecha_Sincro_Clima));


		// Any parse failure in this block (bad date layout, bad color, bad hour) is printed and
		// the remaining updates are skipped; the sync start below still runs.
		try {
			if (!fecha.isEmpty()) {
				String[] arrfecha = fecha.split(" ");
				// fecha is split on the space into a date part and a time part. The date's "-"
				// pieces give the day (third piece) and the month number, and the first ":" piece
				// of the time is the hour.
				String[] arrdf = arrfecha[0].split("-"), arrhf = arrfecha[1].split(":");
				String fechaTxt = Global.dameDiaSemana(arrfecha[0],false) + " " +arrdf[2] + " de " + Global.getTextoMesLargo(Integer.parseInt(arrdf[1]));

				((TextView) rootView.findViewById(R.id.act_fecha)).setText(fechaTxt);
				((TextView) rootView.findViewById(R.id.act_tmin)).setText(String.valueOf(tmin)+"º");
				((TextView) rootView.findViewById(R.id.act_tmax)).setText(String.valueOf(tmax)+"º");

				// A speed of "0.0" is shown bare; otherwise the direction is appended, e.g. "12.5"
				// with "SO" becomes "12.5 km/h Sudoeste".
				if (!velviento.equals("0.0")) {
					if (!velviento.equals("0.0"))
						velviento = velviento + " km/h " + obtenerDirViento(dirviento);
				}
				((TextView) rootView.findViewById(R.id.act_temperatura)).setText(tactual);
				((TextView) rootView.findViewById(R.id.act_senstermica)).setText(sensacion);
				((TextView) rootView.findViewById(R.id.act_viento)).setText(velviento);
				((TextView) rootView.findViewById(R.id.act_lluvia)).setText(lluvia);
				((TextView) rootView.findViewById(R.id.act_presion)).setText(presion);
				((TextView) rootView.findViewById(R.id.act_humedad)).setText(humedad);
				((TextView) rootView.findViewById(R.id.act_rocio)).setText(rocio);

				// The stored color must be a string Color.parseColor accepts; a blank value leaves
				// the header background unchanged.
				if (!color.trim().equals(""))
					((LinearLayout) rootView.findViewById(R.id.LL_act_fecha)).setBackgroundColor(Color.parseColor(color));

				int dahora = Integer.parseInt(arrhf[0]);


				String ico = "";
				// Order matters. "sin lluvias" contains "lluvias", so it is checked first and the
				// isEmpty guards keep it from becoming "rain". It gives "sol" for hours 8 to 19
				// and "luna" otherwise. Likewise "lluvias y tormenta" ends up as "rain", not
				// "tormenta".
				if (precipitacion.contains("sin lluvias")) {
					if (dahora > 7 && dahora < 20)
						ico = "sol";
					else
						ico = "luna";
				}

				if (precipitacion.contains("llovizna") && ico.isEmpty())
					ico = "llovizna";

				if (precipitacion.contains("lluvias") && ico.isEmpty())
					ico = "rain";

				if (precipitacion.contains("tormenta") && ico.isEmpty())
					ico = "tormenta";

				if (!ico.isEmpty()) {
					// Looks up a drawable whose resource name equals the icon string.
					int resourceId = getResources().getIdentifier(ico, "drawable", getActivity().getPackageName());
					((ImageView) rootView.findViewById(R.id.act_ico_clima)).setImageResource(resourceId);
				}


				((TextView) rootView.findViewById(R.id.act_nivelarroyo)).setText(nivelarroyo + " m.");
				LinearLayout act_color_riesgo = rootView.findViewById(R.id.act_color_riesgo);
				String riesgo_txt="";
				int color_riesgo=0;
				// A level that cannot be parsed stays 0 and shows as no risk. The bands are below
				// 2 green, from 2 up to 3 yellow, and above 3 red.
				float nivel=0;
				try {
					nivel = Float.parseFloat(nivelarroyo);
				} catch (NumberFormatException e) {
					System.out.println("FVMOVIL NumberFormatException: " + e.getMessage());
				}
				// Worked values: 1.99 is green, 2.0 and 3.0 are yellow, and 3.01 is red.
				if (nivel<2){
					riesgo_txt = "SIN RIESGO DE INUNDACIÓN";
					color_riesgo = getResources().getColor(R.color.verde1);
					act_color_riesgo.setBackgroundColor(color_riesgo);
				} else if(nivel>=2 && nivel<=3){
					riesgo_txt = "RIESGO MODERADO DE INUNDACIÓN";
					color_riesgo= getResources().getColor(R.color.amarillo);
					act_color_riesgo.setBackgroundColor(color_riesgo);
				}else if(nivel>3){
					riesgo_txt = "RIESGO CRÍTICO DE  INUNDACIÓN";
					color_riesgo = getResources().getColor(R.color.rojo);
					act_color_riesgo.setBackgroundColor(color_riesgo);
				}

				((TextView) rootView.findViewById(R.id.act_riesgo)).setText(riesgo_txt);
			}
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}

		// onPostExecute calls this method before it sets primeraVez to false.
		if (primeraVez) {
			syncTask = new SincroClimaVarelaActual().execute();
		}
    }

    /**
     * Maps compass abbreviations, in both Spanish (O) and English (W) forms, to Spanish names; for
     * example "WSW" and "OSO" both give "Sudoeste". Any other code returns an empty string.
     */
    private String obtenerDirViento(String val){
		String vretorno;
		switch (val){
			case "N":
				vretorno = "Norte";
				break;
			case "S":
				vretorno = "Sur";
				break;
			case "E":
				vretorno = "Este";
				break;
			case "W":
			case "O":
				vretorno = "Oeste";
				break;
			case "NO":
			case "NW":
			case "NNW":
			case "NNO":
				vretorno = "Noroeste";
				break;
			case "NE":
			case "NNE":
			case "ENE":
				vretorno = "Noreste";
				break;
			case "SE":
			case "ESE":
			case "SSE":
				vretorno = "Sureste";
				break;
			case "SSW":
			case "WSW":
			case "SW":
			case "SSO":
			case "SO":
			case "OSO":
				vretorno = "Sudoeste";
				break;
			case "ONO":
			case "WNW":
				vretorno = "Noroeste";
				break;
			default:
				vretorno = "";
		}
		return vretorno;
	}

    @SuppressLint("StaticFieldLeak")
    private class SincroClimaVarelaActual extends AsyncTask<String, Void, String> {
    	/**
    	 * Result code from Sincro.actualizar, turned into user text by Global.mensajeResSincro.
    	 */
    	private Integer SINCRONIZADO = 0;

		@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			// The full-screen overlay is shown only for the automatic sync, since a swipe already
			// shows the pull-to-refresh indicator.
			if (!mostrarMje)
				ProgressContainer.setVisibility(View.VISIBLE);
    	}

    	@Override
    	protected String doInBackground(String... url) {
			SINCRONIZADO = BDSincro.actualizar(getActivity(), "CLIMAVARELAACTUAL",currentDateandTime);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
			try {
				String mensaje = "";
				if (mostrarMje) {
					// A toast appears only for swipe-started syncs, and an empty message is
					// suppressed.
					mensaje = Global.mensajeResSincro(requireActivity(), SINCRONIZADO);
					if (!mensaje.equals(""))
						Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();
				}

				LoadClimaVarela();
				// Both progress indicators are cleared after the views are reloaded from the
				// updated table.
				ProgressContainer.setVisibility(View.INVISIBLE);
				swipeContainer.setRefreshing(false);
				primeraVez = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

    	}
    }

	/**
	 * Offers the JPEG, with a "#MeteoVarela" text, to any app that handles ACTION_SEND through a
	 * chooser; if no activity can handle it, a toast is shown instead.
	 */
	private void sendShareTwit(File file) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "#MeteoVarela");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType("image/jpeg");
			startActivity(Intent.createChooser(intent, "Seleccionar"));
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(getActivity(), "No se detecto la app Twitter en su movil", Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * On Android M and later the folder is created only when Global.mePermitenGrabar allows it,
     * and a new folder gets a .nomedia file. The capture runs only if the folder exists,
     * overwrites the same fixed file name each time, and swallows any Throwable.
     */
    private void takeScreenshot() {
		try {

			String fpath = Global.dirPantallas + "ClimaActualenVarela.jpg";
			File f = new File(Global.dirPantallas);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Global.mePermitenGrabar(getActivity())) {
					if (!f.exists())
						if (f.mkdirs())
							new File(f, ".nomedia").createNewFile();
				}
			} else if (!f.exists()) {
				if (f.mkdirs())
					new File(f, ".nomedia").createNewFile();
			}

			if (f.exists()) {
				View v1 = getActivity().getWindow().getDecorView().getRootView();
				v1.setDrawingCacheEnabled(true);
				// The bitmap is copied before the drawing cache is disabled, because disabling the
				// cache releases the cached bitmap.
				Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
				v1.setDrawingCacheEnabled(false);

				imageFile = new File(fpath);

				FileOutputStream outputStream = new FileOutputStream(imageFile);
				int quality = 100;
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				outputStream.flush();
				outputStream.close();

				sendShareTwit(imageFile);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * These items come from a menu the host inflates: share and info are shown here, and the
     * settings item is hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.compartir_item).setVisible(true);
        menu.findItem(R.id.info_item).setVisible(true);
        menu.findItem(R.id.action_settings1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.clima_varela_actual, container, false);
		// Connects or reopens the shared database before LoadClimaVarela queries it.
		if (Global.db==null) {
			Global.ConnectDB(getActivity());
    	} else if (!Global.db.isOpen()){
			Global.OpenDB();
			}
		getActivity().setTitle("Clima en Varela");
	// This view belongs to the activity layout, not the fragment, which is why onDestroyView hides
	// it explicitly.
	ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
	swipeContainer = rootView.findViewById(R.id.swipeContainerClimaActual);
	swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Once set by a swipe, the flag stays true for every later sync of this fragment
			// instance.
			mostrarMje = true;
			syncTask = new SincroClimaVarelaActual().execute(); }
	});
	swipeContainer.setColorSchemeResources(R.color.azulclaro, R.color.verde2, R.color.amarillo, R.color.rojo);
	// Taken once per view creation, so both the query date and the sync argument stay fixed until
	// the view is recreated.
	currentDateandTime = sdf.format(new Date());
	UltAct = rootView.findViewById(R.id.ultActClimaActual);
	UltAct.setVisibility(View.VISIBLE);
        Global.verFrame();
    	LoadClimaVarela();

		setHasOptionsMenu(true);
        return rootView;
    }

	/**
	 * A cancelled AsyncTask does not run onPostExecute, so no reload reaches views after they are
	 * destroyed. cancel(true) also interrupts the background thread.
	 */
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		ProgressContainer.setVisibility(View.INVISIBLE);
		swipeContainer.setRefreshing(false);
		if (syncTask != null)
			syncTask.cancel(true);
		if (imageFile != null)
			if (imageFile.exists())
				imageFile.delete();
	}

//*************************ACTION BAR******************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar icon
		switch (item.getItemId()) {

			// Opens ActividadComun and tells it, through the "frag" extra, to show the
			// ClimaVarelaInfo screen.
			case R.id.info_item:
				Intent intInfo = new Intent(getActivity(),ActividadComun.class);
				intInfo.putExtra("frag", "ClimaVarelaInfo");
				getActivity().startActivity(intInfo);
				return true;

			case R.id.compartir_item:
			takeScreenshot();
				return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
