/*
 * Lets a registered user file a claim with an address, a barrio, a claim type, a description and
 * an optional photo, and sends it to the server. When the view is created, the fragment reads the
 * local REGISTRO table. It shows the form only when that registration has a positive partida or
 * legajo and a positive web code; otherwise it shows a notice or opens the registration screen.
 * The barrio and type spinners are filled from local SQLite tables, and each list is refreshed in
 * the background when its last sync date is too old. A picked or captured photo is shrunk, copied
 * into Global.dirReclamos and posted first, and only that post's success starts ReclamoTask.
 * ReclamoTask posts the form fields and stores the accepted claim in RECLAMOS. The form values,
 * the static fileName, the shared RequestParams and the reclamoTask guard link these steps
 * together.
 */
package ar.gov.melvono.varela.movil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map dialog's listener so that GoogleMapDialogFra can hand a picked address and
 * its coordinates back through onSeleccionoDireccion.
 */
@SuppressLint("NewApi")
public class Reclamo extends Fragment implements GoogleMapDialogFra.OnSelDirListener {

    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final String IMAGE_DIRECTORY_NAME = "FVmovil";
    /**
     * Request code sent with the camera permission request; it does not reach onActivityResult.
     */
    private static final int MY_REQUEST_CODE = 1;
    /**
     * Request code for the gallery pick. Its value 1 matches MY_REQUEST_CODE, but permission
     * results and activity results come back through separate callbacks.
     */
    private static int RESULT_LOAD_IMG = 1;
    /**
     * Static, so every instance shares it. It is set when the camera target is named, renamed in
     * onActivityResult to the copied file, and sent as "filename" and as "fn" in the claim. It is
     * cleared after a successful claim.
     */
    private static String fileName;

    /**
     * The only type getOutputMediaFile accepts; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Last sync dates read from the SINCRO table. They keep Global.FECHASINCRO_DEFAULT when no row
     * exists and are compared with the current date to decide on a background refresh.
     */
    private String Fecha_Sincro_Barrios;
    private String Fecha_Sincro_ReclamosTipo;
    private SimpleDateFormat sdf;
    /**
     * Registration values read in onCreateView. Zero in Partida, Legajo or CodWeb blocks the form.
     */
    private Integer idReg;
    private Integer Partida;
    private Integer Legajo;
    private Integer CodWeb;
    private String currentDateandTime;
    private ProgressDialog prgDialog;
    private Spinner barrioSpinner;
    private Spinner tipoSpinner;
    private EditText direccionEditText, descripcionEditText;
    private ImageView imgReclamo;
    private ImageView GeoPos;
    private ImageView CancelSelDom;
    private Button enviarButton;
    private String imgPath;
    private Bitmap bitmap;
    private String encodedString;
    /**
     * One RequestParams object is reused for every image post, so keys put in earlier sends stay
     * until a new put replaces them.
     */
    private RequestParams params;
    private Uri fileUri;
    /**
     * Kept in parallel with the barrio spinner's labels, so spinner position i maps to
     * idBarrio.get(i), with -1 for the placeholder at position 0.
     */
    private List<Integer> idBarrio;
    private List<Integer> idTipo;
    private RelativeLayout ProgressContainer;
    /**
     * Non-null from the moment initReclamo accepts the form until the task finishes or is
     * cancelled; initReclamo returns at once while it is set.
     */
    private ReclamoTask reclamoTask;
    private String msjerror;
    private String urlSin;
    private JSONParser jParser;

    /**
     * Form values captured by initReclamo on the main thread and read by ReclamoTask in the
     * background. conImagen tells the server whether the image post succeeded.
     */
    private String direccion;
    private Integer idBarrioSel;
    private Integer idTipoSel;
    private String descripcion;
    private String latitud;
    private String longitud;
    private Boolean conImagen;

    /**
     * Starts with zero registration values and empty form values until onCreateView reads the
     * database.
     */
    public Reclamo() {
        Fecha_Sincro_Barrios = Global.FECHASINCRO_DEFAULT;
        Fecha_Sincro_ReclamosTipo = Global.FECHASINCRO_DEFAULT;
        sdf = Global.SDF;
        idReg = Global.IDREG;
        Partida = 0;
        Legajo = 0;
        CodWeb = 0;
        currentDateandTime = "";
        reclamoTask = null;
        urlSin = Global.URLSINCRO;
        jParser = new JSONParser();
        params = new RequestParams();

        conImagen = false;
        direccion = "";
        idBarrioSel = 0;
        idTipoSel = 0;
        descripcion = "";
        latitud = "";
        longitud = "";
    }

    /**
     * Rebuilds idBarrio and the label list in one pass so that their indexes line up. For example,
     * active rows (7, "Centro") and (3, "Norte") give idBarrio [-1, 7, 3] and labels ["Seleccionar
     * Barrio", "Centro", "Norte"]. With no database or no active rows, both lists stay empty and
     * the spinner has no entries.
     */
    private void LoadBarriospinner() {
        String Query;
        List<String> list;
        idBarrio = new ArrayList<>();
        list = new ArrayList<>();

        if (Global.db != null) {
            // Only barrios with no barfecbaja value are listed, sorted by description.
            Query = "SELECT id_barrio, bardescripcion FROM BARRIOS  WHERE barfecbaja is NULL  ORDER by bardescripcion";
            Cursor c = Global.db.rawQuery(Query, null);

            if (c.moveToFirst()) {

                idBarrio.add(-1);
                list.add("Seleccionar Barrio");

                do {
                    idBarrio.add(c.getInt(0));
                    list.add(c.getString(1));
                } while (c.moveToNext());
                c.close();
            }

        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                requireActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barrioSpinner.setAdapter(dataAdapter);
        // Hides the progress container that onCreateView showed. SincroBarrios also calls this
        // method, so it may run again after a refresh.
        ProgressContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Same scheme as LoadBarriospinner: idTipo holds -1 for the "Seleccionar Tipo" placeholder,
     * then the ids in description order, in step with the labels.
     */
    private void LoadReclamosTipoSpinner() {
        String Query;
        List<String> list;
        idTipo = new ArrayList<>();
        list = new ArrayList<>();

        if (Global.db != null) {
            Query = "SELECT id_tiporeclamo, tredescripcion FROM RECLAMOSTIPO  WHERE trefecbaja is NULL  ORDER by tredescripcion";
            Cursor c = Global.db.rawQuery(Query, null);

            if (c.moveToFirst()) {

                idTipo.add(-1);
                list.add("Seleccionar Tipo");

                do {
                    idTipo.add(c.getInt(0));
                    list.add(c.getString(1));
                } while (c.moveToNext());
                c.close();
            }

        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                requireActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tipoSpinner.setAdapter(dataAdapter);
        ProgressContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * requestPermissions returns without waiting for the user, so the capture intent below is
     * built and started in the same call.
     */
    private void captureImage() {
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size photo to this URI; onActivityResult later rebuilds
        // the matching file path from fileName or from this URI.
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Lets the camera app use the content URI handed to it through EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the decode and Base64 step off the main thread. It then returns to the main thread,
     * adds the result to params and starts the image post; a decode failure instead re-enables the
     * send button.
     */
    @SuppressLint("StaticFieldLeak")
    private void encodeImagetoString() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Decodes at full size (sample size 1) and re-encodes as JPEG at quality 100.
                // Base64.DEFAULT wraps the output into lines.
                bitmap = BitmapFactory.decodeFile(imgPath, options);
                // A missing or undecodable file gives no bitmap and no upload.
                if (bitmap == null) return null;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byte_arr = stream.toByteArray();
                encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                return "";
            }

            @Override
            protected void onPostExecute(String msg) {
                // A null result comes only from a file that could not be decoded.
                if (msg == null) {
                    prgDialog.hide();
                    Toast.makeText(getActivity(), "No se ha podido enviar la imagen.", Toast.LENGTH_LONG).show();
                    enviarButton.setEnabled(true);
                    return;
                }
                // "filename" was already put into params by onActivityResult, so this post carries
                // the name, the Base64 image and the "reclamo" kind together.
                params.put("image", encodedString);
                params.put("tipo", "reclamo");
                triggerImageUpload();
            }
        }.execute(null, null, null);
    }

    /**
     * Builds the path Pictures/FVmovil/IMG_yyyyMMdd_HHmmss.jpg in public external storage and
     * stores its name in fileName. Only the folder is created here, not the file itself. It
     * returns null if the folder cannot be made or the type is not MEDIA_TYPE_IMAGE.
     */
    private static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            } else {
                // The .nomedia marker asks media scanners to skip the folder; it is written only
                // when the folder is first created.
                File nomedia = new File(mediaStorageDir, ".nomedia");
                try {
                    nomedia.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The name has one-second resolution, so two calls within the same second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            fileName = "IMG_" + timeStamp + ".jpg";
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + fileName);
        } else {
            return null;
        }

        return mediaFile;
    }

    private Uri getOutputMediaFileUri(int type) {
        if (getOutputMediaFile(type) != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Recomputes fileName here because onActivityResult rebuilds the camera file path
                // from this same directory and name.
                fileName = "IMG_" +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                .format(new Date()) + ".jpg";
                String aux = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/" + IMAGE_DIRECTORY_NAME + "/" + fileName;
                File mediaFile = new File(aux);
                return FileProvider.getUriForFile(
                        getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider",
                        mediaFile);
            } else {
                // This second call sets fileName again, to the name inside the returned file URI.
                File file = getOutputMediaFile(type);
                return Uri.fromFile(file);
            }
        } else {
            return null;
        }
    }

    /**
     * Reads and checks every field before returning, so each empty text field gets its error mark.
     * A valid form goes either through the image upload chain or straight to ReclamoTask. The send
     * button was disabled by its click handler and is re-enabled here on a failed check.
     */
    private void initReclamo() {

        if (reclamoTask != null) {
            return;
        }


        direccionEditText.setError(null);
        descripcionEditText.setError(null);


        direccion = direccionEditText.getText().toString();

        int position = barrioSpinner.getSelectedItemPosition();
        // Spinner positions map to ids through the parallel lists built by the spinner loaders.
        idBarrioSel = idBarrio.get(position);
        position = tipoSpinner.getSelectedItemPosition();
        idTipoSel = idTipo.get(position);
        descripcion = descripcionEditText.getText().toString();


        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(direccion)) {
            direccionEditText.setError(getString(R.string.field_required));
            focusView = direccionEditText;
            cancel = true;

        }
        // A negative id means the placeholder entry is still selected.
        if (idBarrioSel < 0) {
            Toast.makeText(getActivity(), "Seleccione un Barrio por favor", Toast.LENGTH_LONG).show();
            focusView = barrioSpinner;
            cancel = true;
        }
        if (idTipoSel < 0) {
            Toast.makeText(getActivity(), "Seleccione un Tipo por favor", Toast.LENGTH_LONG).show();
            focusView = tipoSpinner;
            cancel = true;
        }
        if (TextUtils.isEmpty(descripcion)) {
            descripcionEditText.setError(getString(R.string.field_required));
            focusView = descripcionEditText;
            cancel = true;

        }

        // focusView holds the last failing field in check order: address, barrio, type, then
        // description.
        if (cancel) {
            enviarButton.setEnabled(true);
            focusView.requestFocus();
        } else {
            // Creating the task here marks the submission as in progress before the asynchronous
            // image steps begin. With an image, makeHTTPCall's success is what executes it.
            reclamoTask = new ReclamoTask(getActivity());

            if (imgPath != null && !imgPath.isEmpty()) {
                uploadImage();
            } else {
                prgDialog.setMessage("Enviando el reclamo");
                prgDialog.show();
                conImagen = false;
                reclamoTask.execute((Void) null);
            }
        }
    }



    /**
     * Reports whether the device declares a camera feature.
     */
    private boolean isDeviceSupportCamera() {
        return getActivity().getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The picked image comes back through onActivityResult with RESULT_LOAD_IMG.
     */
    private void loadImagefromGallery() {
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Imposible acceder a las imagenes", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the shared params to the URL without blocking. On success it executes the ReclamoTask
     * created in initReclamo, marked as having an image. On failure it hides the progress dialog,
     * shows a toast and re-enables the send button.
     */
    private void makeHTTPCall(String url) {
        // Stays false until the server accepts the image, so the claim's "img" value reflects the
        // upload's outcome.
        conImagen = false;
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.setMessage("Enviando el reclamo");
                conImagen = true;
                reclamoTask.execute((Void) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.hide();
                // Status codes 404 and 500 each get their own toast; any other failure gets the
                // generic image message.
                if (statusCode == 404) {
                    Toast.makeText(getActivity(), "Error 400", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(getActivity(), "Error 500", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "No se ha podido enviar la imagen.", Toast.LENGTH_LONG).show();
                }
                enviarButton.setEnabled(true);
            }
        });
    }

    private void triggerImageUpload() {
        // Sends the image to Global.URLSUBIRIMAGEN.
        makeHTTPCall(Global.URLSUBIRIMAGEN);
    }

    /**
     * Shows the non-cancelable dialog before encoding starts, so the user cannot send again during
     * the image post.
     */
    private void uploadImage() {
        prgDialog.setMessage("Enviando Imagen");
        prgDialog.show();
        encodeImagetoString();
    }

    /**
     * Resolves the file path of the chosen picture, shows a 300-pixel-wide preview and writes that
     * preview as a JPEG into Global.dirReclamos. imgPath then points to the copy. Any failure,
     * including a file that cannot be decoded, clears imgPath so the claim goes without an image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Bitmap bmp;
            // Only the camera branch checks resultCode; the gallery branch relies on data being
            // non-null.
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // Above API 23 fileUri is a content URI with no usable file path, so the path
                    // is rebuilt from the same folder and fileName used in getOutputMediaFileUri.
                    imgPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + "/" + IMAGE_DIRECTORY_NAME + "/" + fileName;
                } else {
                    imgPath = fileUri.getPath();
                }
            } else if (requestCode == RESULT_LOAD_IMG && null != data) {
                Uri selectedImage = data.getData();
                // The MediaStore DATA column gives the picked image's file path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imgPath = cursor.getString(columnIndex);
                    cursor.close();
                }
            } else {
                Toast.makeText(getActivity(), "No ha seleccionado una imagen",
                        Toast.LENGTH_LONG).show();
                return;
            }
            bmp = BitmapFactory.decodeFile(imgPath);
            int width = 300;
            // Keeps the aspect ratio at a width of 300: for a 1200x900 photo, 300 / 1200 * 900 =
            // 225.
            float height = (float) width / bmp.getWidth() * bmp.getHeight();

            // extractThumbnail scales and center-crops the bitmap to the given size, here 300x225
            // in the example above.
            bmp = ThumbnailUtils.extractThumbnail(bmp, Math.round(width), Math.round(height));
            imgReclamo.setImageBitmap(bmp);
            imgReclamo.setVisibility(View.VISIBLE);

            //generar archivo
            String[] temp;
            // Takes the last path segment as the name. For ".../IMG_x.jpg", temp's last element is
            // "IMG_x.jpg", and the suffix below then makes it "IMG_x.jpg.jpg".
            temp = imgPath.split("/");
            fileName = temp[temp.length - 1];
            try {
                File folder = new File(Global.dirReclamos);
                // The .nomedia marker is written only when the folder is created by this call.
                if (!folder.exists() && folder.mkdirs()) {
                    File nomedia = new File(folder, ".nomedia");
                    nomedia.createNewFile();
                }
                // When the folder exists, imgPath moves to the copy, so encodeImagetoString
                // uploads the 300-wide preview and not the original. When it does not exist,
                // imgPath keeps the original path.
                if (folder.exists()) {
                    fileName = fileName + ".jpg";
                    imgPath = Global.dirReclamos + fileName;
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(imgPath);
                        // The preview bitmap, not the original, is written at JPEG quality 100.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the copy could not be written, because fileName already holds the new
            // name.
            params.put("filename", fileName);

        } catch (Exception e) {
            // The file is not an image that can be read: the claim goes without one.
            imgPath = null;
            imgReclamo.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), "No se ha podido cargar la imagen", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the activity's share and info menu items on this screen. The catch covers a menu that
     * lacks either item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.findItem(R.id.compartir_item).setVisible(false);

            menu.findItem(R.id.info_item).setVisible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Shows the activity's progress container, opens the shared database if needed and reads the
     * registration. It then either blocks the form, with a notice or by switching to registration,
     * or wires up the full claim form. The container is hidden again either in the blocked branch
     * or by the spinner loaders.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ProgressContainer = getActivity().findViewById(R.id.progressbar_circular_container);
        ProgressContainer.setVisibility(View.VISIBLE);

        View view = inflater.inflate(R.layout.reclamo, container, false);

        if (Global.db == null) {
            Global.ConnectDB(getActivity());
        } else if (!Global.db.isOpen()) {
            Global.OpenDB();
        }

        String Query;
        if (Global.db != null) {
            // Every row is read, so the values of the last row win.
            Query = "SELECT id_registro, regpartida, reglegajo, regcodigoweb FROM REGISTRO ";
            Cursor c = Global.db.rawQuery(Query, null);


            if (c.moveToFirst()) {
                do {
                    idReg = c.getInt(0);
                    Partida = c.getInt(1);
                    Legajo = c.getInt(2);
                    CodWeb = c.getInt(3);

                } while (c.moveToNext());
                c.close();
            }
        }

        // The form needs a positive partida or legajo plus a positive web code. Partida 0, Legajo
        // 15 and CodWeb 3 pass; any CodWeb of 0 or less blocks.
        if ((Partida <= 0 && Legajo <= 0) || (CodWeb <= 0)) {
            ProgressContainer.setVisibility(View.INVISIBLE);
            // A positive idReg with incomplete data gets a notice that leads back to
            // ActividadPrincipal. Otherwise the registration fragment replaces this one.
            if (idReg > 0) {
                RelativeLayout body = view.findViewById(R.id.formReclamo);
                body.setVisibility(View.GONE);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.reclamoInactivo2)
                        .setPositiveButton(R.string.dialog_positive1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity(), ActividadPrincipal.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    }
                                }
                        ).setIcon(R.mipmap.ic_launcher).show();
            } else {
                Fragment fragment = new RegistroIngresoFra();
                Bundle args = new Bundle();
                // The RECLAMOS = "SI" argument is passed to RegistroIngresoFra.
                args.putString("RECLAMOS", "SI");
                fragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.contenido_principal, fragment).commit();
            }

        } else {

            Global.verFrame();
            // Today's date in Global.SDF format, compared below with the stored sync dates.
            currentDateandTime = sdf.format(new Date());


            //Rellenamos los combos
            //Barrios
            barrioSpinner = view.findViewById(R.id.Barrio);
            tipoSpinner = view.findViewById(R.id.TipoReclamo);

            if (Global.db != null) {
                Query = "SELECT fecha_sincro FROM SINCRO where tabla = 'BARRIOS'";
                Cursor c = Global.db.rawQuery(Query, null);
                if (c.moveToFirst()) {
                    //Nos aseguramos de que existe al menos un registro
                    Fecha_Sincro_Barrios = c.getString(0);
                }
                c.close();

                Query = "SELECT fecha_sincro FROM SINCRO where tabla = 'RECLAMOSTIPO'";
                c = Global.db.rawQuery(Query, null);
                if (c.moveToFirst()) {
                    //Nos aseguramos de que existe al menos un registro
                    Fecha_Sincro_ReclamosTipo = c.getString(0);
                }
                c.close();
            }

            int TotalDias;
            Boolean sync_procede = false;
            // diferenciaFechas returns the day count as text, and it is parsed to an int. A sync
            // runs only when that count is strictly above Global.PERIODO_SINCRO_BARRIOS.
            TotalDias = Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_Barrios, currentDateandTime, "dias"));
            if (TotalDias > Global.PERIODO_SINCRO_BARRIOS) sync_procede = true;
            // The spinner is filled from local data before any sync, so the form can be used at
            // once; a successful sync reloads it.
            LoadBarriospinner();
            if (sync_procede) {
                new SincroBarrios().execute();
            }

            TotalDias = Integer.parseInt(Global.diferenciaFechas(Fecha_Sincro_ReclamosTipo, currentDateandTime, "dias"));
            // The type list uses the same period constant as the barrio list.
            sync_procede = TotalDias > Global.PERIODO_SINCRO_BARRIOS;
            LoadReclamosTipoSpinner();
            if (sync_procede) {
                new SincroReclamosTipo().execute();
            }

            direccionEditText = view.findViewById(R.id.Direccion);
            descripcionEditText = view.findViewById(R.id.Descripcion);

            imgReclamo = view.findViewById(R.id.img_reclamo);

            Button btnCapturePicture = view.findViewById(R.id.buttonTakePicture);
            btnCapturePicture.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    captureImage();
                }
            });

            Button btnLoadImage = view.findViewById(R.id.buttonLoadPicture);
            btnLoadImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadImagefromGallery();
                }
            });

            GeoPos = view.findViewById(R.id.geo_link);
            GeoPos.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manager holding this fragment; the dialog's target must be in it.
                    FragmentManager fm = getFragmentManager();
                    GoogleMapDialogFra dialogo = new GoogleMapDialogFra();
                    // The target fragment is how the dialog reaches onSeleccionoDireccion on this
                    // instance.
                    dialogo.setTargetFragment(Reclamo.this, 0);
                    dialogo.show(fm, "");
                }
            });

            CancelSelDom = view.findViewById(R.id.anular_sel_mapa);
            // Undoes a map selection: clears the address and coordinates and shows the map icon
            // again instead of the cancel icon.
            CancelSelDom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    direccionEditText.setText("");
                    latitud = "";
                    longitud = "";
                    GeoPos.setVisibility(View.VISIBLE);
                    CancelSelDom.setVisibility(View.GONE);
                }
            });

            enviarButton = view.findViewById(R.id.btnEnviar);
            enviarButton.setEnabled(true);
            enviarButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the button blocks repeated sends. Each path that ends a submission
                    // turns it back on.
                    enviarButton.setEnabled(false);
                    // A finished AsyncTask cannot be executed again, so the guard is cleared and
                    // initReclamo creates a fresh task.
                    reclamoTask = null;
                    initReclamo();
                }
            });

            prgDialog = new ProgressDialog(getActivity());
            // The dialog cannot be dismissed by the user; only the code hides it.
            prgDialog.setCancelable(false);
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // prgDialog is null when the form was never built.
        if (prgDialog != null) {
            prgDialog.dismiss();
        }
    }

    @Override
    public void onSeleccionoDireccion(String lat, String lng, String domicilio) {
        if (lat != null) {
            latitud = lat;
            longitud = lng;
            domicilio = domicilio.replaceAll("[\n\r]", " ");
            domicilio = domicilio.replaceAll("\\n", " ");
            direccionEditText.setText(domicilio);
            GeoPos.setVisibility(View.GONE);
            CancelSelDom.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SincroReclamosTipo extends AsyncTask<String, Integer, String> {
        private Integer SINCRONIZADO = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // The result is kept in a field because doInBackground returns null, and onPostExecute
            // reads the field on the main thread.
            SINCRONIZADO = new Sincro().actualizar(getActivity(), "RECLAMOSTIPO", Fecha_Sincro_ReclamosTipo);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Reloads only when actualizar returns 1; otherwise the spinner keeps the local list.
            if (SINCRONIZADO.equals(1)) LoadReclamosTipoSpinner();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class SincroBarrios extends AsyncTask<String, Integer, String> {
        private Integer SINCRONIZADO = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            SINCRONIZADO = new Sincro().actualizar(getActivity(), "BARRIOS", Fecha_Sincro_Barrios);
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // Same rule as the type sync: the barrio list is reloaded only when actualizar returns
            // 1.
            if (SINCRONIZADO.equals(1)) LoadBarriospinner();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ReclamoTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        private Integer SINCRONIZADO = 0;

        ReclamoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean Resultado = false;
            msjerror = "";

            // No connection gives the sininternet message and a slow connection gives
            // internetlento. Both use code 1, so the user sees a plain toast.
            if (Global.hasInternetConnection(context) ) {
                if (Conexion.isConnectedFast(context) ) {
                    try {
                        String postData;
                        JSONObject jsonTodo = null;
                        try {
                            // Address and description are URL-encoded as UTF-8, while the
                            // coordinates and fileName are appended as they are. "img" is "s" only
                            // after a successful image post.
                            postData = "tipo=reclamos&k=" + Global.SEGURIDAD + "&accion=1&idreg=" + idReg + "&dir=" + URLEncoder.encode(direccion, "UTF-8") +
                                    "&idbar=" + idBarrioSel.toString() + "&idmot=" + idTipoSel.toString() + "&des=" + URLEncoder.encode(descripcion, "UTF-8") +
                                    "&lat=" + latitud + "&lon=" + longitud + "&img=" + (conImagen ? "s" : "n") + "&fn=" + fileName;

                            jsonTodo = jParser.makeHttpRequest(urlSin, "POST", postData);
                            // length() counts the response's keys, so an object with no keys
                            // counts as empty.
                            if (jsonTodo.length() > 0) {
                                JSONArray jsonRegistro;
                                JSONObject jsonObjReg;

                                String QueryReclamos;

                                jsonRegistro = jsonTodo.getJSONArray("res");
                                //recorremos cada elemento de jsonRegistro
                                for (int i = 0; i < jsonRegistro.length(); i++) {
                                    jsonObjReg = jsonRegistro.getJSONObject(i);
                                    // An item whose "ok" is not "s" sets msjerror from its "e"
                                    // code, and a later item can overwrite the message.
                                    if (!jsonObjReg.getString("ok").trim().equals("s")) {
                                        switch (jsonObjReg.getString("e").trim()) {
                                            case "partidacodigoweb":
                                                msjerror = "Partida ó Legajo y Código Web\nincorrectos.";
                                                break;
                                            case "yaexiste":
                                                msjerror = "El reclamo ya existe";
                                                break;
                                            case "callcenter":
                                                msjerror = "Error CallCenter.";
                                                break;
                                            default:
                                                msjerror = "Error desconocido.";
                                                break;
                                        }
                                    } else {
                                        int idReclamo = jsonObjReg.getInt("id");
                                        Integer idCallCenter = jsonObjReg.getInt("idcall");
                                        String Estado = jsonObjReg.getString("est");
                                        // Only an item with a positive id is stored locally.
                                        if (idReclamo > 0) {
                                            currentDateandTime = sdf.format(new Date());
                                            //Generar Query
                                            QueryReclamos = "INSERT OR REPLACE INTO RECLAMOS(id_reclamo, id_callcenter," +
                                                    "recdireccion, id_barrio, id_tiporeclamo,recdescripcion, reclatitud, reclongitud, recimagen, recestado, recfecestado, recfecalta)" +
                                                    " values(?,?,?,?,?,?,?,?,?,?,?,?) ";
                                            try {
                                                Global.db.execSQL(QueryReclamos, new Object[]{idReclamo, idCallCenter, direccion,
                                                        String.valueOf(idBarrioSel), String.valueOf(idTipoSel), descripcion, latitud,
                                                        longitud, String.valueOf(imgPath), Estado,
                                                        currentDateandTime,
                                                        currentDateandTime});
                                                // One stored item is enough to report success, even
                                                // if another item failed.
                                                Resultado = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                SINCRONIZADO = 91;
                                            }
                                        }
                                    }
                                }
                            } else {
                                //Envio el id=90 para indicar que JSON returno una respuesta vacia al enviar parametros
                                SINCRONIZADO = 90;
                            }
                        } catch (JSONException ek) {
                            // A malformed response gives 93, or 99 with a slow-server message when
                            // the response carries a "timeout" key.
                            SINCRONIZADO = 93;
                            if (jsonTodo.has("timeout")) {
                                msjerror = "El servidor esta muy lento.";
                                SINCRONIZADO = 99;
                            }
                            ek.printStackTrace();
                        } catch (NullPointerException ek) {
                            // Reached, for example, when makeHttpRequest returns null and length()
                            // is called on it.
                            SINCRONIZADO = 92;
                        }
                    } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            SINCRONIZADO = 94;
                        }

                } else {
                    SINCRONIZADO = 1;
                    msjerror = getString(R.string.internetlento);
                }
            } else {
                SINCRONIZADO = 1;
                msjerror = getString(R.string.sininternet);
            }
            return Resultado;

        }

        @Override
        protected void onPostExecute(final Boolean reclamoOK) {
            // Cleared first so that a new submission can start once this one ends.
            reclamoTask = null;
            if (reclamoOK) {
                prgDialog.setMessage("Su reclamo ha sido registrado !\nGracias!!!");
                // The thank-you message stays for 5 seconds. Then the form and image state are
                // reset, so the next claim does not reuse this photo.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        prgDialog.hide();
                        direccion = "";
                        descripcion = "";
                        latitud = "";
                        longitud = "";
                        conImagen = false;
                        fileName = "";
                        imgPath = null;
                        direccionEditText.setText(direccion);
                        descripcionEditText.setText(descripcion);
                        imgReclamo.setVisibility(View.INVISIBLE);
                        GeoPos.setVisibility(View.VISIBLE);
                        CancelSelDom.setVisibility(View.GONE);
                        enviarButton.setEnabled(true);
                    }
                }, 5000);
            } else {
                // Code 1 hides the progress and shows a toast. Any other code is shown in the
                // progress dialog for 5 seconds, for example ending in "(93)" for a malformed
                // response.
                if (SINCRONIZADO.equals(1)) {
                    prgDialog.hide();
                    Toast.makeText(getActivity(), msjerror, Toast.LENGTH_LONG).show();
                } else {
                    msjerror = "Algo ha salido mal.\nNo hemos podido registrar su reclamo!!!\n\n" + msjerror + "\n(" + SINCRONIZADO + ")";
                    prgDialog.setMessage(msjerror);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prgDialog.hide();
                        }
                    }, 5000);
                }
                enviarButton.setEnabled(true);
            }
        }

        @Override
        protected void onCancelled() {
            reclamoTask = null;
        }
    }

}
