/*
 * Drives MainActivity through the traveller-profile flows by clicking real views. It covers the
 * two-step create with its validation, server refusals, the early story upload, the manage list
 * (open, edit, delete, paging) and My Passport. Each action is followed by settle(), which waits
 * until the task counter started in setUp() reaches zero and the main looper has idled, so the
 * next screen can be read. Results are checked on two sides: the screens, and the profiles,
 * requests and uploaded objects recorded by the backend. Both backend lists are filtered by the
 * logged-in user's id from SharedPreferenceManager, so tests only see their own rows.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.BuyerPassportFragment;
import com.lormeRel.app.fragments.CreateTravelerProfileContFragment;
import com.lormeRel.app.fragments.CreateTravelerProfileFragment;
import com.lormeRel.app.fragments.EditTravelerProfileContFragment;
import com.lormeRel.app.fragments.EditTravelerProfileFragment;
import com.lormeRel.app.fragments.ManageTravelerProfileFragment;
import com.lormeRel.app.fragments.MyPassportFragment;
import com.lormeRel.app.fragments.SearchFlightResultDetailsFragment;
import com.lormeRel.app.fragments.SelectDateForProfileFragment;
import com.lormeRel.app.fragments.TravelerPassportFragment;
import com.lormeRel.app.fragments.TravelerProfileFragment;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a traveller profile, manage (open, edit, delete) them, My Passport. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravellerProfileTest extends AppTestBase {



    /**
     * Happy path of both create steps with a banner, a picture story and a video story. The stored
     * profile must hold every entered field, the uploaded files, and be found by a search for the
     * same countries and dates.
     */
    @Test
    public void createProfileThenFindItBySearch() throws Exception {
        MainActivity loMain = logIn("Tara Vell");
        // "China" is part of two other names in the country list: the code must stay CN
        View loCreate = openCreateScreen(loMain, "China", "Japan", 3);
        // a banner, a picture and a video (with its caption): each picked from the gallery
        File loBanner = picture("banner.png", 0xFF2E7D32);
        // The add button disappears once a banner is attached, which is the only sign on this
        // screen that the pick took.
        pick(loMain, loCreate, R.id.imgBannerUploadAdd, loBanner);
        assertEquals(View.GONE, loCreate.findViewById(R.id.imgBannerUploadAdd).getVisibility());
        pick(loMain, loCreate, R.id.imgAddTravelStory, picture("wall.png", 0xFFC62828));
        assertEquals("Story added", ShadowToast.getTextOfLatestToast());
        // 12 seconds lies inside the accepted window of more than 3 and less than 90 seconds, so
        // the video gets a chip next to the picture's.
        pick(loMain, loCreate, R.id.imgAddTravelStoryVideo, video("market.mp4", 12));
        assertEquals(1, ((ViewGroup) loCreate.findViewById(R.id.llTagItems)).getChildCount());
        assertEquals(1, ((ViewGroup) loCreate.findViewById(R.id.llTagItemsVideo)).getChildCount());
        ((EditText) loCreate.findViewById(R.id.edtTitleCaptionTraveler)).setText("Spring in Beijing");
        ((EditText) loCreate.findViewById(R.id.edtIntro)).setText("Flying home for the spring festival");
        ((EditText) loCreate.findViewById(R.id.edtLanguage)).setText("English Chinese");
        // Continue is where the picked files go to S3, so transfers() runs before settle() here
        // and in every test that picked a file before Continue.
        loCreate.findViewById(R.id.btnContinue).performClick();
        transfers();
        settle();
        View loCont = screen(loMain, CreateTravelerProfileContFragment.class);
        fillCont(loCont, "Great Wall, Forbidden City", "Li-Ning, Anta sports", "Tea, silk and jade", "Beijing 3 days then Shanghai",
                "Snacks and souvenirs", "hand over in Tokyo");
        // Tags keep their case and order: they are stored later as the array ["tea","Silk"].
        for (String ls : new String[]{"tea", "Silk"}) addTag(loCont, ls);
        // Answering Yes to the receipt question reveals the magic box image; the stored profile
        // then has both original_receipt and magicbox set to 1.
        loCont.findViewById(R.id.rbReceiptYes).performClick();
        assertEquals(View.VISIBLE, loCont.findViewById(R.id.imgMagicBox).getVisibility());
        loCont.findViewById(R.id.rbRefundNo).performClick();
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        // Confirming the success dialog is what leads back to HomeFragment.
        assertEquals("Traveller profile created successfully.", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(current(loMain) instanceof HomeFragment);

        // profiles() only returns this user's rows, and the next line checks there is exactly one,
        // so index 0 is the profile just made.
        JsonObject loProfile = profiles().get(0).getAsJsonObject();
        assertEquals(1, profiles().size());
        assertEquals(new SharedPreferenceManager(context()).getUserId(), loProfile.get("user_id").getAsInt());
        assertEquals("CN", loProfile.get("home").getAsString());
        assertEquals("JP", loProfile.get("destination").getAsString());
        // The range starts today because openCreateScreen only taps the end day; tapping day 3
        // gives day(0) to day(3).
        assertEquals(day(0), loProfile.get("start_date").getAsString());
        assertEquals(day(3), loProfile.get("end_date").getAsString());
        assertEquals("English Chinese", loProfile.get("preferred_language").getAsString());
        assertEquals("Flying home for the spring festival", loProfile.get("about_me").getAsString());
        assertEquals("Beijing 3 days then Shanghai", loProfile.get("itinerary").getAsString());
        assertEquals("hand over in Tokyo", loProfile.get("delivery_method").getAsString());
        // JsonArray.toString() prints the compact form, so the expected text has no spaces.
        assertEquals("[\"tea\",\"Silk\"]", loProfile.get("tags").toString());
        assertEquals(1, loProfile.get("original_receipt").getAsInt());
        assertEquals(1, loProfile.get("magicbox").getAsInt());
        assertEquals(0, loProfile.get("full_refund").getAsInt());
        // the banner and the stories were put on S3 first; the profile holds their addresses
        assertArrayEquals(Files.readAllBytes(loBanner.toPath()), s3(loProfile.get("cover_image").getAsString()));
        // Stories are stored in pick order: the picture at index 0, the video at index 1.
        JsonArray loStories = loProfile.getAsJsonArray("traveller_stories");
        assertEquals(2, loStories.size());
        assertEquals("Spring in Beijing", loStories.get(0).getAsJsonObject().get("caption").getAsString());
        assertTrue(loStories.get(0).getAsJsonObject().get("story").getAsString().endsWith(".png"));
        // Only the video story gets a thumbnail; a picture story's thumb is the empty string.
        assertEquals("", loStories.get(0).getAsJsonObject().get("thumb").getAsString());
        // video() wrote exactly this text as the file's bytes, so reading it back proves the
        // upload kept the file unchanged.
        assertEquals("video of 12 s", new String(s3(loStories.get(1).getAsJsonObject().get("story").getAsString()), "UTF-8"));
        // The thumbnail comes from the frame video() registered at mid-duration, so a non-empty
        // object is expected here.
        assertTrue(s3(loStories.get(1).getAsJsonObject().get("thumb").getAsString()).length > 0);

        // a search China → Japan around those days finds it
        current(loMain).getView().findViewById(R.id.btnSearchTravelers).performClick();
        settle();
        chooseCountries(current(loMain).getView(), "China", "Japan", R.id.btnChooseDate);
        // Day 2 falls inside the profile's range of day 0 to day 3, so the search must match it.
        tapDay(current(loMain).getView().findViewById(R.id.calendar_view), 2);
        current(loMain).getView().findViewById(R.id.btnSearch).performClick();
        settle();
        assertTrue(current(loMain) instanceof SearchFlightResultDetailsFragment);
        // The result screen receives the raw search response under the "Response" argument; the
        // first hit is at data.data[0].
        JsonObject loFound = new JsonParser().parse(current(loMain).getArguments().getString("Response")).getAsJsonObject();
        assertEquals(loProfile.get("id").getAsInt(),
                loFound.getAsJsonObject("data").getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
    }

    /** Every length rule of both steps and the tag rules: nothing is sent until all hold. */
    @Test
    public void createRulesLengthsAndTags() throws Exception {
        // Every length rule of both steps and the tag limits, checked at their boundaries; no
        // create request may go out until all of them hold.
        MainActivity loMain = logIn("Rula Lenz");
        View loCreate = openCreateScreen(loMain, "France", "Italy", 1);
        // a story video must last more than 3 and less than 90 seconds
        for (int liSeconds : new int[]{3, 90}) {
            // Both bounds are refused, so the window is exclusive. For 3 the toast reads "Video
            // duration = 3 Minimum 3 seconds allowed"; for 90 it reads "... = 90 Maximum 90
            // seconds allowed".
            pick(loMain, loCreate, R.id.imgAddTravelStoryVideo, video("short" + liSeconds + ".mp4", liSeconds));
            assertEquals("Video duration = " + liSeconds + (liSeconds == 3 ? " Minimum 3" : " Maximum 90") + " seconds allowed",
                    ShadowToast.getTextOfLatestToast());
        }
        // After two refused videos no video chip exists.
        assertEquals(0, ((ViewGroup) loCreate.findViewById(R.id.llTagItemsVideo)).getChildCount());
        EditText loLanguage = loCreate.findViewById(R.id.edtLanguage);
        // An empty value gets required_field and 251 characters get required_maximum_field; either
        // way the screen stays on the first step.
        for (String ls : new String[]{"", repeat('l', 251)}) {
            loLanguage.setText(ls);
            loCreate.findViewById(R.id.btnContinue).performClick();
            settle();
            assertEquals(text(ls.isEmpty() ? R.string.required_field : R.string.required_maximum_field), loLanguage.getError());
            assertTrue(current(loMain) instanceof CreateTravelerProfileFragment);
        }
        // 250 characters is the largest accepted length, so Continue now moves on.
        loLanguage.setText(repeat('l', 250));
        loCreate.findViewById(R.id.btnContinue).performClick();
        settle();
        View loCont = screen(loMain, CreateTravelerProfileContFragment.class);
        // These five fields share one rule: at least 6 and at most 250 characters. Delivery method
        // and the tag field are checked separately.
        int[] laFields = {R.id.edtMustGO, R.id.edtMustBUY, R.id.edtCommoditiesBuy, R.id.edtShareHere, R.id.edtShareItem};
        // empty, too short, too long: each field gets its error and nothing is sent
        Object[][] laCases = {{"", R.string.required_field, "", R.string.required_field},
                {"12345", R.string.required_minimum_field, "1", R.string.required_minimum_2_field},
                {repeat('x', 251), R.string.required_maximum_field, repeat('x', 251), R.string.required_maximum_field}};
        for (Object[] loCase : laCases) {
            // Column 0 feeds the five shared fields and column 2 feeds delivery method. Delivery
            // method's minimum is 2, so "1" fails with required_minimum_2_field where "12345"
            // fails the others.
            fillCont(loCont, (String) loCase[0], (String) loCase[0], (String) loCase[0], (String) loCase[0], (String) loCase[0], (String) loCase[2]);
            loCont.findViewById(R.id.btnSubmit).performClick();
            settle();
            for (int liField : laFields)
                assertEquals(text((Integer) loCase[1]), ((EditText) loCont.findViewById(liField)).getError());
            assertEquals(text((Integer) loCase[3]), ((EditText) loCont.findViewById(R.id.edtHowDeliverProduct)).getError());
            // No tag has been added yet, so every submit also flags the tag field as required.
            assertEquals(text(R.string.required_field), ((EditText) loCont.findViewById(R.id.edtHashTagItem)).getError());
        }
        // No create call is recorded for this user, so none of the three submits reached the
        // server.
        assertNull(lastRequest("createtravellerprofile"));
        // tags: an empty one is refused, a duplicate in any case too, and at most 12
        EditText loTag = loCont.findViewById(R.id.edtHashTagItem);
        // Insert with an empty tag field is refused.
        loCont.findViewById(R.id.btnInsert).performClick();
        assertEquals(text(R.string.required_field), loTag.getError());
        addTag(loCont, "Bags");
        // "BAGS" is refused after "Bags", so duplicates are compared without regard to case.
        loTag.setText("BAGS");
        loCont.findViewById(R.id.btnInsert).performClick();
        assertEquals(text(R.string.duplicate_tag), loTag.getError());
        // tag2 to tag12 plus "Bags" make exactly 12 chips, the limit.
        for (int i = 2; i <= 12; i++) addTag(loCont, "tag" + i);
        loTag.setText("tag13");
        loCont.findViewById(R.id.btnInsert).performClick();
        assertEquals("You can not add more than 12 tag.", loTag.getError());
        ViewGroup loChips = loCont.findViewById(R.id.llTagItems);
        assertEquals(12, loChips.getChildCount());
        // a chip's cross removes it, which makes room again
        loChips.getChildAt(1).findViewById(R.id.ivRemove).performClick();
        addTag(loCont, "tag13");
        // the shortest and the longest values pass
        fillCont(loCont, "123456", repeat('b', 250), "123456", "123456", "123456", "ab");
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals("Traveller profile created successfully.", dialogMessage());
        JsonObject loSent = lastRequest("createtravellerprofile").getAsJsonObject("params");
        // The request sends tags as one comma-and-space joined string in chip order, without the
        // removed "tag2". The stored profile holds them as an array.
        assertEquals("Bags, tag3, tag4, tag5, tag6, tag7, tag8, tag9, tag10, tag11, tag12, tag13", loSent.get("tags").getAsString());
        assertEquals(repeat('l', 250), loSent.get("preferred_language").getAsString());
        assertEquals(repeat('b', 250), loSent.get("must_buy_brands").getAsString());
        assertEquals("ab", loSent.get("delivery_method").getAsString());
    }

    /** A new range ends where it starts until its end is tapped; the server's refusal shows its message: 404 on an edit of a deleted profile. */
    @Test
    public void serverMessagesOnCreateAndEdit() throws Exception {
        // One range is replaced by a second tap, then a create succeeds; next, an edit is refused
        // because its profile was deleted meanwhile.
        MainActivity loMain = logIn("Eddie Rror");
        // a range to day 3, then a tap on day 5 starts a new range: the labels read day 5 → day 5
        loMain.findViewById(R.id.txtCreateTravelerProfile).performClick();
        settle();
        chooseCountries(current(loMain).getView(), "Spain", "Portugal", R.id.btnChooseDate);
        View loDates = current(loMain).getView();
        tapDay(loDates.findViewById(R.id.calendar_view), 3);
        tapDay(loDates.findViewById(R.id.calendar_view), 5);
        loDates.findViewById(R.id.btnSearch).performClick();
        settle();
        // No file was picked, so Continue needs no transfers() call.
        screen(loMain, CreateTravelerProfileFragment.class).findViewById(R.id.btnContinue).performClick();
        settle();
        View loCont = screen(loMain, CreateTravelerProfileContFragment.class);
        fillCont(loCont, "Sagrada Familia", "Zara and Mango", "Olive oil", "Madrid then Barcelona", "Turron", "by post");
        addTag(loCont, "olive");
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        // The status is the one the backend recorded for this user's last create call.
        assertEquals(200, lastRequest("createtravellerprofile").get("status").getAsInt());
        assertEquals(day(5), profiles().get(0).getAsJsonObject().get("end_date").getAsString());
        clickDialog(Dialog.BUTTON_POSITIVE);

        // the profile is deleted on another device while it is being edited
        int liId = createProfileByApi("ES", "PT");
        openEdit(loMain, 0).findViewById(R.id.btnContinue).performClick();
        settle();
        View loEditCont = screen(loMain, EditTravelerProfileContFragment.class);
        // The deletion happens after the edit screens are loaded and before Submit, so Submit
        // reaches a profile that no longer exists.
        deleteByApi(liId);
        loEditCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals(404, lastRequest("edittravellerprofile").get("status").getAsInt());
        assertEquals("Traveller profile not found.", dialogMessage());
    }

    /** The create screen's old story upload button makes the profile at once; with its ProfileID the next step updates it. */
    @Test
    public void storyUploadButtonCreatesEarlyThenContinueUpdates() throws Exception {
        // Pressing the story upload button on the first step creates the profile right away. The
        // later submit must update that same profile rather than make a second one.
        MainActivity loMain = logIn("Kira Early");
        View loCreate = openCreateScreen(loMain, "Kenya", "Egypt", 2);
        pick(loMain, loCreate, R.id.imgAddTravelStory, picture("safari.png", 0xFFF9A825));
        // This sends the picked story and creates the profile in one go; the count of 1 below
        // confirms it.
        loCreate.findViewById(R.id.imgUploadTravelStory).performClick();
        settle();
        assertEquals("Stories uploaded successfully.", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(1, profiles().size());
        int liId = profiles().get(0).getAsJsonObject().get("id").getAsInt();
        // Continue carries the new profile's id forward, so Submit calls edittravellerprofile
        // instead of createtravellerprofile.
        loCreate.findViewById(R.id.btnContinue).performClick();
        transfers();
        settle();
        View loCont = screen(loMain, CreateTravelerProfileContFragment.class);
        fillCont(loCont, "Maasai Mara", "Kazuri beads", "Coffee and tea", "Nairobi then Mombasa", "Kikoy cloth", "in Cairo");
        addTag(loCont, "coffee");
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals("Traveller profile updated successfully.", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(current(loMain) instanceof HomeFragment);
        // The id is sent as a string parameter, hence the String.valueOf comparison.
        assertEquals(String.valueOf(liId), lastRequest("edittravellerprofile").getAsJsonObject("params").get("profile_id").getAsString());
        assertEquals(1, profiles().size());
        assertEquals("Maasai Mara", profile(liId).get("must_go_places").getAsString());
        assertEquals("[\"coffee\"]", profile(liId).get("tags").toString());
    }


    /**
     * Manage list contents and order, opening a profile, a two-step edit that keeps untouched
     * fields and adds a story, and a delete after confirmation.
     */
    @Test
    public void manageOpenEditAndDeleteProfiles() throws Exception {
        MainActivity loMain = logIn("Mona Nage");
        // createProfileByApi numbers trips by count. The first gets days 1 to 9 and "Trip 1"; the
        // second gets days 2 to 10 and "Trip 2".
        int liFirst = createProfileByApi("DE", "US");
        int liSecond = createProfileByApi("GB", "CA");
        loMain.findViewById(R.id.txtManageTravelerProfile).performClick();
        settle();
        RecyclerView loList = list(loMain);
        assertEquals(2, loList.getAdapter().getItemCount());
        List<String> loRow = texts(loList.getChildAt(0));
        // Row 0 is the second profile, which shows the list is newest first; "0" is its view
        // count.
        assertEquals(Arrays.asList("United Kingdom", "Canada", longDay(2) + " to " + longDay(10), "0", "Edit", "Delete"), loRow);
        // a tap shows the profile (the owner's look counts no view)
        loList.getChildAt(1).performClick();
        settle();
        assertTrue(current(loMain) instanceof TravelerProfileFragment);
        assertEquals(liFirst, current(loMain).getArguments().getInt("ItemID"));
        // Popping the back stack returns to the manage list before the edit is opened.
        loMain.getSupportFragmentManager().popBackStack();
        settle();

        // edit the newest: both steps are filled from the profile; a new story is added to the old one
        View loEdit = openEdit(loMain, 0);
        assertEquals("United Kingdom", ((EditText) loEdit.findViewById(R.id.edtHomeCountry)).getText().toString());
        // The date field shows the start day in the dd-MMM-yyyy form.
        assertEquals(shortDay(2), ((EditText) loEdit.findViewById(R.id.edtDate)).getText().toString());
        assertEquals("Trip 2", ((EditText) loEdit.findViewById(R.id.edtIntro)).getText().toString());
        pick(loMain, loEdit, R.id.imgAddTravelStory, picture("tower.png", 0xFF1565C0));
        ((EditText) loEdit.findViewById(R.id.edtTitleCaptionTraveler)).setText("CN Tower");
        loEdit.findViewById(R.id.btnContinue).performClick();
        transfers();
        settle();
        View loCont = screen(loMain, EditTravelerProfileContFragment.class);
        // The second step is filled from the API-made values: "books, shoes" is split into two
        // chips, and receipt and refund, both 1, check Yes.
        assertEquals("Must go to GB", ((EditText) loCont.findViewById(R.id.edtMustGO)).getText().toString());
        assertEquals("carry on", ((EditText) loCont.findViewById(R.id.edtHowDeliverProduct)).getText().toString());
        assertEquals(Arrays.asList("books", "shoes"), chipTexts(loCont));
        assertTrue(((android.widget.RadioButton) loCont.findViewById(R.id.rbReceiptYes)).isChecked());
        assertTrue(((android.widget.RadioButton) loCont.findViewById(R.id.rbRefundYes)).isChecked());
        // the edit asks for 6 characters of delivery method
        ((EditText) loCont.findViewById(R.id.edtHowDeliverProduct)).setText("ab");
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals(text(R.string.required_minimum_field), ((EditText) loCont.findViewById(R.id.edtHowDeliverProduct)).getError());
        // No edit request was recorded, so the refusal happened before anything was sent.
        assertNull(lastRequest("edittravellerprofile"));
        ((EditText) loCont.findViewById(R.id.edtHowDeliverProduct)).setText("meet at the airport");
        addTag(loCont, "maple syrup");
        loCont.findViewById(R.id.rbRefundNo).performClick();
        loCont.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals("Traveller profile updated successfully.", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(current(loMain) instanceof HomeFragment);
        JsonObject loEdited = profile(liSecond);
        assertEquals("meet at the airport", loEdited.get("delivery_method").getAsString());
        // The new tag is appended after the two loaded ones.
        assertEquals("[\"books\",\"shoes\",\"maple syrup\"]", loEdited.get("tags").toString());
        assertEquals(0, loEdited.get("full_refund").getAsInt());
        // First-step values that were not touched are sent back unchanged.
        assertEquals("GB", loEdited.get("home").getAsString());
        assertEquals(day(2), loEdited.get("start_date").getAsString());
        assertEquals(day(10), loEdited.get("end_date").getAsString());
        assertEquals("Trip 2", loEdited.get("about_me").getAsString());
        JsonArray loStories = loEdited.getAsJsonArray("traveller_stories");
        // The "Last year" story from createProfileByApi stays at index 0; the new one is added at
        // index 1.
        assertEquals(2, loStories.size());
        assertEquals("CN Tower", loStories.get(1).getAsJsonObject().get("caption").getAsString());
        // Called for its checks only: the address must have the S3 form and be readable.
        s3(loStories.get(1).getAsJsonObject().get("story").getAsString());

        // delete the older one after a yes
        loMain.findViewById(R.id.txtManageTravelerProfile).performClick();
        settle();
        // Row 1 is now the older profile; its delete asks for confirmation before any call is
        // made.
        list(loMain).getChildAt(1).findViewById(R.id.btnDeleteProfile).performClick();
        assertEquals("Are you sure you want to delete?", dialogMessage());
        clickDialog(Dialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Traveller profile deleted successfully.", dialogMessage());
        // The list is refreshed after the delete and shows only the remaining profile.
        assertEquals(1, list(loMain).getAdapter().getItemCount());
        assertNull(profile(liFirst));
        assertEquals(liSecond, profiles().get(0).getAsJsonObject().get("id").getAsInt());
    }

    // ------------------------------------------------------------------------------ Passport

    @Test
    public void manageListLoadsTheNextPage() throws Exception {
        // The activity is built through its controller so the test can pause and resume it later.
        logIn("Pia Ging");
        org.robolectric.android.controller.ActivityController<MainActivity> loApp = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity loMain = loApp.get();
        // Eleven profiles, one more than the first page shows.
        for (int i = 0; i < 11; i++) createProfileByApi("DE", "US");
        loMain.findViewById(R.id.txtManageTravelerProfile).performClick();
        settle();
        RecyclerView loList = list(loMain);
        assertEquals(10, loList.getAdapter().getItemCount());
        // Scrolling far past the end triggers the next page, which adds the 11th row.
        loList.scrollBy(0, 100000);
        settle();
        assertEquals(11, loList.getAdapter().getItemCount());
        // the app left for a moment and back: listed again from the first page, nothing twice
        loApp.pause().resume();
        settle();
        assertEquals(10, loList.getAdapter().getItemCount());
    }

    /**
     * My Passport: the buyer tab lists an order this user placed on another traveller's card, and
     * the traveller tab lists only this user's own profiles.
     */
    @Test
    public void myPassportListsMyOrdersAndProfiles() throws Exception {
        MainActivity loMain = logIn("Pat Sport");
        SharedPreferenceManager loPrefs = new SharedPreferenceManager(context());
        int liMine = createProfileByApi("IN", "AU");
        // another traveller offers a card on their profile; I order it
        registerUser("Otto Fer", "otto.fer@example.com", "secret1");
        String lsOther = new JsonParser().parse(post("login", null, "email", "otto.fer@example.com", "password", "secret1"))
                .getAsJsonObject().get("token").getAsString();
        int liTheirs = id(post("createtravellerprofile", lsOther, "home", "JP", "destination", "IN",
                "start_date", day(2), "end_date", day(4)));
        int liCard = id(post("createcard", lsOther, "title", "Matcha tin", "price", "12", "currency", "%24", "type", "offer",
                "description", "Kyoto matcha", "requirements", "none", "image", moBackend.host() + "/matcha.jpg"));
        // The order is placed with this user's token and id as buyer, against the other
        // traveller's profile and card.
        post("placeorder", loPrefs.getToken(), "card_id", String.valueOf(liCard), "traveller_profile_id", String.valueOf(liTheirs),
                "buyer_id", String.valueOf(loPrefs.getUserId()));

        current(loMain).getView().findViewById(R.id.btnMyPassport).performClick();
        settle();
        assertTrue(current(loMain) instanceof MyPassportFragment);
        View loPassport = current(loMain).getView();
        // The buyer tab is the one shown first.
        assertTrue(tab(loMain) instanceof BuyerPassportFragment);
        RecyclerView loOrders = tab(loMain).getView().findViewById(R.id.rlvAsBuyer);
        frames();
        List<String> loOrder = texts(loOrders.getChildAt(0));
        // The row must show both parties' names, the card title and the price as "$ 12"; the row
        // texts are the failure message.
        assertTrue(loOrder.toString(), loOrder.containsAll(Arrays.asList(loPrefs.getUserName(), "Otto Fer", "Matcha tin", "$ 12")));
        // Switching to the traveller tab replaces the fragment in the tab frame.
        loPassport.findViewById(R.id.asTraveler).performClick();
        settle();
        assertTrue(tab(loMain) instanceof TravelerPassportFragment);
        RecyclerView loProfiles = tab(loMain).getView().findViewById(R.id.rlvAsBuyer);
        frames();
        // Only the one profile this user owns is listed, not the other traveller's.
        assertEquals(1, loProfiles.getAdapter().getItemCount());
        assertTrue(texts(loProfiles.getChildAt(0)).containsAll(Arrays.asList("India", "Australia")));
        assertEquals(liMine, profiles().get(0).getAsJsonObject().get("id").getAsInt());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Drawer → create profile: countries, a range from today to the given day, then the create screen. */
    private View openCreateScreen(MainActivity foMain, String fsHome, String fsDestination, int fiDays) {
        // Only the end day is tapped; the range then starts today.
        foMain.findViewById(R.id.txtCreateTravelerProfile).performClick();
        settle();
        chooseCountries(current(foMain).getView(), fsHome, fsDestination, R.id.btnChooseDate);
        assertTrue(current(foMain) instanceof SelectDateForProfileFragment);
        View loDates = current(foMain).getView();
        tapDay(loDates.findViewById(R.id.calendar_view), fiDays);
        // The date screen's button must read create_your_profile, which shows it was opened from
        // the create entry rather than from a search.
        assertEquals(text(R.string.create_your_profile), ((TextView) loDates.findViewById(R.id.btnSearch)).getText().toString());
        loDates.findViewById(R.id.btnSearch).performClick();
        settle();
        View loCreate = screen(foMain, CreateTravelerProfileFragment.class);
        // The create screen arrives with the home country and the stored user name already filled
        // in.
        assertEquals(fsHome, ((EditText) loCreate.findViewById(R.id.edtHomeCountry)).getText().toString());
        assertEquals(new SharedPreferenceManager(context()).getUserName(), ((EditText) loCreate.findViewById(R.id.edtUserName)).getText().toString());
        return loCreate;
    }

    /** Taps the add button, picks "gallery" in the sheet and hands back the file as the picker would. */
    private static void pick(MainActivity foMain, View foScreen, int fiAddButton, File foFile) {
        // The add button opens a choice sheet. Its item 1 must be clicked before the next started
        // activity is fetched, or there is no request to answer.
        foScreen.findViewById(fiAddButton).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult loRequest = shadowOf(foMain).getNextStartedActivityForResult();
        // The picker's answer carries only the file's Uri, as a gallery result would.
        shadowOf(foMain).receiveResult(loRequest.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foFile)));
        settle();
    }

    /** A picture file of the given colour, as the gallery holds it. */
    private static File picture(String fsName, int fiColour) throws Exception {
        // A 64 by 48 picture in one colour, written with AWT on the JVM. Using a different colour
        // per call gives each file its own bytes for the S3 comparison.
        java.awt.image.BufferedImage lo = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) lo.setRGB(x, y, fiColour);
        File loFile = new File(context().getCacheDir(), fsName);
        javax.imageio.ImageIO.write(lo, "png", loFile);
        return loFile;
    }

    /** A video file that lasts the given seconds (the media retriever's answer for it) and shows a frame. */
    private static File video(String fsName, int fiSeconds) throws Exception {
        // The file holds only a short text. What the app reads as a video comes from metadata
        // registered for the file's absolute path.
        File loFile = new File(context().getCacheDir(), fsName);
        Files.write(loFile.toPath(), ("video of " + fiSeconds + " s").getBytes("UTF-8"));
        // The duration is given in milliseconds by appending "000": 12 becomes "12000".
        ShadowMediaMetadataRetriever.addMetadata(loFile.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, fiSeconds + "000");
        ShadowMediaMetadataRetriever.addMetadata(loFile.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(loFile.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        // the thumbnail is the frame in the middle
        ShadowMediaMetadataRetriever.addFrame(loFile.getAbsolutePath(), fiSeconds * 500000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return loFile;
    }

    /** Manage → Edit on the given row: the first step, loaded. */
    private View openEdit(MainActivity foMain, int fiRow) {
        // The list rows must be laid out before the edit button on a row can be found.
        foMain.findViewById(R.id.txtManageTravelerProfile).performClick();
        settle();
        list(foMain).getChildAt(fiRow).findViewById(R.id.btnEditProfile).performClick();
        settle();
        return screen(foMain, EditTravelerProfileFragment.class);
    }

    /**
     * Countries are chosen by their position in Common.getCountryList, so the names must match its
     * entries exactly.
     */
    private static void chooseCountries(View foScreen, String fsHome, String fsDestination, int fiButton) {
        ((AppCompatSpinner) foScreen.findViewById(R.id.spnrFromCities)).setSelection(Common.getCountryList(context()).indexOf(fsHome));
        ((AppCompatSpinner) foScreen.findViewById(R.id.spnrToCities)).setSelection(Common.getCountryList(context()).indexOf(fsDestination));
        // The spinners report their selection on a later frame, so frames() must run before the
        // click.
        frames();
        foScreen.findViewById(fiButton).performClick();
        settle();
    }

    /** Taps the day that many days from today on the calendar, turning to the next month when needed. */
    private static void tapDay(View foCalendar, int fiDays) {
        // Day cells are found by a Date tag, and Date equality compares milliseconds, so the time
        // of day is cleared to midnight.
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DATE, fiDays);
        lo.set(Calendar.HOUR_OF_DAY, 0);
        lo.set(Calendar.MINUTE, 0);
        lo.set(Calendar.SECOND, 0);
        lo.set(Calendar.MILLISECOND, 0);
        View loDay = foCalendar.findViewWithTag(lo.getTime());
        // If the day is not on the shown month, one click on the third view of the calendar's
        // first row pages on. Only one page is turned, so the day must be in the next month at the
        // latest.
        if (loDay == null) {
            ((ViewGroup) ((ViewGroup) foCalendar).getChildAt(0)).getChildAt(2).performClick();
            loDay = foCalendar.findViewWithTag(lo.getTime());
        }
        loDay.performClick();
    }

    /**
     * The arguments follow the form's order: must go, must buy, commodities, itinerary, items,
     * delivery method.
     */
    private static void fillCont(View foCont, String fsMustGo, String fsMustBuy, String fsCommodities, String fsItinerary,
                                 String fsItems, String fsDeliver) {
        ((EditText) foCont.findViewById(R.id.edtMustGO)).setText(fsMustGo);
        ((EditText) foCont.findViewById(R.id.edtMustBUY)).setText(fsMustBuy);
        ((EditText) foCont.findViewById(R.id.edtCommoditiesBuy)).setText(fsCommodities);
        ((EditText) foCont.findViewById(R.id.edtShareHere)).setText(fsItinerary);
        ((EditText) foCont.findViewById(R.id.edtShareItem)).setText(fsItems);
        ((EditText) foCont.findViewById(R.id.edtHowDeliverProduct)).setText(fsDeliver);
    }

    /**
     * Fails at once if the app refuses the tag, so callers only use it for tags that must be
     * accepted.
     */
    private static void addTag(View foCont, String fsTag) {
        ((EditText) foCont.findViewById(R.id.edtHashTagItem)).setText(fsTag);
        foCont.findViewById(R.id.btnInsert).performClick();
        assertNull(((EditText) foCont.findViewById(R.id.edtHashTagItem)).getError());
    }

    /**
     * Reads each chip's tvName label in display order.
     */
    private static List<String> chipTexts(View foCont) {
        List<String> lo = new ArrayList<>();
        ViewGroup loChips = foCont.findViewById(R.id.llTagItems);
        for (int i = 0; i < loChips.getChildCount(); i++)
            lo.add(((TextView) loChips.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        return lo;
    }

    /** The shown fragment's view, checking its class. */
    private static View screen(MainActivity foMain, Class<?> foClass) {
        // Compares the exact class, so a subclass of the expected fragment fails too.
        assertEquals(foClass, current(foMain).getClass());
        return current(foMain).getView();
    }

    private static RecyclerView list(MainActivity foMain) {
        // frames() runs after the lookup so the rows are laid out; getChildAt returns nothing
        // before that.
        assertTrue(current(foMain) instanceof ManageTravelerProfileFragment);
        RecyclerView lo = current(foMain).getView().findViewById(R.id.crdManageTravelerProfile);
        frames();
        return lo;
    }

    /** The fragment in My Passport's tab frame. */
    private static android.support.v4.app.Fragment tab(MainActivity foMain) {
        return foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames);
    }

    /** A profile of the logged-in user through the stand-in's API, ending 8 days after it starts. */
    private static int createProfileByApi(String fsHome, String fsDestination) throws Exception {
        // Days and texts come from the user's current profile count. With none yet, the profile
        // runs from day 1 to day 9 and reads "Trip 1".
        int liNext = profiles().size() + 1;
        String lsBody = post("createtravellerprofile", new SharedPreferenceManager(context()).getToken(), "home", fsHome,
                "destination", fsDestination, "start_date", day(liNext), "end_date", day(liNext + 8), "preferred_language", "English",
                "about_me", "Trip " + liNext, "must_go_places", "Must go to " + fsHome, "must_buy_brands", "Local brands",
                "commodities", "Local food", "itinerary", "Two cities", "items_i_buy", "Books and shoes",
                "delivery_method", "carry on", "tags", "books, shoes", "original_receipt", "1", "magicbox", "1", "full_refund", "1");
        int liId = id(lsBody);
        // Adds one story held on the backend's own host, so every API-made profile starts with one
        // story captioned "Last year".
        post("uploadstories", new SharedPreferenceManager(context()).getToken(), "profile_id", String.valueOf(liId),
                "stories[0]", moBackend.host() + "/old" + liId + ".jpg", "caption[0]", "Last year");
        return liId;
    }

    private static void deleteByApi(int fiId) throws Exception {
        // Deletes through the HTTP API with the user's bearer token, bypassing the app, and
        // requires status 200.
        java.net.HttpURLConnection lo = (java.net.HttpURLConnection) new java.net.URL(moBackend.host() + "/api/v1/deletetravellerprofile/" + fiId).openConnection();
        lo.setRequestMethod("DELETE");
        lo.setRequestProperty("Authorization", "Bearer " + new SharedPreferenceManager(context()).getToken());
        assertEquals(200, lo.getResponseCode());
    }

    /** The object at the S3 address, as the S3 stand-in serves it. */
    private static byte[] s3(String fsUrl) throws Exception {
        // Requires a local HTTPS address with the bucket path; the address itself is the failure
        // message.
        assertTrue(fsUrl, fsUrl.startsWith("https://127.0.0.1:") && fsUrl.contains("/shoppingair/"));
        try (java.io.InputStream lo = new java.net.URL(fsUrl).openStream()) {
            return lo.readAllBytes();
        }
    }

    private static int id(String fsBody) {
        // Reads data.id from a create response body.
        return new JsonParser().parse(fsBody).getAsJsonObject().getAsJsonObject("data").get("id").getAsInt();
    }

    /** The logged-in user's profiles at the stand-in. */
    private static JsonArray profiles() {
        JsonArray lo = new JsonArray();
        // Keeps only rows whose user_id matches the logged-in user.
        for (JsonElement loProfile : sandbox().getAsJsonArray("profiles"))
            if (loProfile.getAsJsonObject().get("user_id").getAsInt() == new SharedPreferenceManager(context()).getUserId()) lo.add(loProfile);
        return lo;
    }

    private static JsonObject profile(int fiId) {
        for (JsonElement lo : profiles())
            if (lo.getAsJsonObject().get("id").getAsInt() == fiId) return lo.getAsJsonObject();
        // Returns null for an unknown or deleted id, which the delete check relies on.
        return null;
    }

    /** The logged-in user's last call of the method at the stand-in. */
    private static JsonObject lastRequest(String fsMethod) {
        JsonObject loLast = null;
        // Scans all recorded calls and keeps the last match. Calls without a user_id are skipped,
        // and null means the method was never called for this user.
        for (JsonElement lo : sandbox().getAsJsonArray("requests"))
            if (lo.getAsJsonObject().get("method").getAsString().equals(fsMethod) && lo.getAsJsonObject().has("user_id")
                    && lo.getAsJsonObject().get("user_id").getAsInt() == new SharedPreferenceManager(context()).getUserId())
                loLast = lo.getAsJsonObject();
        return loLast;
    }

    /** Today plus the days, as the server stores it. */
    private static String day(int fiDays) {
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DATE, fiDays);
        // Formatted with Locale.US so the comparison does not depend on the machine's locale.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(lo.getTime());
    }

    /** Today plus the days, as the date labels show it. */
    private static String shortDay(int fiDays) {
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DATE, fiDays);
        // Day, short English month and year joined by dashes, as the edit screen's date field
        // shows.
        return new java.text.SimpleDateFormat("dd-MMM-yyyy", java.util.Locale.US).format(lo.getTime());
    }

    /** Today plus the days, as the profile rows show it. */
    private static String longDay(int fiDays) {
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DATE, fiDays);
        // Day, short English month and year separated by spaces, as the manage list rows join them
        // with "to".
        return new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.US).format(lo.getTime());
    }

    private static String repeat(char fc, int fiCount) {
        char[] la = new char[fiCount];
        Arrays.fill(la, fc);
        return new String(la);
    }

    private static String text(int fiId) {
        return context().getString(fiId);
    }

    private static String dialogMessage() {
        Dialog loDialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", loDialog != null && loDialog.isShowing());
        // Fails when no dialog is showing, then reads the standard message view.
        return ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialog(int fiWhich) {
        Dialog loDialog = ShadowDialog.getLatestDialog();
        // The app shows both the support library's and the framework's AlertDialog, and each
        // exposes getButton on its own type.
        if (loDialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) loDialog).getButton(fiWhich).performClick();
        else
            ((android.app.AlertDialog) loDialog).getButton(fiWhich).performClick();
        settle();
    }

    /**
     * The user has allowed the camera and the storage the pickers ask for. AsyncTasks run one after another as
     * AsyncTask.execute runs them, counted so that settle() can wait for them.
     */
    @Before
    public void setUp() {
        // Granted up front, so the pickers open without a permission prompt that would stop
        // pick().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counting must start before any click so that every task is seen by settle().
        countTasks();
    }

    /** Lets the app's calls finish and their results show. */
    private static void settle() {
        // Frames can deliver results that start new tasks, so the pending count is checked again
        // after them and the wait repeats until nothing is left.
        do {
            waitFor(() -> moPending.get() == 0);
            frames();
        } while (moPending.get() != 0);
    }

    /** Lets frames pass, as the host does, so that lists lay out and spinners report their choice. */
    private static void frames() {
        // Twelve steps of 50 milliseconds advance the main looper by 600 milliseconds per call.
        for (int i = 0; i < 12; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
