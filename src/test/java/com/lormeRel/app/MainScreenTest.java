/*
 * Robolectric tests drive MainActivity through signed-in and guest sessions, then check what the
 * screen shows and what the sandbox server recorded. The ROWS and HOME_BUTTONS tables pair each
 * clickable view with the fragment it should open and say whether a guest must sign in first. The
 * drawer, Home and guest tests loop over these tables. After each click that starts app work,
 * settle() waits for the pending-task counter to reach zero; the drawer checks also call frames()
 * so the slide animation reaches its end. The logout and push-token tests read
 * SharedPreferenceManager and the sandbox's "requests", "devices" and "tokens" entries once
 * waitFor reports the expected state.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lormeRel.app.fragments.ChangePasswordFragment;
import com.lormeRel.app.fragments.CreateMyActivityFragment;
import com.lormeRel.app.fragments.CreateOfferCardFragment;
import com.lormeRel.app.fragments.CreateRequestCardFragment;
import com.lormeRel.app.fragments.FavoritesFragment;
import com.lormeRel.app.fragments.InboxFragment;
import com.lormeRel.app.fragments.LeaveFeedBackFragment;
import com.lormeRel.app.fragments.ManageAsBuyerOrderFragment;
import com.lormeRel.app.fragments.ManageOfferCardFragment;
import com.lormeRel.app.fragments.ManageOrderTravelerFragment;
import com.lormeRel.app.fragments.ManageRequestCardFragment;
import com.lormeRel.app.fragments.ManageTravelerProfileFragment;
import com.lormeRel.app.fragments.MustReadBuyerFragment;
import com.lormeRel.app.fragments.MustReadThingsFragment;
import com.lormeRel.app.fragments.MustReadTravelerFragment;
import com.lormeRel.app.fragments.MyActivityFragment;
import com.lormeRel.app.fragments.MyLuggageFragment;
import com.lormeRel.app.fragments.MyPassportFragment;
import com.lormeRel.app.fragments.NotificationFragment;
import com.lormeRel.app.fragments.PrivacyPolicyFragment;
import com.lormeRel.app.fragments.RecentViewFragment;
import com.lormeRel.app.fragments.SearchFlightForNewProfileFragment;
import com.lormeRel.app.fragments.SearchFlightFragment;
import com.lormeRel.app.fragments.SearchMyActivityFragment;
import com.lormeRel.app.fragments.SettingsFragment;
import com.lormeRel.app.fragments.TermsAndConditionFragment;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity (drawer, toolbar, HomeFragment, unread badge), guest mode, log out, device token. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {


    /** Drawer rows: id, the screen it opens, whether a guest is asked to sign in first. */
    private static final Object[][] ROWS = {
            {R.id.txtManageOrder, ManageAsBuyerOrderFragment.class, true},
            {R.id.txtFavorite, FavoritesFragment.class, true},
            {R.id.txtCreateRequestCard, CreateRequestCardFragment.class, true},
            {R.id.txtManageRequestCard, ManageRequestCardFragment.class, true},
            {R.id.txtMustReadForBuyer, MustReadBuyerFragment.class, false},
            {R.id.txtManageTravelerOrder, ManageOrderTravelerFragment.class, true},
            {R.id.txtManageTravelerProfile, ManageTravelerProfileFragment.class, true},
            {R.id.txtCreateTravelerProfile, SearchFlightForNewProfileFragment.class, true},
            {R.id.txtCreateOfferCard, CreateOfferCardFragment.class, true},
            {R.id.txtManageOfferCard, ManageOfferCardFragment.class, true},
            {R.id.txtMustReadForTraveler, MustReadTravelerFragment.class, false},
            {R.id.txtSearch, SearchMyActivityFragment.class, true},
            {R.id.txtCreateActivity, CreateMyActivityFragment.class, true},
            {R.id.txtMyActivity, MyActivityFragment.class, true},
            {R.id.txtMustReadForThings, MustReadThingsFragment.class, false},
            {R.id.txtSetting, SettingsFragment.class, true},
            {R.id.txtChangePassword, ChangePasswordFragment.class, true},
            {R.id.txtLeaveFeedBack, LeaveFeedBackFragment.class, true},
            {R.id.txtTermsOfService, TermsAndConditionFragment.class, false},
            {R.id.txtPrivacyPolicy, PrivacyPolicyFragment.class, false},
            {R.id.txtHelpAndSupport, HelpAndSupportFragment.class, false},
    };

    /** Home's buttons: id, the screen it opens, whether a guest is asked to sign in first. */
    private static final Object[][] HOME_BUTTONS = {
            {R.id.btnSearchTravelers, SearchFlightFragment.class, false},
            {R.id.btnMyPassport, MyPassportFragment.class, true},
            {R.id.btnMyLuggage, MyLuggageFragment.class, true},
            {R.id.btnRecentView, RecentViewFragment.class, true},
            {R.id.btnInbox, InboxFragment.class, true},
    };


    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        // One signed-in session covers every row, so the rows are visited in table order on the
        // same activity.
        MainActivity loMain = logIn("Dora Rows");
        for (Object[] loRow : ROWS) {
            // A row click closes the drawer, so it is reopened at the start of each pass.
            openDrawer(loMain);
            loMain.findViewById((Integer) loRow[0]).performClick();
            // settle() lets the new fragment's calls finish; frames() then runs the closing slide
            // so the drawer check below sees its final state.
            settle();
            frames(loMain);
            // Compares exact classes, so a subclass of the expected fragment would fail this
            // check.
            assertEquals(loRow[1], current(loMain).getClass());
            assertFalse(drawer(loMain).isDrawerOpen(GravityCompat.END));
            // each screen replaces the one before: the back stack holds just this one
            assertEquals(1, loMain.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Home relaunches MainActivity on top of the task
        openDrawer(loMain);
        // Unlike the other rows, Home starts an activity instead of swapping a fragment.
        loMain.findViewById(R.id.txtHome).performClick();
        // peekNextStartedActivity reads the queued intent without removing it from the shadow's
        // queue.
        assertTrue((shadowOf(loMain).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The relaunched MainActivity must show Home again.
        assertTrue(current(follow(loMain, MainActivity.class)) instanceof HomeFragment);
    }

    @Test
    public void homeToolbarAndSections() throws Exception {
        MainActivity loMain = logIn("Hugo Home");
        // Signing in lands on Home, which every pass of the loop returns to.
        assertTrue(current(loMain) instanceof HomeFragment);
        for (Object[] loButton : HOME_BUTTONS) {
            // The buttons belong to Home's own view, so they are looked up through the current
            // fragment rather than the activity.
            current(loMain).getView().findViewById((Integer) loButton[0]).performClick();
            settle();
            assertEquals(loButton[1], current(loMain).getClass());
            // back (the toolbar shows the screen's title) pops the whole stack: Home again
            assertNotEquals(context().getString(R.string.home), title(loMain));
            // navigationButton() returns the toolbar's first ImageButton, which here acts as back.
            navigationButton(loMain).performClick();
            settle();
            assertTrue(current(loMain) instanceof HomeFragment);
            assertEquals(context().getString(R.string.home), title(loMain));
        }
        // the menu button opens the drawer; an arrow folds its section and leaves the drawer open
        openDrawer(loMain);
        // Each pair is a section's arrow and the container that the arrow hides or shows.
        int[][] laSections = {{R.id.imgBuyerDownArrow, R.id.llBuyersMenu}, {R.id.imgTravelerDownarrow, R.id.llTravelersMenu},
                {R.id.imgThingDownarrow, R.id.llThingsToDoMenu}, {R.id.imgGeneralrDownarrow, R.id.llGeneralMenu}};
        for (int[] laSection : laSections) {
            // The first click hides the section and turns the arrow to 270 degrees; the second
            // shows it again at 360. A delta of 0 demands these exact angles.
            loMain.findViewById(laSection[0]).performClick();
            assertEquals(View.GONE, loMain.findViewById(laSection[1]).getVisibility());
            assertEquals(270f, loMain.findViewById(laSection[0]).getRotation(), 0f);
            loMain.findViewById(laSection[0]).performClick();
            assertEquals(View.VISIBLE, loMain.findViewById(laSection[1]).getVisibility());
            assertEquals(360f, loMain.findViewById(laSection[0]).getRotation(), 0f);
        }
        // The drawer's open state is checked only after frames() has let any slide settle.
        frames(loMain);
        assertTrue(drawer(loMain).isDrawerOpen(GravityCompat.END));
        // the bell opens the notifications on top of a screen; back leaves both and closes the drawer
        current(loMain).getView().findViewById(R.id.btnSearchTravelers).performClick();
        settle();
        loMain.findViewById(R.id.imgbtnNotification).performClick();
        settle();
        assertTrue(current(loMain) instanceof NotificationFragment);
        // Two entries: the search screen and the notifications screen stacked on it.
        assertEquals(2, loMain.getSupportFragmentManager().getBackStackEntryCount());
        // A single back press from depth two must return to Home and also close the drawer.
        navigationButton(loMain).performClick();
        settle();
        frames(loMain);
        assertTrue(current(loMain) instanceof HomeFragment);
        assertFalse(drawer(loMain).isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void unreadBadgeFollowsTheServer() throws Exception {
        MainActivity loMain = logIn("Una Read");
        // The signed-in user's id addresses the chat messages sent below.
        int liMe = new SharedPreferenceManager(context()).getUserId();
        TextView loBadge = loMain.findViewById(R.id.txtUnreadCount);
        // Home's first unread-count request must finish before the badge is read; with no messages
        // it stays hidden.
        settle();
        assertEquals(View.GONE, loBadge.getVisibility());
        JsonObject loOther = otherUser("Otto Sender");
        String lsOther = loOther.get("token").getAsString();
        // The message is posted with the other user's token, so it counts as unread for this user.
        post("sendchatmessage", lsOther, "receiver_id", String.valueOf(liMe), "message", "Hello");
        // back to Home (a resume) reads the count again
        current(loMain).getView().findViewById(R.id.btnSearchTravelers).performClick();
        settle();
        navigationButton(loMain).performClick();
        settle();
        assertEquals(View.VISIBLE, loBadge.getVisibility());
        // One message gives the text "1".
        assertEquals("1", loBadge.getText().toString());
        // a push makes the service broadcast getUnreadCount; Home asks again
        post("sendchatmessage", lsOther, "receiver_id", String.valueOf(liMe), "message", "Are you there?");
        // The push data carries the type "activity_chat" and the numeric id of the sender taken
        // from the login answer.
        Map<String, String> loData = new HashMap<>();
        loData.put("type", "activity_chat");
        loData.put("sender_id", loOther.getAsJsonObject("data").get("id").getAsString());
        // onMessageReceived is called directly on a service built by Robolectric, so no real push
        // delivery is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(loData, "Otto Sender: Are you there?"));
        settle();
        // The second unread message raises the badge to "2".
        assertEquals("2", loBadge.getText().toString());
    }


    @Test
    public void guestIsAskedToSignIn() {
        // setup() runs the login screen through create, start and resume before the guest button
        // is clicked.
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loLogin.findViewById(R.id.txtAsGuest).performClick();
        MainActivity loMain = follow(loLogin, MainActivity.class);
        assertTrue(current(loMain) instanceof HomeFragment);
        // A guest sees the sign-in header in the drawer, and the logout row is not visible.
        assertTrue(loMain.findViewById(R.id.llLoginSignup).getVisibility() == View.VISIBLE);
        assertTrue(loMain.findViewById(R.id.txtLogout).getVisibility() != View.VISIBLE);
        openDrawer(loMain);
        loMain.findViewById(R.id.txtManageOrder).performClick();
        settle();
        // The click stays on Home; only the sign-in prompt appears.
        assertTrue(current(loMain) instanceof HomeFragment);
        assertEquals(context().getString(R.string.login_first), dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loMain.isFinishing());
        follow(loMain, LoginActivity.class);
    }

    @Test
    public void guestRulesOfDrawerHomeAndToolbar() {
        // Built directly without signing in, so the expectations below treat this activity as a
        // guest session.
        MainActivity loMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both tables go through one loop; the table's identity decides whether the view is found
        // in the drawer or in Home.
        Object[][][] laTables = {ROWS, HOME_BUTTONS};
        for (Object[][] laTable : laTables) {
            for (Object[] loRow : laTable) {
                // Only drawer rows need the drawer opened first.
                if (laTable == ROWS) openDrawer(loMain);
                // The previous latest dialog is kept so the check below can prove that a new
                // prompt appeared.
                Dialog loBefore = ShadowDialog.getLatestDialog();
                View loView = laTable == ROWS ? loMain.findViewById((Integer) loRow[0])
                        : current(loMain).getView().findViewById((Integer) loRow[0]);
                loView.performClick();
                settle();
                // The third column chooses between the two cases: prompt and stay on Home, or open
                // the screen.
                if ((Boolean) loRow[2]) {
                    assertTrue(current(loMain) instanceof HomeFragment);
                    assertNotEquals(loBefore, ShadowDialog.getLatestDialog());
                    assertEquals(context().getString(R.string.login_first), dialogMessage());
                    // Dismissed so the next row starts with no prompt showing.
                    ShadowDialog.getLatestDialog().dismiss();
                } else {
                    assertEquals(loRow[1], current(loMain).getClass());
                    // Screens a guest may open are left with back, so each row starts again from
                    // Home.
                    navigationButton(loMain).performClick();
                    settle();
                }
            }
        }
        // the bell asks too; the home icon leads a guest to the login screen
        loMain.findViewById(R.id.imgbtnNotification).performClick();
        settle();
        assertTrue(current(loMain) instanceof HomeFragment);
        assertEquals(context().getString(R.string.login_first), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // the drawer header's "Login / Sign up" opens the login screen, and no screen behind it
        openDrawer(loMain);
        // The drawer header's sign-in entry starts the login screen while MainActivity keeps Home.
        loMain.findViewById(R.id.llLoginSignup).performClick();
        settle();
        follow(loMain, LoginActivity.class);
        assertTrue(current(loMain) instanceof HomeFragment);
        // For a guest the toolbar's navigation button finishes MainActivity and leads to login.
        navigationButton(loMain).performClick();
        assertTrue(loMain.isFinishing());
        follow(loMain, LoginActivity.class);
    }


    @Test
    public void logOut() throws Exception {
        // Splash must run first because it stores the push token that the login step uploads.
        startLoggedOut();
        MainActivity loMain = logIn("Lou Gout");
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        int liMe = loPrefs.getUserId();
        // Device registration runs after login asynchronously, so the test waits until the sandbox
        // holds a device for this user.
        waitFor(() -> device(liMe) != null);
        String lsToken = loPrefs.getToken();
        // Keeps the current push token, which logout must replace.
        String lsFcm = FirebaseInstanceId.getInstance().getToken();
        openDrawer(loMain);
        loMain.findViewById(R.id.txtLogout).performClick();
        // The logout row first asks for confirmation; nothing is cleared before the positive
        // button is pressed.
        assertEquals("Are you sure you want Logout?", dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously; the stored login flag dropping marks its end.
        waitFor(() -> !new SharedPreferenceManager(context()).isLoggged());
        Intent loIntent = shadowOf(loMain).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loIntent.getComponent().getClassName());
        // CLEAR_TASK means the login screen starts in a fresh task, so back cannot return to the
        // signed-in screens.
        assertTrue((loIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(loPrefs.getToken());
        // A different token after logout shows the push identity was replaced.
        assertNotEquals(lsFcm, FirebaseInstanceId.getInstance().getToken());
        // the server forgot the session and the device
        assertFalse(sandbox().getAsJsonObject("tokens").has(lsToken));
        assertNull(device(liMe));
        JsonObject loCall = lastRequest("logout");
        assertEquals(200, loCall.get("status").getAsInt());
        // The logout call must carry a non-empty device_id.
        assertFalse(loCall.getAsJsonObject("params").get("device_id").getAsString().isEmpty());
    }

    @Test
    public void logOutFailsOfflineOrWithoutAnswer() throws Exception {
        MainActivity loMain = logIn("Ola Fline");
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        ConnectivityManager loConnectivity = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // offline: a network message, no question, still logged in
        android.net.NetworkInfo loNetwork = loConnectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(loConnectivity).setActiveNetworkInfo(null);
        openDrawer(loMain);
        loMain.findViewById(R.id.txtLogout).performClick();
        // Only the message's start is fixed, so trailing text may vary.
        assertTrue(dialogMessage().startsWith("No internet connection"));
        assertTrue(loPrefs.isLoggged());
        // no answer from the server: nothing is cleared
        shadowOf(loConnectivity).setActiveNetworkInfo(loNetwork);
        // The host property is swapped inside try/finally, so later tests reach the sandbox again
        // even if a click throws.
        String lsHost = System.getProperty("lormerel.host");
        // An unreachable port makes the confirmed logout call fail with no answer.
        System.setProperty("lormerel.host", "http://127.0.0.1:1");
        try {
            openDrawer(loMain);
            loMain.findViewById(R.id.txtLogout).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            settle();
        } finally {
            System.setProperty("lormerel.host", lsHost);
        }
        // A failed call leaves the session stored and starts no activity.
        assertTrue(loPrefs.isLoggged());
        assertNull(shadowOf(loMain).getNextStartedActivity());
    }


    @Test
    public void deviceTokenUploadedAtLogin() throws Exception {
        startLoggedOut();
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        // Splash stored the token, which must equal the one Firebase reports.
        String lsFcm = loPrefs.getFCMDeviceToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), lsFcm);
        // The uploaded flag stays down until a signed-in upload succeeds.
        assertFalse(loPrefs.isFCMTokenUploaded());
        logIn("Toby Token");
        // waitFor polls the flag because the upload runs after login in the background.
        waitFor(loPrefs::isFCMTokenUploaded);
        JsonObject loDevice = device(loPrefs.getUserId());
        // The sandbox's device entry holds the same token and the type "android".
        assertEquals(lsFcm, loDevice.get("device_token").getAsString());
        assertEquals("android", loDevice.get("device_type").getAsString());
    }

    @Test
    public void tokenFlagOnlyOnSuccess() throws Exception {
        // Grants the same permissions that startLoggedOut grants before the refresh service runs.
        grantPhoneState();
        // a refreshed token before login: the server refuses it (no session), the flag stays down
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        // onTokenRefresh is called with no session stored, so the upload is sent without a login.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The stored response code of 401 shows the server's refusal arrived.
        waitFor(() -> loPrefs.getResponseCode() == 401);
        // A short pause gives any work after the stored code time to finish before the flag is
        // read.
        Thread.sleep(200);
        assertEquals(401, lastRequest("registertoken").get("status").getAsInt());
        // The refreshed token is still kept locally even though the upload failed.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), loPrefs.getFCMDeviceToken());
        assertFalse(loPrefs.isFCMTokenUploaded());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Starts the app logged out as the host does: Splash (which stores the push token), then the login screen. */
    private static void startLoggedOut() {
        // Permissions are granted before Splash starts.
        grantPhoneState();
        SplashActivity loSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of main-looper time pass so that whatever Splash has scheduled runs before
        // the login screen is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        follow(loSplash, LoginActivity.class);
    }

    private static void grantPhoneState() {
        // Despite the method's name, both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** AsyncTasks run one after another as AsyncTask.execute runs them, counted so that settle() can wait for them. */
    @Before
    public void runTasksInTurn() {
        // Runs before every test, so each test starts counting tasks afresh.
        countTasks();
    }

    /** Lets the app's calls finish and their results show. */
    private static void settle() {
        // The counter is checked again after waitFor returns, because a finished task can start
        // another one in the meantime.
        do {
            waitFor(() -> moPending.get() == 0);
        } while (moPending.get() != 0);
    }

    private static DrawerLayout drawer(MainActivity foMain) {
        return foMain.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer with the toolbar's menu button. */
    private static void openDrawer(MainActivity foMain) {
        // The drawer opens from the toolbar's menu button; frames() lets the slide finish before
        // the open state is asserted.
        foMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        frames(foMain);
        assertTrue(drawer(foMain).isDrawerOpen(GravityCompat.END));
    }

    /** Draws frames for a while, as the host does, so that the drawer's slide runs to its end. */
    private static void frames(MainActivity foMain) {
        // Twenty steps of 50 ms give one second of looper time. computeScroll after each step
        // advances the drawer's slide.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer(foMain).computeScroll();
        }
    }

    private static String title(MainActivity foMain) {
        return ((TextView) foMain.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** The toolbar's navigation button (home icon or back). */
    private static View navigationButton(MainActivity foMain) {
        // Returns the first ImageButton child of the toolbar; if none exists, the AssertionError
        // fails the test.
        Toolbar loToolbar = foMain.findViewById(R.id.my_toolbar);
        for (int i = 0; i < loToolbar.getChildCount(); i++)
            if (loToolbar.getChildAt(i) instanceof ImageButton) return loToolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    private static String dialogMessage() {
        // Fails unless the latest dialog exists and is still showing, then reads its standard
        // message view.
        Dialog loDialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", loDialog != null && loDialog.isShowing());
        return ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static JsonObject lastRequest(String fsMethod) {
        // Scans every recorded request and keeps the last one with the given method; it returns
        // null if none matched.
        JsonObject loLast = null;
        for (JsonElement lo : sandbox().getAsJsonArray("requests"))
            if (lo.getAsJsonObject().get("method").getAsString().equals(fsMethod)) loLast = lo.getAsJsonObject();
        return loLast;
    }

    /** The device the stand-in holds for the user, or null. */
    private static JsonObject device(int fiUser) {
        // Returns the first device whose user_id matches; null means the user has no registered
        // device.
        for (JsonElement lo : sandbox().getAsJsonArray("devices"))
            if (lo.getAsJsonObject().get("user_id").getAsInt() == fiUser) return lo.getAsJsonObject();
        return null;
    }

    /** Registers and signs in another user through the stand-in's API; returns the login answer (token, data.id). */
    private static JsonObject otherUser(String fsName) throws Exception {
        // The email is the lowercased name with spaces turned into dots, so "Ab Cd" becomes
        // "ab.cd" followed by the fixed domain.
        String lsEmail = fsName.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(fsName, lsEmail, "secret1");
        // The raw login answer is parsed into JSON; callers read "token" and "data.id" from it.
        return new com.google.gson.JsonParser().parse(post("login", null, "email", lsEmail, "password", "secret1")).getAsJsonObject();
    }
}
