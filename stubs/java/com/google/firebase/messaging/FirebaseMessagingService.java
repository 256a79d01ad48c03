// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, a push service that can't be
// had here. A plain android Service; a test or the start can hand a RemoteMessage to
// onMessageReceived as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    public void onNewToken(String token) {}
}
