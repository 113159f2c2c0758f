/*
 * Drives the sign-up, log-in, forgot-password and live/sandbox screens through their views under
 * Robolectric against the in-process Backend that AppTestBase starts, then checks what that
 * backend recorded (users, requests, tokens, password resets) and what the app stored in
 * SharedPreferenceManager. Small helpers type into fields, read field errors, tap text spans and
 * capture the message of the next dialog. Where a test needs a status or body the backend never
 * gives, the nested Fixture server takes over by repointing the lormerel.host system property, and
 * closing it points the app back at the backend, so it is always used in try-with-resources.
 */
package com.lormeRel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lormeRel.app.fragments.NotificationFragment;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, forgot password, the live/sandbox switch, and the HTTP helpers they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start, resume and visible, so its views and
     * listeners are ready for clicks.
     */
    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps the span of a text (what LinkMovementMethod does on a touch). */
    private static void tapSpan(Activity foActivity, int fiId) {
        TextView loView = foActivity.findViewById(fiId);
        Spanned loText = (Spanned) loView.getText();
        // Only the first ClickableSpan is tapped; the view's text must be a Spanned with at least
        // one such span, or the cast or the array index throws.
        loText.getSpans(0, loText.length(), ClickableSpan.class)[0].onClick(loView);
    }

    /**
     * setText replaces the text directly, with no key events and no change of focus, so only text
     * watchers see it.
     */
    private static void type(Activity foActivity, int fiId, String fsText) {
        ((EditText) foActivity.findViewById(fiId)).setText(fsText);
    }

    private static CharSequence error(Activity foActivity, int fiId) {
        // Returns the error set on the field, or null when there is none; callers call toString on
        // it, so a field expected to show an error must have one.
        return ((EditText) foActivity.findViewById(fiId)).getError();
    }

    /** Runs the action, waits for the next dialog and returns its message. */
    private static String dialogAfter(Runnable foAction) {
        // The dialog shown before the action is kept so the wait below can tell a new dialog from
        // an older one still reported as latest.
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foAction.run();
        // waitFor keeps idling the main looper while the app's background calls run, so the dialog
        // posted after a server answer can appear.
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore && ShadowDialog.getLatestDialog().isShowing());
        Dialog loDialog = ShadowDialog.getLatestDialog();
        String lsMessage = ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing leaves the screen uncovered for the next step of the test.
        loDialog.dismiss();
        return lsMessage;
    }

    private static JsonObject lastRequest(JsonObject foState, String fsMethod) {
        JsonObject loLast = null;
        // Later matches overwrite earlier ones, so the result is the last request with that
        // method; with requests register, validateusername, register and method register it is the
        // third, and null when none match.
        for (JsonElement lo : foState.getAsJsonArray("requests"))
            if (lo.getAsJsonObject().get("method").getAsString().equals(fsMethod)) loLast = lo.getAsJsonObject();
        return loLast;
    }

    /**
     * Returns the first user in the sandbox state with exactly this e-mail, or null.
     */
    private static JsonObject user(String fsEmail) {
        for (JsonElement lo : sandbox().getAsJsonArray("users"))
            if (lo.getAsJsonObject().get("email").getAsString().equals(fsEmail)) return lo.getAsJsonObject();
        return null;
    }

    @Test
    public void registerThroughTheApp() {
        LoginActivity loLogin = login();
        tapSpan(loLogin, R.id.txtSignUp);
        // follow fails unless tapping the sign-up span started RegistrationActivity.
        RegistrationActivity loReg = follow(loLogin, RegistrationActivity.class);
        type(loReg, R.id.edtUserName, "bo_chen");
        type(loReg, R.id.edtFullName, "Bo Chen");
        type(loReg, R.id.edtEmail, "bo.chen@example.com");
        type(loReg, R.id.edtPhone, "5550111");
        type(loReg, R.id.edtPassword, "secret7");
        type(loReg, R.id.edtConfirmPassword, "secret7");
        ((android.widget.CheckBox) loReg.findViewById(R.id.chkTermCondition)).setChecked(true);
        Dialog loBefore = ShadowDialog.getLatestDialog();
        loReg.findViewById(R.id.btnSign_up).performClick();
        // Waits only for a new dialog, without isShowing, since the test reads its message and
        // clicks its button itself.
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore);
        AlertDialog loDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have registered successfully. Please log in.",
                ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString());
        loDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the button's click run before the started activity is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        follow(loReg, LoginActivity.class);
        assertTrue(loReg.isFinishing());

        // Each value typed on the form must have reached the backend's user record unchanged.
        JsonObject loUser = user("bo.chen@example.com");
        assertEquals("bo_chen", loUser.get("username").getAsString());
        assertEquals("Bo Chen", loUser.get("name").getAsString());
        assertEquals("5550111", loUser.get("contact_number").getAsString());
        assertEquals("secret7", loUser.get("password").getAsString());
    }

    @Test
    public void registrationChecksFieldsAndShowsServerErrors() throws Exception {
        registerUser("Cy Diaz", "cy.diaz@example.com", "secret7");
        RegistrationActivity loReg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The request count before the invalid submit; the same count after it shows that no call
        // was made.
        int liRegisters = sandbox().getAsJsonArray("requests").size();

        // every field checked, nothing sent; terms unchecked → toast
        type(loReg, R.id.edtEmail, "cy.diaz@");
        type(loReg, R.id.edtPassword, "secret7");
        type(loReg, R.id.edtConfirmPassword, "secret8");
        loReg.findViewById(R.id.btnSign_up).performClick();
        assertEquals("This field is required", error(loReg, R.id.edtUserName).toString());
        assertEquals("This field is required", error(loReg, R.id.edtFullName).toString());
        assertEquals("This field is required", error(loReg, R.id.edtPhone).toString());
        assertEquals("Please enter a valid email address", error(loReg, R.id.edtEmail).toString());
        assertEquals("Passwords do not match", error(loReg, R.id.edtConfirmPassword).toString());
        assertEquals("Please accept terms and condition", ShadowToast.getTextOfLatestToast());
        // Idling first lets any call the click may have posted reach the backend before the count
        // is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(liRegisters, sandbox().getAsJsonArray("requests").size());

        // a taken username is reported when the field loses focus
        EditText loUserName = loReg.findViewById(R.id.edtUserName);
        type(loReg, R.id.edtUserName, "cy_diaz");
        // Focusing the username field and then moving focus away is what starts the username
        // check; the error arrives after a server answer, hence the wait.
        loUserName.requestFocus();
        loReg.findViewById(R.id.edtFullName).requestFocus();
        waitFor(() -> loUserName.getError() != null);
        assertEquals("The username has already been taken.", loUserName.getError().toString());
        assertEquals("cy_diaz", lastRequest(sandbox(), "validateusername").getAsJsonObject("params").get("username").getAsString());

        // taken username and e-mail: the server's errors
        type(loReg, R.id.edtFullName, "Cy Diaz");
        type(loReg, R.id.edtPhone, "5550112");
        type(loReg, R.id.edtEmail, "cy.diaz@example.com");
        type(loReg, R.id.edtConfirmPassword, "secret7");
        ((android.widget.CheckBox) loReg.findViewById(R.id.chkTermCondition)).setChecked(true);
        // With both the e-mail and the username taken, the expected dialog lists the two server
        // errors one per line, e-mail first.
        assertEquals("The email has already been taken.\nThe username has already been taken.",
                dialogAfter(() -> loReg.findViewById(R.id.btnSign_up).performClick()));
        // The register request is recorded with status 400, the status the app gets for these
        // errors.
        assertEquals(400, lastRequest(sandbox(), "register").get("status").getAsInt());
        // only the username taken: its error alone
        type(loReg, R.id.edtEmail, "cy.diaz.2@example.com");
        assertEquals("The username has already been taken.",
                dialogAfter(() -> loReg.findViewById(R.id.btnSign_up).performClick()));
    }

    @Test
    public void logInThroughTheApp() throws Exception {
        registerUser("Di Evans", "di.evans@example.com", "secret7");
        LoginActivity loLogin = login();
        type(loLogin, R.id.edtEmail, "di.evans@example.com");
        type(loLogin, R.id.edtPassword, "secret7");
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        // The screen finishes only after a successful log-in, so waiting for it also waits for the
        // server's answer.
        waitFor(loLogin::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(loLogin).getNextStartedActivity().getComponent().getClassName());

        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        JsonObject loUser = user("di.evans@example.com");
        assertTrue(loPrefs.isLoggged());
        assertEquals(loUser.get("id").getAsInt(), loPrefs.getUserId());
        assertEquals("Di Evans", loPrefs.getUserName());
        assertEquals("di.evans@example.com", loPrefs.getUserEmail());
        // The phone comes from registerUser, which always registers 5550100, not from anything
        // typed here.
        assertEquals("5550100", loPrefs.getUserPhone());
        // The token saved on the device must be a key in the backend's tokens object that maps to
        // this user's id.
        assertEquals(loUser.get("id").getAsInt(), sandbox().getAsJsonObject("tokens").get(loPrefs.getToken()).getAsInt());
    }

    @Test
    public void loginChecksAndServerAnswers() throws Exception {
        registerUser("Ed Fox", "ed.fox@example.com", "secret7");
        LoginActivity loLogin = login();
        View loButton = loLogin.findViewById(R.id.email_sign_in_button);
        int liRequests = sandbox().getAsJsonArray("requests").size();

        // Both fields empty: each gets the required-field error.
        loButton.performClick();
        assertEquals("This field is required", error(loLogin, R.id.edtPassword).toString());
        assertEquals("This field is required", error(loLogin, R.id.edtEmail).toString());
        // Five characters, one fewer than the six the password check asks for.
        type(loLogin, R.id.edtPassword, "short");
        loButton.performClick();
        assertEquals("Password must be at least 6 characters", error(loLogin, R.id.edtPassword).toString());
        // No field error above may lead to a request.
        assertEquals(liRequests, sandbox().getAsJsonArray("requests").size());

        // 400 and 404: the server's message
        type(loLogin, R.id.edtEmail, "ed.fox@example.com");
        type(loLogin, R.id.edtPassword, "wrong77");
        // The wrong password and the unknown e-mail each show the message the server sent with its
        // error status.
        assertEquals("The password is incorrect.", dialogAfter(loButton::performClick));
        type(loLogin, R.id.edtEmail, "nobody@example.com");
        type(loLogin, R.id.edtPassword, "secret7");
        assertEquals("No account was found for this email.", dialogAfter(loButton::performClick));

        // 200 without success: the message, fields cleared; another status: a generic message
        try (Fixture loFixture = new Fixture()) {
            // A 200 answer with success false is shown by its message, and the e-mail field is
            // expected to be emptied.
            loFixture.answer(200, "{\"success\":false,\"message\":\"Please verify your e-mail first.\"}");
            type(loLogin, R.id.edtEmail, "ed.fox@example.com");
            type(loLogin, R.id.edtPassword, "secret7");
            assertEquals("Please verify your e-mail first.", dialogAfter(loButton::performClick));
            assertEquals("", ((EditText) loLogin.findViewById(R.id.edtEmail)).getText().toString());
            // For a 500 the server's message is not shown; the generic text is.
            loFixture.answer(500, "{\"success\":false,\"message\":\"Server error\"}");
            type(loLogin, R.id.edtEmail, "ed.fox@example.com");
            type(loLogin, R.id.edtPassword, "secret7");
            assertEquals("Something went wrong. Please try again.", dialogAfter(loButton::performClick));
        }
        // None of the failed attempts may close the screen or save a session.
        assertFalse(loLogin.isFinishing());
        assertFalse(new SharedPreferenceManager(context()).isLoggged());
    }

    @Test
    public void forgotPasswordThroughTheApp() throws Exception {
        registerUser("Fay Gill", "fay.gill@example.com", "secret7");
        LoginActivity loLogin = login();
        tapSpan(loLogin, R.id.txtForgotPassword);
        ForgetPasswordActivity loForgot = follow(loLogin, ForgetPasswordActivity.class);
        type(loForgot, R.id.edtEmail, "nobody@example.com");
        assertEquals("No account was found for this email.", dialogAfter(() -> loForgot.findViewById(R.id.btnSubmit).performClick()));
        type(loForgot, R.id.edtEmail, "fay.gill@example.com");
        assertEquals("We have e-mailed your password reset link to fay.gill@example.com.",
                dialogAfter(() -> loForgot.findViewById(R.id.btnSubmit).performClick()));
        // The newest reset entry is the last in the array, at index size minus one.
        JsonObject loReset = sandbox().getAsJsonArray("passwordResets").get(sandbox().getAsJsonArray("passwordResets").size() - 1).getAsJsonObject();
        assertEquals("fay.gill@example.com", loReset.get("email").getAsString());
        assertEquals(user("fay.gill@example.com").get("id").getAsInt(), loReset.get("user_id").getAsInt());
    }

    @Test
    public void logoTapsShowTheSwitchAndTheChoicePicksTheServer() throws Exception {
        registerUser("Gus Hale", "gus.hale@example.com", "secret7");
        LoginActivity loLogin = login();
        RadioGroup loGroup = loLogin.findViewById(R.id.rdGroup);
        // Six taps on the logo leave the server choice hidden; the seventh shows it.
        for (int i = 0; i < 6; i++) loLogin.findViewById(R.id.imgMainLogo).performClick();
        assertEquals(View.GONE, loGroup.getVisibility());
        loLogin.findViewById(R.id.imgMainLogo).performClick();
        assertEquals(View.VISIBLE, loGroup.getVisibility());
        // The first radio button picks the live server, whose URLs carry the /live prefix;
        // choosing hides the group again.
        loGroup.getChildAt(0).performClick();
        assertEquals(View.GONE, loGroup.getVisibility());
        assertEquals(moBackend.host() + "/live/api/v1/login", WebService.getReqestURL(loLogin, "login"));

        // live: the account made on the sandbox is unknown there
        type(loLogin, R.id.edtEmail, "gus.hale@example.com");
        type(loLogin, R.id.edtPassword, "secret7");
        // The live server keeps its own state, so the account registered on the sandbox is unknown
        // there, yet the request is recorded in the live state.
        assertEquals("No account was found for this email.",
                dialogAfter(() -> loLogin.findViewById(R.id.email_sign_in_button).performClick()));
        assertEquals("gus.hale@example.com",
                lastRequest(moBackend.state("live"), "login").getAsJsonObject("params").get("email").getAsString());

        // back to the sandbox: the same login succeeds
        for (int i = 0; i < 7; i++) loLogin.findViewById(R.id.imgMainLogo).performClick();
        loGroup.getChildAt(1).performClick();
        assertEquals(moBackend.host() + "/api/v1/login", WebService.getReqestURL(loLogin, "login"));
        type(loLogin, R.id.edtEmail, "gus.hale@example.com");
        type(loLogin, R.id.edtPassword, "secret7");
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(loLogin::isFinishing);

        // without lormerel.host the given addresses stay
        System.clearProperty("lormerel.host");
        try {
            assertEquals("http://203.0.113.10/api/v1/login", WebService.getReqestURL(loLogin, "login"));
            // Setting the live flag directly in the preferences switches those URLs to the live
            // address.
            new SharedPreferenceManager(loLogin).setURLLive(true);
            assertEquals("http://www.api-host.example/live/api/v1/login", WebService.getReqestURL(loLogin, "login"));
        } finally {
            // Restored in finally so later tests still reach the backend even if an assertion
            // above fails.
            System.setProperty("lormerel.host", moBackend.host());
        }
    }

    /** A server's error page instead of JSON is no answer: the screen that asked stays up and its spinner goes. */
    @Test
    public void serverErrorPageIsNoAnswer() throws Exception {
        MainActivity loMain = logIn("Hal Ivy");
        try (Fixture loFixture = new Fixture()) {
            // An HTML page with status 500 is what the notification screen gets in place of JSON.
            loFixture.answer(500, "<html><body>Internal Server Error</body></html>");
            loMain.findViewById(R.id.imgbtnNotification).performClick();
            // The fragment must be shown and the progress spinner hidden, so the screen stayed
            // open and stopped waiting.
            waitFor(() -> current(loMain) instanceof NotificationFragment && !MainActivity.rlProgress.isShown());
            // The request still carried the logged-in user's token as a Bearer header.
            assertEquals("Bearer " + new SharedPreferenceManager(context()).getToken(), loFixture.msAuthorization);
        }
    }

    @Test
    public void httpHelpersStoreTheStatusReturnTheBodyAndSendTheToken() throws Exception {
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        // A known token, so the Authorization header each helper sends can be checked exactly.
        loPrefs.setToken("tok123");
        List<NameValuePair> loParams = new ArrayList<>(Arrays.asList(new BasicNameValuePair("email", "a@b.c")));
        try (Fixture loFixture = new Fixture()) {
            loFixture.answer(200, "{\"success\":true}");
            assertEquals("{\"success\":true}", Common.callWebservice(context(), "logout", loParams));
            // Each helper stores the HTTP status in the preferences, here 200, where the app reads
            // it back.
            assertEquals(200, loPrefs.getResponseCode());
            assertEquals("Bearer tok123", loFixture.msAuthorization);
            assertEquals("email=a%40b.c", loFixture.msBody);

            loFixture.answer(404, "{\"success\":false,\"message\":\"Not here.\"}");
            assertEquals("{\"success\":false,\"message\":\"Not here.\"}", Common.callWebserviceWithoutHeader(context(), "login", loParams));
            assertEquals(404, loPrefs.getResponseCode());
            // The helper without header sends no Authorization, so getFirst returns null.
            assertNull(loFixture.msAuthorization);

            loFixture.answer(400, "{\"success\":false}");
            // GET sends the token too, and the 400 body still comes back as the result.
            assertEquals("{\"success\":false}", Common.GET(context(), WebService.getReqestURL(context(), "myprofile")));
            assertEquals(400, loPrefs.getResponseCode());
            assertEquals("Bearer tok123", loFixture.msAuthorization);
        }
    }

    /** A server answering every call with the status and body set last; it notes the last request. */
    private static final class Fixture implements AutoCloseable {
        final HttpServer moServer;
        /**
         * Volatile because the server's handler thread writes and reads these while the test
         * thread sets and checks them.
         */
        volatile int miStatus;
        volatile String msAnswer, msAuthorization, msBody;

        Fixture() throws Exception {
            // Port 0 lets the system choose a free port on the loopback address; backlog 0 takes
            // the system default.
            moServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            moServer.createContext("/", foExchange -> {
                msAuthorization = foExchange.getRequestHeaders().getFirst("Authorization");
                msBody = new String(foExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // answer must have been called before the first request, or msAnswer is still null
                // here.
                byte[] laAnswer = msAnswer.getBytes(StandardCharsets.UTF_8);
                // The length sent is the count of UTF-8 bytes, which can exceed the count of
                // characters.
                foExchange.sendResponseHeaders(miStatus, laAnswer.length);
                try (OutputStream loOut = foExchange.getResponseBody()) {
                    loOut.write(laAnswer);
                }
            });
            moServer.start();
            // Every app call now goes to this server until close.
            System.setProperty("lormerel.host", "http://127.0.0.1:" + moServer.getAddress().getPort());
        }

        void answer(int fiStatus, String fsAnswer) {
            // Applies to every later request until answer is called again.
            miStatus = fiStatus;
            msAnswer = fsAnswer;
        }

        @Override
        public void close() {
            // The property is pointed back at the backend before the server stops, so later calls
            // never reach the closed port; stop(0) waits for no exchange to finish.
            System.setProperty("lormerel.host", moBackend.host());
            moServer.stop(0);
        }
    }
}
