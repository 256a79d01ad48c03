/*
 * Looks up the receipts owed for a partida number and lists them, each with a print icon that
 * opens a print page in a browser. onCreateView reads the stored registration from the shared
 * database; with a partida or legajo plus a web code it wires the send button, otherwise it shows
 * an inactive-account dialog or swaps in the registration fragment. The button calls initTasas,
 * which validates the field and starts TasasTask; the task reads the service URLs from PARAMETROS,
 * posts the partida and fills five parallel lists held by the fragment. showResult then binds
 * those lists through ListViewAdapterTasas or reports the failure, and re-enables the button.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TasasFra extends Fragment {

    /**
     * Starts from Global.IDREG and is overwritten by the REGISTRO row; when credentials are
     * missing it decides between the inactive dialog and the registration screen.
     */
    private Integer idReg=Global.IDREG;
    /**
     * Partida, Legajo and CodWeb stay 0 when no REGISTRO row exists, which onCreateView treats as
     * not registered.
     */
    private Integer Partida=0;
    private Integer Legajo=0;
    private Integer CodWeb=0;

    /**
     * Set by initTasas when a lookup starts and cleared by showResult or onCancelled.
     */
    private TasasTask  tasasTask =null;
    /**
     * Written by the background task and read by showResult; empty means no specific reason was
     * found.
     */
    private String msjerror;
    private ProgressDialog prgDialog;

    private JSONParser jParser = new JSONParser();

    /**
     * Parallel lists: index i of each holds the same receipt's number, period, first-due amount
     * and its two due dates, so all five must grow together.
     */
    private List<String> recibo;
    private List<String> periodo;
    private List<String> importe;
    private List<String> fecha1;
    private List<String> fecha2;

    private EditText partidaEditText;
    private Button enviarButton;

    /**
     * Captured on the UI thread in initTasas so the background task builds its request without
     * touching the EditText.
     */
    private String partidaStr="";

    private View rootView;

    public TasasFra() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the share and info actions from the activity's menu while this screen shows.
        MenuItem CompartirItem = menu.findItem(R.id.compartir_item);
        CompartirItem.setVisible(false);
        MenuItem InfoItem = menu.findItem(R.id.info_item);
        InfoItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tasas, container, false);

        // Connects or reopens the shared database before the registration is read.
        if (Global.db == null) { Global.ConnectDB(getActivity()); }
        else if (!Global.db.isOpen()) { Global.OpenDB(); }
        if (Global.db != null) {
            String strSQL = "SELECT id_registro, regpartida, reglegajo, regcodigoweb FROM REGISTRO ";
            Cursor c = Global.db.rawQuery(strSQL, null);
            // The loop keeps the values of the last row, so with several rows in REGISTRO the last
            // one wins.
            if (c.moveToFirst()) {
                do {
                    idReg = c.getInt(0);
                    Partida = c.getInt(1);
                    Legajo = c.getInt(2);
                    CodWeb = c.getInt(3);
                } while(c.moveToNext());
            }
            c.close();
        }
        // Needs a partida or a legajo, and a web code: Partida 0, Legajo 15, CodWeb 3 passes,
        // while CodWeb 0 fails whatever the other two are.
        if ((Partida>0 || Legajo>0) && CodWeb>0) {
            Global.verFrame();
            partidaEditText = rootView.findViewById(R.id.PartidaTasas);
            // Prefills the field only for a stored partida; a user registered by legajo types it
            // in.
            if (Partida > 0) {
                partidaEditText.setText(Partida.toString());
            }

            enviarButton = rootView.findViewById(R.id.btnEnviar);
            enviarButton.setEnabled(true);

            enviarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until showResult or a validation failure re-enables it, so
                    // repeated taps don't queue more lookups.
                    enviarButton.setEnabled(false);
                    tasasTask = null;

                    initTasas();
                }
            });
            // Non-cancelable so the user can't dismiss it while the request runs; it exists only
            // on this registered path.
            prgDialog = new ProgressDialog(getActivity());
            prgDialog.setCancelable(false);
        } else {
            // A stored row without usable credentials hides the form and sends the user back to
            // ActividadPrincipal; otherwise the registration fragment replaces this one, told
            // through TASAS=SI that it was opened from here.
            if (idReg > 0) {
                RelativeLayout contenedor = rootView.findViewById(R.id.formReclamo);
                contenedor.setVisibility(View.GONE);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.reclamoInactivo2)
                        .setPositiveButton(R.string.dialog_positive1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(getActivity(), ActividadPrincipal.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        }).setIcon(R.mipmap.ic_launcher)
                        .show();
            } else {
                Fragment fragment = new RegistroIngresoFra();
                Bundle bundle = new Bundle();
                bundle.putString("TASAS", "SI");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.contenido_principal, fragment).commit();
            }
        }
        // Required for onCreateOptionsMenu to be called so the menu items above get hidden.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the unregistered path, where the dialog is never created.
        if (prgDialog != null) { prgDialog.dismiss(); }
    }

    //====================================================================
    //=  T A S A S
    //====================================================================
    private void initTasas() {
        if (tasasTask != null) { return;
        }
        // Clears a previous "required" error before the new value is checked.
        partidaEditText.setError(null);
        partidaStr = partidaEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only emptiness is checked; the text is sent exactly as typed.
        if (partidaStr.isEmpty()) {
            partidaEditText.setError(getString(R.string.field_required));
            focusView = partidaEditText;
            cancel = true;
        }
        if (cancel) {
            enviarButton.setEnabled(true);
            focusView.requestFocus();
        } else {
            tasasTask = new TasasTask(getActivity());
            prgDialog.setMessage("Enviando el consulta");
            prgDialog.show();

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            tasasTask.execute((Void) null);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class TasasTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Result code read by showResult: 1 (no connection or a slow one) gives a toast, any other
         * value on failure gives a dialog; 90 is set for an empty response, 92 for a null one, 93
         * for malformed JSON and 99 when that JSON carries a timeout key.
         */
        private Integer SINCRONIZADO=0;
        Context context;

        TasasTask(Context context) {
            this.context=context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            // Reset so text from an earlier lookup can't show up in this one's failure message.
            msjerror = "";

            if (Global.hasInternetConnection(context)) {
                if (Conexion.isConnectedFast(context)) {
                    // New lists per run; an adapter built earlier keeps its own references to the
                    // old ones.
                    recibo = new ArrayList<>();
                    periodo = new ArrayList<>();
                    importe = new ArrayList<>();
                    fecha1 = new ArrayList<>();
                    fecha2 = new ArrayList<>();
                    // Form-encoded body carrying the partida as typed.
                    String data = "partida=" + partidaStr;

                    try {
                        if (Global.db != null) {
                            // The service URLs are reread from PARAMETROS on every run and
                            // override the Global values; with a null or locked database the
                            // previous Global values are used.
                            Cursor c = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS where parnombre = 'URLTASAS'", null);
                            if (c.moveToFirst()) {
                                Global.URLTASAS= c.getString(0);
                            }
                            c.close();
                            c = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS where parnombre = 'URLTASASIMPRIMIR'", null);
                            if (c.moveToFirst()) {
                                Global.URLTASASIMPRIMIR= c.getString(0);
                            }
                            c.close();
                        }
                    } catch (SQLiteDatabaseLockedException e) {
                        e.printStackTrace();
                    }

                    JSONObject respJson = jParser.makeHttpRequest(Global.URLTASAS, "POST", data);

                    try {
                        // success turns true only when a receipt is read, so a "recibos" array
                        // with no entries reports failure just like an empty response.
                        if (respJson.length() > 0) {
                            JSONArray jsonDatos = respJson.getJSONArray("recibos");

                            for (int i = 0; i < jsonDatos.length(); i++) {
                                JSONObject c = jsonDatos.getJSONObject(i);
                                //Storing each json item in variable
                                recibo.add(c.getString("recibo"));
                                periodo.add(c.getString("periodo"));
                                importe.add(c.getString("importeprimervto"));
                                fecha1.add(c.getString("fechaprimervencimiento"));
                                fecha2.add(c.getString("fechasegundovencimiento"));
                                success = true;
                            }
                        } else {
                            SINCRONIZADO = 90;
                        }
                    } catch (NullPointerException e) {
                        SINCRONIZADO=92;
                    } catch (JSONException e) {
                        SINCRONIZADO=93;
                        // A reply with a "timeout" key but no "recibos" array is reported as a
                        // slow server instead of bad data.
                        if( respJson.has("timeout") ){
                            msjerror = "El servidor esta muy lento.";
                            SINCRONIZADO=99;
                        }
                        e.printStackTrace();
                    }
                } else {
                    SINCRONIZADO = 1;
                    msjerror = getString(R.string.internetlento);
                }
            } else {
                SINCRONIZADO = 1;
                msjerror = getString(R.string.sininternet);
            }
            return success;
        }
        @Override
        protected void onCancelled() {
            tasasTask = null;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            showResult(success);
        }
        protected void showResult(final Boolean success) {
            // Cleared first so a new lookup can start even if the rest of this method fails.
            tasasTask = null;
            prgDialog.hide();
            if (success) {
                // The Handler belongs to the UI thread, where onPostExecute runs; the list is
                // bound 5000 ms later and the button stays disabled until then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prgDialog.hide();
                        try {
                            ListView listView = rootView.findViewById(R.id.listViewTasas);
                            if (recibo.size()>0) {
                                // The adapter takes the lists as they are now, so a later lookup
                                // filling new lists doesn't change the rows shown.
                                ListViewAdapterTasas adapter = new ListViewAdapterTasas(getActivity());
                                listView.setAdapter(adapter);
                            } else {
                                listView.setAdapter(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        enviarButton.setEnabled(true);
                    }
                }, 5000); // 5000ms delay
            } else {
                // Connection problems get a short toast; every other failure gets a dialog the
                // user must acknowledge.
                if (SINCRONIZADO.equals(1)) {
                    Toast.makeText(getActivity(), msjerror, Toast.LENGTH_LONG).show();
                } else {
                    // With no specific reason the dialog asks the user to check the partida; with
                    // one, such as the slow-server text, that text follows the heading after a
                    // blank line.
                    if (msjerror.isEmpty()) {
                        msjerror="No hemos podido obtener las tasas!!!\nVerifique el n\u00famero de partida.";
                    } else {
                        msjerror="No hemos podido obtener las tasas!!!\n\n"+msjerror;
                    }
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.app_name)
                            .setMessage(msjerror)
                            .setPositiveButton(R.string.dialog_positive1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setIcon(R.mipmap.ic_launcher)
                            .show();
                }
                enviarButton.setEnabled(true);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // instancia personalizada para un ListView
    //----------------------------------------------------------------------------------------------
    private class ListViewAdapterTasas extends BaseAdapter {

        Context context;
        // The lists of the request it shows; a later request fills new lists in the background.
        private final List<String> recibo = TasasFra.this.recibo, periodo = TasasFra.this.periodo,
                importe = TasasFra.this.importe, fecha1 = TasasFra.this.fecha1, fecha2 = TasasFra.this.fecha2;

        /**
         * context is the activity and is used only to inflate rows.
         */
        private ListViewAdapterTasas(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count comes from recibo alone; the other four lists are read at the same
            // positions.
            return recibo.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; rows are built only from the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View vista, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when there is no recycled one; its views are looked up
            // once and kept in the tag.
            if (vista == null) {
                holder = new ViewHolder();
                vista = LayoutInflater.from(context).inflate(R.layout.item_tasas, null);
                holder.reciboView = vista.findViewById(R.id.tasa_recibo);
                holder.periodoView = vista.findViewById(R.id.tasa_periodo);
                holder.importeView = vista.findViewById(R.id.tasa_importe);
                holder.fecha1View = vista.findViewById(R.id.tasa_venc1);
                holder.fecha2View = vista.findViewById(R.id.tasa_venc2);
                holder.iconView = vista.findViewById(R.id.iconoImpresoraTasas);

                vista.setTag(holder);
            } else {
                holder = (ViewHolder) vista.getTag();
            }
            // Any failure while binding one row is printed and the row is returned as it stands.
            try {
                holder.reciboView.setText(recibo.get(position));
                holder.periodoView.setText(periodo.get(position));
                holder.importeView.setText(importe.get(position));
                holder.fecha1View.setText(fecha1.get(position));
                holder.fecha2View.setText(fecha2.get(position));

                final String reciboNumber = recibo.get(position);

                // The listener is replaced on each bind so a recycled row prints the receipt now
                // at its position: receipt 123 opens URLTASASIMPRIMIR?type=alu&r=123&p= in an
                // external viewer.
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String parametros = "type=alu&r=" + reciboNumber;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Global.URLTASASIMPRIMIR+"?"+parametros + "&p=")));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return vista;
        }

        /**
         * Holds one row's views so scrolling reuses them without looking them up again.
         */
        private class ViewHolder {
            TextView reciboView;
            TextView periodoView;
            TextView importeView;
            TextView fecha1View;
            TextView fecha2View;
            ImageView iconView;
        }
    }
}
