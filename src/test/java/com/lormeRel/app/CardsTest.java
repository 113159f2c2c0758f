/*
 * Robolectric tests drive MainActivity through the drawer's create, manage and edit screens for
 * request and offer cards, and check both what the screens show and what the backend and its S3
 * store end up holding. Each test logs in first, because createCard reads the signed-in user's
 * token to seed cards over HTTP. menu and loaded wait until a screen is resumed with its progress
 * view hidden. list, rows and row lay out the card list so its row views exist. pickFromGallery
 * and takePhoto answer the activity's image requests with a file from imageFile, and added finds
 * the one S3 key an upload created.
 */
package com.lormeRel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.CreateOfferCardFragment;
import com.lormeRel.app.fragments.CreateRequestCardFragment;
import com.lormeRel.app.fragments.EditOfferCardFragment;
import com.lormeRel.app.fragments.EditRequestCardFragment;
import com.lormeRel.app.fragments.ManageOfferCardFragment;
import com.lormeRel.app.fragments.ManageRequestCardFragment;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.S3;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Request and offer cards, from the drawer's Buyers and Travelers sections. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends AppTestBase {

    /** Creates a card for the signed-in user as another of their devices would; returns its id. */
    private static int createCard(String fsType, String fsTitle) throws Exception {
        // The token comes from shared preferences, so this only works after logIn. Every seeded
        // card has price 25, requirements "boxed" and a currency sent percent-encoded. Its image
        // points at the backend host, for example host + "/img/Camera.jpg".
        String lsBody = post("createcard", new SharedPreferenceManager(context()).getToken(), "title", fsTitle,
                "description", fsTitle + " description", "requirements", "boxed", "price", "25", "currency", "%E2%82%AC",
                "image", moBackend.host() + "/img/" + fsTitle + ".jpg", "type", fsType);
        // The id is read from data.id of the JSON reply. A reply without a data object throws here
        // instead of returning an id.
        return new JsonParser().parse(lsBody).getAsJsonObject().getAsJsonObject("data").get("id").getAsInt();
    }

    /**
     * Returns the first card in the sandbox's cards array whose title matches, or null if none
     * does. With duplicate titles the earliest card in the array wins.
     */
    private static JsonObject storedCard(String fsTitle) {
        for (JsonElement lo : sandbox().getAsJsonArray("cards"))
            if (lo.getAsJsonObject().get("title").getAsString().equals(fsTitle)) return lo.getAsJsonObject();
        return null;
    }

    /**
     * Matches by numeric id; the deletion checks poll this until it returns null.
     */
    private static JsonObject storedCard(int fiId) {
        for (JsonElement lo : sandbox().getAsJsonArray("cards"))
            if (lo.getAsJsonObject().get("id").getAsInt() == fiId) return lo.getAsJsonObject();
        return null;
    }

    /** Taps a drawer row, then waits until the screen it opens has finished loading. */
    private static void menu(MainActivity foMain, int fiRow, Class<?> foScreen) {
        foMain.findViewById(fiRow).performClick();
        loaded(foMain, foScreen);
    }

    /**
     * Three conditions must all hold: the current fragment has the expected class, it is resumed,
     * and the progress overlay is no longer visible. Checking the class alone would let a test
     * read a list that is still loading.
     */
    private static void loaded(MainActivity foMain, Class<?> foScreen) {
        waitFor(() -> foScreen.isInstance(current(foMain)) && current(foMain).isResumed()
                && foMain.findViewById(R.id.llProgress).getVisibility() != View.VISIBLE);
    }

    /** The user leaves the app and comes back to it. */
    private static void leaveAndReturn(MainActivity foMain) {
        // Runs pause, stop, restart, start and resume in the order Android uses when the user
        // leaves and returns, so any reload the screen does on resume happens here.
        android.app.Instrumentation lo = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        lo.callActivityOnPause(foMain);
        lo.callActivityOnStop(foMain);
        lo.callActivityOnRestart(foMain);
        lo.callActivityOnStart(foMain);
        lo.callActivityOnResume(foMain);
    }

    /**
     * RecyclerView creates row views only after measure and layout, so this lays the list out at a
     * fixed 480 by 4000 pixels. Rows below 4000 pixels would not exist and would be missing from
     * rows. Both the request and the offer screen are read through rcvManageRequestCard.
     */
    private static RecyclerView list(MainActivity foMain) {
        RecyclerView lo = current(foMain).getView().findViewById(R.id.rcvManageRequestCard);
        lo.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lo.layout(0, 0, 480, 4000);
        return lo;
    }

    /** The titles of the rows the list shows. */
    private static List<String> rows(MainActivity foMain) {
        // Titles come back in the order the list shows them, top row first. A list with no
        // laid-out children gives an empty list.
        RecyclerView lo = list(foMain);
        List<String> loTitles = new ArrayList<>();
        for (int i = 0; i < lo.getChildCount(); i++)
            loTitles.add(((TextView) lo.getChildAt(i).findViewById(R.id.txtRequestCardTitle)).getText().toString());
        return loTitles;
    }

    private static View row(MainActivity foMain, String fsTitle) {
        RecyclerView lo = list(foMain);
        for (int i = 0; i < lo.getChildCount(); i++)
            if (((TextView) lo.getChildAt(i).findViewById(R.id.txtRequestCardTitle)).getText().toString().equals(fsTitle))
                return lo.getChildAt(i);
        // Fails with the titles actually on screen, so a missing row shows what was listed
        // instead.
        throw new AssertionError("no row " + fsTitle + " in " + rows(foMain));
    }

    /**
     * Returns an empty string when there is no dialog or it has no message view. Wait conditions
     * can therefore compare text before any dialog has appeared.
     */
    private static String message(Dialog foDialog) {
        TextView lo = foDialog == null ? null : foDialog.findViewById(android.R.id.message);
        return lo == null ? "" : lo.getText().toString();
    }

    /** Taps a button of the dialog shown last (android.app or support AlertDialog). */
    private static void tap(int fiWhich) {
        Dialog lo = ShadowDialog.getLatestDialog();
        // The button is looked up through whichever AlertDialog class the latest dialog has. Any
        // other Dialog type fails the cast.
        Button loButton = lo instanceof android.app.AlertDialog ? ((android.app.AlertDialog) lo).getButton(fiWhich)
                : ((android.support.v7.app.AlertDialog) lo).getButton(fiWhich);
        loButton.performClick();
        // An already-true wait is used here, and after other clicks, as a settle step before the
        // next assertion.
        waitFor(() -> true);
    }

    @Test
    public void manageRequestCards() throws Exception {
        // Three cards are seeded, but only the two requests should appear on the request screen.
        MainActivity loMain = logIn("Rita Buyer");
        int liKept = createCard("request", "Camera");
        int liGone = createCard("request", "Perfume");
        createCard("offer", "Space in my bag");

        menu(loMain, R.id.txtManageRequestCard, ManageRequestCardFragment.class);
        // Perfume was created after Camera and is listed first, and the offer card is absent.
        assertEquals(List.of("Perfume", "Camera"), rows(loMain));
        View loRow = row(loMain, "Camera");
        // The price reads as the currency symbol, a space and the amount: price 25 gives "€ 25".
        assertEquals("€ 25", ((TextView) loRow.findViewById(R.id.txtCardPrice)).getText().toString());
        assertEquals("boxed", ((TextView) loRow.findViewById(R.id.txtRequirement)).getText().toString());

        // swipe, delete, "No": nothing is sent
        row(loMain, "Perfume").findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you want to delete?", message(ShadowDialog.getLatestDialog()));
        tap(DialogInterface.BUTTON_NEGATIVE);
        // The card still being stored shows that "No" sent no delete.
        assertTrue(storedCard(liGone) != null);
        // "Yes": deleted at the stand-in, the row goes when the user taps OK
        row(loMain, "Perfume").findViewById(R.id.delete).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        // Both the backend removal and the success dialog are awaited. The row only leaves the
        // list after OK is tapped below.
        waitFor(() -> storedCard(liGone) == null && message(ShadowDialog.getLatestDialog()).equals("Card deleted successfully."));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Camera"), rows(loMain));

        // leaving the app and coming back reloads the list without doubling it
        leaveAndReturn(loMain);
        // Resuming may restart loading, so the test waits for the screen to settle again before
        // counting rows.
        loaded(loMain, ManageRequestCardFragment.class);
        assertEquals(List.of("Camera"), rows(loMain));

        // tap: the editor shows the card; an update without a new image keeps the old one
        String lsImage = storedCard(liKept).get("image").getAsString();
        // Tapping the row's llView area, not the delete button, opens the editor.
        row(loMain, "Camera").findViewById(R.id.llView).performClick();
        waitFor(() -> current(loMain) instanceof EditRequestCardFragment);
        View loEdit = current(loMain).getView();
        assertEquals("Camera", ((EditText) loEdit.findViewById(R.id.edtCardTitle)).getText().toString());
        assertEquals("Camera description", ((EditText) loEdit.findViewById(R.id.edtProductDescription)).getText().toString());
        assertEquals("25", ((EditText) loEdit.findViewById(R.id.edtPrice)).getText().toString());
        assertEquals("€", ((Button) loEdit.findViewById(R.id.btnCurrency)).getText().toString());
        ((EditText) loEdit.findViewById(R.id.edtCardTitle)).setText("Camera lens");
        ((EditText) loEdit.findViewById(R.id.edtPrice)).setText("40");
        loEdit.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "Camera lens".equals(storedCard(liKept).get("title").getAsString()));
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("The request card has been updated."));
        // The price changed, while the currency is still stored in the same encoded form
        // createCard sent.
        assertEquals("40", storedCard(liKept).get("price").getAsString());
        assertEquals("%E2%82%AC", storedCard(liKept).get("currency").getAsString());
        assertEquals(lsImage, storedCard(liKept).get("image").getAsString());
        // OK leaves the editor; the manage list loads again and shows the new title.
        tap(DialogInterface.BUTTON_POSITIVE);
        loaded(loMain, ManageRequestCardFragment.class);
        assertEquals(List.of("Camera lens"), rows(loMain));
    }

    @Test
    public void manageOfferCards() throws Exception {
        MainActivity loMain = logIn("Otto Traveller");
        int liCard = createCard("offer", "Space in my bag");
        int liOther = createCard("offer", "Duty free run");
        createCard("request", "Camera");

        menu(loMain, R.id.txtManageOfferCard, ManageOfferCardFragment.class);
        // Newest first again: Duty free run was created second, and the request card is not
        // listed.
        assertEquals(List.of("Duty free run", "Space in my bag"), rows(loMain));
        leaveAndReturn(loMain);
        loaded(loMain, ManageOfferCardFragment.class);
        assertEquals(List.of("Duty free run", "Space in my bag"), rows(loMain));

        row(loMain, "Duty free run").findViewById(R.id.delete).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> storedCard(liOther) == null && message(ShadowDialog.getLatestDialog()).equals("Card deleted successfully."));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Space in my bag"), rows(loMain));

        row(loMain, "Space in my bag").findViewById(R.id.llView).performClick();
        waitFor(() -> current(loMain) instanceof EditOfferCardFragment);
        View loEdit = current(loMain).getView();
        assertEquals("Space in my bag description", ((EditText) loEdit.findViewById(R.id.edtProductDescription)).getText().toString());
        ((EditText) loEdit.findViewById(R.id.edtRequirement)).setText("up to 2 kg");
        // a new picture from the camera replaces the old one
        shadowOf(loMain.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Keys are captured before the upload so that added can name the single new object
        // afterwards.
        List<String> loKeys = s3().keys();
        takePhoto(loMain, loEdit, imageFile("bag.png", android.graphics.Color.GREEN));
        // transfers lets the pending upload reach S3, and the success toast confirms it finished
        // before Update is pressed.
        transfers();
        waitFor(() -> "Upload Completed!".equals(ShadowToast.getTextOfLatestToast()));
        loEdit.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "up to 2 kg".equals(storedCard(liCard).get("requirements").getAsString()));
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("The offer card has been updated."));
        assertEquals(s3().host() + "/" + S3.BUCKET + "/" + added(loKeys), storedCard(liCard).get("image").getAsString());
        tap(DialogInterface.BUTTON_POSITIVE);
        loaded(loMain, ManageOfferCardFragment.class);
        // After the reload, the list row shows the new requirement text.
        assertEquals("up to 2 kg", ((TextView) row(loMain, "Space in my bag").findViewById(R.id.txtRequirement)).getText().toString());
    }

    @Test
    public void createCardFieldChecks() throws Exception {
        MainActivity loMain = logIn("Fay Fields");
        shadowOf(loMain.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This card count is compared at the end to prove no card was created.
        int liCards = sandbox().getAsJsonArray("cards").size();

        menu(loMain, R.id.txtCreateRequestCard, CreateRequestCardFragment.class);
        View loForm = current(loMain).getView();
        // Posting an empty form marks each of the four text fields with the required_field error
        // and shows the image toast.
        loForm.findViewById(R.id.btnPost).performClick();
        for (int liField : new int[]{R.id.edtCardTitle, R.id.edtProductDescription, R.id.edtRequirement, R.id.edtPrice})
            assertEquals("required_field", loMain.getString(R.string.required_field), ((EditText) loForm.findViewById(liField)).getError());
        assertEquals("Please attache image", ShadowToast.getTextOfLatestToast());
        // currency picked from the list
        loForm.findViewById(R.id.btnCurrency).performClick();
        android.app.AlertDialog loPicker = ShadowAlertDialog.getLatestAlertDialog();
        // The item is clicked by its index in Common.getCurrencyList, so the picker must list
        // currencies in that same order.
        int liEuro = com.lormeRel.app.util.Common.getCurrencyList(loMain).indexOf("EUR - Euro (€)");
        shadowOf(loPicker).clickOnItem(liEuro);
        assertEquals("€", ((Button) loForm.findViewById(R.id.btnCurrency)).getText().toString());
        // all fields but no image: still refused
        fill(loForm, "Headphones");
        // The toast is reset so the next check sees a toast from this post, not the one shown
        // earlier.
        ShadowToast.reset();
        loForm.findViewById(R.id.btnPost).performClick();
        waitFor(() -> true);
        assertEquals("Please attache image", ShadowToast.getTextOfLatestToast());
        // A filled field loses its error once the form is posted again.
        assertEquals(null, ((EditText) loForm.findViewById(R.id.edtCardTitle)).getError());
        loForm.findViewById(R.id.btnCancel).performClick();
        waitFor(() -> current(loMain) instanceof HomeFragment);

        // The offer form applies the same image rule as the request form.
        menu(loMain, R.id.txtCreateOfferCard, CreateOfferCardFragment.class);
        loForm = current(loMain).getView();
        fill(loForm, "Chocolates");
        ShadowToast.reset();
        loForm.findViewById(R.id.btnPost).performClick();
        waitFor(() -> true);
        assertEquals("Please attache image", ShadowToast.getTextOfLatestToast());
        // The count is unchanged, so neither refused post created a card.
        assertEquals(liCards, sandbox().getAsJsonArray("cards").size());
    }

    @Test
    public void cardGoneAtTheServer() throws Exception {
        MainActivity loMain = logIn("Gil Gone");
        int liCard = createCard("request", "Watch");
        menu(loMain, R.id.txtManageRequestCard, ManageRequestCardFragment.class);
        // The card is deleted through the API directly, as another device would do it. The already
        // loaded list still shows it.
        String lsToken = new SharedPreferenceManager(context()).getToken();
        java.net.HttpURLConnection loDelete = (java.net.HttpURLConnection) new java.net.URL(moBackend.host() + "/api/v1/deletecard/" + liCard).openConnection();
        loDelete.setRequestMethod("DELETE");
        loDelete.setRequestProperty("Authorization", "Bearer " + lsToken);
        assertEquals(200, loDelete.getResponseCode());

        // deleted on another device: the delete fails and the row stays
        row(loMain, "Watch").findViewById(R.id.delete).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        // The app reports the failed delete with the something_wrong text and keeps the row.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(loMain.getString(R.string.something_wrong)));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Watch"), rows(loMain));
        // the update fails too; OK leaves the editor, and the list comes back empty
        row(loMain, "Watch").findViewById(R.id.llView).performClick();
        waitFor(() -> current(loMain) instanceof EditRequestCardFragment);
        current(loMain).getView().findViewById(R.id.btnUpdate).performClick();
        // isShowing is also checked, because the latest dialog could still be the dismissed delete
        // error with the same message.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && message(ShadowDialog.getLatestDialog()).equals(loMain.getString(R.string.something_wrong)));
        tap(DialogInterface.BUTTON_POSITIVE);
        loaded(loMain, ManageRequestCardFragment.class);
        // The reload after OK finds no cards, and the empty-list view is shown.
        assertEquals(List.of(), rows(loMain));
        assertTrue(loMain.findViewById(R.id.txtNoRecord).isShown());
    }

    @Test
    public void createRequestCard() throws Exception {
        MainActivity loMain = logIn("Cora Create");
        shadowOf(loMain.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(loMain, R.id.txtCreateRequestCard, CreateRequestCardFragment.class);
        View loForm = current(loMain).getView();
        fill(loForm, "Sneakers");
        java.io.File loImage = imageFile("sneakers.png", android.graphics.Color.RED);
        // Keys are taken before both uploads. The failed one should add none and the later ones
        // one each.
        List<String> loKeys = s3().keys();
        // S3 down: the upload fails, so the card has no image and is refused
        s3().down(true);
        // The finally block brings S3 back up even if the pick throws, so the rest of this test
        // runs against a working store.
        try {
            pickFromGallery(loMain, loForm, loImage);
            transfers();
        } finally {
            s3().down(false);
        }
        // Post is refused because the failed upload left the form without an image, and no key was
        // added.
        loForm.findViewById(R.id.btnPost).performClick();
        assertEquals("Please attache image", ShadowToast.getTextOfLatestToast());
        assertEquals(loKeys, s3().keys());

        pickFromGallery(loMain, loForm, loImage);
        transfers();
        waitFor(() -> "Upload Completed!".equals(ShadowToast.getTextOfLatestToast()));
        // The expected URL is built from the single key the successful upload added.
        String lsUrl = s3().host() + "/" + S3.BUCKET + "/" + added(loKeys);
        loForm.findViewById(R.id.btnPost).performClick();
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("The request card has been created."));
        JsonObject loCard = storedCard("Sneakers");
        assertEquals("request", loCard.get("type").getAsString());
        assertEquals(lsUrl, loCard.get("image").getAsString());
        assertEquals("Sneakers description", loCard.get("description").getAsString());
        assertEquals("30", loCard.get("price").getAsString());
        // No currency was picked, so this is the form's default value, stored in encoded form.
        assertEquals("%24", loCard.get("currency").getAsString());
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> current(loMain) instanceof HomeFragment);

        // the list shows it, its picture fetched from S3
        menu(loMain, R.id.txtManageRequestCard, ManageRequestCardFragment.class);
        assertEquals("$ 30", ((TextView) row(loMain, "Sneakers").findViewById(R.id.txtCardPrice)).getText().toString());
        // The request log must show a successful GET of that key, which proves the list fetched
        // the card's picture from S3.
        waitFor(() -> s3().requests().contains("GET /" + S3.BUCKET + "/" + added(loKeys) + " 200"));

        // the form left while a picture uploads: the upload ends without it
        menu(loMain, R.id.txtCreateRequestCard, CreateRequestCardFragment.class);
        pickFromGallery(loMain, current(loMain).getView(), loImage);
        loMain.onBackPressed();
        transfers();
        // Two keys were added: one from the successful upload and one from this upload, which
        // still finishes after the form is left. The failed upload added none.
        assertEquals(loKeys.size() + 2, s3().keys().size());
    }

    private static S3 s3() {
        return moBackend.s3();
    }

    /** The one object S3 holds now that it did not hold before. */
    private static String added(List<String> foBefore) {
        // The assertion fails when no key or several keys are new, for example when an upload has
        // not finished yet.
        List<String> lo = s3().keys();
        lo.removeAll(foBefore);
        assertEquals(1, lo.size());
        return lo.get(0);
    }

    /** The user taps the image and picks "Choose from Gallery"; the host's gallery answers with the file. */
    private static void pickFromGallery(MainActivity foMain, View foForm, java.io.File foImage) {
        foForm.findViewById(R.id.imgProductImage).performClick();
        // Item 1 is the gallery choice, and the activity must have asked for a chooser. The reply
        // carries a file URI to the image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult loRequest = shadowOf(foMain).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_CHOOSER, loRequest.intent.getAction());
        shadowOf(foMain).receiveResult(loRequest.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(foImage)));
        waitFor(() -> true);
    }

    /**
     * The user taps the image and picks "Take Photo"; the host's camera stores the picture, and its
     * MediaStore lists the file as the newest image.
     */
    private static void takePhoto(MainActivity foMain, View foForm, java.io.File foImage) {
        foForm.findViewById(R.id.imgProductImage).performClick();
        // Item 0 is the camera choice, which must start an image-capture request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult loRequest = shadowOf(foMain).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, loRequest.intent.getAction());
        // the camera writes the photo where MediaStore put the row it was handed
        android.database.Cursor loRow = foMain.getContentResolver().query(loRequest.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT),
                new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
        // The row written for the output URI gives the photo's path in its DATA column.
        assertTrue(loRow.moveToFirst());
        java.io.File loPhoto = new java.io.File(loRow.getString(0));
        loRow.close();
        try {
            loPhoto.getParentFile().mkdirs();
            // Files.copy without REPLACE_EXISTING throws if the file is already there, and that
            // failure is rethrown as an AssertionError.
            java.nio.file.Files.copy(foImage.toPath(), loPhoto.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The result carries no data, because the camera's photo is found at the output location
        // instead.
        shadowOf(foMain).receiveResult(loRequest.intent, android.app.Activity.RESULT_OK, null);
        waitFor(() -> true);
    }

    /** An image the host's camera or gallery holds: a solid PNG. */
    private static java.io.File imageFile(String fsName, int fiColour) throws Exception {
        // A 64 by 48 ARGB_8888 bitmap is filled with one colour. PNG is lossless, so the quality
        // argument of 100 has no effect. Reusing a name overwrites the file in the cache
        // directory.
        android.graphics.Bitmap lo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        lo.eraseColor(fiColour);
        java.io.File loFile = new java.io.File(context().getCacheDir(), fsName);
        try (java.io.FileOutputStream loOut = new java.io.FileOutputStream(loFile)) {
            lo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, loOut);
        }
        return loFile;
    }

    @Test
    public void createOfferCard() throws Exception {
        MainActivity loMain = logIn("Olga Offer");
        shadowOf(loMain.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(loMain, R.id.txtCreateOfferCard, CreateOfferCardFragment.class);
        View loForm = current(loMain).getView();
        fill(loForm, "Room in my suitcase");
        List<String> loKeys = s3().keys();
        // "send magic box": the title is locked and the bundled picture goes up as the card's image
        ((android.widget.CheckBox) loForm.findViewById(R.id.chkSendMagicBox)).setChecked(true);
        assertEquals("Magic Box", ((EditText) loForm.findViewById(R.id.edtCardTitle)).getText().toString());
        // The title is replaced with "Magic Box" and can no longer be focused, so the typed title
        // is gone.
        assertTrue(!loForm.findViewById(R.id.edtCardTitle).isFocusable());
        transfers();
        waitFor(() -> "Upload Completed!".equals(ShadowToast.getTextOfLatestToast()));
        String lsKey = added(loKeys);
        loForm.findViewById(R.id.btnPost).performClick();
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("The offer card has been created."));
        // The card is looked up by "Magic Box" because that title replaced the one fill typed.
        JsonObject loCard = storedCard("Magic Box");
        assertEquals("offer", loCard.get("type").getAsString());
        assertEquals(s3().host() + "/" + S3.BUCKET + "/" + lsKey, loCard.get("image").getAsString());
        // The description written by fill is still sent even though the title was replaced.
        assertEquals("Room in my suitcase description", loCard.get("description").getAsString());
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> current(loMain) instanceof HomeFragment);
    }

    /**
     * Fills the four required text fields; the tests expect the description to be the title plus "
     * description". No image or currency is set.
     */
    private static void fill(View foForm, String fsTitle) {
        ((EditText) foForm.findViewById(R.id.edtCardTitle)).setText(fsTitle);
        ((EditText) foForm.findViewById(R.id.edtProductDescription)).setText(fsTitle + " description");
        ((EditText) foForm.findViewById(R.id.edtRequirement)).setText("sealed");
        ((EditText) foForm.findViewById(R.id.edtPrice)).setText("30");
    }
}
