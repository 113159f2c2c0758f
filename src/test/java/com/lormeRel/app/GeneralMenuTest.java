/*
 * Runs the drawer's General section and the information pages under Robolectric. The backend keeps
 * its own record, read through sandbox(), and an S3 store reached through s3(). Each signed-in
 * test registers a new user with a random email, logs in through LoginActivity, opens a drawer row
 * with open(), and then either checks client-side field errors or taps a button and reads the
 * answer dialog through tap(). Picture tests answer the app's activity-for-result request
 * themselves: the gallery with a file uri, the camera through the Photos provider that
 * photoTaken() registers, which ChatTest also uses. Each picture step calls transfers() before the
 * S3 keys are compared.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lormeRel.app.fragments.ChangePasswordFragment;
import com.lormeRel.app.fragments.LeaveFeedBackFragment;
import com.lormeRel.app.fragments.MustReadBuyerFragment;
import com.lormeRel.app.fragments.MustReadThingsFragment;
import com.lormeRel.app.fragments.MustReadTravelerFragment;
import com.lormeRel.app.fragments.PrivacyPolicyFragment;
import com.lormeRel.app.fragments.SettingsFragment;
import com.lormeRel.app.fragments.TermsAndConditionFragment;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.backend.S3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's General section: settings with the avatar on S3, password, app feedback, the information pages. */
@RunWith(RobolectricTestRunner.class)
public class GeneralMenuTest extends AppTestBase {

    /**
     * The email of the user signIn made last; user(msEmail) looks up that account's backend
     * record.
     */
    private String msEmail;

    @Before
    public void grant() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Registers a new user at the stand-in and logs in on the login screen, as a user does. */
    private MainActivity signIn(String fsName, String fsPassword) throws Exception {
        msEmail = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        registerUser(fsName + " " + msEmail.substring(0, 4), msEmail, fsPassword);
        return logIn(msEmail, fsPassword);
    }

    private MainActivity logIn(String fsEmail, String fsPassword) {
        // A fresh login screen; setup() takes it through create, start and resume before its
        // fields are filled.
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) loLogin.findViewById(R.id.edtEmail)).setText(fsEmail);
        ((EditText) loLogin.findViewById(R.id.edtPassword)).setText(fsPassword);
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        // The login screen finishes once the app accepts the credentials; follow() then returns
        // the MainActivity it started.
        waitFor(loLogin::isFinishing);
        return follow(loLogin, MainActivity.class);
    }

    /** Opens the drawer, expands the row's section when it is folded (its arrow: General unless given) and taps the row. */
    private static void open(MainActivity foMain, int fiRow, int... faArrow) {
        foMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        View loRow = foMain.findViewById(fiRow);
        // The row's parent is its section's container. If it is not visible, the section is folded
        // and its arrow has to be tapped first.
        if (((View) loRow.getParent()).getVisibility() != View.VISIBLE)
            foMain.findViewById(faArrow.length > 0 ? faArrow[0] : R.id.imgGeneralrDownarrow).performClick();
        // Fails at once if the arrow did not unfold the section, instead of clicking a hidden row.
        assertEquals(View.VISIBLE, ((View) loRow.getParent()).getVisibility());
        loRow.performClick();
        waitFor(() -> true);
    }

    private static String field(Activity foActivity, int fiId) {
        return ((TextView) foActivity.findViewById(fiId)).getText().toString();
    }

    private static void type(Activity foActivity, int fiId, String fsText) {
        ((EditText) foActivity.findViewById(fiId)).setText(fsText);
    }

    private static CharSequence error(Activity foActivity, int fiId) {
        return ((TextView) foActivity.findViewById(fiId)).getError();
    }

    /** The message of the dialog shown last (framework or support AlertDialog). */
    private static String message() {
        Dialog loDialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", loDialog);
        // android.R.id.message is the message view in both kinds of AlertDialog, so one lookup
        // serves both.
        return ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the button and waits for the answer's dialog (a new one, not a progress dialog); its message. */
    private static String tap(Activity foActivity, int fiButton) {
        // The dialog that is latest before the tap, so that it is never taken for the answer.
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foActivity.findViewById(fiButton).performClick();
        waitFor(() -> {
            Dialog lo = ShadowDialog.getLatestDialog();
            // The progress dialog shown while a request runs is skipped, so the wait ends on the
            // answer's dialog.
            return lo != null && lo != loBefore && lo.isShowing() && !(lo instanceof ProgressDialog);
        });
        return message();
    }

    /**
     * The backend's user record for the email; throws AssertionError if there is none.
     */
    private static JsonObject user(String fsEmail) {
        for (JsonElement lo : sandbox().getAsJsonArray("users"))
            if (lo.getAsJsonObject().get("email").getAsString().equals(fsEmail)) return lo.getAsJsonObject();
        throw new AssertionError("no user " + fsEmail);
    }

    /**
     * Every recorded request of the method, from any user; the tests compare counts taken before
     * and after an action.
     */
    private static List<JsonObject> calls(String fsMethod) {
        List<JsonObject> lo = new ArrayList<>();
        for (JsonElement loCall : sandbox().getAsJsonArray("requests"))
            if (loCall.getAsJsonObject().get("method").getAsString().equals(fsMethod)) lo.add(loCall.getAsJsonObject());
        return lo;
    }

    /** A picture as a camera or a gallery holds it: a real PNG file on the device. */
    private static File picture() throws Exception {
        // The nanoTime in the name keeps pictures made in one run from sharing a file.
        File loFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photo" + System.nanoTime() + ".png");
        loFile.getParentFile().mkdirs();
        BufferedImage loImage = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Each pixel's RGB value is computed from its coordinates, e.g. (0,0) is 0 and (0,1) is 1.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) loImage.setRGB(x, y, x * 0x280 + y);
        ImageIO.write(loImage, "png", loFile);
        return loFile;
    }

    /** The host's media store: a row per picture; the camera's photo goes into the row made for it, with no date yet. */
    public static class Photos extends ContentProvider {
        /**
         * Static, so the rows stay for the JVM's life: photoTaken() and insert() keep adding to
         * them. The columns are path, date added in seconds and orientation.
         */
        static final MatrixCursor ROWS = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION});
        /** The picture the camera takes next. */
        static File CAMERA;

        @Override public boolean onCreate() { return true; }
        /** A row's uri: that row; the table: the rows with a date (the app's selection), oldest first. */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A uri whose last segment is all digits names one row; the table's uri ends in a
            // non-digit segment.
            boolean lbOne = android.text.TextUtils.isDigitsOnly(u.getLastPathSegment());
            List<Object[]> lo = new ArrayList<>();
            // For one row, the 1-based position has to equal the segment, so ".../2" gives the
            // second row. For the table, only rows with a non-zero date are kept, so camera rows
            // with date 0 are left out.
            for (ROWS.moveToFirst(); !ROWS.isAfterLast(); ROWS.moveToNext())
                if (lbOne ? ROWS.getPosition() + 1 == Integer.parseInt(u.getLastPathSegment()) : ROWS.getLong(1) != 0)
                    lo.add(new Object[]{ROWS.getString(0), ROWS.getLong(1), ROWS.getInt(2)});
            // Oldest first by date added, so the newest dated row comes last.
            lo.sort(java.util.Comparator.comparingLong(r -> (Long) r[1]));
            // A new cursor for each query, filled from the kept rows, so the shared ROWS cursor is
            // never handed out.
            MatrixCursor loCursor = new MatrixCursor(ROWS.getColumnNames());
            lo.forEach(loCursor::addRow);
            return loCursor;
        }
        @Override public Uri insert(Uri u, ContentValues v) {
            // The new row points at CAMERA with date 0; the values passed in are not read.
            ROWS.addRow(new Object[]{CAMERA.getPath(), 0L, 0});
            // The uri gets the new row count. After photoTaken() has added one dated row to an
            // empty ROWS, the insert makes row 2 and returns ".../2", which query() maps back to
            // this row.
            return Uri.withAppendedPath(u, String.valueOf(ROWS.getCount()));
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera will save a photo; the media store's newest dated row is another picture, not the photo. */
    static void photoTaken(File foPhoto) throws Exception {
        // Registers Photos under MediaStore's authority, so the app's media-store queries and
        // inserts reach it.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        Photos.CAMERA = foPhoto;
        File loOther = File.createTempFile("other", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", loOther);
        // Dated now in seconds, so this other picture is the newest dated row, and an app that
        // picked the newest row would get it instead of the photo.
        Photos.ROWS.addRow(new Object[]{loOther.getPath(), System.currentTimeMillis() / 1000, 0});
    }

    /** Taps the picture, picks the dialog's item, and answers the request the app started with the result. */
    private static void pickPicture(MainActivity foMain, int fiItem, Intent foResult) {
        foMain.findViewById(R.id.rlAddEditProfilePic).performClick();
        // Item index in the picture dialog: the tests pass 1 with a gallery file and 0 with a
        // camera photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(fiItem);
        Intent loAsked = shadowOf(foMain).getNextStartedActivityForResult().intent;
        shadowOf(foMain).receiveResult(loAsked, Activity.RESULT_OK, foResult);
    }

    private static S3 s3() {
        return moBackend.s3();
    }


    @Test
    public void settingsShowProfileUploadAvatarAndUpdate() throws Exception {
        MainActivity loMain = signIn("Ann Lee", "secret1");
        open(loMain, R.id.txtSetting);
        assertTrue(current(loMain) instanceof SettingsFragment);
        // Waits until the profile loaded from the backend fills the email field.
        waitFor(() -> field(loMain, R.id.edtEmail).equals(msEmail));
        String lsName = user(msEmail).get("name").getAsString();
        assertEquals(lsName, field(loMain, R.id.edtName));
        assertEquals(user(msEmail).get("username").getAsString(), field(loMain, R.id.edtUserName));
        // "5550100" is the contact_number the backend holds for a new user, as
        // settingsChecksAndRefusals also reads after a refused update.
        assertEquals("5550100", field(loMain, R.id.edtPhoneNumber));
        assertEquals("Edit", field(loMain, R.id.btnEditProfile));

        // a new avatar from the gallery goes to S3 and shows
        File loPicture = picture();
        // Keys before the upload, so the new key is the only difference afterwards.
        List<String> loKeys = s3().keys();
        pickPicture(loMain, 1, new Intent().setData(Uri.fromFile(loPicture)));
        transfers();
        List<String> loNew = s3().keys();
        loNew.removeAll(loKeys);
        assertEquals(1, loNew.size());
        // Host, bucket and key: a key "k.png" gives s3().host() + "/" + S3.BUCKET + "/k.png".
        String lsUrl = s3().host() + "/" + S3.BUCKET + "/" + loNew.get(0);
        assertTrue(loNew.get(0).endsWith(".png"));
        assertTrue(s3().object(loNew.get(0)).length > 0);
        // The button reads Update once a picture has been uploaded.
        assertEquals("Update", field(loMain, R.id.btnEditProfile));
        assertEquals(lsUrl, new SharedPreferenceManager(loMain).getProfilePicture());
        // Waits for a successful GET of the new key in S3's request log, made by the app loading
        // the avatar.
        waitFor(() -> s3().requests().contains("GET /" + S3.BUCKET + "/" + loNew.get(0) + " 200"));
        ImageView loAvatar = loMain.findViewById(R.id.imgProfilePicture);
        // Picasso hands its result over after a delay on its own thread: let the time pass
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A drawable created from resource id -1 was not loaded from a resource, so it is the
            // downloaded picture.
            return shadowOf(loAvatar.getDrawable()).getCreatedFromResId() == -1;
        });

        // Update sends the edited name, the phone and the picture's URL
        type(loMain, R.id.edtName, "Ann Marie Lee");
        type(loMain, R.id.edtPhoneNumber, "+6561234567");
        // The success text comes from the dialog that answers Update.
        assertEquals("Profile updated successfully.", tap(loMain, R.id.btnEditProfile));
        JsonObject loUser = user(msEmail);
        assertEquals("Ann Marie Lee", loUser.get("name").getAsString());
        assertEquals("+6561234567", loUser.get("contact_number").getAsString());
        assertEquals(lsUrl, loUser.get("image").getAsString());
        // The new name is also kept in preferences.
        assertEquals("Ann Marie Lee", new SharedPreferenceManager(loMain).getUserName());

        // the settings opened again show the new name
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !(current(loMain) instanceof SettingsFragment));
        open(loMain, R.id.txtSetting);
        // The settings opened again load the new name from the backend.
        waitFor(() -> field(loMain, R.id.edtName).equals("Ann Marie Lee"));
    }

    @Test
    public void avatarFromCameraFailsWhileS3IsDownThenUploads() throws Exception {
        MainActivity loMain = signIn("Bo Chan", "secret1");
        open(loMain, R.id.txtSetting);
        waitFor(() -> field(loMain, R.id.edtEmail).equals(msEmail));
        List<String> loKeys = s3().keys();
        // S3 refuses uploads while down; the finally block brings it back even if a step throws,
        // so the rest of the test sees it up.
        s3().down(true);
        try {
            photoTaken(picture());
            // The camera item with no result data: the app reads the photo through Photos.
            pickPicture(loMain, 0, null);
            transfers();
        } finally {
            s3().down(false);
        }
        // Nothing was stored: keys unchanged, the label still Edit, and no picture in preferences.
        assertEquals(loKeys, s3().keys());
        assertEquals("Edit", field(loMain, R.id.btnEditProfile));
        assertNull(new SharedPreferenceManager(loMain).getProfilePicture());

        photoTaken(picture());
        pickPicture(loMain, 0, null);
        transfers();
        assertEquals(loKeys.size() + 1, s3().keys().size());
        // The new key sits at index loKeys.size(), right after the earlier ones, and is a .jpg
        // although the file taken was a PNG.
        assertTrue(s3().keys().get(loKeys.size()).endsWith(".jpg"));
        // The stored image is 400 pixels wide, the width picture() draws.
        assertEquals(400, ImageIO.read(new java.io.ByteArrayInputStream(s3().object(s3().keys().get(loKeys.size())))).getWidth());
        assertEquals("Update", field(loMain, R.id.btnEditProfile));

        // the screen left while a picture uploads: the upload ends without it
        photoTaken(picture());
        pickPicture(loMain, 0, null);
        loMain.onBackPressed();
        transfers();
        // Back was pressed before transfers(), so the settings screen is gone, yet the picture was
        // still stored: two keys more than at the start.
        assertFalse(current(loMain) instanceof SettingsFragment);
        assertEquals(loKeys.size() + 2, s3().keys().size());
    }

    @Test
    public void settingsChecksAndRefusals() throws Exception {
        MainActivity loMain = signIn("Cy Dee", "secret1");
        open(loMain, R.id.txtSetting);
        waitFor(() -> field(loMain, R.id.edtEmail).equals(msEmail));
        // The updateprofile count before the checks, so any request they made would show.
        int liCalls = calls("updateprofile").size();
        type(loMain, R.id.edtPhoneNumber, "");
        loMain.findViewById(R.id.btnEditProfile).performClick();
        // An empty phone gets the required error.
        assertEquals(loMain.getString(R.string.required_field), error(loMain, R.id.edtPhoneNumber));
        type(loMain, R.id.edtPhoneNumber, "call me");
        loMain.findViewById(R.id.btnEditProfile).performClick();
        // Letters in the phone get the valid-number error.
        assertEquals(loMain.getString(R.string.valid_number), error(loMain, R.id.edtPhoneNumber));
        // Neither failed check sent a request.
        assertEquals(liCalls, calls("updateprofile").size());

        // an empty name is the server's to refuse (400)
        type(loMain, R.id.edtPhoneNumber, "5550199");
        type(loMain, R.id.edtName, "");
        // The screen shows the app's something_wrong text for the refusal, not a message from the
        // server.
        assertEquals(loMain.getString(R.string.something_wrong), tap(loMain, R.id.btnEditProfile));
        // The refused request is the first recorded after liCalls, with status 400.
        assertEquals(400, calls("updateprofile").get(liCalls).get("status").getAsInt());
        // The phone is unchanged because the whole update was refused.
        assertEquals("5550100", user(msEmail).get("contact_number").getAsString());

        // the session ended elsewhere: the profile does not load (the server's message), the empty user name is refused
        post("logout", new SharedPreferenceManager(loMain).getToken());
        open(loMain, R.id.txtSetting);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message().equals("Unauthenticated."));
        // The profile did not load, so the user name stays empty.
        assertEquals("", field(loMain, R.id.edtUserName));
        loMain.findViewById(R.id.btnEditProfile).performClick();
        // With the name empty, Edit stops at the required check on the user name.
        assertEquals(loMain.getString(R.string.required_field), error(loMain, R.id.edtUserName));
    }


    @Test
    public void changePassword() throws Exception {
        MainActivity loMain = signIn("Di Eng", "secret1");
        open(loMain, R.id.txtChangePassword);
        assertTrue(current(loMain) instanceof ChangePasswordFragment);
        type(loMain, R.id.edtCurrentPass, "secret1");
        type(loMain, R.id.edtNewPass, "better22");
        type(loMain, R.id.edtConfirmPass, "better22");
        assertEquals("Your password has been changed.", tap(loMain, R.id.btnChangePass));
        // The backend's record holds the new password.
        assertEquals("better22", user(msEmail).get("password").getAsString());
        // Logging in again with the new password succeeds.
        assertTrue(logIn(msEmail, "better22") != null);
    }

    @Test
    public void changePasswordChecksAndWrongCurrentPassword() throws Exception {
        MainActivity loMain = signIn("Ed Fox", "secret1");
        open(loMain, R.id.txtChangePassword);
        int liCalls = calls("changepassowrd").size();
        // All three fields are empty, so each gets the required error.
        loMain.findViewById(R.id.btnChangePass).performClick();
        assertEquals(loMain.getString(R.string.required_field), error(loMain, R.id.edtCurrentPass));
        assertEquals(loMain.getString(R.string.required_field), error(loMain, R.id.edtNewPass));
        assertEquals(loMain.getString(R.string.required_field), error(loMain, R.id.edtConfirmPass));
        type(loMain, R.id.edtCurrentPass, "short");
        // "  abc12 " is 8 characters long yet gets the same length error as the 5-character
        // "short", while the 6-character "abc123" passes below, so the spaces do not count. It
        // also differs from the confirmation, hence the match error.
        type(loMain, R.id.edtNewPass, "  abc12 ");
        type(loMain, R.id.edtConfirmPass, "abc123");
        loMain.findViewById(R.id.btnChangePass).performClick();
        assertEquals(loMain.getString(R.string.error_length_password), error(loMain, R.id.edtCurrentPass));
        assertEquals(loMain.getString(R.string.error_length_password), error(loMain, R.id.edtNewPass));
        assertEquals(loMain.getString(R.string.not_match_field), error(loMain, R.id.edtConfirmPass));
        // No check passed, so no request went out.
        assertEquals(liCalls, calls("changepassowrd").size());

        // a wrong current password: the server's error for it (400)
        type(loMain, R.id.edtCurrentPass, "secret9");
        type(loMain, R.id.edtNewPass, "abc123");
        assertEquals("The current password is incorrect.", tap(loMain, R.id.btnChangePass));
        assertEquals(400, calls("changepassowrd").get(liCalls).get("status").getAsInt());
        // The refusal left the stored password as it was.
        assertEquals("secret1", user(msEmail).get("password").getAsString());
    }


    @Test
    public void appFeedback() throws Exception {
        MainActivity loMain = signIn("Fay Gu", "secret1");
        open(loMain, R.id.txtLeaveFeedBack);
        assertTrue(current(loMain) instanceof LeaveFeedBackFragment);
        // The prompt shown above the answer buttons.
        assertEquals(loMain.getString(R.string.satisfied_app), field(loMain, R.id.txtSatisfied));
        type(loMain, R.id.edtFeedback, "Easy to find a traveller.");
        // Yes is sent as satisfied 1.
        loMain.findViewById(R.id.rbYes).performClick();
        assertEquals("Thank you for your feedback.", tap(loMain, R.id.btnFeedback));
        // The text field is cleared after a success.
        assertEquals("", field(loMain, R.id.edtFeedback));
        com.google.gson.JsonArray laFeedback = sandbox().getAsJsonArray("feedback");
        // The newest feedback row is the array's last.
        JsonObject loFeedback = laFeedback.get(laFeedback.size() - 1).getAsJsonObject();
        assertEquals("Easy to find a traveller.", loFeedback.get("message").getAsString());
        assertEquals(1, loFeedback.get("satisfied").getAsInt());
        assertEquals(user(msEmail).get("id").getAsInt(), loFeedback.get("user_id").getAsInt());
    }

    @Test
    public void appFeedbackChecksAndRefusals() throws Exception {
        MainActivity loMain = signIn("Gil Ho", "secret1");
        open(loMain, R.id.txtLeaveFeedBack);
        int liCalls = calls("appfeedback").size();
        loMain.findViewById(R.id.btnFeedback).performClick();
        assertEquals(loMain.getString(R.string.feedback_need), error(loMain, R.id.edtFeedback));
        assertEquals(liCalls, calls("appfeedback").size());
        // only spaces pass the check and the server refuses them (400): its message, the text stays
        type(loMain, R.id.edtFeedback, "   ");
        assertEquals("The message field is required.", tap(loMain, R.id.btnFeedback));
        assertEquals("   ", field(loMain, R.id.edtFeedback));
        // the session ended elsewhere (401): its message
        post("logout", new SharedPreferenceManager(loMain).getToken());
        type(loMain, R.id.edtFeedback, "Hello");
        assertEquals("Unauthenticated.", tap(loMain, R.id.btnFeedback));
        assertEquals("Hello", field(loMain, R.id.edtFeedback));
    }


    @Test
    public void informationPagesOpenForGuests() throws Exception {
        // Built without logging in, so the drawer is used as a guest.
        MainActivity loMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row: the drawer row, its section's arrow, the fragment it opens and the asset file
        // the page loads.
        Object[][] laPages = {
                {R.id.txtTermsOfService, R.id.imgGeneralrDownarrow, TermsAndConditionFragment.class, "term_and_condition.html"},
                {R.id.txtPrivacyPolicy, R.id.imgGeneralrDownarrow, PrivacyPolicyFragment.class, "privacy_policy.html"},
                {R.id.txtHelpAndSupport, R.id.imgGeneralrDownarrow, HelpAndSupportFragment.class, "help_and_support.html"},
                {R.id.txtMustReadForBuyer, R.id.imgBuyerDownArrow, MustReadBuyerFragment.class, "mustreadbuyer.html"},
                {R.id.txtMustReadForTraveler, R.id.imgTravelerDownarrow, MustReadTravelerFragment.class, "mustreadtravler.html"},
                {R.id.txtMustReadForThings, R.id.imgThingDownarrow, MustReadThingsFragment.class, "Must-Read-For-User-Of-Things-To-Do.html"},
        };
        for (Object[] laPage : laPages) {
            open(loMain, (Integer) laPage[0], (Integer) laPage[1]);
            assertEquals(laPage[2], current(loMain).getClass());
            WebView loWeb = current(loMain).getView().findViewById(R.id.wbTerms);
            // The WebView loads the page from the app's assets folder.
            assertEquals("file:///android_asset/" + laPage[3], shadowOf(loWeb).getLastLoadedUrl());
            try (InputStream loIn = loMain.getAssets().open((String) laPage[3])) {
                // The asset exists and holds an HTML body.
                assertTrue(new String(loIn.readAllBytes(), "UTF-8").contains("<body>"));
            }
        }
        // a screen that needs an account asks the guest to sign in
        open(loMain, R.id.txtSetting);
        assertFalse(current(loMain) instanceof SettingsFragment);
        // The guest gets the login_first message instead of the settings screen.
        assertEquals(loMain.getString(R.string.login_first), message());
    }
}
