package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to get a suggestion from the user, check it and send it to the
 * server through Internet.
 */
public class SugerenciasFra extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Ambito: Global
     * Nombre: REQUEST_READ_CONTACTS
     * int
     * Codigo de solicitud de lectura de contactos, para obtener lista de email.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    /**
     * Ambito: Global
     * Nombre: jParser
     * Variable de la clase JSONParser.
     * Utiliza JSON para esta sincronizacion.
     */
    private JSONParser jParser = new JSONParser();

    /**
     * Ambito: Global
     * Nombre: sugerenciasTask
     * Variable de la clase SugerenciasTask.
     * Utiliza tarea asincrona para el envio de la sugerencia.
     */
    private SugerenciasTask sugerenciasTask = null;

    /**
     * Ambito: Global
     * Nombre: urlSin
     * String
     * Constante de cadena de texto para la url completa del archivo de
     * servidor para la sincronizacion.
     */
    private String urlSin = Global.URLSINCRO;

    /**
     * Ambito: Global
     * Nombre: idReg
     * Integer
     * Variable que contiene el identificador de registro del usuario,
     * o cero para indicar que no hay usuario registrado.
     */
    private Integer idReg = 0;

    /**
     * Ambito: Global
     * Nombre: Nombre
     * Objeto de la vista AutoCompleteTextView.
     * Representa cuadro de texto para ingresar nombre del interesado.
     */
    private AutoCompleteTextView Nombre;

    /**
     * Ambito: Global
     * Nombre: Email
     * Objeto de la vista AutoCompleteTextView.
     * Representa cuadro de texto para ingresar e-mail del interesado.
     */
    private AutoCompleteTextView Email;

    /**
     * Ambito: Global
     * Nombre: Tel
     * Objeto de la vista EditText.
     * Representa cuadro de texto para ingresar telefono del interesado.
     */
    private EditText Tel;

    /**
     * Ambito: Global
     * Nombre: Descripcion
     * Objeto de la vista EditText.
     * Representa cuadro de texto para ingresar descripcion o consulta.
     */
    private EditText Descripcion;

    /**
     * Ambito: Global
     * Nombre: envioButton
     * Objeto de la vista Button.
     * Representa boton de envio de la sugerencia.
     */
    private Button envioButton;

    /**
     * Ambito: Global
     * Nombre: ProgressContainer
     * Objeto de la vista RelativeLayout
     * Representa contenedor de la barra de progreso en donde se encuentra
     * circulo girando.
     */
    private RelativeLayout ProgressContainer;

    /**
     * Ambito: Global
     * Nombre: nombre
     * String
     * Cadena de texto que contiene el nombre del registrado o del usuario.
     */
    private String nombre;

    /**
     * Ambito: Global
     * Nombre: email
     * String
     * Cadena de texto que contiene el e-mail del registrado o del usuario.
     */
    private String email;

    /**
     * Ambito: Global
     * Nombre: telefono
     * String
     * Cadena de texto que contiene el telefono del registrado o del usuario.
     */
    private String telefono;

    /**
     * Ambito: Global
     * Nombre: descripcion
     * String
     * Cadena de texto que contiene la descripcion o consulta de la sugerencia.
     */
    private String descripcion;

    /**
     * Ambito: Global
     * Nombre: FORMMODIFICADO
     * boolean
     * Variable booleana que indica que en el formulario se ha modificado
     * al menos un campo, ya sea agregando informacion
     * como borrando la existente.
     */
    private boolean FORMMODIFICADO = false;

    /**
     * Ambito: Global
     * Nombre: msjerror
     * String
     * Constante de cadena de texto con mensaje de error en que eventualmente
     * se pueda comunicar al usuario.
     */
    private String msjerror = "";


    /**
     * Method to put in AutoCompleteTextView all e-mail accounts from
     * system user.
     *
     * @param emails List of String that gets each e-mail to add in spinner.
     */
    private void addEmailsToAutoComplete(List<String> emails) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, emails);

        Email.setAdapter(adapter);
    }


    /**
     * Method to validate the form, waiting the events after pressing the send
     * button (onClick) and if all fields are OK, executes a sugerenciasTask to
     * make a call through Internet to the server to the interface to the
     * database.
     */
    private void initSugerencia() {

        //Stop if user is running a SugerenciasTask.
        if (sugerenciasTask != null) {
            // Only one send may run at a time. The field is set when a task starts and cleared
            // only in showResult or onCancelled, so taps during a send do nothing.
            return;
        }

        //Stop if user has not modified the form yet.
        if (!FORMMODIFICADO) {
            // Only the text watcher on Descripcion sets this flag. Editing just the name, e-mail
            // or phone does not allow a send.
            return;
        }

        //Reset errors.
        Nombre.setError(null);
        Email.setError(null);

        //Store values at the time of the send attempt.
        nombre = Nombre.getText().toString();
        // The values are copied into fields here on the UI thread because the background task
        // reads these fields rather than the views.
        email = Email.getText().toString();
        telefono = Tel.getText().toString();
        descripcion = Descripcion.getText().toString();

        boolean cancel = false;
        // Each failing check overwrites focusView, so focus goes to the last failing field in the
        // order Nombre, Email, Descripcion.
        View focusView = null;

        //Check if user has entered a name.
        if (TextUtils.isEmpty(nombre)) {
            Nombre.setError(getString(R.string.field_required));
            focusView = Nombre;
            cancel = true;
        }

        //Check if user has entered an e-mail.
        if (TextUtils.isEmpty(email)) {
            Email.setError(getString(R.string.field_required));
            focusView = Email;
            cancel = true;
        } else if (!isEmailValid(email)) {  //Check if user has entered a valid e-mail.
            Email.setError(getString(R.string.invalid_email));
            focusView = Email;
            cancel = true;
        }

        //Check if user has entered a message on text area to send.
        if (TextUtils.isEmpty(descripcion)) {
            Descripcion.setError(getString(R.string.field_required));
            focusView = Descripcion;
            cancel = true;
        }

        if (cancel) { //At least one condition is missing
            // A failed validation clears the flag, so the description must be edited again before
            // the next attempt is accepted.
            FORMMODIFICADO = false;
            focusView.requestFocus();
        } else { //All right, send message
            showProgress(true);
            sugerenciasTask = new SugerenciasTask(getActivity());
            // The task never touches the view fields directly until onPostExecute, where
            // showResult runs on the UI thread.
            sugerenciasTask.execute((Void) null);
        }
    }


    /**
     * Method to get a simple evaluation about if the format of the received
     * string is in format of e-mail.
     *
     * @param email The String to be checked.
     */
    private boolean isEmailValid(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /**
     * Method to prepare all e-mail accounts from system user to be added in
     * AutoCompleteTextView.
     */
    private void loadEmailAutoComplete() {

        if (!mayRequestContacts()) {
            return;
        }

        // The loader id reuses REQUEST_READ_CONTACTS (0). initLoader reuses an existing loader
        // with this id instead of creating a second one.
        getLoaderManager().initLoader(REQUEST_READ_CONTACTS, null, this);
    }


    /**
     * Method to check if user has granted app a READ_CONTACTS permission.
     */
    private boolean mayRequestContacts() {

        // Before Android M, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (PermissionChecker.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // When a rationale is due, the request waits until the user taps OK on the Snackbar. The
        // Snackbar is anchored on Email, which must already be assigned.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(Email, "Varela App", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                    }
                }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }

        // False means the loader is not started now. If the grant arrives later,
        // onRequestPermissionsResult calls loadEmailAutoComplete again.
        return false;
    }


    /**
     * Method to show or hide the progress bar.
     *
     * @param show boolean to indicate if progress bar to stay visible.
     */
    private void showProgress(final boolean show) {

        //Show or hide the progress bar.
        ProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        envioButton.setEnabled(!show);
    }


    /**
     * Interface for queries to the user profile.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        /**
         * This index must match the ADDRESS position in PROJECTION. IS_PRIMARY is selected only so
         * the sort order has a column to use.
         */
        int ADDRESS = 0;
    }


    /**
     * Method to create the CursorLoader to execute a database query on a
     * background thread when new loader is created.
     *
     * @param id int ID of the loader to be created.
     * @param args Bundle to restore a previous state and some other data.
     * @return CursorLoader Cursor to perform an asynchronous query using the
     * ContentResolver.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id,
                         Bundle args) {

        // Only data rows of the device owner's profile contact are queried, not the whole contact
        // list.
        return new CursorLoader(requireActivity(),

            // Retrieve data rows for the device user's 'profile' contact.
            Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,

            // Select only email addresses.
            ContactsContract.Contacts.Data.MIMETYPE +
                    " = ?", new String[]{ContactsContract.CommonDataKinds
                .Email.CONTENT_ITEM_TYPE},

            // Show primary email addresses first. Note that there won't
            // be a primary email address if the user hasn't specified one.
            ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }


    /**
     * Method to prevent the empty menu in the main screen of app
     * showing only the logo.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // findItem returns null when the inflated menu lacks an item. The catch keeps that from
        // stopping the rest of the menu setup.
        try {
            menu.findItem(R.id.compartir_item).setVisible(false);
            menu.findItem(R.id.info_item).setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Main loop where the OnCreate event takes place inflating the layout
     * of this activity to be displayed on the screen.
     *
     * @param savedInstanceState Bundle representing the last saved activity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sugerencia, container, false);

        //Check if global variable db has been initialized.
        if (Global.db == null) {
            // The database must be open before the REGISTRO query further down.
            Global.ConnectDB(getActivity());
        } else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        //Initialize progress bar objects.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        //Fill field of user e-mail for autocomplete TextView with its values.
        Nombre = rootView.findViewById(R.id.sug_nombre);
        Email = rootView.findViewById(R.id.sug_email);
        // This call must come after Email is assigned, because both the Snackbar anchor and the
        // adapter use it.
        loadEmailAutoComplete();

        Tel = rootView.findViewById(R.id.sug_tel);
        Descripcion = rootView.findViewById(R.id.sug_descripcion);

        envioButton = rootView.findViewById(R.id.sug_btnEnvio);

        envioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initSugerencia();
            }
        });

        //To prefill the text fields if user is registered.
        String NombreReg = "";
        String EmailReg = "";
        String TelReg = "";

        if (Global.db != null) {
            Cursor c = Global.db.rawQuery("SELECT id_registro, regnombre, regapellido, regemail, regtelmovil, regtelfijo  FROM REGISTRO ", null);

            //If exists a registrered user in db.
            if (c.moveToFirst()) {
                do {
                    // Every row is read and each one overwrites the previous, so with several rows
                    // the last one wins. idReg stays 0 when the table is empty.
                    idReg = c.getInt(0);
                    NombreReg = c.getString(1) + " " + c.getString(2);
                    EmailReg = c.getString(3);
                    // Mobile and landline numbers are joined with one space. trim() below drops
                    // that space when one part is empty, e.g. "" + " " + "1234" gives "1234".
                    TelReg = c.getString(4) + " " + c.getString(5);

                } while (c.moveToNext());
            }
            c.close();

        }

        // A registered user's identity fields are locked. The request then sends only idReg
        // instead of name, e-mail and phone.
        if (idReg > 0 ) {
            Nombre.setText(NombreReg);
            Email.setText(EmailReg);
            Tel.setText(TelReg.trim());
            Nombre.setEnabled(false);
            Email.setEnabled(false);
            Tel.setEnabled(false);
        }

        Descripcion.addTextChangedListener(filterTextWatcher);

        Global.verFrame();

        //Check connection to Internet to warn the user.
        if (!Global.hasInternetConnection(getActivity())) {
            Toast.makeText(getActivity(), "No se detecta conexión a Internet!", Toast.LENGTH_LONG).show();
        }

        //Register this fragment to have its personal controller of ActionBar.
        setHasOptionsMenu(true);

        return rootView;
    }


    /**
     * When the CursorLoader has completed its query, the result Cursor is
     * passed to this callback method in the main thread, where the list of
     * Strings to add in autocomplete dropdown menu of e-mail is made.
     *
     * @param cursorLoader CursorLoader that has created the query that
     *                     returned this result.
     * @param cursor Cursor with pointers to results.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader,
                               Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop adds nothing and
        // the account fallback runs.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        //If the profile has no e-mail, use the device accounts instead.
        if (emails.size() < 1) {
            Account[] accounts = AccountManager.get(getActivity()).getAccounts();

            for (Account account : accounts) {
                if(!emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        }
        addEmailsToAutoComplete(emails);
    }


    /**
     * Method not used on "sugerencia.xml" when the CursorLoader is reset and
     * signal anything is being held, there is no handling.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {

    }


    /**
     * Method to get request permission results to access device e-mail
     * accounts and load them into AutoCompleteTextView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            // Exactly one permission is requested, so exactly one result is expected.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadEmailAutoComplete();
            }
        }
    }


    /**
     * Method to modify the Boolean that indicates there has been interaction
     * of user with form, by modifying text.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Any change counts, including deleting text.
            FORMMODIFICADO = true;
        }
    };


    /**
     * Represents an asynchronous task to send the suggestion or
     * query through Internet to the server, using a JSON call.
     */
    @SuppressLint("StaticFieldLeak")
    public class SugerenciasTask extends AsyncTask<Void, Void, Boolean> {

        Context context;

        SugerenciasTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendSugerencia();
        }


        /**
         * Method to create the call and make the attempt of sending suggestion
         * or query.
         */
        protected Boolean sendSugerencia(Void... params) {
            boolean resul = false;

            // With no connection, the method returns false without setting msjerror, so showResult
            // shows no message unless one remains from an earlier attempt.
            if (Global.hasInternetConnection(context)) {

                try {
                    //Get information about the device being used.
                    int SDK_INT = android.os.Build.VERSION.SDK_INT;
                    String Modelo = android.os.Build.MODEL;
                    String Fabricante = android.os.Build.MANUFACTURER;
                    String Release = android.os.Build.VERSION.RELEASE;
                    int VersionCode = Global.getVersionCode(context);
                    String VersionName = Global.getVersionName(context);

                    //The security key attribute k is required by the server.
                    String POSTstring = "tipo=sugerencia&k="+ Global.SEGURIDAD;

                    //If user is registered, send his/her ID number.
                    if (idReg > 0) {
                        POSTstring += "&idReg=" + idReg.toString();
                    } else {    //If user has not made register.
                        POSTstring += "&Nom=" + URLEncoder.encode(nombre, "UTF-8")
                                + "&Email=" + URLEncoder.encode(email, "UTF-8")
                                + "&Tel=" + URLEncoder.encode(telefono, "UTF-8");
                    }

                    POSTstring += "&Desc=" + URLEncoder.encode(descripcion, "UTF-8")
                            + "&MOD=" + URLEncoder.encode(Fabricante + " " + Modelo, "UTF-8")
                            + "&REL=" + URLEncoder.encode(Release, "UTF-8")
                            + "&SDK=" + SDK_INT
                            + "&VC=" + VersionCode + "&VN=" + URLEncoder.encode(VersionName, "UTF-8");

                    //Send JSON call to server CORE.
                    Log.i(Global.TAG, urlSin);
                    // A null result is treated as a connection failure. The Toast is posted with
                    // runOnUiThread because this code runs on the background thread.
                    JSONObject json = jParser.makeHttpRequest(urlSin, "POST", POSTstring);

                    if (json == null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), "Error, ha fallado la conexión!\nPor favor intente más tarde.", Toast.LENGTH_LONG).show();
                            }
                        });

                    } else if (json.length() > 0) {
                        // json success tag
                        Log.i(Global.TAG, "Datos Obtenidos : " + json.toString());
                        String ok = "";

                        try {
                            JSONArray Respuesta = json.getJSONArray("res");

                            // Every element of "res" is checked. The result is true if any element
                            // has ok "s", and msjerror is set if any element has another value, so
                            // both can happen.
                            for (int i = 0; i < Respuesta.length(); i++) {
                                JSONObject elemento = Respuesta.getJSONObject(i);

                                ok = elemento.getString("ok").trim();

                                if (!ok.equals("s")) {
                                    msjerror = "Error desconocido.";
                                } else {
                                    resul = true;
                                }
                            }

                        } catch (JSONException e) {
                            // A missing or malformed "res" array leaves the result false, with
                            // its message.
                            msjerror = "Error desconocido.";
                            e.printStackTrace();
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            return resul;
        }


        /**
         * Method to show if the transaction of sending suggestion or query to
         * server has been successful or not.
         */
        protected void showResult(final Boolean success) {

            // The field is cleared before the UI is updated so that the button can start a new
            // send.
            sugerenciasTask = null;
            showProgress(false);

            if (success) {

                // Identity fields are cleared only for unregistered users. Registered users keep
                // their locked, prefilled values.
                if (idReg.equals(0)) {
                    Nombre.setText("");
                    Email.setText("");
                    Tel.setText("");
                }
                // Clearing Descripcion fires the text watcher, which sets FORMMODIFICADO again. A
                // new tap then fails on the required description instead of being ignored.
                Descripcion.setText("");
                Toast.makeText(getActivity(), "Gracias por colaborar!", Toast.LENGTH_LONG).show();

            } else {
                if (!msjerror.isEmpty()) {
                    Toast.makeText(getActivity(), msjerror, Toast.LENGTH_LONG).show();
                }
            }
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            showResult(success);
        }


        @Override
        protected void onCancelled() {
            // A cancelled send restores the form the same way as a finished one, but shows no
            // message.
            sugerenciasTask = null;
            showProgress(false);
        }
    }
}
