/*
 * Robolectric tests drive MainActivity's things-to-do screens by tapping views, then check both
 * what the screen shows and what the server recorded, read through sandbox(), requests() and
 * lastRequest(). Data the user did not make through the UI is seeded directly with post(), usually
 * as another account from otherUser() and addActivity(). Across the file, settle() follows a tap
 * before any assertion that depends on a server answer or a posted UI update. runTasksInTurn()
 * runs before every test so the pending-task count that settle() waits on is kept. Pictures and
 * videos reach the app by answering its started-for-result intents through answer(), and uploads
 * are checked against the keys that s3() lists.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.ActivityChatRoomFragment;
import com.lormeRel.app.fragments.CreateMyActivityFragment;
import com.lormeRel.app.fragments.FavoritesFragment;
import com.lormeRel.app.fragments.MyActivityFragment;
import com.lormeRel.app.fragments.MyActivityPreviewFragment;
import com.lormeRel.app.fragments.SearchMyActivityFragment;
import com.lormeRel.app.fragments.SearchMyActivityResultFragment;
import com.lormeRel.app.fragments.ViewSearchActivityDetailsFragment;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.backend.S3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Things to do: search activities, create, my activity, favourite activities, activity chat. */
@RunWith(RobolectricTestRunner.class)
public class ThingsToDoTest extends AppTestBase {

    /** The date fields' form. */
    private static final String LABEL = "dd-MMM-yyyy";


    /**
     * Two of the three seeded activities are in Tours and PT; the list is expected in reverse
     * order of creation, so the wine tasting added second comes first and row 1 holds the surfing
     * activity whose id the favourite request must carry.
     */
    @Test
    public void searchFilterFavouriteAndView() throws Exception {
        JsonObject loOwner = otherUser("Olga Owner");
        int liSurf = addActivity(loOwner, "Surfing lessons", "Tours", "PT");
        int liWine = addActivity(loOwner, "Wine tasting", "Tours", "PT");
        addActivity(loOwner, "Night market", "Shopping", "PT");
        MainActivity loMain = logIn("Sam Searcher");
        View loResult = search(loMain, "PT", "Tours");
        // The search request's params are compared with the spinner choices, so a mapping from
        // spinner position to country code or category name that went wrong shows here.
        JsonObject loSearch = lastRequest("searchactivity");
        assertEquals("Tours", param(loSearch, "category"));
        assertEquals("PT", param(loSearch, "country"));
        assertEquals(Arrays.asList("Wine tasting", "Surfing lessons"), titles(loResult));
        // the heart marks the activity as a favourite, a second tap takes it back
        rows(loResult).get(1).findViewById(R.id.imgLove).performClick();
        // settle() lets the favourite call finish; without it lastRequest and favourites() could
        // still show the state before the tap.
        settle();
        assertEquals("1", param(lastRequest("addtofavoriteactivity"), "is_favorite"));
        assertEquals(String.valueOf(liSurf), param(lastRequest("addtofavoriteactivity"), "activity_id"));
        assertEquals(Arrays.asList(liSurf), favourites());
        // The same row is tapped a second time: the heart toggles, so is_favorite goes out as 0
        // and the user's favourite list at the server becomes empty again.
        rows(loResult).get(1).findViewById(R.id.imgLove).performClick();
        settle();
        assertEquals("0", param(lastRequest("addtofavoriteactivity"), "is_favorite"));
        assertTrue(favourites().isEmpty());
        // the title filter keeps the matching rows; a tap opens the row tapped, which counts a view
        ((EditText) loResult.findViewById(R.id.edtSearch)).setText("SURF");
        settle();
        assertEquals(Arrays.asList("Surfing lessons"), titles(loResult));
        rows(loResult).get(0).findViewById(R.id.rlMainView).performClick();
        settle();
        assertTrue(current(loMain) instanceof ViewSearchActivityDetailsFragment);
        View loDetails = current(loMain).getView();
        assertEquals("Surfing lessons", text(loDetails, R.id.txtTitle));
        assertEquals("Portugal", text(loDetails, R.id.txtCountryName));
        assertEquals("Olga Owner", text(loDetails, R.id.txtName));
        assertEquals(View.VISIBLE, loDetails.findViewById(R.id.txtContactTraveler).getVisibility());
        // Opening details is expected to be a GET on the activity that counts a view: the opened
        // activity goes to one view and the other Tours activity stays at zero.
        assertEquals("GET", lastRequest("activity").get("verb").getAsString());
        assertEquals(1, activity(liSurf).get("views_count").getAsInt());
        assertEquals(0, activity(liWine).get("views_count").getAsInt());
        // eleven results: the first ten, then the next page appended on scrolling down
        for (int i = 0; i < 11; i++) addActivity(loOwner, "Ferry " + i, "Tours", "GR");
        RecyclerView loFerries = find(search(loMain, "GR", "Tours"), RecyclerView.class);
        assertEquals(10, loFerries.getAdapter().getItemCount());
        loFerries.scrollBy(0, 100000);
        settle();
        assertEquals(11, loFerries.getAdapter().getItemCount());
    }

    /**
     * The messages expected here fix the validation order: with nothing chosen a general message,
     * with only a country the category message, and with a category but the country back at
     * position 0 the country message, so position 0 of the country spinner counts as no choice.
     */
    @Test
    public void searchNeedsCountryAndCategory() throws Exception {
        MainActivity loMain = logIn("Nora Needs");
        View loForm = open(loMain, R.id.txtSearch, SearchMyActivityFragment.class);
        assertEquals("Please select Options", dialogAfter(() -> loForm.findViewById(R.id.btnSearchActivity).performClick()));
        choose(loForm, R.id.spnrCountry, Common.getCountryCodeList(context()).indexOf("IS"));
        assertEquals("Please select Category", dialogAfter(() -> loForm.findViewById(R.id.btnSearchActivity).performClick()));
        choose(loForm, R.id.spnrCategory, 2);
        choose(loForm, R.id.spnrCountry, 0);
        assertEquals("Please select Country", dialogAfter(() -> loForm.findViewById(R.id.btnSearchActivity).performClick()));
        // nothing found: the no-record text instead of a list
        choose(loForm, R.id.spnrCountry, Common.getCountryCodeList(context()).indexOf("IS"));
        loForm.findViewById(R.id.btnSearchActivity).performClick();
        settle();
        assertTrue(current(loMain) instanceof SearchMyActivityResultFragment);
        assertEquals(View.VISIBLE, loMain.findViewById(R.id.txtNoRecord).getVisibility());
        assertTrue(rows(current(loMain).getView()).isEmpty());
    }


    /**
     * The form fills name, e-mail and phone from the logged-in account; dates are picked three and
     * five days ahead, shown in LABEL's pattern and expected at the server as yyyy-MM-dd.
     */
    @Test
    public void createActivityAndPreview() throws Exception {
        MainActivity loMain = logIn("Cora Creator");
        View loForm = open(loMain, R.id.txtCreateActivity, CreateMyActivityFragment.class);
        // name, e-mail and phone come from the account
        assertEquals("Cora Creator", text(loForm, R.id.txtName));
        assertEquals("cora.creator@example.com", text(loForm, R.id.txtEmail));
        assertEquals("5550100", text(loForm, R.id.txtTelephone));
        fill(loForm, "Street food walk", "Tastes of the old town", "30", "Market square", "");
        choose(loForm, R.id.spnrFromCities, Common.getCountryCodeList(context()).indexOf("VN"));
        choose(loForm, R.id.spnrCategory, category("Food & Drink"));
        String lsStart = pickDate(loForm, R.id.txtStartDate, 3);
        pickDate(loForm, R.id.txtEndDate, 5);
        // Preview shows the form's values over it; back returns to the form as it was
        loForm.findViewById(R.id.btnPreview).performClick();
        settle();
        assertTrue(current(loMain) instanceof MyActivityPreviewFragment);
        View loPreview = current(loMain).getView();
        assertEquals("Street food walk", text(loPreview, R.id.txtTitle));
        assertEquals("Vietnam", text(loPreview, R.id.txtCountryName));
        assertEquals("Food & Drink", text(loPreview, R.id.txtCategory));
        assertEquals(lsStart, text(loPreview, R.id.txtStartDate));
        // Back from the preview must leave the form's typed title in place, checked on whatever
        // fragment is current after settling.
        loMain.onBackPressed();
        settle();
        assertEquals("Street food walk", text(current(loMain).getView(), R.id.txtTitle));
        // Submit: the server's message, OK goes back home
        loForm.findViewById(R.id.btnSubmit).performClick();
        settle();
        // The dialog is read right after settle(), so it is the one opened by the server's answer
        // to the submit.
        Dialog loDone = ShadowDialog.getLatestDialog();
        assertEquals("Your activity has been added.", message(loDone));
        JsonObject loActivity = last(sandbox().getAsJsonArray("activities"));
        assertEquals("Street food walk", loActivity.get("title").getAsString());
        assertEquals("Tastes of the old town", loActivity.get("description").getAsString());
        assertEquals("30", loActivity.get("price").getAsString());
        assertEquals("Food & Drink", loActivity.get("category").getAsString());
        assertEquals("VN", loActivity.get("country_id").getAsString());
        assertEquals("Market square", loActivity.get("location").getAsString());
        assertEquals("5550100", loActivity.get("contact_number").getAsString());
        assertEquals(date("yyyy-MM-dd", 3), loActivity.get("start_date").getAsString());
        assertEquals(date("yyyy-MM-dd", 5), loActivity.get("end_date").getAsString());
        // The new activity's id is also expected in the preferences as the user's activity id.
        assertEquals(loActivity.get("id").getAsInt(), new SharedPreferenceManager(context()).getMyActivityID());
        ok(loDone);
        settle();
        assertTrue(current(loMain) instanceof HomeFragment);
    }

    /**
     * A cover without a caption hides the caption field; each story picture adds a chip to
     * llTagItems, and removing the second chip must delete its object from storage before the form
     * is sent.
     */
    @Test
    public void createActivityWithPictures() throws Exception {
        grantMedia();
        MainActivity loMain = logIn("Ivy Images");
        View loForm = open(loMain, R.id.txtCreateActivity, CreateMyActivityFragment.class);
        // a cover and two pictures with captions go to S3; the one dropped leaves it
        String lsCover = upload(loMain, loForm, R.id.imgCovor, null);
        // Once a cover is set the add-banner placeholder is hidden.
        assertEquals(View.GONE, loForm.findViewById(R.id.imgBannerUploadAdd).getVisibility());
        String lsDeck = upload(loMain, loForm, R.id.imgAddTravelStory, "Deck view");
        String lsFjord = upload(loMain, loForm, R.id.imgAddTravelStory, "Fjord");
        ViewGroup loChips = loForm.findViewById(R.id.llTagItems);
        assertEquals(2, loChips.getChildCount());
        loChips.getChildAt(1).findViewById(R.id.imgRemove).performClick();
        assertEquals(1, loChips.getChildCount());
        // The click does not wait for the deletion, so the test polls until the removed picture's
        // key is gone from s3().
        waitFor(() -> !s3().keys().contains(key(lsFjord)));
        // Submit: the activity, then its pictures
        fill(loForm, "Fjord cruise", "Three hours on the water", "55", "Pier 4", "https://fjord.example.com");
        choose(loForm, R.id.spnrFromCities, Common.getCountryCodeList(context()).indexOf("NO"));
        choose(loForm, R.id.spnrCategory, category("Tours"));
        pickDate(loForm, R.id.txtStartDate, 1);
        pickDate(loForm, R.id.txtEndDate, 1);
        loForm.findViewById(R.id.btnSubmit).performClick();
        settle();
        Dialog loDone = ShadowDialog.getLatestDialog();
        assertEquals("Your activity has been added.", message(loDone));
        JsonObject loActivity = last(sandbox().getAsJsonArray("activities"));
        assertEquals("Fjord cruise", loActivity.get("title").getAsString());
        // The picture request carries the id the server gave the new activity, so the pictures go
        // out after the activity has been created.
        assertEquals(String.valueOf(loActivity.get("id").getAsInt()), param(lastRequest("uploadactivityimage"), "activity_id"));
        assertEquals(lsCover, loActivity.get("cover_image").getAsString());
        // One image remains because the second chip was removed before submitting; its URL and
        // caption are checked as story and caption.
        assertEquals(1, loActivity.getAsJsonArray("images").size());
        assertEquals(lsDeck, loActivity.getAsJsonArray("images").get(0).getAsJsonObject().get("story").getAsString());
        assertEquals("Deck view", loActivity.getAsJsonArray("images").get(0).getAsJsonObject().get("caption").getAsString());
        ok(loDone);
        settle();
        // After OK, the submitted cover and picture must still be in storage; only unsent pictures
        // get removed.
        assertTrue(s3().keys().containsAll(Arrays.asList(key(lsCover), key(lsDeck))));
        // pictures of a form left unsent are removed from S3
        loForm = open(loMain, R.id.txtCreateActivity, CreateMyActivityFragment.class);
        String lsLeftCover = upload(loMain, loForm, R.id.imgCovor, null);
        String lsLeft = upload(loMain, loForm, R.id.imgAddTravelStory, "Left");
        open(loMain, R.id.txtMyActivity, MyActivityFragment.class);
        waitFor(() -> !s3().keys().contains(key(lsLeftCover)) && !s3().keys().contains(key(lsLeft)));
        assertTrue(s3().keys().containsAll(Arrays.asList(key(lsCover), key(lsDeck))));
    }

    /**
     * Only a cover, no story pictures: the cover must still reach the activity record when the
     * image list is empty.
     */
    @Test
    public void createActivityCoverAlone() throws Exception {
        grantMedia();
        MainActivity loMain = logIn("Cal Cover");
        View loForm = open(loMain, R.id.txtCreateActivity, CreateMyActivityFragment.class);
        String lsCover = upload(loMain, loForm, R.id.imgCovor, null);
        fill(loForm, "Rooftop yoga", "Sunrise class", "12", "Hotel roof", "");
        choose(loForm, R.id.spnrFromCities, Common.getCountryCodeList(context()).indexOf("TH"));
        choose(loForm, R.id.spnrCategory, category("Other"));
        pickDate(loForm, R.id.txtStartDate, 2);
        pickDate(loForm, R.id.txtEndDate, 2);
        loForm.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals(lsCover, last(sandbox().getAsJsonArray("activities")).get("cover_image").getAsString());
    }

    @Test
    public void createActivityChecks() throws Exception {
        MainActivity loMain = logIn("Kim Checks");
        View loForm = open(loMain, R.id.txtCreateActivity, CreateMyActivityFragment.class);
        // No addactivity request exists yet, so this is null; the later equality check then shows
        // that neither invalid submit sent one.
        JsonObject loBefore = lastRequest("addactivity");
        // every field is required but the website; the country too
        fill(loForm, "", "", "", "", "");
        // Name, e-mail and phone are filled from the account, so they are cleared here to test
        // their required check too.
        for (int liId : new int[]{R.id.txtName, R.id.txtEmail, R.id.txtTelephone})
            ((EditText) loForm.findViewById(liId)).setText("");
        loForm.findViewById(R.id.btnSubmit).performClick();
        settle();
        for (int liId : new int[]{R.id.txtTitle, R.id.txtDescription, R.id.txtPrice, R.id.txtName, R.id.txtLocation,
                R.id.txtStartDate, R.id.txtEndDate, R.id.txtEmail, R.id.txtTelephone})
            assertEquals(context().getString(R.string.required_field), String.valueOf(((EditText) loForm.findViewById(liId)).getError()));
        // The website is optional: an empty value leaves no error on it.
        assertEquals(null, ((EditText) loForm.findViewById(R.id.txtWebsite)).getError());
        // The country has no text field, so its missing choice is reported by a toast instead of a
        // field error.
        assertEquals("Please select country", ShadowToast.getTextOfLatestToast());
        // website, e-mail and phone must be well formed
        fill(loForm, "Kayak tour", "Along the coast", "40", "Harbour", "not a site");
        ((EditText) loForm.findViewById(R.id.txtName)).setText("Kim");
        ((EditText) loForm.findViewById(R.id.txtEmail)).setText("kim@");
        ((EditText) loForm.findViewById(R.id.txtTelephone)).setText("12");
        choose(loForm, R.id.spnrFromCities, Common.getCountryCodeList(context()).indexOf("GR"));
        choose(loForm, R.id.spnrCategory, 4);
        // The end date is set before the start date; no error is expected for that on the form,
        // and it is left for the server to refuse in the last round.
        pickDate(loForm, R.id.txtStartDate, 10);
        pickDate(loForm, R.id.txtEndDate, 2);
        loForm.findViewById(R.id.btnSubmit).performClick();
        settle();
        assertEquals("Please enter valid URL", String.valueOf(((EditText) loForm.findViewById(R.id.txtWebsite)).getError()));
        assertEquals("Please enter valid Email", String.valueOf(((EditText) loForm.findViewById(R.id.txtEmail)).getError()));
        assertEquals("Please enter valid Telephone number", String.valueOf(((EditText) loForm.findViewById(R.id.txtTelephone)).getError()));
        // Because the local checks failed, the latest addactivity request is still the one
        // captured before.
        assertEquals(loBefore, lastRequest("addactivity"));
        // dates: the picker offers no day before today
        DatePickerDialog loPicker = datePicker(loForm, R.id.txtStartDate);
        long llMin = loPicker.getDatePicker().getMinDate();
        // The minimum is compared as a day in LABEL's pattern, since its milliseconds need not
        // equal the current time, only fall on today and not later.
        assertTrue(llMin <= System.currentTimeMillis() && date(LABEL, 0).equals(date(LABEL, 0, llMin)));
        loPicker.dismiss();
        // a valid form the server refuses (the end before the start): its message
        ((EditText) loForm.findViewById(R.id.txtWebsite)).setText("www.kayak.example.com");
        ((EditText) loForm.findViewById(R.id.txtEmail)).setText("kim@example.com");
        ((EditText) loForm.findViewById(R.id.txtTelephone)).setText("+30 21 0555 0100");
        // With the three fields now well formed the form is sent; the server answers 400 with its
        // message and the create form stays on screen.
        assertEquals("The end date must be a date after or equal to the start date.",
                dialogAfter(() -> loForm.findViewById(R.id.btnSubmit).performClick()));
        assertEquals("www.kayak.example.com", param(lastRequest("addactivity"), "website"));
        assertEquals(400, lastRequest("addactivity").get("status").getAsInt());
        assertTrue(current(loMain) instanceof CreateMyActivityFragment);
    }


    /**
     * With no activity, My Activity shows a message whose OK returns home; then one activity with
     * a cover and two pictures is seeded for the logged-in user and shown.
     */
    @Test
    public void myActivityShowsItOrSendsBack() throws Exception {
        MainActivity loMain = logIn("Mia Mine");
        // none yet: the message, and OK goes back
        loMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        loMain.findViewById(R.id.txtMyActivity).performClick();
        settle();
        Dialog loDialog = ShadowDialog.getLatestDialog();
        assertEquals("No activity found! Please go to Create activity.", message(loDialog));
        ok(loDialog);
        settle();
        assertTrue(current(loMain) instanceof HomeFragment);
        // with one: its fields, its owner and its images
        JsonObject loMe = new JsonObject();
        loMe.addProperty("token", new SharedPreferenceManager(context()).getToken());
        int liId = addActivity(loMe, "Harbour cruise", "Tours", "NO");
        // Pictures are paired by index, images[i] with description[i]; the cover is passed apart
        // from them.
        post("uploadactivityimage", loMe.get("token").getAsString(), "activity_id", String.valueOf(liId),
                "cover_image", moBackend.host() + "/shoppingair/cover.jpg", "images[0]", moBackend.host() + "/shoppingair/a.jpg",
                "description[0]", "Deck", "images[1]", moBackend.host() + "/shoppingair/b.jpg", "description[1]", "Fjord");
        View loView = open(loMain, R.id.txtMyActivity, MyActivityFragment.class);
        assertEquals("Harbour cruise", text(loView, R.id.txtTitle));
        assertEquals("Norway", text(loView, R.id.txtCountryName));
        assertEquals("Tours", text(loView, R.id.txtCategory));
        assertEquals("Mia Mine", text(loView, R.id.txtName));
        assertEquals("mia.mine@example.com", text(loView, R.id.txtEmail));
        // The end date is shown as addActivity stored it, in the server's pattern and not LABEL's.
        assertEquals("2030-05-31", text(loView, R.id.txtEndDate));
        // Two pictures give two pager pages and two dots; the cover is not counted among them.
        assertEquals(2, ((ViewPager) loView.findViewById(R.id.vp_traveler_story_slider)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) loView.findViewById(R.id.ll_travel_story_dots)).getChildCount());
    }


    /**
     * Two activities are favourited through post() as the logged-in user; the second segment of
     * sgmentButton shows them, expected in reverse order of favouriting.
     */
    @Test
    public void favouriteActivitiesOpenAndRemove() throws Exception {
        JsonObject loOwner = otherUser("Fred Owner");
        int liHike = addActivity(loOwner, "Glacier hike", "Adventure", "IS");
        int liBath = addActivity(loOwner, "Lagoon bath", "Adventure", "IS");
        MainActivity loMain = logIn("Fay Vourite");
        String lsToken = new SharedPreferenceManager(context()).getToken();
        post("addtofavoriteactivity", lsToken, "activity_id", String.valueOf(liHike), "is_favorite", "1");
        post("addtofavoriteactivity", lsToken, "activity_id", String.valueOf(liBath), "is_favorite", "1");
        View loTabs = open(loMain, R.id.txtFavorite, FavoritesFragment.class);
        ((ViewGroup) loTabs.findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        settle();
        View loList = tab(loMain);
        assertEquals(Arrays.asList("Lagoon bath", "Glacier hike"), titles(loList));
        // a tap opens the activity's details; back returns to the tab
        rows(loList).get(1).findViewById(R.id.rlMainView).performClick();
        settle();
        assertTrue(current(loMain) instanceof ViewSearchActivityDetailsFragment);
        // Opened from the favourites tab, the details screen is expected to carry the
        // favourite-activity toolbar title.
        assertEquals(context().getString(R.string.title_favorite_act), text(loMain.findViewById(R.id.my_toolbar), R.id.toolbar_title));
        assertEquals("Glacier hike", text(current(loMain).getView(), R.id.txtTitle));
        loMain.onBackPressed();
        settle();
        assertTrue(current(loMain) instanceof FavoritesFragment);
        // the heart removes it, here and at the server
        String lsMessage = dialogAfter(() -> rows(tab(loMain)).get(0).findViewById(R.id.imgLove).performClick());
        assertEquals("Activity removed from your favourites.", lsMessage);
        assertEquals(String.valueOf(liBath), param(lastRequest("addtofavoriteactivity"), "activity_id"));
        settle();
        assertEquals(Arrays.asList("Glacier hike"), titles(tab(loMain)));
        assertEquals(Arrays.asList(liHike), favourites());
        // ten more: the tab opens on the first ten, and scrolled down appends the next page
        for (int i = 0; i < 10; i++)
            post("addtofavoriteactivity", lsToken, "activity_id", String.valueOf(addActivity(loOwner, "Walk " + i, "Adventure", "IS")), "is_favorite", "1");
        ((ViewGroup) open(loMain, R.id.txtFavorite, FavoritesFragment.class).findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        settle();
        RecyclerView loFavourites = find(tab(loMain), RecyclerView.class);
        assertEquals(10, loFavourites.getAdapter().getItemCount());
        loFavourites.scrollBy(0, 100000);
        settle();
        assertEquals(11, loFavourites.getAdapter().getItemCount());
    }


    @Test
    public void activityChatTextInboxAndDelete() throws Exception {
        JsonObject loOwner = otherUser("Carl Captain");
        int liOwner = loOwner.getAsJsonObject("data").get("id").getAsInt();
        addActivity(loOwner, "Sailing day", "Adventure", "HR");
        MainActivity loMain = logIn("Tina Talker");
        int liMe = new SharedPreferenceManager(context()).getUserId();
        post("sendchatmessage", loOwner.get("token").getAsString(), "receiver_id", String.valueOf(liMe), "message", "Welcome aboard");
        // Contact on the activity opens the chat with its owner and its history
        View loDetails = searchAndOpen(loMain, "HR", "Adventure", 0);
        loDetails.findViewById(R.id.txtContactTraveler).performClick();
        settle();
        assertTrue(current(loMain) instanceof ActivityChatRoomFragment);
        View loRoom = current(loMain).getView();
        assertEquals("Chat with Carl Captain", text(loRoom, R.id.txtUserName));
        // The history request names the owner's id as the first entry of its segs.
        assertEquals(String.valueOf(liOwner), lastRequest("getactchathistory").getAsJsonArray("segs").get(0).getAsString());
        assertTrue(texts(rows(loRoom).get(0)).contains("Welcome aboard"));
        // a text goes to the owner and shows in the room
        ((EditText) loRoom.findViewById(R.id.edtSenderMessage)).setText("Is it on Sunday?");
        loRoom.findViewById(R.id.btnSend).performClick();
        settle();
        assertEquals(String.valueOf(liOwner), param(lastRequest("sendchatmessage"), "receiver_id"));
        assertEquals("Is it on Sunday?", last(sandbox().getAsJsonArray("messages")).get("message").getAsString());
        // The sent text is added as a second row and the input field is emptied afterwards.
        assertEquals(2, rows(loRoom).size());
        assertTrue(texts(rows(loRoom).get(1)).contains("Is it on Sunday?"));
        assertEquals("", text(loRoom, R.id.edtSenderMessage));
        // the owner's answer arrives by push while the room is open: the room reloads
        post("sendchatmessage", loOwner.get("token").getAsString(), "receiver_id", String.valueOf(liMe), "message", "Yes, at nine");
        // The push carries the activity_chat type and the sender's id; onMessageReceived is called
        // directly on a service Robolectric built.
        Map<String, String> loData = new HashMap<>();
        loData.put("type", "activity_chat");
        loData.put("sender_id", String.valueOf(liOwner));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(loData, "Carl Captain: Yes, at nine"));
        settle();
        // The open room reloads on that push, so the owner's reply becomes the third row.
        assertEquals(3, rows(loRoom).size());
        assertTrue(texts(rows(loRoom).get(2)).contains("Yes, at nine"));
        // the inbox's Activity tab lists the conversation; its delete button removes it
        loMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        loMain.findViewById(R.id.txtHome).performClick();
        // Home starts a new MainActivity; follow() returns it, and every later lookup uses that
        // instance.
        loMain = follow(loMain, MainActivity.class);
        current(loMain).getView().findViewById(R.id.btnInbox).performClick();
        settle();
        ((ViewGroup) current(loMain).getView().findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        settle();
        View loRow = rows(tab(loMain)).get(0);
        assertEquals("Carl Captain", text(loRow, R.id.txtUserName));
        assertEquals("Yes, at nine", text(loRow, R.id.txtMsgTitle));
        // Delete first asks for confirmation; after OK the server gets a DELETE naming the
        // conversation window's id.
        loRow.findViewById(R.id.delete).performClick();
        Dialog loAsk = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete?", message(loAsk));
        ok(loAsk);
        settle();
        Dialog loDone = ShadowDialog.getLatestDialog();
        assertEquals("Conversation deleted successfully.", message(loDone));
        JsonObject loWindow = last(sandbox().getAsJsonArray("windows"));
        assertEquals("DELETE", lastRequest("deletechatconversation").get("verb").getAsString());
        assertEquals(loWindow.get("id").getAsString(), lastRequest("deletechatconversation").getAsJsonArray("segs").get(0).getAsString());
        // The window is kept in the server's list and only marked as cleared for this user,
        // through cleared_upto.
        assertTrue(loWindow.getAsJsonObject("cleared_upto").has(String.valueOf(liMe)));
        ok(loDone);
        settle();
        assertTrue(rows(tab(loMain)).isEmpty());
        assertEquals(View.VISIBLE, loMain.findViewById(R.id.txtNoRecord).getVisibility());
    }

    @Test
    public void activityChatPicturesAndVideo() throws Exception {
        grantMedia();
        JsonObject loOwner = otherUser("Pia Pictures");
        addActivity(loOwner, "Cooking class", "Food & Drink", "IT");
        MainActivity loMain = logIn("Max Media");
        searchAndOpen(loMain, "IT", "Food & Drink", 0).findViewById(R.id.txtContactTraveler).performClick();
        settle();
        View loRoom = current(loMain).getView();
        // The count before any attachment is the baseline, so the checks count sends made by this
        // test.
        int liSent = requests("sendchatmedia").size();
        // a picture from the gallery goes to S3, then to the owner
        attach(loMain, loRoom, R.id.txtGallery, new Intent().setData(Uri.fromFile(picture("image"))));
        // transfers() is called before settle() so the upload is done before the app's send call
        // is awaited.
        transfers();
        settle();
        assertEquals(liSent + 1, requests("sendchatmedia").size());
        String lsPicture = param(lastRequest("sendchatmedia"), "media");
        // The media URL points into the shoppingair path under s3()'s host and keeps the picture's
        // .png extension.
        assertTrue(lsPicture.startsWith(s3().host() + "/shoppingair/") && lsPicture.endsWith(".png"));
        assertTrue(s3().keys().contains(key(lsPicture)));
        assertEquals(loOwner.getAsJsonObject("data").get("id").getAsString(), param(lastRequest("sendchatmedia"), "receiver_id"));
        assertEquals(View.VISIBLE, rows(loRoom).get(0).findViewById(R.id.imgChatImage).getVisibility());
        // a photo from the camera: sent once, with its S3 address
        GeneralMenuTest.photoTaken(picture("camera"));
        attach(loMain, loRoom, R.id.txtCamera, null);
        transfers();
        settle();
        assertEquals(liSent + 2, requests("sendchatmedia").size());
        String lsPhoto = param(lastRequest("sendchatmedia"), "media");
        assertTrue(lsPhoto.endsWith(".jpg") && s3().keys().contains(key(lsPhoto)));
        // a video is transcoded, then sent from S3
        File loVideo = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "clip" + System.nanoTime() + ".mp4");
        // An external ffmpeg process writes a one-second 160x120 test clip into DCIM; a non-zero
        // exit code fails the test, so ffmpeg must be on the path.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "quiet", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-pix_fmt", "yuv420p", loVideo.getPath()).inheritIO().start().waitFor());
        attach(loMain, loRoom, R.id.txtGallery, new Intent().setData(Uri.fromFile(loVideo)));
        // Picking a video is expected to start a service; the test waits for it before running the
        // transfers.
        waitFor(() -> shadowOf((Application) context()).peekNextStartedService() != null);
        transfers();
        settle();
        assertEquals(liSent + 3, requests("sendchatmedia").size());
        assertTrue(param(lastRequest("sendchatmedia"), "media").endsWith(".mp4"));
        assertTrue(s3().object(key(param(lastRequest("sendchatmedia"), "media"))).length > 0);
        RecyclerView loList = find(loRoom, RecyclerView.class);
        assertEquals(3, loList.getAdapter().getItemCount());
        // The video row is scrolled into view first, because findViewHolderForAdapterPosition
        // finds only rows that are laid out.
        loList.scrollToPosition(2);
        settle();
        assertEquals(View.VISIBLE, loList.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rlVideoMaskView).getVisibility());

        // the room left while a video is re-encoded: it is neither uploaded nor sent
        attach(loMain, loRoom, R.id.txtGallery, new Intent().setData(Uri.fromFile(loVideo)));
        loMain.onBackPressed();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(lo -> lo.getName().startsWith("ffmpeg-")));
        assertNull(shadowOf((Application) context()).peekNextStartedService());
        assertEquals(liSent + 3, requests("sendchatmedia").size());
    }

    // ------------------------------------------------------------------------------- helpers

    /** AsyncTasks run one after another as AsyncTask.execute runs them, counted so that settle() can wait for them. */
    @Before
    public void runTasksInTurn() {
        countTasks();
    }

    /** Lets the app's calls finish and their results show, and lays the screen out. */
    private static void settle() {
        // Idling the looper can start new tasks that raise moPending again, so the wait and a 100
        // ms idle repeat until a pass ends with none pending.
        do {
            waitFor(() -> moPending.get() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (moPending.get() != 0);
    }

    /** Opens the drawer and taps the row; returns the screen it shows. */
    private static View open(MainActivity foMain, int fiRow, Class<?> foExpected) {
        // The drawer is opened first because the rows live in it; the class check is exact, so a
        // subclass of the expected fragment would fail it.
        foMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        foMain.findViewById(fiRow).performClick();
        settle();
        assertEquals(foExpected, current(foMain).getClass());
        return current(foMain).getView();
    }

    /** Searches by country code and category as the user does; returns the result screen. */
    private static View search(MainActivity foMain, String fsCountry, String fsCategory) {
        View loForm = open(foMain, R.id.txtSearch, SearchMyActivityFragment.class);
        choose(loForm, R.id.spnrCountry, Common.getCountryCodeList(context()).indexOf(fsCountry));
        choose(loForm, R.id.spnrCategory, category(fsCategory));
        loForm.findViewById(R.id.btnSearchActivity).performClick();
        settle();
        assertTrue(current(foMain) instanceof SearchMyActivityResultFragment);
        return current(foMain).getView();
    }

    /**
     * The position is the name's index in R.array.category, for example 0 for its first entry; a
     * name not in the array gives -1.
     */
    private static int category(String fsName) {
        return Arrays.asList(context().getResources().getStringArray(R.array.category)).indexOf(fsName);
    }

    /** Searches by country code and category as the user does and opens the result row. */
    private static View searchAndOpen(MainActivity foMain, String fsCountry, String fsCategory, int fiRow) {
        rows(search(foMain, fsCountry, fsCategory)).get(fiRow).findViewById(R.id.rlMainView).performClick();
        settle();
        assertTrue(current(foMain) instanceof ViewSearchActivityDetailsFragment);
        return current(foMain).getView();
    }

    private static JsonObject last(JsonArray foArray) {
        // The last element is read by index, so an empty array throws instead of returning null.
        return foArray.get(foArray.size() - 1).getAsJsonObject();
    }

    /**
     * Sets the five text fields of the create form; an empty string clears a field.
     */
    private static void fill(View foForm, String fsTitle, String fsDescription, String fsPrice, String fsLocation, String fsWebsite) {
        ((EditText) foForm.findViewById(R.id.txtTitle)).setText(fsTitle);
        ((EditText) foForm.findViewById(R.id.txtDescription)).setText(fsDescription);
        ((EditText) foForm.findViewById(R.id.txtPrice)).setText(fsPrice);
        ((EditText) foForm.findViewById(R.id.txtLocation)).setText(fsLocation);
        ((EditText) foForm.findViewById(R.id.txtWebsite)).setText(fsWebsite);
    }

    /** Taps the date field; returns the picker it opens. */
    private static DatePickerDialog datePicker(View foForm, int fiField) {
        // The looper is idled so the click's picker is shown before it is taken as the latest
        // dialog.
        foForm.findViewById(fiField).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the day that many days from today in the field's picker; returns the label it shows. */
    private static String pickDate(View foForm, int fiField, int fiDays) {
        // The day is today plus fiDays through Calendar.add, which rolls over month and year; with
        // 3, three days ahead is set in the picker, OK'd, and the field must show it in LABEL's
        // pattern.
        DatePickerDialog loPicker = datePicker(foForm, fiField);
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DAY_OF_MONTH, fiDays);
        loPicker.getDatePicker().updateDate(lo.get(Calendar.YEAR), lo.get(Calendar.MONTH), lo.get(Calendar.DAY_OF_MONTH));
        ok(loPicker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date(LABEL, fiDays), text(foForm, fiField));
        return date(LABEL, fiDays);
    }

    private static String date(String fsPattern, int fiDays) {
        // Counts from the current time, so the value matches what pickDate set on the same day.
        return date(fsPattern, fiDays, System.currentTimeMillis());
    }

    /** The day that many days after the time, in the pattern. */
    private static String date(String fsPattern, int fiDays, long flFrom) {
        Calendar lo = Calendar.getInstance();
        lo.setTimeInMillis(flFrom);
        lo.add(Calendar.DAY_OF_MONTH, fiDays);
        // Locale.US keeps month abbreviations in English whatever the default locale is, so labels
        // compare with the app's text.
        return new SimpleDateFormat(fsPattern, Locale.US).format(lo.getTime());
    }

    private static S3 s3() {
        return moBackend.s3();
    }

    private static String key(String fsUrl) {
        // The key is the URL's last path segment, for example ".../shoppingair/abc.png" gives
        // "abc.png".
        return fsUrl.substring(fsUrl.lastIndexOf('/') + 1);
    }

    /** The user allowed the camera and the storage. */
    private static void grantMedia() {
        // The grant is made on the application's shadow, so any later permission check passes
        // without a prompt.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Pictures directory is created so the app has a place to write camera output.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    /** A picture as a camera or a gallery holds it: a real PNG file on the device. */
    private static File picture(String fsName) throws Exception {
        // The nanoTime suffix gives each call a new file name, so repeated uploads of the same
        // kind make distinct files.
        File loFile = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), fsName + System.nanoTime() + ".png");
        loFile.getParentFile().mkdirs();
        BufferedImage loImage = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets a colour computed from its coordinates, so the PNG written is not a
        // single flat colour.
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) loImage.setRGB(x, y, x * 0x280 + y);
        ImageIO.write(loImage, "png", loFile);
        return loFile;
    }

    /** Answers the request the app started last (a gallery or the camera) with the result. */
    private static void answer(MainActivity foMain, Intent foResult) {
        // getNextStartedActivityForResult removes the pending request, and receiveResult hands
        // RESULT_OK with the result, which may be null, to the activity that asked.
        Intent loAsked = shadowOf(foMain).getNextStartedActivityForResult().intent;
        shadowOf(foMain).receiveResult(loAsked, Activity.RESULT_OK, foResult);
    }

    /**
     * Taps the form's picture button, picks a gallery picture, lets it be prepared (Next), gives the
     * caption and posts it to S3; returns its URL.
     */
    private static String upload(MainActivity foMain, View foForm, int fiButton, String fsCaption) throws Exception {
        // The storage keys are snapshotted first, so the single new key can be found by difference
        // afterwards.
        List<String> loKeys = s3().keys();
        foForm.findViewById(fiButton).performClick();
        // Item 1 is the second entry of the chooser the picture button opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(foMain, new Intent().setData(Uri.fromFile(picture("photo"))));
        assertEquals(View.VISIBLE, foForm.findViewById(R.id.rlCompressImage).getVisibility());
        assertEquals(fsCaption == null ? View.GONE : View.VISIBLE, foForm.findViewById(R.id.edtImageText).getVisibility());
        // The first tap on btnPostCompress prepares the picture; after two seconds of looper time
        // its label must read Post, and a second tap uploads.
        foForm.findViewById(R.id.btnPostCompress).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("Post", text(foForm, R.id.btnPostCompress));
        if (fsCaption != null) ((EditText) foForm.findViewById(R.id.edtImageText)).setText(fsCaption);
        foForm.findViewById(R.id.btnPostCompress).performClick();
        transfers();
        assertEquals(View.GONE, foForm.findViewById(R.id.rlCompressImage).getVisibility());
        List<String> loNew = s3().keys();
        loNew.removeAll(loKeys);
        assertEquals(1, loNew.size());
        assertTrue(s3().object(loNew.get(0)).length > 0);
        // The URL is rebuilt from s3()'s host, the bucket and the new key, which is the form key()
        // later strips back.
        return s3().host() + "/" + S3.BUCKET + "/" + loNew.get(0);
    }

    /** Taps the room's attach button, then the sheet's item, and answers the request it starts. */
    private static void attach(MainActivity foMain, View foRoom, int fiItem, Intent foResult) {
        // The attach sheet is taken as the latest dialog, and its item starts the request that
        // answer() then replies to.
        foRoom.findViewById(R.id.imgbtnAttache).performClick();
        ShadowDialog.getLatestDialog().findViewById(fiItem).performClick();
        answer(foMain, foResult);
    }

    /**
     * Requests come back in recorded order, filtered by method name, so the last element is the
     * newest call.
     */
    private static List<JsonObject> requests(String fsMethod) {
        List<JsonObject> lo = new ArrayList<>();
        for (JsonElement loCall : sandbox().getAsJsonArray("requests"))
            if (loCall.getAsJsonObject().get("method").getAsString().equals(fsMethod)) lo.add(loCall.getAsJsonObject());
        return lo;
    }

    /** The view of the tab shown inside the screen (content_frames). */
    private static View tab(MainActivity foMain) {
        // content_frames holds the fragment nested inside the current screen, such as the selected
        // favourites or inbox tab.
        return foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames).getView();
    }

    private static void choose(View foView, int fiSpinner, int fiPosition) {
        ((Spinner) foView.findViewById(fiSpinner)).setSelection(fiPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a RecyclerView under the view shows. */
    private static List<View> rows(View foView) {
        // Only rows laid out as children are returned, not every adapter item; with no
        // RecyclerView under the view the list is empty.
        RecyclerView loList = find(foView, RecyclerView.class);
        List<View> loRows = new ArrayList<>();
        if (loList == null) return loRows;
        for (int i = 0; i < loList.getChildCount(); i++) loRows.add(loList.getChildAt(i));
        return loRows;
    }

    private static <T> T find(View foView, Class<T> foType) {
        // A depth-first search that checks the view itself first and returns the first match, or
        // null when none is found.
        if (foType.isInstance(foView)) return foType.cast(foView);
        if (foView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) foView).getChildCount(); i++) {
                T lo = find(((ViewGroup) foView).getChildAt(i), foType);
                if (lo != null) return lo;
            }
        return null;
    }

    private static List<String> titles(View foView) {
        List<String> loTitles = new ArrayList<>();
        // Titles are read from txtActivityTitle in on-screen row order.
        for (View lo : rows(foView)) loTitles.add(text(lo, R.id.txtActivityTitle));
        return loTitles;
    }

    private static String text(View foView, int fiId) {
        return ((TextView) foView.findViewById(fiId)).getText().toString();
    }

    private static String message(Dialog foDialog) {
        // The message is looked up from the window's decor view by android.R.id.message.
        return text(foDialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Taps the dialog's positive button. */
    private static void ok(Dialog foDialog) {
        // button1 is the positive button; idling lets the work its click posts run before the
        // caller goes on.
        foDialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action, waits for the next dialog and returns its message. */
    private static String dialogAfter(Runnable foAction) {
        // The check compares identity with the dialog that was latest before the action and also
        // requires it to be showing, so a dialog opened earlier is not mistaken for the new one.
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foAction.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore && ShadowDialog.getLatestDialog().isShowing());
        Dialog loDialog = ShadowDialog.getLatestDialog();
        String lsMessage = ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is dismissed so it does not stay over the screen for the steps that follow.
        loDialog.dismiss();
        return lsMessage;
    }

    private static JsonObject lastRequest(String fsMethod) {
        List<JsonObject> lo = requests(fsMethod);
        // Returns null when no such request exists yet, which createActivityChecks relies on.
        return lo.isEmpty() ? null : lo.get(lo.size() - 1);
    }

    /** The activities the signed-in user holds as favourites, at the server. */
    private static List<Integer> favourites() {
        List<Integer> lo = new ArrayList<>();
        // Keeps the item ids of favourite pairs whose user is the logged-in account, in the
        // server's order.
        for (JsonElement loPair : sandbox().getAsJsonArray("activityFavourites"))
            if (loPair.getAsJsonObject().get("user_id").getAsInt() == new SharedPreferenceManager(context()).getUserId())
                lo.add(loPair.getAsJsonObject().get("item_id").getAsInt());
        return lo;
    }

    private static String param(JsonObject foRequest, String fsName) {
        // Reads a named request parameter as a string.
        return foRequest.getAsJsonObject("params").get(fsName).getAsString();
    }

    private static JsonObject activity(int fiId) {
        for (JsonElement lo : sandbox().getAsJsonArray("activities"))
            if (lo.getAsJsonObject().get("id").getAsInt() == fiId) return lo.getAsJsonObject();
        return null;
    }

    /** Registers and signs in another user through the stand-in's API; returns the login answer (token, data.id). */
    private static JsonObject otherUser(String fsName) throws Exception {
        String lsEmail = fsName.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(fsName, lsEmail, "secret1");
        return new JsonParser().parse(post("login", null, "email", lsEmail, "password", "secret1")).getAsJsonObject();
    }

    /** Adds an activity as the other user's app does; returns its id. */
    private static int addActivity(JsonObject foUser, String fsTitle, String fsCategory, String fsCountry) throws Exception {
        // Every seeded activity has the same price, dates, location and contact number; its
        // description is the title followed by " for all".
        String lsAnswer = post("addactivity", foUser.get("token").getAsString(), "title", fsTitle, "description", fsTitle + " for all",
                "price", "25", "start_date", "2030-05-01", "end_date", "2030-05-31", "category", fsCategory, "location", "Old town",
                "website", "-", "contact_number", "5550100", "country_id", fsCountry);
        // The id is read from data.id in the server's answer, the value favourites() and
        // activity() later match on.
        return new JsonParser().parse(lsAnswer).getAsJsonObject().getAsJsonObject("data").get("id").getAsInt();
    }
}
