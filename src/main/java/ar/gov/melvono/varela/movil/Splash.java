/*
 * Runs at app start: it opens the shared database, loads the registered user and the stored app
 * version into Global, and then leaves for ActividadPrincipal. When there is an Internet
 * connection, SincroInicio1 works off the UI thread. onPreExecute binds the status view,
 * doInBackground runs sincronizarDatos, and onPostExecute calls abrirActividadPrincipal. Without a
 * connection, actualizarGlobal runs at once and a two-second delay starts the main screen. Both
 * paths share the static Global fields and Global.db, so the parameters are read only after any
 * sync has written them.
 */
package ar.gov.melvono.varela.movil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
   /**
    * Status text built by Actualizando on the background thread and read later by the Runnable it
    * posts.
    */
   private String      txtAct;
   /**
    * Assigned only in SincroInicio1.onPreExecute, so it is null on the offline path, where
    * Actualizando is never called.
    */
   private TextView    txtView;
   private Sincro      BDSincro = new Sincro();
   
   /**
    * Called from doInBackground, which may not touch views, so the text change is posted to the UI
    * thread. For example, "Noticias" becomes "Actualizando Noticias...".
    */
   private void Actualizando(String tabla) {
      txtAct = "Actualizando "+tabla+"...";
      
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
           txtView.setText(txtAct);
         }
      });
   }

   /**
    * Each PARAMETROS row is optional: a missing row leaves the current Global value unchanged. The
    * NOTIF flags are true only for the exact value "s", and a non-numeric SKIN_INICIO throws out
    * of this method.
    */
   private void actualizarGlobal() {
      Cursor C;
      
      // Each cursor is closed before the variable is reused for the next query.
      C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'INICIAREN'", null );
      if (C.moveToFirst()) {
         Global.INICIAREN = C.getString(0);
      }
      C.close();
      C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'NOTIF1'", null );
      if (C.moveToFirst()) {
         Global.NOTIF1 = C.getString(0).equals("s");
      }
      C.close();

      C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'NOTIF2'", null );
      if (C.moveToFirst()) {
         Global.NOTIF2 = C.getString(0).equals("s");
      }
      C.close();

      C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'NOTIF3'", null );
      if (C.moveToFirst()) {
         Global.NOTIF3 = C.getString(0).equals("s");
      }
      C.close();

      C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'SKIN_INICIO'", null );
      if (C.moveToFirst()) {
         Global.SKIN_INICIO = Integer.parseInt(C.getString(0));
      }
      C.close();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);     
      setContentView(R.layout.actividad_splash);
      
      // Either the connection is created for the first time, or an existing but closed one is
      // reopened.
      if (Global.db == null) {
         Global.ConnectDB(this);
      }
      else {
         if (!Global.db.isOpen()) {
            Global.OpenDB();
         }

      }

      // If the connection still could not be made, nothing below runs and the splash screen stays
      // up.
      if (Global.db != null){
         // Only the first REGISTRO row is used; with no row, the user fields in Global keep their
         // previous values.
         Cursor C = Global.db.rawQuery("SELECT id_registro, regnombre, regapellido, regfoto, regadmin FROM REGISTRO", null);
         if (C.moveToFirst()) {
            Global.IDREG     = C.getInt(0);
            Global.NOMBRE    = C.getString(1);
            Global.APELLIDO  = C.getString(2);
            // A regfoto value of "n" means no photo; any other value points the profile photo at
            // perfil.jpg in dirPerfil.
            Global.FOTOPERFIL  = C.getString(3).equals("n") ? "" : Global.dirPerfil+"perfil.jpg";
            // A null regadmin leaves Global.ADMIN unchanged.
            if (C.getString(4) != null) {
               Global.ADMIN = C.getString(4).equals("s") ? true : false;
            }

            // regfoto is treated as a file path; if a file exists there, it is moved into
            // dirPerfil as perfil.jpg.
            File foto = new File(C.getString(3));

            if (foto.exists()) {
               File foldername = new File(Global.dirPerfil);
               // The folder and its .nomedia marker are created only when the folder was missing
               // and mkdirs succeeded; a failure to create the marker is only logged.
               if (!foldername.exists() && foldername.mkdirs()) {
                  File noMedia = new File(foldername, ".nomedia");
                  try {
                     noMedia.createNewFile();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }
               foldername = new File(Global.dirPerfil, "perfil.jpg");
               if (foto.renameTo(foldername)) {
                  Global.FOTOPERFIL = Global.dirPerfil+"/perfil.jpg";
               }
            }
         }
         C.close();

         // Leer version de la App
         C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'VERSIONCODE'", null);
         // A stored VERSIONCODE takes precedence; if it is not numeric, the error is logged and
         // Global.VERSIONCODE is left as it was.
         if (C.moveToFirst()) {
            try {
               Global.VERSIONCODE = Integer.parseInt(C.getString(0));
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }
         else {
            try {
               // With no stored row, the version comes from the installed package and is saved so
               // later starts read it from the database.
               Global.VERSIONCODE = Global.getVersionCode(this);
               // Guardo en BD el codigo de la versión
               Global.db.execSQL("INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('VERSIONCODE','"+Global.VERSIONCODE+"')");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         C.close();

         if (Global.hasInternetConnection(this)) {
            // Tengo conexion a Internet
            new SincroInicio1().execute();
         }
         else {
            actualizarGlobal();
            // The Handler is created on the main thread, so the delayed Runnable also runs there
            // and may start the activity and finish this one.
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                 Intent intent = new Intent(Splash.this, ActividadPrincipal.class);   
                 startActivity(intent);
                 Splash.this.finish();
               }}, 2000);
         }      
      }
   }  

   @SuppressLint("StaticFieldLeak")
   private class SincroInicio1 extends AsyncTask<String,Void,String> {
      /**
       * Last sync date per table; the default value marks a table as never synced.
       */
      String         fechaActual, fechaNoticias, fechaModulos, fechaEncuestas, fechaFarmacias, fechaTelefonos, fechaTransporte, fechaTramites, fechaCultura;

      public SincroInicio1() {
         // Captured once, on the UI thread, and used as "now" for every age check in
         // sincronizarDatos.
         fechaActual       = Global.SDF.format(new Date());
         fechaNoticias     = Global.FECHASINCRO_DEFAULT;
         fechaFarmacias    = Global.FECHASINCRO_DEFAULT;
         fechaTelefonos    = Global.FECHASINCRO_DEFAULT;
         fechaTransporte   = Global.FECHASINCRO_DEFAULT;
         fechaModulos      = Global.FECHASINCRO_DEFAULT;
         fechaEncuestas    = Global.FECHASINCRO_DEFAULT;
         fechaTramites     = Global.FECHASINCRO_DEFAULT;
         fechaCultura      = Global.FECHASINCRO_DEFAULT;
      }

      protected String sincronizarDatos(String... args) {
         // Leer feshas de sincronizacion de cada tabla
         Cursor C = Global.db.rawQuery("SELECT tabla,fecha_sincro FROM SINCRO", null );
         // SINCRO rows override the defaults; rows for any other table name are ignored.
         if (C.moveToFirst())    {
            do {
               switch (C.getString(0)) {
                  case "NOTICIAS"    : fechaNoticias    = C.getString(1); break;
                  case "FARMACIAS"   : fechaFarmacias   = C.getString(1); break;
                  case "TELEFONOS"   : fechaTelefonos   = C.getString(1); break;
                  case "TRANSPORTE"  : fechaTransporte  = C.getString(1); break;
                  case "MODULOS"     : fechaModulos     = C.getString(1); break;
                  case "ENCUESTAS"   : fechaEncuestas   = C.getString(1); break;
                  case "TRAMITES"    : fechaTramites    = C.getString(1); break;
                  case "CULTURA"     : fechaCultura     = C.getString(1); break;
               }
            }
            while (C.moveToNext());
         }
         C.close();

         // PARAMETROS is requested on every online start, always with the default date.
         BDSincro.actualizar(Splash.this, "PARAMETROS", Global.FECHASINCRO_DEFAULT);
         // Noticias, Farmacias and Cultura are refreshed when never synced or when more hours have
         // passed than their period allows. For example, with a period of 6 and a difference of
         // "7", the sync runs. The short-circuit skips diferenciaFechas for the default date.
         if (fechaNoticias.equals(Global.FECHASINCRO_DEFAULT) || Integer.parseInt(Global.diferenciaFechas(fechaNoticias,fechaActual,"horas")) > Global.PERIODO_SINCRO_NOTICIAS) {
            Actualizando("Noticias");
            BDSincro.actualizar(Splash.this, "NOTICIAS",fechaNoticias);
         }

         if (fechaFarmacias.equals(Global.FECHASINCRO_DEFAULT) || Integer.parseInt(Global.diferenciaFechas(fechaFarmacias,fechaActual,"horas")) > Global.PERIODO_SINCRO_FARMACIAS) {
            Actualizando("Farmacias");
            BDSincro.actualizar(Splash.this,"FARMACIAS",fechaFarmacias);
         }

         // Teléfonos, Transporte, Trámites and Encuestas are requested only while they have never
         // been synced.
         if (fechaTelefonos.equals(Global.FECHASINCRO_DEFAULT)) {
            Actualizando("Teléfonos");
            BDSincro.actualizar(Splash.this, "TELEFONOS", fechaTelefonos);
         }

         if (fechaTransporte.equals(Global.FECHASINCRO_DEFAULT)) {
            Actualizando("Transportes");
            BDSincro.actualizar(Splash.this,"TRANSPORTE",fechaTransporte);
         }

         if (fechaTramites.equals(Global.FECHASINCRO_DEFAULT)) {
            Actualizando("Trámites");
            BDSincro.actualizar(Splash.this,"TRAMITES",fechaTramites);
         }

         if (fechaEncuestas.equals(Global.FECHASINCRO_DEFAULT)) {
            Actualizando("Encuestas");
            BDSincro.actualizar(Splash.this,"ENCUESTAS",fechaEncuestas);
         }

         if (fechaCultura.equals(Global.FECHASINCRO_DEFAULT) || Integer.parseInt(Global.diferenciaFechas(fechaCultura,fechaActual,"horas")) > Global.PERIODO_SINCRO_CULTURA) {
            Actualizando("Est. Cultural");
            BDSincro.actualizar(Splash.this,"CULTURA",fechaCultura);
            // ADJUNTOS is requested together with CULTURA, using the same date.
            BDSincro.actualizar(Splash.this,"ADJUNTOS",fechaCultura);
         }

         // Verifico ultima versión (CONSIDERAR SOLO 1 VEZ AL DIA ??)
         String result;
         JSONObject jobj;

         JSONParser jsonParser = new JSONParser();
         String postParameters = "tipo=UltimaVersion&k=" + Global.SEGURIDAD;
         // The latest-version check runs on every online start; a null or empty reply skips it.
         jobj = jsonParser.makeHttpRequest(Global.URLSINCRO, "POST", postParameters);
         if (jobj != null && jobj.length() > 0) {
            try {
               JSONArray jres = jobj.getJSONArray("res");

               if (jres.length() > 0) {
                  JSONObject cs = jres.getJSONObject(0);
                  try {
                     // The server value is trimmed before parsing. For example, a local 12 and a
                     // server " 14 " give 12 < 14, so the dialog flag becomes true.
                     Global.NUEVAVERSION_DIALOG = Global.VERSIONCODE < Integer.parseInt(cs.getString("v").trim());

                     if (Global.NUEVAVERSION_DIALOG) {
                        // Guardo en BD el codigo de la nueva versión
                        try {
                           // Storing the server version means the next start reads it as
                           // VERSIONCODE, so the same server version does not raise the flag
                           // again.
                           Global.db.execSQL("INSERT OR REPLACE INTO PARAMETROS(parnombre,parvalor) values('VERSIONCODE','" + cs.getString("v").trim() + "')");
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  } catch (NumberFormatException e) {
                     e.printStackTrace();
                  }
               }
            }
            catch(JSONException e) {
               e.printStackTrace();
            }
         }

         // Module usage is reported when more than one day has passed since the last MODULOS sync.
         if (Integer.parseInt(Global.diferenciaFechas(fechaModulos,fechaActual,"dias")) > 1) {
            // Informo uso de modulos

            result = "";
            C = Global.db.rawQuery("SELECT nommodulo,cantidad FROM MODULOS", null);
            if (C.moveToFirst()) {
               do {
                  // Each row becomes one JSON object. For example, rows (A,3) and (B,1) give
                  // {"mod":"A","cant":"3"},{"mod":"B","cant":"1"}, before the trailing comma is
                  // removed.
                  result += "{\"mod\":\""+C.getString(0)+"\",\"cant\":\""+C.getInt(1)+"\"},";
               }
               while (C.moveToNext());
               // The trailing comma is dropped and the list is bracketed; with no rows, result
               // stays "".
               result = "["+result.substring(0,result.length()-1)+"]";
            }
            C.close();

            postParameters = "tipo=MODULOS&k=" + Global.SEGURIDAD + "&js=" + result + "&IDREG=" + Global.IDREG;

            jobj = jsonParser.makeHttpRequest(Global.URLSINCRO, "POST", postParameters);
            if (jobj != null && jobj.length() > 0) {
               try {
                  JSONArray jres = jobj.getJSONArray("res");
                  // Only a reply with a non-empty res clears the local counters and stamps MODULOS
                  // as synced. Otherwise the counters are kept and sent again on the next start.
                  if (jres.length() > 0) {
                     try {
                        Global.db.execSQL("DELETE FROM MODULOS");
                        Global.actualizarSINCRO("MODULOS");
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
         }

         return null;
      }

      /**
       * Runs on the UI thread after the sync. It re-reads the parameters because the sync may have
       * rewritten them, and the resultado argument is not used.
       */
      protected void abrirActividadPrincipal(String resultado){
         // Los parametros son globales hay que volver a leerlos...
         actualizarGlobal();

         // Administrators always see the survey as active; for other users the stored flag
         // decides, and an absent row leaves it unchanged.
         if (Global.ADMIN){
            Global.ENCUESTA_ACTIVA = true;
         }
         else {   // CONSIDERAR SOLO 1 VEZ AL DIA ??
            Cursor C = Global.db.rawQuery("SELECT parvalor FROM PARAMETROS WHERE parnombre = 'PAR_ENCUESTA_ACTIVA'", null );
            if (C.moveToFirst()) {
               Global.ENCUESTA_ACTIVA = C.getString(0).equals("s");
            }
            C.close();
         }

         Intent intent = new Intent(Splash.this, ActividadPrincipal.class);
         startActivity(intent);
         Splash.this.finish();
      }

      @Override
      protected void onPostExecute(String result) {
         abrirActividadPrincipal(result);
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();

         // The view is bound here, before doInBackground starts, so every call to Actualizando has
         // a target.
         txtView = findViewById(R.id.splash_actualizando);
      }

      @Override
      protected String doInBackground(String... params) {
         // sincronizarDatos ignores its arguments and returns null when it finishes.
         return sincronizarDatos(params);
      }
   }
}
