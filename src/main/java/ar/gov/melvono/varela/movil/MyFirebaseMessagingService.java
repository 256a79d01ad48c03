/*
 * Receives push messages and turns their data payload into a system notification when the matching
 * user setting allows it. onMessageReceived stores the "inicio" and "idnotif" values in Global,
 * picks a setting flag by the "inicio" value and then calls sendNotification, which builds the
 * notification for the running Android version. onNewToken publishes a new token through
 * ActividadPrincipal.newRegID, and WebServerRegistrationTask posts it with the registration id to
 * Global.WEB_SERVER_URL.
 */
package ar.gov.melvono.varela.movil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fixed id, so on Android 5 and later each new notification replaces the previous one instead
     * of stacking.
     */
    private final static int ID_NOTIFICACION_CREAR=1;

    private void sendNotification(String titulo, String message, Bitmap image) {
        Intent intent = new Intent(this, ActividadPrincipal.class);
        // CLEAR_TOP brings an existing ActividadPrincipal forward and closes the activities above
        // it. FLAG_UPDATE_CURRENT makes every message reuse and update the same pending intent
        // with request code 0.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // All notifications this app posted are removed first, so at most one of them is visible
        // after the notify below.
        notificationManager.cancelAll();

        Log.i(Global.TAG, "Build Version SDK " + Build.VERSION.SDK_INT);
        Log.i(Global.TAG, "Titulo " +  titulo);
        Log.i(Global.TAG, "Message " +  message);

        // API 17 to 20 use the platform builder with id 0, API 16 and below get no notification at
        // all, and API 21 and later use NotificationCompat.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ) {
                Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_transparente)
                    .setLargeIcon(image)
                    .setContentTitle(titulo)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
                notificationManager.notify(0, builder.getNotification());
            }
        }else{
            // High priority and the full-screen intent make it pop up on screen; the "default"
            // channel id is replaced on Android 8 and later by the channel created below.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.drawable.smallicon)
                        .setLargeIcon(image)
                        .setColor(Color.WHITE)
                        .setContentTitle(titulo)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setFullScreenIntent(pendingIntent, true)
                        .setLights(Color.GREEN, 1000, 500);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("ar.gov.melvono.varela.movil");
            }

            // The channel must exist before notify on Android 8 and later or the notification is
            // not shown; creating one that already exists does not change its importance, so
            // repeating this each time keeps the user's settings.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("ar.gov.melvono.varela.movil", "Varela App", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(ID_NOTIFICACION_CREAR, builder.build());

            Log.i(Global.TAG, "builder:" + builder.build());

        }

    }

    private void sendRegistrationToServer() {
        new WebServerRegistrationTask().execute();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(Global.TAG, "FCM From: " + remoteMessage.getFrom());
        // Set to true only when the user setting for this kind of message is on.
        boolean mandarNotificacion=false;

        // Only data payloads are handled; a message with an empty data map produces nothing here.
        if (remoteMessage.getData().size() > 0){
            Log.i(Global.TAG, "FCM Message data payload: " + remoteMessage.getData());

            String titulo = remoteMessage.getData().get("titulo");
            String message = remoteMessage.getData().get("message");

            // Global.PAR_FCM_INICIO keeps its earlier value when a message has no "inicio", so the
            // routing below then follows the last message that carried one.
            if (remoteMessage.getData().get("inicio") != null) {
                Global.PAR_FCM_INICIO = remoteMessage.getData().get("inicio");
            }
            if (remoteMessage.getData().get("idnotif") != null) {
                Global.PAR_FCM_ID = remoteMessage.getData().get("idnotif");
            }

            Log.i(Global.TAG, "FCM Global.INICIAREN: " + Global.INICIAREN);
            Log.i(Global.TAG, "FCM Global.PAR_FCM_INICIO: " + Global.PAR_FCM_INICIO);

            // "Noticias" is matched ignoring case and needs NOTIF2. "NuevaVersion" must match
            // exactly; it is always replaced by Global.INICIAREN, and NUEVAVERSION is set only
            // when NOTIF3 is on. Every other value needs NOTIF1.
            if ( Global.PAR_FCM_INICIO.equalsIgnoreCase("Noticias")){
                if ( Global.NOTIF2 ){
                    Global.PAR_FCM_NOTICIA = true;
                    mandarNotificacion=true;
                }
            }else if ( Global.PAR_FCM_INICIO.equals("NuevaVersion")){
                Global.PAR_FCM_INICIO = Global.INICIAREN;
                if ( Global.NOTIF3 ) {
                    Global.NUEVAVERSION = true;
                    mandarNotificacion = true;
                }
            }else{
                if ( Global.NOTIF1 ){
                    mandarNotificacion=true;
                }
            }

            Log.i(Global.TAG, "mandarNotificacion: " + ((mandarNotificacion == true) ? "SI" : "NO"));
            if ( mandarNotificacion ) {
                Log.i(Global.TAG, "FCM mandarNotificacion ok ");
                // The app logo is decoded as the large icon for each notification.
                sendNotification(titulo, message, BitmapFactory.decodeResource(getResources(), R.drawable.logo));
            }

        }

    }

    @Override
    public void onNewToken(String newRegID) {

        super.onNewToken(newRegID);

        Log.i(Global.TAG, "Refreshed token:" + newRegID);
        // Stored in a static field because the registration task reads it from there.
        ActividadPrincipal.newRegID = newRegID;
        Log.i(Global.TAG, "FCM Refreshed token: " + ActividadPrincipal.newRegID);
        sendRegistrationToServer();

    }

    /**
     * A static nested class, so the running task holds no reference to the service.
     */
    private static class WebServerRegistrationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Form-encoded body starting with "&" that carries the key, the token and the
            // registration id; the server's response is not read.
            String registrationParams =
                    "&k=" + Global.SEGURIDAD +
                    "&ID_FCMTOKEN=" + ActividadPrincipal.newRegID +
                    "&ID_REG=" + Global.IDREG.toString();

            // the security key is left out of the log
            Log.i(Global.TAG, "FCM" + Global.WEB_SERVER_URL + "?ID_REG=" + Global.IDREG.toString());

            JSONParser jsonParser = new JSONParser();
            jsonParser.makeHttpRequest(Global.WEB_SERVER_URL, "POST", registrationParams);

            return null;
        }

    }

}
