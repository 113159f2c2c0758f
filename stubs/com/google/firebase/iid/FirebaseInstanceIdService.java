/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid), written from the app's call
 * sites; push delivery is not rebuilt. A service whose onTokenRefresh() a subclass overrides; the host (or
 * a test) calls it when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
