/*
 * Shows a sign-in form, checks the email and password locally, and posts them with device details
 * to the Global.URLSINCRO endpoint from a background task. On success the returned profile
 * replaces what the local REGISTRO table held, and an optional profile photo is saved under
 * Global.dirPerfil. The Global session fields and the navigation drawer are then updated, and four
 * seconds later the user moves either to the Reclamo or Tasas screen or to a fresh
 * ActividadPrincipal. Server failure codes are written into the shared errorcod field, which each
 * task's onPostExecute turns into a dialog or toast. Two more tasks use the same endpoint and
 * parser to resend the activation email and to request a password reset, while a contacts loader
 * fills the email field's suggestions.
 */
package ar.gov.melvono.varela.movil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also serves as the cursor loader callback for the device's own email addresses.
 */
public class RegistroIngresoFra extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private Button loginButton, registroButton;
    private AutoCompleteTextView emailTextView, emailRecordar;
    private EditText passwordTextView;
    private ImageView icoMostrar, icoOcultar;
    /**
     * Single endpoint shared by the login, activation resend and password reset requests; each one
     * picks its action through the tipo parameter.
     */
    private String urlSin = Global.URLSINCRO;

    /**
     * One parser instance, used from the background thread of whichever task is running.
     */
    private JSONParser jParser = new JSONParser();
    /**
     * Holds the last "res" array parsed by any of the three tasks; each task overwrites it.
     */
    private JSONArray ArrayRespuesta = null;

    /**
     * Non-null while a login request is in flight; initLogin returns early while it is set, and
     * onPostExecute and onCancelled clear it.
     */
    private UserLoginTask userLoginTask = null;
    /**
     * Filled on the background thread from the server reply and read later by onPostExecute for
     * the welcome toast.
     */
    private String nombre = "", genero = "";
    /**
     * True when the fragment was opened with RECLAMOS=SI or TASAS=SI. It makes the delayed step
     * after login swap in another fragment instead of restarting the main activity.
     */
    private boolean RECLAMOS = false;
    /**
     * String resource whose text is both the title and the lookup key of the screen to return to;
     * Reclamo_item by default, Tasas_item for the Tasas flow.
     */
    private int item_volver = R.string.Reclamo_item;

    /**
     * Drawer header captured in onPostExecute so the delayed runnable can write the user's full
     * name into it.
     */
    private View header;
    /**
     * Found in the host activity's layout rather than this fragment's view, so it stays on screen
     * after the fragment goes unless it is hidden explicitly.
     */
    private RelativeLayout ProgressContainer;

    /**
     * Path of the saved profile photo, or empty when the server reported no photo; it becomes
     * regfoto and Global.FOTOPERFIL.
     */
    private String fotoStr = "";
    /**
     * Error code shared by all three tasks: written in doInBackground, read in onPostExecute. It
     * holds either a local code (sininternet, errordatos) or the server's "e" value.
     */
    private String errorcod = "";
    private File dirPerfil = new File(Global.dirPerfil);

    private Menu menu;

    public RegistroIngresoFra() {
    }

    /**
     * The three items are looked up in the menu the activity has already filled, so that menu must
     * contain these ids.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.compartir_item).setVisible(false);
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_settings1).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.registro_ingreso, container, false);

        // The tasks later call execSQL on Global.db, so the shared database is connected or
        // reopened before anything can start a login.
        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        } else {
            if (!Global.db.isOpen()) Global.OpenDB();
        }

        // Looked up on the activity, because the spinner belongs to the activity's layout.
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);

        // Arguments decide where the user goes after a successful login; with no arguments the
        // default ActividadPrincipal path is used.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("RECLAMOS")) {
                // Only the exact value "SI" turns the flag on; any other value leaves it false.
                RECLAMOS = bundle.getString("RECLAMOS").equals("SI");
            }
            // Tasas manda TASAS=SI: tras ingresar vuelve a Tasas por el mismo camino
            if (bundle.containsKey("TASAS") && bundle.getString("TASAS").equals("SI")) {
                // The Tasas flow reuses the RECLAMOS path with a different target. For example
                // TASAS=SI gives RECLAMOS true and item_volver Tasas_item.
                RECLAMOS = true;
                item_volver = R.string.Tasas_item;
            }
        }

        // ESTABLESCO LOS ELEMENTOS DEL LOGIN
        emailTextView = rootView.findViewById(R.id.Email);
        passwordTextView = rootView.findViewById(R.id.Clave);
        // Pressing Enter in the password field starts a login exactly as the button does;
        // returning true consumes the key.
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    initLogin();
                    return true;
                }
                return false;
            }
        });

        icoMostrar = rootView.findViewById(R.id.icoMostrar);
        icoOcultar = rootView.findViewById(R.id.icoOcultar);
        icoMostrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A null transformation shows the password as plain text. The two icons swap
                // visibility so that only the one for the opposite action is shown.
                passwordTextView.setTransformationMethod(null);
                icoMostrar.setVisibility(View.INVISIBLE);
                icoOcultar.setVisibility(View.VISIBLE);
            }
        });
        icoOcultar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                passwordTextView.setTransformationMethod(new PasswordTransformationMethod());
                icoMostrar.setVisibility(View.VISIBLE);
                icoOcultar.setVisibility(View.INVISIBLE);
            }
        });

        // Registration takes place in ActividadComun, which receives the frag extra "Registro" to
        // choose its screen.
        registroButton = rootView.findViewById(R.id.btnRegistro);
        registroButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActividadComun.class);
                intent.putExtra("frag", "Registro");
                getActivity().startActivity(intent);
            }
        });

        loginButton = rootView.findViewById(R.id.btnIngreso);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard tied to the password field's window before the login
                // starts.
                InputMethodManager imm = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);
                initLogin();
            }
        });

        TextView txtRecordarClave = rootView.findViewById(R.id.txt_recordarclave);
        txtRecordarClave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password reset dialog, prefilled with whatever is currently typed in the login
                // email field.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // Inflated with a null root because the dialog supplies its own parent through
                // setView.
                View mView = getActivity().getLayoutInflater().inflate(R.layout.recordar_clave, null);
                emailRecordar = mView.findViewById(R.id.emailRecordar);
                emailRecordar.setText(emailTextView.getText().toString());

                alertDialogBuilder.setPositiveButton(R.string.dialog_positive2,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Validation runs when the button is pressed and the dialog closes
                                // whatever the outcome; problems are reported as toasts.
                                validarRecordarClave(emailRecordar.getText().toString());
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.setNegativeButton(R.string.dialog_negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setView(mView);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        Global.verFrame();
        // Needed so onCreateOptionsMenu is called for this fragment and can hide the three items.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the activity-level spinner on the way out, because a request that is still running
        // would otherwise leave it visible.
        super.onDestroyView();
        // Quito el progress al salir del frame
        ProgressContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * ADDRESS is the position of the address column in PROJECTION, so the two must keep the same
     * order.
     */
    private interface ProfileQuery {
        String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    /**
     * PARA CARGAR LOS EMAIL REGISTRADOS EN EL DISPOSITIVO
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the data rows of the device owner's profile that have the email MIME type, with
        // the primary address sorted first.
        return new CursorLoader(requireActivity(),
                // Recupero los email del usuario de la tabla ContactsContract.Profile
                ContactsContract.Profile.CONTENT_URI.buildUpon()
                        .appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build(),
                ProfileQuery.PROJECTION,
                ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?", new String[]{ContactsContract
                .CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                // Mostrar los emails principales primero.
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
    }

    /**
     * Builds the suggestion list from the profile cursor and falls back to device account names
     * when the profile has none.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop does
        // not run and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }

        // Si en la tabla ContactsContract.Profile no se encontraron emails, recupero los nombres de las cuentas del dispositivo.
        if (emails.size() < 1) {
            // Only used when the profile gave nothing. Account names are added in their stored
            // form, skipping any that repeat.
            Account[] cuentas = AccountManager.get(getActivity()).getAccounts();
            for (Account cuenta : cuentas) {
                String email = cuenta.name;
                if (!emails.contains(email)) emails.add(email);
            }
        }
        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Each call installs a new adapter and replaces any earlier suggestion list.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(),
            android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        emailTextView.setAdapter(adapter);
    }

    /**
     * INICIA EL TAREAS DE LOGIN.
     */
    private void initLogin() {
        // Ignores a second tap or Enter key while a request is running, so only one login task can
        // exist at a time.
        if (userLoginTask != null) {
            return;
        }

        // Reiniciar errores.
        emailTextView.setError(null);
        // Clears the error marks left by a previous attempt before the checks run.
        passwordTextView.setError(null);

        String emailStr = emailTextView.getText().toString();
        String passwordStr = passwordTextView.getText().toString();
        // focusView ends up pointing at the last field that failed, so it is non-null whenever
        // errores is true.
        View focusView = null;
        boolean errores = false;

        // COMPRUEBO EL password.
        if (!TextUtils.isEmpty(passwordStr) && !isPasswordValid(passwordStr)) {
            // The length rule applies only to a non-empty password; an empty one reaches the
            // server unchecked here.
            passwordTextView.setError(getString(R.string.invalid_password));
            focusView = passwordTextView;
            errores = true;
        }

        // COMPRUEBO EL email.
        if (TextUtils.isEmpty(emailStr)) {
            // The email is checked after the password, so when both fail the focus lands on the
            // email field.
            emailTextView.setError(getString(R.string.field_required));
            focusView = emailTextView;
            errores = true;
        } else if (!isEmailValid(emailStr)) {
            emailTextView.setError(getString(R.string.invalid_email));
            focusView = emailTextView;
            errores = true;
        }

        if (errores) {
            focusView.requestFocus();
        } else {
            // From Marshmallow on, the profile folder is created here once the storage permission
            // is held; below that, the task creates it together with a .nomedia file when it first
            // saves a photo.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if (Global.mePermitenGrabar(getActivity())) {
                    if (!dirPerfil.exists()) {
                        Log.i(Global.TAG, "NO existe el Directorio:" + dirPerfil.toString());
                        Log.i(Global.TAG, "Directorio version actual:" + Build.VERSION.SDK_INT);
                        Log.i(Global.TAG, "Directorio version M:" + Build.VERSION_CODES.M);
                        if (dirPerfil.mkdirs()) {
                            Log.i(Global.TAG, "Directorio CREADO CON EXITO");
                        } else {
                            Log.i(Global.TAG, "Directorio NO CREADO");
                        }
                    }
                }
            }

            // Muestro el indicador de progreso
            showProgress(true);
            // Ejecuta el intento de identificación en la ruta de la API REST.
            userLoginTask = new UserLoginTask(getActivity(), emailStr, passwordStr);
            // The task keeps the email and password it was given; later edits to the fields do not
            // affect this request.
            userLoginTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // Uses the platform's built-in email address pattern, which must match the whole string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // Needs at least five characters: "abcd" fails, "abcde" passes.
        return password.length() > 4;
    }

    private void showProgress(final boolean show) {
        // Buttons are disabled while the spinner shows, so neither registration nor a second login
        // can start during the request.
        ProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        registroButton.setEnabled(!show);
        loginButton.setEnabled(!show);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    @SuppressLint("StaticFieldLeak")
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity passed in at creation, used for the connectivity, telephony and
         * version-code lookups.
         */
        Context context;
        private String emailStr;
        private String passwordStr;

        UserLoginTask(Context context, String email, String password) {
            this.context = context;
            emailStr = email;
            passwordStr = password;
        }

        /**
         * Runs off the main thread. It sends the credentials and device data, stores the returned
         * profile and photo, and reports success through the return value, or failure through
         * errorcod.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean resultado = false;
            // Without a connection nothing is sent; the result is false with errorcod
            // "sininternet".
            if (!Global.hasInternetConnection(context)) {
                errorcod = "sininternet";
            } else {
                // These stay empty from Marshmallow on, so the IMEI parameter is then sent empty.
                String deviceId = "";
                String line1Number = "";

                // Solo ejecuto si version menor a Marshmallow
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    line1Number = tm.getLine1Number();
                    if (line1Number != null) {
                        // The number is normalised by dropping a leading '+' and then a leading
                        // '1' when more than ten digits remain. For example "+15551234567" becomes
                        // "15551234567" and then "5551234567".
                        if (line1Number.length() > 0 && line1Number.charAt(0) == '+')
                            line1Number = line1Number.substring(1);
                        if (line1Number.length() > 10 && line1Number.charAt(0) == '1')
                            line1Number = line1Number.substring(1);
                    } else {
                        line1Number = "";
                    }
                    // A null device id becomes an empty string so the request can be concatenated.
                    deviceId = tm.getDeviceId();
                    if (deviceId == null) deviceId = "";
                }

                // Read through the fragment's own context, so the fragment must still be attached
                // while the task runs.
                @SuppressLint("HardwareIds")
                String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                int sdk = Build.VERSION.SDK_INT;
                String fabricante = "";
                try {
                    // Manufacturer and model are joined with a space and form-encoded, so the
                    // space becomes '+'. If the encoding step throws, the value stays empty.
                    fabricante = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String release = Build.VERSION.RELEASE;
                int nroVersiApp = Global.getVersionCode(context);
                String nombreVersiApp = Global.getVersionName(context);

                // Form-encoded body. When a phone number is present it is appended to the IMEI
                // value after a space. For example, deviceId "123" and number "5551234567" give
                // "&IMEI=123 5551234567". Email and C go through Uri.encode, MOD through URLEncoder.
                String parametros = "tipo=identificacion&k=" + Global.SEGURIDAD + "&Email=" + Uri.encode(emailStr) +
                    "&C=" + Uri.encode(passwordStr) + "&RegID=" + ActividadPrincipal.newRegID + "&IMEI=" + deviceId +
                    (line1Number.equals("") ? "" : " " + line1Number) + "&ANDROIDID=" + androidId +
                    "&MOD=" + fabricante + "&REL=" + release + "&SDK=" + sdk + "&VC=" + nroVersiApp + "&VN=" + nombreVersiApp;
                Log.i(Global.TAG, urlSin);
                // Sends the form body as a POST. A null reply leaves the result false and errorcod
                // as it was.
                JSONObject jsonOBJ = jParser.makeHttpRequest(urlSin, "POST", parametros);

                if (jsonOBJ != null) {
                    Log.i(Global.TAG, "Datos Obtenidos : " + jsonOBJ.toString());

                    // An empty JSON object is treated like no reply.
                    if (jsonOBJ.length() > 0) {
                        try {
                            // A reply without a "res" array throws JSONException and ends as
                            // "errordatos".
                            ArrayRespuesta = jsonOBJ.getJSONArray("res");
                            for (int i = 0; i < ArrayRespuesta.length(); i++) {
                                JSONObject c = ArrayRespuesta.getJSONObject(i);
                                // Each entry with ok "s" is a successful login; any other entry
                                // carries an error code in "e".
                                if (c.getString("ok").trim().equals("s")) {

                                    // REGISTRO is emptied first, so only the account that just
                                    // signed in remains stored.
                                    Global.db.execSQL("DELETE FROM REGISTRO");
                                    Integer _id = c.getInt("id");
                                    nombre = c.getString("nom").trim();
                                    String apellido = c.getString("ape").trim();
                                    genero = c.getString("gen").trim();
                                    String foto = c.getString("foto").trim();

                                    // The value "n" means the account has no photo; fotoStr then
                                    // stays as it was.
                                    if (!foto.equals("n")) {
                                        fotoStr = Global.dirPerfil + "perfil.jpg";
                                        Log.i(Global.TAG, "fotoStr:" + fotoStr);

                                        File filePerfil = new File(fotoStr);

                                        // When perfil.jpg already exists it is kept and nothing is
                                        // downloaded.
                                        if (!filePerfil.exists()) {
                                            // Stays true when the folder already exists; when the
                                            // folder is created here it stays true only if the
                                            // .nomedia file is also created.
                                            boolean bandera = true;
                                            if (!dirPerfil.exists()) {
                                                Log.i(Global.TAG, "NO existe el Directorio:" + dirPerfil.toString());
                                                Log.i(Global.TAG, "Directorio version actual:" + Build.VERSION.SDK_INT);
                                                Log.i(Global.TAG, "Directorio version M:" + Build.VERSION_CODES.M);
                                                if (dirPerfil.mkdirs()) {
                                                    File nomedia = new File(dirPerfil, ".nomedia");
                                                    try {
                                                        bandera = nomedia.createNewFile();
                                                    } catch (IOException e) {
                                                        bandera = false;
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Log.i(Global.TAG, "Directorio no creado ");
                                                    bandera = false;
                                                }
                                            }

                                            if (bandera) {
                                                // The stored photo name is appended to the image
                                                // base URL.
                                                String fotoUrl = Global.URLIMGWEBPERFIL + foto;
                                                Bitmap bitmap;
                                                InputStream in = null;
                                                FileOutputStream out = null;
                                                try {
                                                    in = new URL(fotoUrl).openStream();
                                                    // Any failure in download, decode or write,
                                                    // including a null bitmap from decodeStream, is
                                                    // caught and only logged.
                                                    bitmap = BitmapFactory.decodeStream(in);
                                                    out = new FileOutputStream(fotoStr);
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // Both streams are closed in finally whether or not
                                                    // the copy worked.
                                                    try {
                                                        if (out != null) out.close();
                                                        if (in != null) in.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Twenty columns and twenty placeholders, bound in the same
                                    // order as the valores array. In that array an empty numeric
                                    // field is stored as 0, an empty barrio as -1, and an empty
                                    // fotoStr as "n".
                                    String sqlStr = "INSERT OR REPLACE INTO REGISTRO(" +
                                        "id_registro, regdocumento, regnombre, regapellido," +
                                        "reggenero, regfecnac, " +
                                        "regemail, regtelmovil, regtelfijo, " +
                                        "regdireccion, regaltura, regpiso, " +
                                        "regdepartamento, regentrecalles, id_barrio, " +
                                        "regfoto, regpartida, reglegajo, " +
                                        "regcodigoweb, regadmin" +
                                        ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                                    // Valores enlazados a los parametros de la sentencia
                                    Object[] valores = new Object[]{
                                        _id,
                                        (c.getString("doc").equals("") ? 0 : c.getInt("doc")),
                                        nombre, apellido,
                                        genero, c.getString("fnac").trim(),
                                        emailStr,
                                        c.getString("tmov"),
                                        c.getString("tfij"),
                                        c.getString("dir"),
                                        (c.getString("alt").equals("") ? 0 : c.getInt("alt")),
                                        c.getString("piso"),
                                        c.getString("dpto"),
                                        c.getString("ec"),
                                        (c.getString("barrio").equals("") ? -1 : c.getInt("barrio")),
                                        (fotoStr.isEmpty() ? "n" : fotoStr),
                                        (c.getString("par").equals("") ? 0 : c.getInt("par")),
                                        (c.getString("leg").equals("") ? 0 : c.getInt("leg")),
                                        (c.getString("codweb").equals("") ? 0 : c.getInt("codweb")),
                                        c.getString("adm")
                                    };

                                    try {
                                        // The Global session fields and resultado change only when
                                        // the insert succeeds.
                                        Global.db.execSQL(sqlStr, valores);
                                        Global.IDREG = _id;
                                        Global.NOMBRE = nombre;
                                        Global.APELLIDO = apellido;
                                        Global.FOTOPERFIL = fotoStr;
                                        resultado = true;
                                    } catch (Exception ex) {
                                        // A failed insert reports "errordatos" even though the
                                        // reply itself parsed.
                                        errorcod = "errordatos";
                                        ex.printStackTrace();
                                    }

                                } else {
                                    // Server code such as "noautorizado" or "emailuncheck", which
                                    // onPostExecute maps to a message.
                                    errorcod = c.getString("e").trim();
                                }
                            }
                        } catch (JSONException e1) {
                            errorcod = "errordatos";
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // True when at least one entry was stored.
            return resultado;
        }

        @Override
        protected void onPostExecute(final Boolean resultado) {
            // Cleared first so that a new login can be started whatever the outcome.
            userLoginTask = null;

            if (resultado) {
                try {
                    // Success path: updates the drawer and welcomes the user, then schedules the
                    // screen change.
                    NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                    header = navigationView.getHeaderView(0);

                    if (!Global.FOTOPERFIL.isEmpty()) {
                        CircleImageView fotoPerfil = header.findViewById(R.id.circle_image);
                        fotoPerfil.setImageBitmap(BitmapFactory.decodeFile(Global.FOTOPERFIL));
                    }

                    // A signed-in user sees the profile and log-out entries instead of the sign-in
                    // entry.
                    navigationView.getMenu().findItem(R.id.nav_perfil).setVisible(true);
                    navigationView.getMenu().findItem(R.id.nav_ingresar).setVisible(false);
                    navigationView.getMenu().findItem(R.id.nav_log_out).setVisible(true);

                    // A genero of "M" gives "Bienvenido " plus the name; any other value gives
                    // "Bienvenida ".
                    Toast.makeText(getActivity(), "Bienvenid" +
                            (genero.equals("M") ? "o " : "a ") + nombre, Toast.LENGTH_LONG).show();

            /* Tras 4 segundos actualiza la cabecera y cambia de pantalla */
                    new Handler().postDelayed(new Runnable() {
                        // Runs on the main thread 4000 ms later. The header name is written before
                        // the isAdded check, so it is updated even when the user has already left.
                        public void run() {
                            String nombreCompleto = Global.NOMBRE + " " + Global.APELLIDO;
                            TextView tvNombre = header.findViewById(R.id.nombre_registrado);
                            tvNombre.setText(nombreCompleto);
                            // The user left this screen meanwhile: no screen change.
                            if (!isAdded()) return;

                            // In the complaint or Tasas flow, that screen's fragment replaces this one
                            // inside the same activity. Otherwise a fresh ActividadPrincipal is
                            // started and this activity is finished.
                            if (RECLAMOS) {
                                String titulo_volver = getString(item_volver);
                                // Resolves the destination fragment from its title; when the
                                // result is null nothing changes and the user stays on this
                                // screen.
                                Fragment fragmentoGenerico = Global.itemSeleccionado(titulo_volver);
                                if (fragmentoGenerico != null) {
                                    getActivity().setTitle(titulo_volver);
                                    // Records the newly shown screen's title in Global.FragActual,
                                    // as the drawer navigation does.
                                    Global.FragActual = titulo_volver;
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    // Replaces this fragment inside the activity's main content
                                    // area.
                                    fragmentManager.beginTransaction().replace(R.id.contenido_principal, fragmentoGenerico).commit();
                                }
                            } else {
                                // Starts a new main activity and closes the current one, so the
                                // back key does not return to the login.
                                Intent intent = new Intent(getActivity(), ActividadPrincipal.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }

                        }
                    }, 4000);
                } catch (Exception e) {
                    // Any failure while updating the drawer or scheduling the switch is only
                    // logged.
                    e.printStackTrace();
                }
            } else {
                // Failure path: the code left by doInBackground chooses the message.
                switch (errorcod) {
                    case "emailuncheck":
                        // An unverified account gets a dialog that offers to resend the activation
                        // email.
                        final Dialog dialog = new Dialog(requireActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_activar);
                        // Not cancelable by default, but the key listener below lets BACK cancel
                        // it; touching outside does nothing.
                        dialog.setCancelable(false);
                        Button dialogButton = dialog.findViewById(R.id.botDialActivarOK);
                        Button dialogButton2 = dialog.findViewById(R.id.botDialActivarEmail);

                        dialogButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialogButton2.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The resend uses the text of the login email field at the moment
                                // the button is pressed.
                                new NuevoEmailActivar(getActivity()).execute((Void) null);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialogInterface.cancel();
                                    return true;
                                }
                                return false;
                            }
                        });
                        break;
                    case "noautorizado":
                        // A rejected email or password is shown as an error on the password field.
                        passwordTextView.setError("Email o contraseña invalida!");
                        passwordTextView.requestFocus();
                        break;
                    case "sininternet":
                        Toast.makeText(getActivity(), getString(R.string.sininternet), Toast.LENGTH_LONG).show();
                        break;
                    case "errordatos":
                        Toast.makeText(getActivity(), "Error en los datos obtenidos", Toast.LENGTH_LONG).show();
                        break;
                    // Any other code shows nothing and leaves only the re-enabled buttons.
                    default:
                        break;
                }
            }
            // Runs on both paths so the spinner hides and the buttons come back.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
            // A cancelled login frees the guard and restores the buttons in the same way.
            userLoginTask = null;
            showProgress(false);
        }
    }

    /**
     * Asks the server to send the activation email again and reports the outcome with a dialog or
     * toast.
     */
    @SuppressLint("StaticFieldLeak")
    public class NuevoEmailActivar extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read when the task object is created, on the main thread, before doInBackground starts.
         */
        String email = emailTextView.getText().toString();
        Context context;

        NuevoEmailActivar(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean resultado = false;
            // Without a connection nothing is sent and the result is false with "sininternet".
            if (!Global.hasInternetConnection(context)) {
                errorcod = "sininternet";
            } else {
                String parametros = "tipo=nuevoemailactivar&k=" + Global.SEGURIDAD + "&Email=" + Uri.encode(email);
                JSONObject jsonOBJ = jParser.makeHttpRequest(urlSin, "POST", parametros);

                // A null or empty reply returns false without changing errorcod.
                if (jsonOBJ != null && jsonOBJ.length() > 0) {
                    try {
                        ArrayRespuesta = jsonOBJ.getJSONArray("res");
                        for (int i = 0; i < ArrayRespuesta.length(); i++) {
                            JSONObject c = ArrayRespuesta.getJSONObject(i);
                            // The result is true when any entry reports ok "s"; otherwise the last
                            // error code read is kept.
                            if (c.getString("ok").trim().equals("s")) {
                                resultado = true;
                            } else {
                                errorcod = c.getString("e").trim();
                            }
                        }
                    } catch (JSONException e1) {
                        // A parse error is only logged; the result stays false unless an earlier
                        // entry succeeded.
                        e1.printStackTrace();
                    }
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(final Boolean resultado) {
            if (resultado) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name).setMessage("Se ha enviado un email" +
                    "\npara poder activar su" +
                    "\ncuenta.\n\nGracias.")
                    .setPositiveButton(R.string.dialog_positive1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(R.mipmap.ic_launcher).show();
            } else {
                // "email_inexistente" and "sininternet" get their own messages; any other code
                // shows the generic error.
                switch (errorcod) {
                    case "email_inexistente":
                        Toast.makeText(getActivity(), R.string.email_inexistente, Toast.LENGTH_LONG).show();
                        break;
                    case "sininternet":
                        Toast.makeText(getActivity(), R.string.sininternet, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), R.string.error_inesperado, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            // Hides the spinner and enables the buttons, although this task never shows the
            // spinner itself.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the server to send a password reset email for the address typed in the dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecordarClave extends AsyncTask<Void, Void, Boolean> {

        Context context;
        private String emailStr;

        RecordarClave(Context context, String email) {
            this.context = context;
            this.emailStr = email;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean resultado = false;
            // Without a connection nothing is sent, errorcod is not changed and the result is
            // false.
            if (Global.hasInternetConnection(context)) {
                String parametros = "tipo=recordarclave&k=" + Global.SEGURIDAD + "&Email=" + Uri.encode(emailStr);
                JSONObject jsonOBJ = jParser.makeHttpRequest(urlSin, "POST", parametros);

                // Same reply handling as the activation task: any entry with ok "s" means success,
                // otherwise the error code from "e" is kept.
                if (jsonOBJ != null && jsonOBJ.length() > 0) {
                    try {
                        ArrayRespuesta = jsonOBJ.getJSONArray("res");
                        for (int i = 0; i < ArrayRespuesta.length(); i++) {
                            JSONObject c = ArrayRespuesta.getJSONObject(i);
                            if (c.getString("ok").trim().equals("s")) {
                                resultado = true;
                            } else {
                                errorcod = c.getString("e").trim();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(final Boolean resultado) {
            if (resultado) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name).setMessage("Se ha enviado un email" +
                        "\npara poder generar una" +
                        "\nnueva contraseña.\n\nGracias.")
                        .setPositiveButton(R.string.dialog_positive1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.mipmap.ic_launcher).show();
            } else {
                // "cuenta_inactiva" and "email_inexistente" get specific toasts; any other code
                // shows a generic one.
                switch (errorcod) {
                    case "cuenta_inactiva":
                        Toast.makeText(getActivity(), "Cuenta inactiva!", Toast.LENGTH_LONG).show();
                        break;
                    case "email_inexistente":
                        Toast.makeText(getActivity(), "El email ingresado no se encuentra registrado!", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Ocurrio un error inesperado!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
            // Hides the spinner and enables the buttons, as the other tasks do.
            showProgress(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Checks the reset dialog's address and, only when it passes, starts the reset request.
     */
    private void validarRecordarClave(String email) {
        // emailRecordar is the field from the most recently opened reset dialog; its old error
        // mark is cleared first.
        emailRecordar.setError(null);

        // An empty address and a malformed one each get their own toast and send nothing.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), "Debe ingresar el email", Toast.LENGTH_LONG).show();
        } else if (isEmailValid(email)) {
            new RecordarClave(getActivity(), email).execute((Void) null);
        } else {
            Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
        }
    }

}
