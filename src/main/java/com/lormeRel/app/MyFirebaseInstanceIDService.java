/*
 * Saves each refreshed Firebase registration token to shared preferences. When the network is up,
 * it passes the stored token to MyFirebaseMessagingService.UpdateDeviceToken on a background
 * thread, the same hand-off MainActivity makes in onCreate.
 */
package com.lormeRel.app;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIDService";
    Context moContext;

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String lnTempToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.i(TAG, "Refreshed token: " + lnTempToken);
        moContext = this;
        final SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(moContext);
        // The token is stored before the network check, so a token refreshed while offline is
        // still kept and MainActivity's onCreate can hand it over later.
        loSharedPreferenceManager.setFCMDeviceToken(lnTempToken);
        if (Common.isInternetAvailable(moContext)) {
            Thread lnThread = new Thread() {
                @Override
                public void run() {
                    MyFirebaseMessagingService lnService = new MyFirebaseMessagingService();
                    lnService.new UpdateDeviceToken(MyFirebaseInstanceIDService.this, loSharedPreferenceManager.getFCMDeviceToken());
                }
            };
            lnThread.start();
        }

    }


}
