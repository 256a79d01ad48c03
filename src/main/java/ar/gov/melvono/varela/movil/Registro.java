/*
 * Drives a registration form that doubles as a profile editor, chosen by whether the local
 * REGISTRO table holds a row (sign-up sends accion 1, editing sends accion 2). onCreateView opens
 * the local database, fills the barrio spinner (after a background sync when the last one is too
 * old), restores any stored profile and wires the listeners that set the FORMMODIFICADO and
 * IMGMODIFICADO flags. initRegistro validates the fields and builds a RegistroUsuarioTask. If a
 * new photo path is set, it first runs encodeImagetoString and makeHTTPCall, whose callbacks start
 * that task; otherwise it starts the task itself. The task POSTs a query string, reads the "res"
 * array and, when editing, rewrites the local profile row and the Global name fields before
 * onPostExecute updates the navigation header or shows a dialog. The fields fotoNueva, fileName,
 * selectedImage and conImagen are shared between the image pickers, createNewUri, the upload and
 * the task, so their values depend on which of these ran last.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NewApi suppression lets calls such as Activity.checkSelfPermission compile without version
 * guards; every field below lives on this one fragment instance and is read and written by UI
 * listeners, background tasks and HTTP callbacks alike.
 */
@SuppressLint("NewApi")
public class Registro extends Fragment{
    //Referencia UI
    private EditText Documento;
    private AutoCompleteTextView Nombre;
    private AutoCompleteTextView Apellido;
    private EditText FecNac;
    private EditText Partida;
    private EditText Legajo;
    private EditText CodWeb;
    private AutoCompleteTextView Email;
    private EditText TelMovil;
    private EditText TelFijo;
    private EditText Direccion;
    private EditText Altura;
    private EditText Piso;
    private EditText Departamento;
    private EditText EntreCalles;
    private Spinner barrioSpinner;
    /**
     * Parallel to the spinner entries: index 0 holds -1 for the "Seleccionar Barrio..."
     * placeholder, so spinner position i maps to idBarrio.get(i); it stays null until
     * cargarSpinnerBarrios has run.
     */
    private List<Integer> idBarrio;
    private EditText Password;
    private EditText confPassword;
    private Button envioButton;
    /**
     * Looked up in the host activity rather than in this fragment's layout; showProgress shows it
     * and hides the send button at the same time.
     */
    private RelativeLayout ProgressContainer;
    //Referencias Globales
    private RegistroUsuarioTask registroUsuarioTask = null;
    /**
     * Id of the stored profile row; it stays 0 when REGISTRO has no row, and that selects sign-up
     * mode in onCreateView.
     */
    private Integer idReg = 0;
    /**
     * 1 for a new registration, 2 once onCreateView finds a stored profile; it is sent as the
     * accion parameter and is the only value that makes the task rewrite the local row.
     */
    private Integer accion = 1;
    /**
     * True only in sign-up mode, where it enables the password checks and swaps the success toast
     * for the thank-you dialog.
     */
    private boolean REGISTRO=false;
    /**
     * Set by the text watcher, the gender radio group and the barrio spinner; initRegistro ignores
     * the submit unless this or IMGMODIFICADO is true, and it is cleared on success and on a
     * validation failure.
     */
    private boolean FORMMODIFICADO=false;
    //conect BBDD
    private String urlSin = Global.URLSINCRO;
    //Interaccion con Objetos JSON
    private JSONParser jParser = new JSONParser();
    /**
     * Shared upload parameters; encodeImagetoString writes the same three keys (image, filename,
     * tipo) into it before every upload.
     */
    private RequestParams params = new RequestParams();
    /**
     * Decides whether fileName is sent as fn; initRegistro and makeHTTPCall clear it, and only a
     * successful image upload sets it to true.
     */
    private Boolean conImagen = false;
    //Mensajes
    private String msjerror = "";
    //Variables Sincro
    private String Fecha_Sincro_Barrios = Global.FECHASINCRO_DEFAULT;
    private SimpleDateFormat sdf = Global.SDF;
    //Image
    private static int RESULT_LOAD_IMG = 1;
    private LinearLayout ll_img_perfil;
    private ScrollView sc_registro;
    private CircleImageView imgPerfil;
    private CropImageView imgPerfilEdit;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * fotoNueva is the path of the newly picked, captured or cropped photo, or "" when there is
     * none; fotoActual is Global.FOTOPERFIL when the stored row has a photo, else ""; fileName is
     * the last path segment used for the temp file and the upload name.
     */
    private String fileName,fotoNueva,fotoActual;
    /**
     * bitmap and encodedString are written on the background thread in encodeImagetoString and
     * read in its onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    private Bitmap bitmap;
    private String encodedString;
    /**
     * Source of the current image: the gallery's content Uri or the MediaStore Uri from
     * createNewUri; onConfirmoImagen crops from it.
     */
    private Uri selectedImage;
    /**
     * Becomes true only when a crop succeeds; a failed crop sets it back to false.
     */
    private Boolean IMGMODIFICADO = false;
    //CLASE ASINCRONA DE SINCRONIZACION de Barrios
    @SuppressLint("StaticFieldLeak")
    private class SincroBarrios extends AsyncTask<String,String,String>{
        private Integer SINCRONIZADO = 0;
        protected String doInBackground(String... params){
            // SINCRONIZADO is written here on the worker thread and read in onPostExecute, which
            // AsyncTask orders after this method.
            SINCRONIZADO = new Sincro().actualizar(getActivity(), "BARRIOS", Fecha_Sincro_Barrios);
            return null;
        }
        protected void onPostExecute(String result){
            if(SINCRONIZADO.equals(1)){
                cargarSpinnerBarrios();
            }
        }
        protected void onPreExecute(){
            super.onPreExecute();
        }
    }
    //directorios temporales
    private File dirTemp = new File(Global.dirTemp);


    //Metodos para el formulario
    private boolean isEmailValid(CharSequence email){
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Needs at least five characters: "abcd" is rejected and "abcde" accepted; callers pass
     * getText().toString(), so the argument is not null.
     */
    private boolean isPasswordValid(String password){
        return password.length() > 4;
    }
    /**
     * The send button is hidden while the progress view shows, so it cannot be pressed again
     * mid-submission.
     */
    private void showProgress(final boolean show){
        ProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        envioButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    /**
     * Reached from the send button and from the password field's editor action; it reads and
     * checks every field, then starts either the image upload chain or the registration task
     * directly.
     */
    private void initRegistro(){
        if(registroUsuarioTask!=null){
            return;
        }
        // An unchanged form with no new cropped image is silently ignored, so pressing send on an
        // untouched profile does nothing.
        if(!FORMMODIFICADO && !IMGMODIFICADO){
            return;
        }else {
            // Reset errores
            Documento.setError(null);
            Nombre.setError(null);
            Apellido.setError(null);
            FecNac.setError(null);
            Email.setError(null);
            TelMovil.setError(null);
            Password.setError(null);
            confPassword.setError(null);
            // parametros
            String documentostr = Documento.getText().toString().trim();
            // An empty field leaves 0, which the checks below treat as missing rather than as a
            // number.
            Long documentoInt = 0L;
            if (documentostr.length() > 0) {
                documentoInt = Long.parseLong(documentostr);
            }
            String nombreStr = Nombre.getText().toString();
            String apellidoStr = Apellido.getText().toString();
            String fnacStr = FecNac.getText().toString();
            // Empty numeric fields become 0, and the Partida, Legajo and CodWeb rules below read 0
            // as "not given".
            int partidaInt = (Partida.getText().toString().length() > 0) ? Integer.parseInt(Partida.getText().toString()) : 0;
            int legajoInt = (Legajo.getText().toString().length() > 0) ? Integer.parseInt(Legajo.getText().toString()) : 0;
            int codwebInt = (CodWeb.getText().toString().length() > 0) ? Integer.parseInt(CodWeb.getText().toString()) : 0;
            String emailStr = Email.getText().toString();
            String telmovilStr = TelMovil.getText().toString();
            String telfijoStr = TelFijo.getText().toString();
            String direccionStr = Direccion.getText().toString();
            int alturaInt = (Altura.getText().toString().length() > 0) ? Integer.parseInt(Altura.getText().toString()) : 0;
            String pisoStr = Piso.getText().toString();
            String departamentoStr = Departamento.getText().toString();
            String entrecallesStr = EntreCalles.getText().toString();
            // The spinner position is mapped through the parallel list: the placeholder at
            // position 0 yields -1, and position 2 yields the id of the second barrio read from
            // the database.
            int position = barrioSpinner.getSelectedItemPosition();
            int barrioInt = -1;
            if (idBarrio != null && idBarrio.size() > 0) {
                barrioInt = idBarrio.get(position);
            }
            String passwordStr = Password.getText().toString();
            String confPasswordStr = confPassword.getText().toString();

            // Each failing check sets its error and overwrites focusView, so focus lands on the
            // last failing field in check order; with an empty Nombre and a bad Email, focus goes
            // to Email.
            boolean cancel = false;
            View focusView = null;
            // comprobar validez
            if (documentoInt == 0) {
                Documento.setError(getString(R.string.field_required));
                focusView = Documento;
                cancel = true;
            } else if (documentoInt < 999999L) {
                Documento.setError(getString(R.string.invalid_documento));
                focusView = Documento;
                cancel = true;
            }
            if (TextUtils.isEmpty(nombreStr)) {
                Nombre.setError(getString(R.string.field_required));
                focusView = Nombre;
                cancel = true;
            }
            if (TextUtils.isEmpty(apellidoStr)) {
                Apellido.setError(getString(R.string.field_required));
                focusView = Apellido;
                cancel = true;
            }
            if (TextUtils.isEmpty(fnacStr)) {
                FecNac.setError(getString(R.string.field_required));
                focusView = FecNac;
                cancel = true;
            }
            if (TextUtils.isEmpty(emailStr)) {
                Email.setError(getString(R.string.field_required));
                focusView = Email;
                cancel = true;
            } else if (!isEmailValid(emailStr)) {
                Email.setError(getString(R.string.invalid_email));
                focusView = Email;
                cancel = true;
            }
            // Partida or Legajo needs a CodWeb: Partida 1234 with CodWeb empty flags CodWeb.
            if ((partidaInt > 0 || legajoInt > 0) && codwebInt == 0) {
                CodWeb.setError(getString(R.string.field_required));
                focusView = CodWeb;
                cancel = true;
            }
            // A CodWeb with neither Partida nor Legajo flags Partida.
            if (partidaInt == 0 && legajoInt == 0 && codwebInt > 0) {
                Partida.setError(getString(R.string.field_required));
                focusView = Partida;
                cancel = true;
            }
            // Partida and Legajo exclude each other, so both get the same error when both are
            // above 0.
            if (partidaInt > 0 && legajoInt > 0) {
                Partida.setError(getString(R.string.field_partidaolegajo));
                Legajo.setError(getString(R.string.field_partidaolegajo));
                focusView = Partida;
                cancel = true;
            }
            // The mobile phone becomes required only when a Partida or Legajo is paired with a
            // CodWeb.
            if ((partidaInt > 0 || legajoInt > 0) && codwebInt > 0 && TextUtils.isEmpty(telmovilStr)) {
                TelMovil.setError(getString(R.string.field_required));
                focusView = TelMovil;
                cancel = true;
            }
            // Password checks apply only in sign-up mode, the only mode in which onCreateView
            // makes the password section visible.
            if (REGISTRO) {
                if (accion.equals(1) && TextUtils.isEmpty(passwordStr)) {
                    Password.setError(getString(R.string.field_required));
                    focusView = Password;
                    cancel = true;
                }
                if (!TextUtils.isEmpty(passwordStr) && !isPasswordValid(passwordStr)) {
                    Password.setError(getString(R.string.invalid_password));
                    focusView = Password;
                    cancel = true;
                }
                if (!TextUtils.isEmpty(confPasswordStr) && !isPasswordValid(confPasswordStr)) {
                    confPassword.setError(getString(R.string.invalid_password));
                    focusView = confPassword;
                    cancel = true;
                }
                // Two empty fields compare equal and pass this test; an empty password in sign-up
                // is already caught by the accion 1 check above.
                if (!confPasswordStr.equals(passwordStr)) {
                    confPassword.setError(getString(R.string.invalid_coincidencia));
                    focusView = confPassword;
                    cancel = true;
                }
            }

            // Clearing FORMMODIFICADO here means a second press with no further edit returns early
            // unless a cropped image is pending.
            if (cancel) {
                // error de formulario, frame al foco
                FORMMODIFICADO = false;
                focusView.requestFocus();
            } else {
                // intentar actualizar vía tarea asincrona
                // mostrar progress
                showProgress(true);

                // The task is built before any upload so that makeHTTPCall's callbacks can execute
                // it; it captures the field values now, while accion, idReg, generoStr, conImagen
                // and fileName are read from the fragment when it runs.
                registroUsuarioTask = new RegistroUsuarioTask(getActivity(),documentoInt, nombreStr, apellidoStr, fnacStr, partidaInt, legajoInt, codwebInt, emailStr, telmovilStr, telfijoStr, direccionStr, alturaInt, pisoStr, departamentoStr, entrecallesStr, barrioInt, passwordStr);
                // Subida de Imagen
                if (fotoNueva!=null && !fotoNueva.isEmpty()) {
                    // Con imagen
                    File from = new File(dirTemp, fileName);
                    String namePerfil = "perfil.jpg";
                    File to = new File(dirTemp,namePerfil);
                    // On success fotoNueva points at perfil.jpg, which encodeImagetoString then
                    // reads, while fileName still holds the old temp name that is sent as filename
                    // and as fn.
                    if(from.renameTo(to)){
                        //realizar llamada ajax
                        fotoNueva = to.toString();
                        uploadImage();
                    }else{
                        // If the rename fails, for instance because the temp file is missing, the
                        // form is sent without an image.
                        conImagen = false;
                        registroUsuarioTask.execute((Void) null);
                    }
                } else {
                    // Sin imagen
                    conImagen = false;
                    registroUsuarioTask.execute((Void) null);
                }
            }
        }
    }

    //CLASE ASINCRONA DE REGISTRO
    @SuppressLint("StaticFieldLeak")
    private class RegistroUsuarioTask extends AsyncTask<Void, Void, Boolean> {

        private Long documentoInt;
        private String nombreStr;
        private String apellidoStr;
        private String fnacStr;
        private Integer partidaInt;
        private Integer legajoInt;
        private Integer codwebInt;
        private String emailStr;
        private String telmovilStr;
        private String telfijoStr;
        private String direccionStr;
        private Integer alturaInt;
        private String pisoStr;
        private String departamentoStr;
        private String entrecallesStr;
        private Integer barrioInt;
        private String passwordStr;
        /**
         * The activity passed in by initRegistro; it is used for the connectivity check, the
         * telephony service, the version lookups and the dialogs.
         */
        Context context;

        RegistroUsuarioTask(Context context, Long documento, String nombre, String apellido, String fecNac, Integer partida, Integer legajo, Integer codweb, String email, String telMovil, String telFijo, String direccion, Integer altura, String piso, String departamento, String entreCalles, Integer barrio, String password) {
            this.context = context;
            this.documentoInt = documento;
            this.nombreStr = nombre;
            this.apellidoStr = apellido;
            this.fnacStr = fecNac;
            this.partidaInt = partida;
            this.legajoInt = legajo;
            this.codwebInt = codweb;
            this.emailStr = email;
            this.telmovilStr = telMovil;
            this.telfijoStr = telFijo;
            this.direccionStr = direccion;
            this.alturaInt = altura;
            this.pisoStr = piso;
            this.departamentoStr = departamento;
            this.entrecallesStr = entreCalles;
            this.barrioInt = barrio;
            this.passwordStr = password;
        }

        /**
         * Returns true only when at least one "res" entry reports ok "s" and, in edit mode, the
         * local insert also succeeded; with no connection it returns false without setting any
         * message.
         */
        protected Boolean doInBackground(Void... params) {
            boolean resultado = false;
            if(Global.hasInternetConnection(context)) {
                try {
                    String imei = "";
                    String line1Number = "";
                    // The line number and device id are read only below Android M; from M on, both
                    // go out empty. Example: "+19998887777" loses the plus to become
                    // "19998887777", and being longer than 10 and starting with 1 it becomes
                    // "9998887777".
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        line1Number = tMgr.getLine1Number();
                        if (line1Number != null && line1Number.length() > 0 && line1Number.charAt(0) == '+')
                            line1Number = line1Number.substring(1);
                        if (line1Number != null && line1Number.length() > 10 && line1Number.charAt(0) == '1')
                            line1Number = line1Number.substring(1);
                        if (line1Number == null) line1Number = "";
                        imei = tMgr.getDeviceId();
                        if (imei == null) imei = "";
                    }
                    // Uses the fragment's getContext() rather than the context field; ANDROID_ID
                    // is sent as is, without encoding.
                    String ANDROIDID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    Integer SDK_INT = Build.VERSION.SDK_INT;
                    // Model and manufacturer are joined with a space and URL-encoded because the
                    // pair usually contains spaces.
                    String modelo = Build.MODEL + " " + Build.MANUFACTURER;
                    modelo = URLEncoder.encode(modelo, "UTF-8");
                    String release = Build.VERSION.RELEASE;
                    // The converted date overwrites the field, so the stored profile row below
                    // receives the converted form, not the text typed in the form.
                    if (fnacStr.length() > 0) {
                        fnacStr = Global.formatLinealDate(fnacStr, null, null);
                    }
                    //version
                    int VERSION_CODE = Global.getVersionCode(context);
                    String VERSION_NAME = Global.getVersionName(context);

                    //enviar los datos ...
                    String queryString = "tipo=registro&k="+Global.SEGURIDAD+"&accion=" + accion.toString() + "&id=" + idReg.toString() + "&Doc=" + URLEncoder.encode(documentoInt.toString(), "UTF-8") + "&Nom=" + URLEncoder.encode(nombreStr, "UTF-8") + "&Ape=" + URLEncoder.encode(apellidoStr, "UTF-8") + "&FNac=" + URLEncoder.encode(fnacStr, "UTF-8") + "&Gen=" + generoStr + "&Par=" + partidaInt.toString() + "&Leg=" + legajoInt.toString() + "&CodWeb=" + codwebInt.toString() + "&Email=" + URLEncoder.encode(emailStr, "UTF-8") + "&Tmov=" + URLEncoder.encode(telmovilStr, "UTF-8") + "&Tfij=" + URLEncoder.encode(telfijoStr, "UTF-8") + "&Dir=" + URLEncoder.encode(direccionStr, "UTF-8") + "&Alt=" + alturaInt.toString() + "&Piso=" + URLEncoder.encode(pisoStr, "UTF-8") + "&Dpto=" + URLEncoder.encode(departamentoStr, "UTF-8") + "&ECalles=" + URLEncoder.encode(entrecallesStr, "UTF-8") + "&Barrio=" + barrioInt.toString() + "&C=" + URLEncoder.encode(passwordStr, "UTF-8") + "&fn=" + (conImagen ? fileName : "") +
                            "&IMEI=" + imei + (!line1Number.equals("") ? " " + line1Number : "") +
                            "&ANDROIDID=" + ANDROIDID +
                            "&MOD=" + modelo +
                            "&REL=" + release +
                            "&SDK=" + SDK_INT+
                            "&VC="+VERSION_CODE+"&VN="+VERSION_NAME;
                    // A null response means the request failed; the toast goes through
                    // runOnUiThread because this method runs off the UI thread.
                    JSONObject response = jParser.makeHttpRequest(urlSin, "POST", queryString);
                    if (response == null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), "Error, ha fallado la conexión!\nPor favor intente más tarde.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (response.length() > 0) {
                        try {
                            // Extraer el arreglo de JSON "res"
                            JSONArray Data = response.getJSONArray("res");
                            // Ciclar entre todos los Data
                            for (int i = 0; i < Data.length(); i++){
                                JSONObject datos = Data.getJSONObject(i);
                                // The "ok" value is trimmed before comparing; for an "e" code not
                                // listed below, the message stays "Error desconocido.".
                                if (!datos.getString("ok").trim().equals("s")){

                                    msjerror = "Error desconocido.";
                                    switch (datos.getString("e").trim()) {
                                        case "partidacodigowebinvalido":
                                            msjerror = "Partida y Código Web\nincorrectos.";
                                            break;
                                        case "partidacodigowebexiste":
                                            msjerror = "Ya existe una cuenta con la \nPartida y Código Web ingresado.";
                                            break;
                                        case "legajocodigowebinvalido":
                                            msjerror = "Legajo y Código Web\nincorrectos.";
                                            break;
                                        case "legajocodigowebexiste":
                                            msjerror = "Ya existe una cuenta con el \nLegajo y Código Web ingresado.";
                                            break;
                                        case "emailexiste":
                                            msjerror = "Ya existe una cuenta con el email ingresado";
                                            break;
                                        case "errorsqlinsert":
                                            msjerror = "de servidor al dar de alta";
                                            break;
                                        case "errorsqlupdate":
                                            msjerror = "de servidor al modificar";
                                            break;
                                    }
                                } else {
                                    //editar nombre de usuario y foto de registro
                                    if(accion.equals(2)){
                                        //visualizar miperfil: nombre
                                        Global.IDREG = idReg;
                                        Global.NOMBRE = nombreStr;
                                        Global.APELLIDO = apellidoStr;
                                        //guardar en bbdd local datos usuario
                                        if(idReg>0) {
                                            // The table is emptied before the insert, so it holds
                                            // at most one profile row, the one onCreateView reads
                                            // back.
                                            Global.db.execSQL("DELETE FROM REGISTRO");
                                            String sql = "INSERT OR REPLACE INTO REGISTRO(id_registro, regdocumento, regnombre, regapellido, reggenero,  regfecnac, regemail, regtelmovil, regtelfijo, regdireccion,  regaltura, regpiso, regdepartamento, regentrecalles, id_barrio, regfoto, regpartida, reglegajo, regcodigoweb) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                                            // The regfoto column stores "s" when there is a new or
                                            // a stored photo, and "n" when both are empty.
                                            Object[] valores = new Object[]{
                                                    idReg,
                                                    documentoInt,
                                                    nombreStr,
                                                    apellidoStr,
                                                    generoStr,
                                                    fnacStr,
                                                    emailStr,
                                                    telmovilStr,
                                                    telfijoStr,
                                                    direccionStr,
                                                    alturaInt,
                                                    pisoStr,
                                                    departamentoStr,
                                                    entrecallesStr,
                                                    barrioInt,
                                                    (fotoNueva.isEmpty() && fotoActual.isEmpty() ? "n" : "s"),
                                                    partidaInt,
                                                    legajoInt,
                                                    codwebInt
                                            };
                                            // If the insert throws, continue skips resultado =
                                            // true for this entry, so the update counts as failed
                                            // even though the server accepted it.
                                            try {
                                                Global.db.execSQL(sql, valores);
                                            } catch(Exception e){
                                                continue;
                                            }
                                        } else {
                                            // accion 2 is set only together with an idReg above 0
                                            // in onCreateView, so this branch needs idReg to
                                            // change between the two.
                                            continue;
                                        }
                                    }
                                    resultado = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return resultado;
        }

        /**
         * Runs on the UI thread; it clears the task reference and restores the send button before
         * deciding which message to show.
         */
        protected void onPostExecute(final Boolean success) {
            registroUsuarioTask = null;
            showProgress(false);

            //metodos de after return RegistroTask
            if (success) { // Registro correcto: actualizar la cabecera del menu con nombre y foto
                // In edit mode, the navigation header (header view 0) gets the new name and, when
                // a new photo exists, the image decoded from fotoNueva, which by now is the
                // renamed perfil.jpg path.
                if(accion.equals(2)) {
                    String nombrecompleto = Global.NOMBRE + " " + Global.APELLIDO;
                    NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                    View hView = navigationView.getHeaderView(0);
                    TextView RegNameUser = hView.findViewById(R.id.nombre_registrado);
                    RegNameUser.setText(nombrecompleto);
                    if(fotoNueva!=null && !fotoNueva.isEmpty()) {
                        Bitmap bmp = BitmapFactory.decodeFile(fotoNueva);
                        CircleImageView fotoPerfil = hView.findViewById(R.id.circle_image);
                        fotoPerfil.setImageBitmap(bmp);
                    }
                }
                // Both flags are cleared so that pressing send again on the unchanged form is
                // ignored by initRegistro.
                FORMMODIFICADO = false;
                IMGMODIFICADO = false;
                if (!REGISTRO){
                    Toast.makeText(getActivity(), "Modificación Correcta", Toast.LENGTH_LONG).show();
                } else {
                    // In sign-up mode, a dialog asks the user to verify the email, and its button
                    // opens RegistroIngresoAct.
                    new AlertDialog.Builder(context)
                        .setTitle("Varela app: Gracias por Registrarse")
                        .setMessage("Se ha enviado un email ha su casilla de correo para verificarlo!\nSi no lo recibís, revisá tu correo spam (correo no deseado)")
                        .setPositiveButton(R.string.dialog_positive1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //redirigir al inicio
                                Intent intent = new Intent(getActivity(), RegistroIngresoAct.class);
                                getActivity().startActivity(intent);
                            }
                        })
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
                }
            } else if(!msjerror.isEmpty()) { // error informado por el servidor
                new AlertDialog.Builder(context)
                    .setTitle("Varela app: Error al Registrar")
                    .setMessage(msjerror)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //do nothing
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
            }
        }

        @Override
        protected void onCancelled() {
            registroUsuarioTask = null;
            showProgress(false);
        }
    }

    /**
     * Set to "M" in onCreateView, replaced by the stored value in edit mode and then by the radio
     * group; the task reads it when it runs.
     */
    private String generoStr;
    //TextWatcher para indicar que se modifico el formulario
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) { }
        public void onTextChanged(CharSequence cs, int start, int before, int after) {
            FORMMODIFICADO = true;
        }
    };
    //Funciones de Spinner Barrios
    private void cargarSpinnerBarrios() {
        idBarrio = new ArrayList<>();
        List<String> spinnerBarrioArray = new ArrayList<>();
        idBarrio.add(-1);
        spinnerBarrioArray.add("Seleccionar Barrio...");
        if (Global.db != null) {
            String sql = "SELECT id_barrio, bardescripcion FROM BARRIOS " +
                       " WHERE barfecbaja is NULL " +
                       " ORDER by bardescripcion";
            Cursor c = Global.db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    idBarrio.add(c.getInt(0));
                    spinnerBarrioArray.add(c.getString(1));
                } while (c.moveToNext());
                c.close();
            }
        }
        // requireActivity throws when the fragment is no longer attached, which can happen when
        // SincroBarrios finishes late; the catch keeps that from reaching the caller.
        try {
            ArrayAdapter<String> adapter = new ArrayAdapter<>
                (
                    requireActivity(),
                    android.R.layout.simple_spinner_item,
                    spinnerBarrioArray
                );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            barrioSpinner.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result comes back to onActivityResult under RESULT_LOAD_IMG, with the chosen image's Uri
     * in the intent data.
     */
    private void loadImagePerfilfromGallery() {
        try {
            Intent loadImagePerfil = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(loadImagePerfil, RESULT_LOAD_IMG);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Imposible acceder a las imagenes", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * createNewUri sets fotoNueva and fileName to a fresh temp path and returns the MediaStore Uri
     * passed as EXTRA_OUTPUT, so the camera writes to the path that onActivityResult later
     * decodes.
     */
    private void captureImage(){
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},MY_REQUEST_CODE);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        selectedImage = createNewUri(getContext());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try{
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The camera goes on with the path fotoNueva already holds, the one set by
            // createNewUri. Any other request code warns that no image was chosen and goes on the
            // same way.
            if (requestCode == RESULT_LOAD_IMG && data != null) {
                selectedImage = data.getData();
                // The MediaStore DATA column gives a filesystem path that BitmapFactory.decodeFile
                // can open.
                String[] file = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, file, null, null, null);
                if(cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(file[0]);
                    fotoNueva = cursor.getString(columnIndex);
                    cursor.close();
                }
            } else if (requestCode != CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                Toast.makeText(getActivity(), "No ha seleccionado una imagen", Toast.LENGTH_LONG).show();
            }
            // If the file cannot be decoded, pic is null and the NullPointerException falls to the
            // outer catch, leaving the preview and fileName as they were.
            Bitmap pic = BitmapFactory.decodeFile(fotoNueva);
            float imagewidth = pic.getWidth();
            float imageHeight = pic.getHeight();
            float posible_ancho = 400.0f;
            // The height follows the width's scale: a 1600x1200 image gives ratio 0.25 and a
            // 400x300 target. Because the target keeps the aspect ratio, extractThumbnail only
            // scales and crops nothing.
            float ratio = posible_ancho / imagewidth;
            float posible_altura = imageHeight * ratio;
            Bitmap resized = ThumbnailUtils.extractThumbnail(pic, Math.round(posible_ancho), Math.round(posible_altura));
            imgPerfilEdit.setImageBitmap(resized);
            // Takes the last path segment: "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1.jpg".
            String[] aux = fotoNueva.split("/");
            fileName = aux[aux.length - 1];
            //guardamos temporalmente la imagen
            try {
                // crear carpeta si ya no existe
                if (!dirTemp.exists() && dirTemp.mkdirs()) {
                    //crear archivo .nomedia en esta carpeta nueva
                    File nomedia = new File(dirTemp,".nomedia");
                    nomedia.createNewFile();
                }
                // ver si se puede o creo la carpeta
                if (dirTemp.exists()) {
                    // Crear archivo jpg
                    fotoNueva = dirTemp.toString()+"/"+fileName;
                    try {
                        FileOutputStream out = new FileOutputStream(fotoNueva);
                        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Crops selectedImage in the background; on success the cropped bitmap is saved to a new Uri
     * from createNewUri, which repoints fotoNueva and fileName to that new temp file, so the
     * rename in initRegistro and the upload work on the cropped image.
     */
    public void onConfirmoImagen(){
        imgPerfilEdit.crop(selectedImage).execute(new CropCallback() {
            public void onSuccess(Bitmap cropped) {
                imgPerfilEdit.save(cropped).execute(createNewUri(getContext()), null);
                imgPerfil.setImageBitmap(cropped);
                IMGMODIFICADO = true;
            }
            public void onError(Throwable e) {
                IMGMODIFICADO = false;
            }
        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.findItem(R.id.compartir_item).setVisible(false);
            menu.findItem(R.id.info_item).setVisible(false);
            menu.findItem(R.id.action_settings1).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Decodes the file at full size (inSampleSize 1), recompresses it as JPEG at quality 100, and
     * Base64-encodes it with Base64.DEFAULT, which inserts line breaks. The upload is triggered
     * only after encoding completes, on the UI thread.
     */
    private void encodeImagetoString() {
        // Decoding and encoding run in the background; the parameters are filled and the upload
        // started in onPostExecute on the UI thread, so the request never sees a half-written
        // encodedString.
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() { }
            protected String doInBackground(Void... params) {
                BitmapFactory.Options options;
                options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // fotoNueva is the renamed perfil.jpg path at this point, because initRegistro
                // renames the file before calling uploadImage.
                bitmap = BitmapFactory.decodeFile(fotoNueva, options);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
                byte[] byte_arr = stream.toByteArray();
                encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                return "";

            }
            protected void onPostExecute(String msg) {
                params.put("image", encodedString);
                params.put("filename", fileName);
                params.put("tipo","registrado");
                triggerImageUpload();
            }
        }.execute(null,null,null);
    }
    /**
     * Starts the chain encodeImagetoString, then triggerImageUpload, then makeHTTPCall, whose
     * callbacks finally execute registroUsuarioTask.
     */
    private void uploadImage(){
        encodeImagetoString();
    }
    private void triggerImageUpload() {
        makeHTTPCall(Global.URLSUBIRIMAGEN);
    }
    /**
     * Each callback path executes registroUsuarioTask exactly once, so the form data is always
     * sent after the upload attempt ends; conImagen is reset first so only a success adds fn.
     */
    private void makeHTTPCall(String url) {
        conImagen = false;
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url,params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success status counts as uploaded regardless of the response body, so the
                // task then sends fileName as fn.
                conImagen = true;
                registroUsuarioTask.execute((Void) null);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(statusCode == 404){
                    Toast.makeText(getActivity(), "Error 400", Toast.LENGTH_LONG).show();
                }else if(statusCode == 500){
                    Toast.makeText(getActivity(), "Error 500", Toast.LENGTH_LONG).show();
                }else{
                    conImagen = false;
                    Toast.makeText(getActivity(), "No se ha podido enviar la imagen.", Toast.LENGTH_LONG).show();
                }
                // Whatever the failure, the data goes on without the image.
                registroUsuarioTask.execute((Void) null);
            }
        });
    }

    /**
     * Builds the form in this order: database connection, view lookups, date picker, gender,
     * barrio sync or load, stored profile read, image editor listeners, mode selection and finally
     * the change listeners.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.registro, container, false);
        //Create BBDD local objet
        if(Global.db == null){
            Global.ConnectDB(getActivity());
        }else if(!Global.db.isOpen()){
            Global.OpenDB();
        }
        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        sc_registro = rootView.findViewById(R.id.sc_registro);
        // Referencias UI
        ll_img_perfil = rootView.findViewById(R.id.ll_img_perfil);
        imgPerfil = rootView.findViewById(R.id.img_perfil);
        Documento = rootView.findViewById(R.id.Documento);
        Nombre = rootView.findViewById(R.id.Nombre);
        Apellido = rootView.findViewById(R.id.Apellido);
        FecNac = rootView.findViewById(R.id.Fec_Nac);
        // Opens a date picker that starts on today, or on the typed date when it parses:
        // "05/03/1990" gives year 1990, month index 2 and day 5. Text with fewer than three parts
        // throws ArrayIndexOutOfBoundsException, which is caught and keeps whatever defaults are
        // set by then.
        FecNac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int yeardefault = c.get(Calendar.YEAR);
                int monthdefault = c.get(Calendar.MONTH);
                int daydefault = c.get(Calendar.DAY_OF_MONTH);
                String fnac_ = FecNac.getText().toString();
                if(!fnac_.isEmpty()){
                    try{
                        String[] aux = fnac_.split("/");
                        yeardefault = Integer.parseInt(aux[2]);
                        // el mes del texto empieza en 1, el del selector en 0
                        monthdefault = Integer.parseInt(aux[1]) - 1;
                        daydefault = Integer.parseInt(aux[0]);
                    } catch (ArrayIndexOutOfBoundsException e){
                        e.printStackTrace();
                    }
                }
                // Launch Date Picker Dialog
                // Create a new instance of DatePickerDialog and return it
                DatePickerDialog dpd = new DatePickerDialog(requireActivity(),new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
                        // Month indexes start at 0, so 5 March 1990 arrives as monthOfYear 2 and
                        // is written "05/03/1990" with two-digit padding.
                        String fecha = Global.pad(dayOfMonth,2) + "/" + Global.pad(monthOfYear+1,2) + "/" +  year;
                        FecNac.setText(fecha);
                    }
                },yeardefault, monthdefault,daydefault);
                // Future dates cannot be picked, since the latest allowed date is now.
                dpd.getDatePicker().setMaxDate(new Date().getTime());
                dpd.show();
            }
        });
        RadioGroup generoradiog = rootView.findViewById(R.id.regGenero);
        RadioButton generoM = rootView.findViewById(R.id.regGenM);
        RadioButton generoF = rootView.findViewById(R.id.regGenF);
        generoStr = "M";
        generoradiog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.regGenM:
                        generoStr = "M";
                        break;
                    case R.id.regGenF:
                        generoStr = "F";
                        break;
                }
                // Any gender change marks the form as modified, just like a text edit.
                FORMMODIFICADO = true;
            }
        });
        Partida = rootView.findViewById(R.id.Partida);
        Legajo = rootView.findViewById(R.id.Legajo);
        CodWeb = rootView.findViewById(R.id.CodWeb);
        Email = rootView.findViewById(R.id.Email);
        TelMovil = rootView.findViewById(R.id.NroTelMovil);
        TelFijo = rootView.findViewById(R.id.NroTelFijo);
        Direccion = rootView.findViewById(R.id.Direccion);
        Altura = rootView.findViewById(R.id.Altura);
        Piso = rootView.findViewById(R.id.Piso);
        Departamento = rootView.findViewById(R.id.Departamento);
        EntreCalles = rootView.findViewById(R.id.EntreCalles);
        barrioSpinner = rootView.findViewById(R.id.Barrio);
        // Actualizar Barrios (en caso de ser necesario)
        if (Global.db != null) {
            //obtengo  la fecha de la ultima sincronizacion
            String sql = "SELECT fecha_sincro FROM SINCRO where tabla = 'BARRIOS'";
            Cursor c = Global.db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                Fecha_Sincro_Barrios = c.getString(0);
            }
            c.close();
        }
        // The day difference is returned as text and parsed; when it exceeds
        // Global.PERIODO_SINCRO_BARRIOS the spinner is filled later by SincroBarrios, so idBarrio
        // is still null when the edit-mode restore below runs and the stored barrio is not
        // preselected.
        String currentDateandTime = sdf.format(new Date());
        String diff = Global.diferenciaFechas(Fecha_Sincro_Barrios, currentDateandTime, "dias");
        if (Integer.parseInt(diff) > Global.PERIODO_SINCRO_BARRIOS) {
            new SincroBarrios().execute();
        } else {
            //cargar el spinner
            cargarSpinnerBarrios();
        }
        Password = rootView.findViewById(R.id.Clave);
        confPassword = rootView.findViewById(R.id.ConfClave);
        // Submits when the keyboard reports IME_ACTION_UNSPECIFIED; any other action id returns
        // false and keeps the default handling.
        Password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    initRegistro();
                    return true;
                }
                return false;
            }
        });

        /**
         * Listener boton envio formulario
         */
        envioButton = rootView.findViewById(R.id.btnEnviarRegistro);
        envioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                initRegistro(); //valida el form, sube la imagen si hay y envia los datos
            }
        });

        /**
         * Referencias UI crop
         */
        imgPerfilEdit = rootView.findViewById(R.id.img_perfilEdit);
        // Circle mode makes the crop frame match the round CircleImageView that shows the result.
        imgPerfilEdit.setCropMode(CropImageView.CropMode.CIRCLE);
        ImageView botCancelarImg = rootView.findViewById(R.id.botCancelarPerf);
        ImageView botGirarImg = rootView.findViewById(R.id.botGirarPerf);
        ImageView botCamaraImg = rootView.findViewById(R.id.botCamaraPerf);
        ImageView botLoadPictureImg = rootView.findViewById(R.id.botLoadPicturePerf);
        ImageView botEditImg = rootView.findViewById(R.id.botEditarPerf);
        /**
         * Datos del Formulario
         */
        long regdocumentoLong = 0;
        String regNombreStr, regApellidoStr, regFecNacStr,
               regEmailStr, regTelMovilStr, regTelFijoStr, regDireccionStr,
               regPisoStr, regDeptoStr, regECallesStr;
        int regNroAlturaInt=0,regPartidaInt=0,regLegajoInt=0,regCodWebInt=0,regBarrioInt=-1;
        regNombreStr = regApellidoStr = regFecNacStr =
        regEmailStr = regTelMovilStr = regTelFijoStr =
        regDireccionStr = regPisoStr = regDeptoStr = regECallesStr =
         fotoActual = fotoNueva = "";
        //Consulta base de datos
        if(Global.db!=null){
            // Reads only the first row; the delete-then-insert in the task keeps the table at a
            // single profile.
            String sql = "SELECT id_registro, regdocumento, regnombre, regapellido, reggenero,  regfecnac, regemail, regtelmovil, regtelfijo, regdireccion, " +
                    " regaltura, regpiso, regdepartamento, regentrecalles, id_barrio, regfoto, regpartida, reglegajo, regcodigoweb " +
                    " FROM REGISTRO ";
            Cursor c = Global.db.rawQuery(sql, null);
            if(c.moveToFirst()) {
                idReg = c.getInt(0);
                // The document is read as text, trimmed and parsed, so surrounding spaces in the
                // stored value are tolerated.
                regdocumentoLong = Long.parseLong(c.getString(1).trim());
                regNombreStr = c.getString(2);
                regApellidoStr = c.getString(3);
                generoStr = c.getString(4);
                regFecNacStr = c.getString(5);
                regEmailStr = c.getString(6);
                regTelMovilStr = c.getString(7);
                regTelFijoStr = c.getString(8);
                regDireccionStr = c.getString(9);
                regNroAlturaInt = c.getInt(10);
                regPisoStr = c.getString(11);
                regDeptoStr = c.getString(12);
                regECallesStr = c.getString(13);
                regBarrioInt = c.getInt(14);
                // Stored "n" means no photo; any other value points fotoActual at the fixed
                // Global.FOTOPERFIL path.
                fotoActual = (c.getString(15).equals("n") ? "" : Global.FOTOPERFIL);
                regPartidaInt = c.getInt(16);
                regLegajoInt = c.getInt(17);
                regCodWebInt = c.getInt(18);
                if(regFecNacStr.length()>0){
                    regFecNacStr = Global.formatLinealDate(regFecNacStr,"yyyy-mm-dd","dd/mm/yyyy");
                }
                c.close();
            }
        }
        // Hides the form and opens the crop panel with the new photo if there is one, otherwise
        // the stored one.
        imgPerfil.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                sc_registro.setVisibility(View.GONE);
                ll_img_perfil.setVisibility(View.VISIBLE);
                String foto = (fotoNueva.isEmpty() ? fotoActual : fotoNueva);
                imgPerfilEdit.setImageBitmap(BitmapFactory.decodeFile(foto));
                imgPerfilEdit.setInitialFrameScale(1.0f);
            }
        });
        botEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //load picture
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Global.mePermitenLeer(getActivity())) {
                    loadImagePerfilfromGallery();
                }
            }
        });
        botCancelarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc_registro.setVisibility(View.VISIBLE);
                ll_img_perfil.setVisibility(View.GONE);
            }
        });
        botGirarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgPerfilEdit.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        botCamaraImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //take picture
                captureImage();
            }
        });
        // Confirms the crop, which finishes asynchronously, and returns to the form at once.
        botLoadPictureImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmoImagen();
                sc_registro.setVisibility(View.VISIBLE);
                ll_img_perfil.setVisibility(View.GONE);
            }
        });
        //obtenemos los datos del registro si el usuario esta registrado, actualizando los campos
        if(idReg>0){
            //Obligar a ocultar automáticamente el teclado virtual.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getActivity().setTitle("Mi Perfil");
            accion = 2;
            // Guardar datos en el campo formulario
            Documento.setText((regdocumentoLong > 0 ? Long.toString(regdocumentoLong) : ""));
            Nombre.setText(regNombreStr);
            Apellido.setText(regApellidoStr);
            FecNac.setText(regFecNacStr);
            if(generoStr.equals("F")){
                generoM.setChecked(false);
                generoF.setChecked(true);
            } else{
                generoM.setChecked(true);
                generoF.setChecked(false);
            }
            Partida.setText((regPartidaInt > 0 ? Integer.toString(regPartidaInt) : ""));
            Legajo.setText((regLegajoInt > 0 ? Integer.toString(regLegajoInt) : ""));
            CodWeb.setText((regCodWebInt > 0 ? Integer.toString(regCodWebInt) : ""));
            Email.setText(regEmailStr);
            TelMovil.setText(regTelMovilStr);
            TelFijo.setText(regTelFijoStr);
            Direccion.setText(regDireccionStr);
            Altura.setText((regNroAlturaInt > 0 ? Integer.toString(regNroAlturaInt) : ""));
            Piso.setText(regPisoStr);
            Departamento.setText(regDeptoStr);
            EntreCalles.setText(regECallesStr);
            // The stored barrio id is turned into its spinner position through the parallel
            // idBarrio list.
            if(idBarrio!=null){
                int index = idBarrio.indexOf(regBarrioInt);
                if(index < idBarrio.size())
                    barrioSpinner.setSelection(index);
            }
            if (!fotoActual.isEmpty()){
                imgPerfil.setImageBitmap(BitmapFactory.decodeFile(fotoActual));
            }
            // The password section is left as the layout defines it, and the password checks in
            // initRegistro are skipped.
            REGISTRO = false;
        } else{
            getActivity().setTitle("Registrarse");
            rootView.findViewById(R.id.LL_Password).setVisibility(View.VISIBLE);
            REGISTRO = true;
        }
        // agregamos el filterTextWatcher para las modificaciones en nuestro formulario (REGISTRO)
        Documento.addTextChangedListener(filterTextWatcher);
        Nombre.addTextChangedListener(filterTextWatcher);
        Apellido.addTextChangedListener(filterTextWatcher);
        FecNac.addTextChangedListener(filterTextWatcher);
        Partida.addTextChangedListener(filterTextWatcher);
        Legajo.addTextChangedListener(filterTextWatcher);
        CodWeb.addTextChangedListener(filterTextWatcher);
        Email.addTextChangedListener(filterTextWatcher);
        TelMovil.addTextChangedListener(filterTextWatcher);
        TelFijo.addTextChangedListener(filterTextWatcher);
        Direccion.addTextChangedListener(filterTextWatcher);
        Altura.addTextChangedListener(filterTextWatcher);
        Piso.addTextChangedListener(filterTextWatcher);
        Departamento.addTextChangedListener(filterTextWatcher);
        EntreCalles.addTextChangedListener(filterTextWatcher);
        // Selecting a barrio marks the form as modified.
        barrioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id){
                FORMMODIFICADO = true;
            }
            public void onNothingSelected(AdapterView<?> parentView){ }
        });
        Global.verFrame();
        // Without this call the fragment's onCreateOptionsMenu, which hides the menu items, would
        // not be invoked.
        setHasOptionsMenu(true);
        return rootView;
    }
    /**
     * Besides returning a MediaStore Uri, it repoints fileName and fotoNueva to a new
     * "temp_perfil_<millis>.jpg" in dirTemp, so any caller changes which file the later rename and
     * upload use.
     */
    public Uri createNewUri(Context context) {
        long currentTimeMillis = System.currentTimeMillis();

        fileName = "temp_perfil_"+currentTimeMillis+".jpg";
        fotoNueva = dirTemp.toString() + "/"+ fileName;
        //creo el archivo que guardara temporalmente la foto
        File currentFile = new File(fotoNueva);

        //queremos obtener el content:// de MediaStore
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Perfil FVmovil");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, fotoNueva);
        // MediaStore date columns are in seconds, hence the division of the millisecond clock by
        // 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000);
        // The size is added only when a file already exists at the new path, which a freshly
        // timestamped name usually does not.
        if (currentFile.exists()) {
            values.put(MediaStore.MediaColumns.SIZE, currentFile.length());
        }
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    /**
     * Request code passed with the camera permission request in captureImage.
     */
    private static final int MY_REQUEST_CODE = 1;
}
