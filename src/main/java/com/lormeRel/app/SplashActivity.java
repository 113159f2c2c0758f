/*
 * Shows a splash screen, makes sure the phone-state and external-storage permissions are held,
 * then after a fixed delay opens the main screen for a logged-in user or the login screen
 * otherwise. onCreate decides whether to ask for the permissions. A refusal leads through
 * showPermissionDialog and goToSetting to the system app-details page, and onRestart checks again
 * when the user comes back. Every path that ends with both permissions granted reaches startHome,
 * whose delayed task onDestroy cancels. onStart stores the push token if none is saved, and
 * startHome may upload it.
 */
package com.lormeRel.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;

import io.fabric.sdk.android.Fabric;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Created in onCreate, which runs before onStart and before startHome's delayed task read it.
     */
    SharedPreferenceManager moSharedPreferenceManager;
    /**
     * Duration of wait *
     */
    private static final long SPLASH_DISPLAY_LENGTH = 3000;
    /**
     * Sent with the settings intent; the return from that page is handled in onRestart through
     * mbSettingsOpened.
     */
    private static final int REQUEST_APP_SETTINGS = 101;
    private static final int REQUEST_PERMISSION_CODE = 102;
    /**
     * Created during field initialisation on the main thread, so the delayed navigation runs on
     * the main thread; onDestroy clears it so the task cannot open a screen after this activity is
     * gone.
     */
    private final Handler moHandler = new Handler();
    /**
     * Set just before leaving for the settings page and cleared on the next onRestart, so a
     * restart for any other reason does not re-check permissions.
     */
    private boolean mbSettingsOpened;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onStart() {
        super.onStart();
        // Only fills the token when none is stored yet, so an existing value is never overwritten
        // on later starts.
        if (TextUtils.isEmpty(moSharedPreferenceManager.getFCMDeviceToken()))
            moSharedPreferenceManager.setFCMDeviceToken(FirebaseInstanceId.getInstance().getToken());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // Both permissions are asked for in one request, and the result arrives in
        // onRequestPermissionsResult with grantResults in this same order, which that method
        // relies on by index.
        ActivityCompat.requestPermissions(this, new String[]{
                READ_PHONE_STATE,
                WRITE_EXTERNAL_STORAGE,
        }, REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        // Returns true only when both checks report granted; one missing permission is enough to
        // return false.
        int CallPermission = ContextCompat.checkSelfPermission(this, READ_PHONE_STATE);
        int WriteExternal = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

        return CallPermission == PackageManager.PERMISSION_GRANTED && WriteExternal == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty result array means the request was interrupted, and then nothing
                // happens: no dialog and no navigation.
                if (grantResults.length > 0) {
                    // Index 0 is READ_PHONE_STATE and index 1 is WRITE_EXTERNAL_STORAGE, matching
                    // the order used in requestPermission.
                    boolean isCallPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean isSDCardWritePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    Log.i(TAG, "" + isCallPermission);
                    Log.i(TAG, "" + isSDCardWritePermission);

                    // The settings dialog appears when either permission is denied; only when
                    // both are granted does this continue to startHome.
                    if (!isCallPermission || !isSDCardWritePermission)
                        showPermissionDialog();
                    else startHome();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showPermissionDialog() {
        // Not cancelable, so the button is the only way out, and it always leads to the settings
        // page.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface DialogInterface, int i) {
                        DialogInterface.dismiss();
                        goToSetting();
                    }
                }).setCancelable(false)
                .show();
    }

    void goToSetting() {
        // Opens this app's system details page, where the user can grant the permissions by hand.
        Intent lIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set before starting the page so that onRestart, which runs when the user comes back,
        // knows to re-check.
        mbSettingsOpened = true;
        startActivityForResult(lIntent, REQUEST_APP_SETTINGS);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Granted leads to startHome, still missing shows the dialog again, so the settings loop
        // repeats until both permissions are granted.
        if (mbSettingsOpened) {
            mbSettingsOpened = false;
            if (checkPermission())
                startHome();
            else
                showPermissionDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed
        // navigation posted by startHome.
        moHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        moSharedPreferenceManager = new SharedPreferenceManager(this);

        // When Common.isAboveAPI6 is false, the permissions are not checked and navigation is
        // scheduled at once.
        if (Common.isAboveAPI6()) {
            if (!checkPermission())
                requestPermission();
            else
                startHome();
        } else
            startHome();

    }

    public void startHome() {
        /* New Handler to start the Menu-Activity and close this Splash-Screen after some seconds.*/
        moHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Create an Intent that will start the Menu-Activity. */
                Intent sngScreenIntent;
                // The login state is read when the 3000 ms delay ends, not when startHome was
                // called.
                if (moSharedPreferenceManager.isLoggged()) {
                    // Uploads only when the token is not yet marked uploaded, a token is stored
                    // and the network is reachable; the work runs on a separate thread so
                    // navigation is not held up.
                    if (!moSharedPreferenceManager.isFCMTokenUploaded() && !TextUtils.isEmpty(moSharedPreferenceManager.getFCMDeviceToken()) && Common.isInternetAvailable(SplashActivity.this))
                        new Thread() {
                            @Override
                            public void run() {
                                Log.i(TAG, "upload token");
                                MyFirebaseMessagingService.UpdateDeviceToken oFCMToken = new MyFirebaseMessagingService().new UpdateDeviceToken(SplashActivity.this, moSharedPreferenceManager.getFCMDeviceToken());
                            }
                        }.start();
                    sngScreenIntent = new Intent(SplashActivity.this, MainActivity.class);
                } else {
                    sngScreenIntent = new Intent(SplashActivity.this, LoginActivity.class);
                }
                startActivity(sngScreenIntent);
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);


    }


}
