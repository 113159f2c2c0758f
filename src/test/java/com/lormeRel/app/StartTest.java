/*
 * Robolectric tests start the app at SplashActivity with the phone-state and storage permissions
 * already granted, advance the main looper three seconds so the splash's delayed work runs, then
 * follow the activity it starts: with no login flag that is the login form, and with the flag set
 * it is MainActivity showing HomeFragment.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Application;

import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash leads to the login screen, or to MainActivity with HomeFragment when logged in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    private SplashActivity splash() {
        Application loApp = RuntimeEnvironment.getApplication();
        shadowOf(loApp).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity loSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time are skipped so the splash's delayed step runs before
        // follow() looks for the next activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return loSplash;
    }

    @Test
    public void loggedOutStartOpensLogin() {
        LoginActivity loLogin = follow(splash(), LoginActivity.class);
        assertTrue(loLogin.findViewById(R.id.edtEmail).isShown());
    }

    @Test
    public void loggedInStartOpensHome() {
        // The flag is written before splash() is called, because the splash is built and its delay
        // is run entirely inside that call.
        new SharedPreferenceManager(context()).setLoggedIn(true);
        MainActivity loMain = follow(splash(), MainActivity.class);
        assertTrue(current(loMain) instanceof HomeFragment);
    }
}
