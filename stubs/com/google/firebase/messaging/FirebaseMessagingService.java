/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), written from the app's
 * call sites; push delivery is not rebuilt. A service whose onMessageReceived(RemoteMessage) a subclass
 * overrides; the host (or a test) hands a RemoteMessage to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
