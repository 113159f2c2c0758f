package com.lormeRel.app;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part. It runs the backend stand-in, launches SplashActivity under
 * Robolectric with the permissions it asks for granted, lets its 3 s delay pass and follows it to the screen
 * it opens. With -Dstart.user=NAME it registers NAME at the stand-in and signs in on the login screen.
 * It runs the S3 uploads the screen started (AppTestBase.transfers).
 * Prints the activity, fragment and visible texts, and saves a picture to target/start.png.
 * Run: mvn -B test -Dtest=AppStart [-Dstart.user=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        System.out.println("Backend stand-in: " + moBackend.host());
        if (moBackend.s3() != null) System.out.println("S3 stand-in: " + moBackend.s3().host() + "/" + standin.backend.S3.BUCKET);
        Activity loSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(loSplash);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Activity loScreen = Robolectric.buildActivity(Class.forName(shadowOf(loSplash).getNextStartedActivity().getComponent().getClassName())
                .asSubclass(Activity.class)).setup().get();
        String lsUser = System.getProperty("start.user");
        if (lsUser != null && loScreen instanceof LoginActivity) {
            String lsEmail = lsUser.toLowerCase().replace(' ', '.') + "@example.com";
            registerUser(lsUser, lsEmail, "secret1");
            show(loScreen);
            ((EditText) loScreen.findViewById(R.id.edtEmail)).setText(lsEmail);
            ((EditText) loScreen.findViewById(R.id.edtPassword)).setText("secret1");
            loScreen.findViewById(R.id.email_sign_in_button).performClick();
            Activity loLogin = loScreen;
            waitFor(() -> loLogin.isFinishing());
            loScreen = follow(loLogin, MainActivity.class);
            waitFor(() -> true);
        }
        transfers();
        show(loScreen);
        View loRoot = loScreen.getWindow().getDecorView();
        Bitmap loBitmap = Bitmap.createBitmap(Math.max(1, loRoot.getWidth()), Math.max(1, loRoot.getHeight()), Bitmap.Config.ARGB_8888);
        loRoot.draw(new Canvas(loBitmap));
        try (FileOutputStream loOut = new FileOutputStream("target/start.png")) {
            loBitmap.compress(Bitmap.CompressFormat.PNG, 100, loOut);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void show(Activity foActivity) {
        System.out.println("Screen: " + foActivity.getClass().getSimpleName());
        if (foActivity instanceof FragmentActivity) {
            Fragment loFragment = current((FragmentActivity) foActivity);
            if (loFragment != null) System.out.println("Fragment: " + loFragment.getClass().getSimpleName());
        }
        System.out.println("Texts: " + texts(foActivity.getWindow().getDecorView()));
    }
}
