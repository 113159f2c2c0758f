/*
 * Robolectric tests that drive the traveller search screens end to end, from seeding data through
 * the backend API to asserting on views and on the calls the backend logs. Each test first seeds
 * data over HTTP with the `traveller`, `profile`, `storied` and `post` helpers. It then enters the
 * app as a guest or a logged-in user and walks home → country spinners → date calendar → results
 * through the shared `search` helper. Assertions cover both the rendered views and the backend's
 * own records: the request log read by `last` and `requested`, and the per-user lists read by
 * `mine` and `stored`. `day` and `date` turn offsets from today into the same `yyyy-MM-dd` strings
 * used when seeding profiles and when checking request parameters.
 */
package com.lormeRel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.ManageOfferCardFragment;
import com.lormeRel.app.fragments.ProfileFavoritesFragment;
import com.lormeRel.app.fragments.RecentViewFragment;
import com.lormeRel.app.fragments.SearchFlightFragment;
import com.lormeRel.app.fragments.SearchFlightResultDetailsFragment;
import com.lormeRel.app.fragments.SearchFlightResultFragment;
import com.lormeRel.app.fragments.SelectDateFragment;
import com.lormeRel.app.fragments.TravelerProfileContFragment;
import com.lormeRel.app.fragments.TravelerProfileFragment;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.savvi.rangedatepicker.CalendarPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding travellers, their profiles, favourites, recent views, offers and stories. */
@RunWith(RobolectricTestRunner.class)
public class SearchTravellersTest extends AppTestBase {

    /** A logged-in search lists only the matching travellers; banner, "View all" (page 2), filter. */
    @Test
    public void loggedInSearchFiltersAndViewsAll() throws Exception {
        // Eleven IS→PE profiles overlap the searched days 5–10: ten from days 3–20 plus the
        // branded "Wool trip" from days 4–8. "Other destination" fails on the country and "Later
        // trip" (days 40–50) fails on the dates.
        String lsTom = traveller("Tom Iceland");
        for (int i = 1; i <= 10; i++) profile(lsTom, "IS", "PE", 3, 20, "about_me", "Trip " + i);
        profile(lsTom, "IS", "PE", 4, 8, "about_me", "Wool trip", "must_buy_brands", "Lopapeysa", "commodities", "Wool");
        profile(lsTom, "IS", "CL", 3, 20, "about_me", "Other destination");
        profile(lsTom, "IS", "PE", 40, 50, "about_me", "Later trip");
        MainActivity loMain = logIn("Bea Iceland");
        Fragment loResult = search(loMain, "Iceland", "Peru", 5, 10);

        assertTrue(loResult instanceof SearchFlightResultDetailsFragment);
        JsonObject loParams = last("searchlogintraveller").getAsJsonObject("params");
        assertEquals("IS", loParams.get("from_city").getAsString());
        assertEquals("PE", loParams.get("to_city").getAsString());
        assertEquals(day(5), loParams.get("from_date").getAsString());
        assertEquals(day(10), loParams.get("to_date").getAsString());
        assertEquals(4, ((ViewPager) loResult.getView().findViewById(R.id.vp_slider)).getAdapter().getCount());
        RecyclerView loList = loResult.getView().findViewById(R.id.rlvTravelerDetails);
        // Only ten of the eleven matches are listed here; "Wool trip", created after the ten, is
        // left for page two, as the "View all" step below confirms.
        assertEquals(10, loList.getAdapter().getItemCount());
        List<String> loTexts = texts(loResult.getView());
        assertTrue(loTexts.toString(), loTexts.contains("Trip 1") && loTexts.contains("Tom Iceland"));
        assertFalse(loTexts.contains("Other destination") || loTexts.contains("Later trip"));

        // scrolled to its end, the row offers "View all": the next page
        View loViewAll = loResult.getView().findViewById(R.id.btnViewAllSearchTraveler);
        // "View all" stays hidden until the horizontal row has been scrolled to its end.
        assertFalse(loViewAll.isShown());
        // A horizontal offset far larger than the row forces the scroll to its last card.
        loList.scrollBy(100000, 0);
        waitFor(loViewAll::isShown);
        loViewAll.performClick();
        waitFor(() -> current(loMain) instanceof SearchFlightResultFragment
                && ((RecyclerView) current(loMain).getView().findViewById(R.id.rlvSearchResult)).getAdapter() != null);
        // "View all" requests the next page through the open searchtraveller call, so the logged
        // page number is 2.
        assertEquals(2, last("searchtraveller").get("page").getAsInt());
        assertTrue(texts(current(loMain).getView()).contains("Wool trip"));
        assertFalse(texts(current(loMain).getView()).contains("Trip 1"));

        // back on the results, the filter sheet narrows them by brand
        loMain.onBackPressed();
        waitFor(() -> current(loMain) instanceof SearchFlightResultDetailsFragment && current(loMain).getView() != null);
        loResult = current(loMain);
        loResult.getView().findViewById(R.id.rlFilter).performClick();
        Dialog loSheet = ShadowDialog.getLatestDialog();
        ((EditText) loSheet.findViewById(R.id.edtNameOfBrand)).setText("lopapeysa");
        loSheet.findViewById(R.id.btnApplyFilter).performClick();
        RecyclerView loFiltered = loResult.getView().findViewById(R.id.rlvTravelerDetails);
        // Only the "Wool trip" profile carries Lopapeysa as a must-buy brand, so the filtered list
        // shrinks to one row.
        waitFor(() -> loFiltered.getAdapter().getItemCount() == 1);
        assertEquals(",lopapeysa", last("searchtraveller").getAsJsonObject("params").get("tag").getAsString());
        assertTrue(texts(loFiltered).contains("Wool trip"));
    }

    /** Search branches: the country checks, the dates that start as today, and a search without a match. */
    @Test
    public void countryChecksDefaultDatesAndNoMatch() throws Exception {
        MainActivity loMain = guest();
        // A null country leaves the From spinner at position 0, so the app stays on the country
        // screen and shows the "select Country" dialog.
        assertTrue(search(loMain, null, "Peru", -1, -1) instanceof SearchFlightFragment);
        assertEquals("Please select Country", message());
        loMain.onBackPressed();
        // The same country on both sides fails the second check, again without reaching the date
        // screen.
        assertTrue(search(loMain, "Peru", "Peru", -1, -1) instanceof SearchFlightFragment);
        assertEquals("Home and Destination Country should be different", message());
        loMain.onBackPressed();
        // no date picked: the range is today; nobody travels Tonga → Malta
        assertTrue(search(loMain, "Tonga", "Malta", -1, -1) instanceof SelectDateFragment);
        assertEquals("No traveller found for the selected countries and dates.", message());
        JsonObject loParams = last("searchtraveller").getAsJsonObject("params");
        assertEquals(day(0), loParams.get("from_date").getAsString());
        assertEquals(day(0), loParams.get("to_date").getAsString());
        // left before the answer comes: the countries show and nothing else happens
        ShadowDialog.getLatestDialog().dismiss();
        current(loMain).getView().findViewById(R.id.btnSearch).performClick();
        loMain.onBackPressed();
        // A wall-clock deadline 500 ms ahead gives the pending answer time to come back before the
        // assertion.
        long llAnswered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > llAnswered);
        assertTrue(current(loMain) instanceof SearchFlightFragment);
    }

    /** A guest searches through the open call; acting on a result asks to sign in first. */
    @Test
    public void guestSearchesOpenlyAndMustSignInToAct() throws Exception {
        // a profile may have no banner picture
        profile(traveller("Tom Guest"), "FJ", "NZ", 0, 9, "about_me", "Suva to Auckland", "banner_images", "");
        // A bare `profile` call with "banner_images" set to "" sends that pair after the default
        // banner pair, so the request carries the key twice.
        MainActivity loMain = guest();
        Fragment loResult = search(loMain, "Fiji", "New Zealand", 0, 3);
        assertTrue(texts(loResult.getView()).contains("Suva to Auckland"));
        JsonObject loCall = last("searchtraveller");
        // A guest call is logged with a JSON null user_id.
        assertTrue(loCall.get("user_id").isJsonNull());
        assertEquals("FJ", loCall.getAsJsonObject("params").get("from_city").getAsString());
        // Filtering as a guest shows only the sign-in prompt; the negative button closes it so the
        // heart and card can be tried next.
        loResult.getView().findViewById(R.id.rlFilter).performClick();
        assertEquals(context().getString(R.string.login_first), text(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        View loCard = ((RecyclerView) loResult.getView().findViewById(R.id.rlvTravelerDetails)).getChildAt(0);
        // Neither the heart nor the card tap may reach the backend. `requested` checks that no
        // addtofavorite call came from this app user, with a null caller counted as 0.
        loCard.findViewById(R.id.imgLove_unLove).performClick();
        loCard.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context().getString(R.string.login_first), text(ShadowDialog.getLatestDialog()));
        assertFalse(requested("addtofavorite"));
    }

    /** A result opens the traveller's profile through profiledetails; Continue shows the rest. */
    @Test
    public void resultOpensProfileAndItsContinuation() throws Exception {
        String lsTom = traveller("Tom Norway");
        // `storied` gives Tom a Norway→Argentina profile for days 2–9 with two picture stories and
        // one video story.
        int liProfile = storied(lsTom, "NO", "AR");
        MainActivity loMain = logIn("Bea Norway");
        // `openProfile` searches days 0–5, which overlaps the profile's days 2–9.
        Fragment loProfile = openProfile(loMain, "Norway", "Argentina");

        // profiledetails is called with the profile id among its path segments.
        assertTrue(last("profiledetails").get("segs").toString().contains(String.valueOf(liProfile)));
        List<String> loTexts = texts(loProfile.getView());
        assertTrue(loTexts.toString(), loTexts.containsAll(List.of("Tom Norway", "Norway", "Argentina", "English",
                "Fjords and food", "Buenos Aires", Common.getDateTimeStringServer(day(2)) + " to " + Common.getDateTimeStringServer(day(9)))));
        // The three stories are split by type: the jpg and png go to the picture slider (2 pages)
        // and the mp4 to the video slider (1 page).
        assertEquals(2, ((ViewPager) loProfile.getView().findViewById(R.id.vp_traveler_story_slider)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) loProfile.getView().findViewById(R.id.vp_traveler_story_video_slider)).getAdapter().getCount());
        assertFalse(loProfile.getView().findViewById(R.id.rlTravelerVideoMaskView).isShown());
        // Opening the profile once raises its stored views_count to 1.
        assertEquals(1, stored(liProfile).get("views_count").getAsInt());

        loProfile.getView().findViewById(R.id.btnContinue).performClick();
        waitFor(() -> current(loMain) instanceof TravelerProfileContFragment);
        View loCont = current(loMain).getView();
        // The seeded tags "Street Food, Wool" are expected on screen as "street-food" and "wool".
        assertTrue(texts(loCont).toString(), texts(loCont).containsAll(List.of("Lopapeysa", "Day 1 Oslo", "street-food", "wool", "Hand delivery")));
        // The seeded flags are expected as text and an icon: original_receipt "1" shows "Yes",
        // full_refund "0" shows "No", and magicbox "1" shows the magic box image.
        assertEquals("Yes", ((TextView) loCont.findViewById(R.id.txtProfileOriginReceipt)).getText().toString());
        assertTrue(loCont.findViewById(R.id.imgMagicBox).isShown());
        assertEquals("No", ((TextView) loCont.findViewById(R.id.txtProfileRefund)).getText().toString());
    }

    /** The profile's stories open in the image viewer (pages with captions) and the video player. */
    @Test
    public void storiesOpenInTheirViewers() throws Exception {
        storied(traveller("Tom Story"), "GR", "EG");
        MainActivity loMain = logIn("Bea Story");
        View loProfile = openProfile(loMain, "Greece", "Egypt").getView();

        ViewPager loImages = loProfile.findViewById(R.id.vp_traveler_story_slider);
        // The slider's pages are created after the adapter is set, so the test waits until a page
        // view exists before clicking it.
        waitFor(() -> loImages.findViewById(R.id.im_slider) != null);
        loImages.findViewById(R.id.im_slider).performClick();
        TravelerStoryImageActivity loViewer = follow(loMain, TravelerStoryImageActivity.class);
        ViewPager loPages = loViewer.findViewById(R.id.vp_slider);
        // The image viewer gets only the two picture stories, not the video, so it has two pages.
        assertEquals(2, loPages.getAdapter().getCount());
        assertTrue(texts(loPages).contains("Harbour"));
        // Page index 1 is the png story, whose caption is "Temple", because the mp4 is not among
        // the image pages.
        loPages.setCurrentItem(1);
        waitFor(() -> texts(loPages).contains("Temple"));
        assertEquals("Preview", ((TextView) loViewer.findViewById(R.id.toolbar_title)).getText().toString());

        ViewPager loVideos = loProfile.findViewById(R.id.vp_traveler_story_video_slider);
        waitFor(() -> loVideos.findViewById(R.id.imgMask) != null);
        loVideos.findViewById(R.id.imgMask).performClick();
        TravelerStoryVideoActivity loPlayer = follow(loMain, TravelerStoryVideoActivity.class);
        SimpleExoPlayer loExo = ((SimpleExoPlayerView) loPlayer.findViewById(R.id.player_view)).getPlayer();
        // The player is expected to be playing the stories[1] video URL from `storied`.
        assertEquals("https://media.example/stories/walk.mp4", loExo.getMediaSource().getUri().toString());
        assertTrue(loExo.getPlayWhenReady());
    }

    /** The heart in the results marks and unmarks; Favourites → Profiles lists them page by page, its heart removes one. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void favouritesFromResultsListedAndRemoved() throws Exception {
        String lsTom = traveller("Tom Denmark");
        // Three DK→MX profiles (days 1–9, 2–9 and 3–9) match the search for days 0–5. The nine
        // DK→NO profiles exist only to be marked as favourites later.
        int liFirst = profile(lsTom, "DK", "MX", 1, 9, "about_me", "First trip");
        profile(lsTom, "DK", "MX", 2, 9, "about_me", "Second trip");
        profile(lsTom, "DK", "MX", 3, 9, "about_me", "Third trip");
        int[] laOthers = new int[9];
        for (int i = 0; i < 9; i++) laOthers[i] = profile(lsTom, "DK", "NO", 1, 9, "about_me", "Other trip " + i);
        MainActivity loMain = logIn("Bea Denmark");
        RecyclerView loList = search(loMain, "Denmark", "Mexico", 0, 5).getView().findViewById(R.id.rlvTravelerDetails);
        // Marking row 0 sends the profile id of "First trip" as traveller_id, and that card's like
        // count becomes "(1)".
        heart(loList, 0);
        waitFor(() -> favourites() == 1);
        assertEquals(String.valueOf(liFirst), last("addtofavorite").getAsJsonObject("params").get("traveller_id").getAsString());
        assertEquals("(1)", ((TextView) loList.getChildAt(0).findViewById(R.id.txtTravelerLikes)).getText().toString());
        // A second tap on the same heart unmarks it: the call carries is_favorite "0" and the
        // count drops to 0.
        heart(loList, 0);
        waitFor(() -> favourites() == 0);
        assertEquals("0", last("addtofavorite").getAsJsonObject("params").get("is_favorite").getAsString());
        heart(loList, 0);
        heart(loList, 1);
        // After rows 0 and 1 are marked again, the row is scrolled to its end and its last card is
        // marked, making three favourites.
        loList.scrollBy(100000, 0);
        waitFor(() -> loList.getChildAt(loList.getChildCount() - 1).findViewById(R.id.imgLove_unLove) != null);
        loList.getChildAt(loList.getChildCount() - 1).findViewById(R.id.imgLove_unLove).performClick();
        waitFor(() -> favourites() == 3);
        // A 500 ms pause lets any answers still in flight land before the extra favourites are
        // posted.
        long llAnswered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > llAnswered);

        // nine more marked after these put the first two of them on the list's second page
        String lsBea = new SharedPreferenceManager(context()).getToken();
        // The nine NO profiles are marked directly through the API with Bea's token, bringing the
        // total to twelve.
        for (int liOther : laOthers) post("addtofavorite", lsBea, "traveller_id", "" + liOther, "is_favorite", "1");

        // drawer → Buyers → Favourites: the Profiles tab; scrolled down, the next page is appended
        loMain.findViewById(R.id.txtFavorite).performClick();
        waitFor(() -> favouriteList(loMain) != null && favouriteList(loMain).getAdapter() != null);
        RecyclerView loFavourites = favouriteList(loMain);
        // The first page of the Favourites → Profiles list holds ten of the twelve rows.
        assertEquals(10, loFavourites.getAdapter().getItemCount());
        assertTrue(texts(loFavourites).containsAll(List.of("Tom Denmark", "Denmark", "Norway")));
        // scrolled down while offline: nothing loads; online again, the next scroll down loads the next page
        android.net.ConnectivityManager loConnectivity = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo loOnline = loConnectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline, so scrolling to the end
        // loads nothing.
        shadowOf(loConnectivity).setActiveNetworkInfo(null);
        loFavourites.scrollBy(0, 100000);
        settle();
        assertEquals(10, loFavourites.getAdapter().getItemCount());
        shadowOf(loConnectivity).setActiveNetworkInfo(loOnline);
        // no answer from the server: nothing loads; answered again, the next scroll down loads the page
        System.setProperty("lormerel.host", "http://127.0.0.1:1");
        // Scrolling up a little and then down again reaches the end of the list anew, which
        // triggers the next-page load again.
        loFavourites.scrollBy(0, -200);
        loFavourites.scrollBy(0, 100000);
        waitFor(() -> !MainActivity.rlProgress.isShown());
        System.setProperty("lormerel.host", moBackend.host());
        assertEquals(10, loFavourites.getAdapter().getItemCount());
        loFavourites.scrollBy(0, -200);
        loFavourites.scrollBy(0, 100000);
        // The appended page brings the list to twelve rows. The later assertions imply a
        // newest-marked-first order: page one holds the nine NO profiles and "Third trip", and
        // page two holds "Second trip" at row 10 and "First trip" (Mexico) at row 11.
        waitFor(() -> loFavourites.getAdapter().getItemCount() == 12 && loFavourites.findViewHolderForAdapterPosition(11) != null);
        assertTrue(texts(loFavourites.findViewHolderForAdapterPosition(11).itemView).contains("Mexico"));
        // the last row's heart removes that row, and the row above it opens its own profile
        loFavourites.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.imgLove).performClick();
        waitFor(() -> favourites() == 11 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Traveller removed from your favourites.", message());
        assertEquals(11, loFavourites.getAdapter().getItemCount());
        // Letting the removal animation finish before tapping keeps row 10 at a stable position.
        settle();
        loFavourites.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.rlMainView).performClick();
        waitFor(() -> current(loMain) instanceof TravelerProfileFragment);
        assertTrue(texts(current(loMain).getView()).contains("Second trip"));
    }

    /** Home → Recently Viewed lists the profiles looked at; a swipe deletes one. */
    @Test
    public void recentViewsListedAndDeleted() throws Exception {
        String lsTom = traveller("Tom Sweden");
        // Both profiles are viewed through direct profiledetails GETs, "Looked at first" before
        // "Looked at last", which records them as recent views without using the UI.
        int liOld = profile(lsTom, "SE", "BR", 1, 9, "about_me", "Looked at first");
        int liNew = profile(lsTom, "SE", "BR", 2, 9, "about_me", "Looked at last");
        MainActivity loMain = logIn("Bea Sweden");
        String lsBea = new SharedPreferenceManager(context()).getToken();
        get("profiledetails/" + liOld, lsBea);
        get("profiledetails/" + liNew, lsBea);
        current(loMain).getView().findViewById(R.id.btnRecentView).performClick();
        waitFor(() -> current(loMain) instanceof RecentViewFragment
                && ((RecyclerView) current(loMain).getView().findViewById(R.id.rlvRecentView)).getChildCount() == 2);
        RecyclerView loList = current(loMain).getView().findViewById(R.id.rlvRecentView);
        assertTrue(texts(loList).containsAll(List.of("Tom Sweden", "Sweden", "Brazil")));

        // Row 0 is the newer view: the deleteview call asserted below carries `liNew`, so the list
        // puts the most recent view first.
        loList.getChildAt(0).findViewById(R.id.delete).performClick();
        // Delete first asks for confirmation; only the positive button sends the call.
        assertEquals("Are you sure you want to delete?", text(ShadowDialog.getLatestDialog()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> requested("deleteview") && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("deleteview/" + liNew, "deleteview/" + last("deleteview").getAsJsonArray("segs").get(0).getAsString());
        assertEquals("Removed from recent views.", message());
        assertEquals(1, loList.getAdapter().getItemCount());
        // Only one of Bea's recent views is left on the backend after the delete.
        assertEquals(1, mine("recentViews"));
        waitFor(() -> loList.getChildCount() == 1);
        // The remaining row is the older view, and tapping it opens that profile.
        loList.getChildAt(0).findViewById(R.id.rlItems).performClick();
        waitFor(() -> current(loMain) instanceof TravelerProfileFragment);
        assertTrue(texts(current(loMain).getView()).contains("Looked at first"));
    }

    /** "Offer" on a result lists that traveller's offer cards, read only, page by page. */
    @Test
    public void offerShowsTheTravellersOfferCards() throws Exception {
        String lsTom = traveller("Tom Offer");
        int liProfile = profile(lsTom, "PT", "CV", 0, 9, "about_me", "Lisbon to Praia");
        // Ten "Older offer" cards are created first, then "Pastel box", then a request card that
        // must not appear. The currency values are sent percent-encoded.
        for (int i = 1; i <= 10; i++) post("createcard", lsTom, "type", "offer", "title", "Older offer " + i, "price", "1", "currency", "%24",
                "image", "https://media.example/cards/offer.jpg");
        post("createcard", lsTom, "type", "offer", "title", "Pastel box", "description", "Six pastries", "requirements",
                "Pick up", "price", "12", "currency", "%E2%82%AC", "image", "https://media.example/cards/pastel.jpg");
        post("createcard", lsTom, "type", "request", "title", "Not an offer", "price", "5", "currency", "%24");
        MainActivity loMain = guest();
        Fragment loResult = search(loMain, "Portugal", "Cape Verde", 0, 2);
        ((RecyclerView) loResult.getView().findViewById(R.id.rlvTravelerDetails)).getChildAt(0)
                .findViewById(R.id.txtTravelerOffer).performClick();
        waitFor(() -> current(loMain) instanceof ManageOfferCardFragment
                && ((RecyclerView) current(loMain).getView().findViewById(R.id.rcvManageRequestCard)).getChildCount() > 0);
        RecyclerView loCards = current(loMain).getView().findViewById(R.id.rcvManageRequestCard);
        // The first page holds ten of the eleven offers, with the newest ("Pastel box") at the
        // top.
        assertEquals(10, loCards.getAdapter().getItemCount());
        assertEquals("usercards", last("usercards").get("method").getAsString());
        // usercards is addressed by the profile id and the card type "offer", not by the
        // traveller's token.
        assertEquals("[\"" + liProfile + "\",\"offer\"]", last("usercards").get("segs").toString());
        View loCard = loCards.getChildAt(0);
        assertTrue(texts(loCard).containsAll(List.of("Pastel box", "Six pastries", "€ 12")));
        assertFalse(texts(loCard).contains("Not an offer"));
        // read only: a tap opens no editor, delete sends nothing
        loCard.findViewById(R.id.llView).performClick();
        loCard.findViewById(R.id.delete).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> true);
        assertTrue(current(loMain) instanceof ManageOfferCardFragment);
        assertFalse(requested("deletecard"));

        // scrolled down, the traveller's next page is appended
        loCards.scrollBy(0, 100000);
        // The second page adds one row, the oldest card "Older offer 1", at position 10.
        waitFor(() -> loCards.getAdapter().getItemCount() == 11 && loCards.findViewHolderForAdapterPosition(10) != null);
        assertEquals(2, last("usercards").get("page").getAsInt());
        assertEquals("[\"" + liProfile + "\",\"offer\"]", last("usercards").get("segs").toString());
        assertTrue(texts(loCards.findViewHolderForAdapterPosition(10).itemView).contains("Older offer 1"));
    }

    // ------------------------------------------------------------------------------- helpers

    /** Registers and logs in a traveller through the stand-in's API; returns the token. */
    private static String traveller(String fsName) throws Exception {
        // The email's local part is the name in lower case with its spaces turned into dots.
        String lsEmail = fsName.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(fsName, lsEmail, "secret1");
        // The token is read from the login response's "token" field.
        return new JsonParser().parse(post("login", null, "email", lsEmail, "password", "secret1"))
                .getAsJsonObject().get("token").getAsString();
    }

    /** Creates a traveller profile through the stand-in's API, dates as days from today; returns its id. */
    private static int profile(String fsToken, String fsHome, String fsDestination, int fiStart, int fiEnd,
                               String... foMore) throws Exception {
        // The twelve base slots are six key/value pairs. `foMore` is appended after them as
        // further alternating keys and values, so it should have an even length; for example,
        // "about_me", "Trip 1" makes fourteen values.
        String[] laValues = new String[12 + foMore.length];
        String[] laBase = {"home", fsHome, "destination", fsDestination, "start_date", day(fiStart), "end_date", day(fiEnd),
                "preferred_language", "English", "banner_images", "https://media.example/banner/" + fsHome + ".jpg"};
        System.arraycopy(laBase, 0, laValues, 0, 12);
        System.arraycopy(foMore, 0, laValues, 12, foMore.length);
        // The new profile's id is read from data.id in the response.
        return new JsonParser().parse(post("createtravellerprofile", fsToken, laValues)).getAsJsonObject()
                .getAsJsonObject("data").get("id").getAsInt();
    }

    /** A full profile with two picture stories and a video story. */
    private static int storied(String fsToken, String fsHome, String fsDestination) throws Exception {
        // The profile runs from day 2 to day 9 and fills every field that the profile and
        // continuation screens check.
        int liId = profile(fsToken, fsHome, fsDestination, 2, 9, "about_me", "Fjords and food", "must_go_places", "Buenos Aires",
                "must_buy_brands", "Lopapeysa", "itinerary", "Day 1 Oslo", "tags", "Street Food, Wool", "original_receipt", "1",
                "magicbox", "1", "full_refund", "0", "delivery_method", "Hand delivery");
        // Story 0 is a jpg, story 1 is an mp4 with its own thumbnail, and story 2 is a png;
        // captions and thumbnails are indexed the same way.
        post("uploadstories", fsToken, "profile_id", String.valueOf(liId),
                "stories[0]", "https://media.example/stories/harbour.jpg", "caption[0]", "Harbour", "thumb[0]", "",
                "stories[1]", "https://media.example/stories/walk.mp4", "caption[1]", "Walk", "thumb[1]", "https://media.example/stories/walk.png",
                "stories[2]", "https://media.example/stories/temple.png", "caption[2]", "Temple", "thumb[2]", "");
        return liId;
    }

    /** Searches the route from day 0 to 5 and taps the first result's card. */
    private static Fragment openProfile(MainActivity foMain, String fsFrom, String fsTo) {
        Fragment loResult = search(foMain, fsFrom, fsTo, 0, 5);
        ((RecyclerView) loResult.getView().findViewById(R.id.rlvTravelerDetails)).getChildAt(0).performClick();
        // The wait ends only once the story slider has an adapter, so callers can read it straight
        // away.
        waitFor(() -> current(foMain) instanceof TravelerProfileFragment
                && ((ViewPager) current(foMain).getView().findViewById(R.id.vp_traveler_story_slider)).getAdapter() != null);
        return current(foMain);
    }

    private static void heart(RecyclerView foList, int fiRow) {
        // `fiRow` is a child index among the laid-out views, not an adapter position.
        foList.getChildAt(fiRow).findViewById(R.id.imgLove_unLove).performClick();
        waitFor(() -> true);
    }

    /** The app user's favourite travellers in the sandbox. */
    private static int favourites() {
        return mine("favourites");
    }

    /** Entries of a sandbox list that belong to the app user (user_id). */
    private static int mine(String fsList) {
        // Only entries whose user_id equals the id kept in shared preferences are counted.
        int liUser = new SharedPreferenceManager(context()).getUserId();
        int liCount = 0;
        for (JsonElement lo : sandbox().getAsJsonArray(fsList)) {
            if (lo.getAsJsonObject().get("user_id").getAsInt() == liUser) liCount++;
        }
        return liCount;
    }

    /** A profile as the sandbox holds it. */
    private static JsonObject stored(int fiProfile) {
        // A linear search over the backend's profiles; an unknown id fails the test.
        for (JsonElement lo : sandbox().getAsJsonArray("profiles")) {
            if (lo.getAsJsonObject().get("id").getAsInt() == fiProfile) return lo.getAsJsonObject();
        }
        throw new AssertionError("no profile " + fiProfile);
    }

    private static RecyclerView favouriteList(MainActivity foMain) {
        // Null is returned until the favourites fragment fills content_frames and has a view, so
        // the callers' waits keep polling.
        Fragment lo = foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames);
        return lo instanceof ProfileFavoritesFragment && lo.getView() != null ? lo.getView().findViewById(R.id.rlvFavorite) : null;
    }

    private static String day(int fiDays) {
        // The US locale keeps the digits ASCII whatever the default locale is; `day(0)` gives
        // today, for example.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date(fiDays));
    }

    private static Date date(int fiDays) {
        // The days are added first and the time fields are then zeroed, giving local midnight.
        // `tap` finds calendar cells by a Date tag, and equal Dates must be the same instant, so
        // the time has to be cut off.
        Calendar lo = Calendar.getInstance();
        lo.add(Calendar.DATE, fiDays);
        lo.set(Calendar.HOUR_OF_DAY, 0);
        lo.set(Calendar.MINUTE, 0);
        lo.set(Calendar.SECOND, 0);
        lo.set(Calendar.MILLISECOND, 0);
        return lo.getTime();
    }

    /** The last request the sandbox logged for the method. */
    private static JsonObject last(String fsMethod) {
        JsonObject loLast = null;
        // Every entry is scanned so that the last matching request wins; the assertion fails the
        // test if there is none.
        for (JsonElement lo : sandbox().getAsJsonArray("requests")) {
            if (lo.getAsJsonObject().get("method").getAsString().equals(fsMethod)) loLast = lo.getAsJsonObject();
        }
        assertTrue("no " + fsMethod, loLast != null);
        return loLast;
    }

    /** Whether this test's app user (or, logged out, any guest) made a call to the method. */
    private static boolean requested(String fsMethod) {
        int liUser = new SharedPreferenceManager(context()).getUserId();
        for (JsonElement lo : sandbox().getAsJsonArray("requests")) {
            JsonObject loCall = lo.getAsJsonObject();
            // A call without a user_id is counted as caller 0.
            int liCaller = loCall.get("user_id").isJsonNull() ? 0 : loCall.get("user_id").getAsInt();
            if (loCall.get("method").getAsString().equals(fsMethod) && liCaller == liUser) return true;
        }
        return false;
    }

    private static void get(String fsPath, String fsToken) throws Exception {
        // A direct GET with a bearer token, which must answer 200.
        HttpURLConnection lo = (HttpURLConnection) new URL(moBackend.host() + "/api/v1/" + fsPath).openConnection();
        lo.setRequestProperty("Authorization", "Bearer " + fsToken);
        assertEquals(200, lo.getResponseCode());
    }

    /**
     * Home → search; picks the countries (by name, null = none) and the range (days from today; 0 = today,
     * -1 = no tap); taps Search and waits for the next screen or a dialog.
     */
    private static Fragment search(MainActivity foMain, String fsFrom, String fsTo, int fiStart, int fiEnd) {
        // Every search starts from the home screen with its view in place.
        waitFor(() -> current(foMain) instanceof HomeFragment && current(foMain).getView() != null);
        current(foMain).getView().findViewById(R.id.btnSearchTravelers).performClick();
        waitFor(() -> current(foMain) instanceof SearchFlightFragment);
        Fragment loCountries = current(foMain);
        select(loCountries.getView().findViewById(R.id.spnrFromCities), fsFrom);
        select(loCountries.getView().findViewById(R.id.spnrToCities), fsTo);
        loCountries.getView().findViewById(R.id.btnChooseDate).performClick();
        waitFor(() -> true);
        // When a country check fails the date screen never opens, and the country screen is
        // returned with its dialog still showing.
        if (!(current(foMain) instanceof SelectDateFragment)) return current(foMain);
        View loDates = current(foMain).getView();
        // The date screen opens with today's date as the start.
        assertEquals(Common.getCurrentDateString(), ((TextView) loDates.findViewById(R.id.txtStartDate)).getText().toString());
        CalendarPickerView loCalendar = loDates.findViewById(R.id.calendar_view);
        // the calendar opens with today selected: a first tap ends that range, a tap on its end starts a new one
        if (fiStart > 0) tap(loCalendar, date(fiStart));
        if (fiStart > 0) tap(loCalendar, date(fiStart));
        if (fiEnd >= 0) tap(loCalendar, date(fiEnd));
        loDates.findViewById(R.id.btnSearch).performClick();
        // The wait ends when loading has stopped and either another screen is showing or a dialog
        // (such as no match) is open.
        waitFor(() -> !MainActivity.rlProgress.isShown() && (!(current(foMain) instanceof SelectDateFragment)
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return current(foMain);
    }

    private static void select(View foSpinner, String fsCountry) {
        // Null picks position 0, the spinner's first entry. A name missing from
        // `Common.getCountryList` gives -1 and fails with the name as the message.
        int liPosition = fsCountry == null ? 0 : Common.getCountryList(context()).indexOf(fsCountry);
        assertTrue(fsCountry, liPosition >= 0);
        ((AppCompatSpinner) foSpinner).setSelection(liPosition);
        waitFor(() -> true);
    }

    /** Taps the day in the calendar, paging forward to its month. */
    private static void tap(CalendarPickerView foCalendar, Date foDay) {
        // Up to 24 months are paged through before the missing day fails the test.
        for (int i = 0; i < 24; i++) {
            View loCell = foCalendar.findViewWithTag(foDay);
            if (loCell != null) {
                loCell.performClick();
                return;
            }
            // If the day is not laid out yet, the calendar moves one month forward.
            next(foCalendar).performClick();
        }
        throw new AssertionError("no day " + foDay);
    }

    private static Button next(ViewGroup foGroup) {
        for (int i = 0; i < foGroup.getChildCount(); i++) {
            View lo = foGroup.getChildAt(i);
            // The search is depth first for a Button whose text is ">".
            if (lo instanceof Button && ">".contentEquals(((Button) lo).getText())) return (Button) lo;
            if (lo instanceof ViewGroup && next((ViewGroup) lo) != null) return next((ViewGroup) lo);
        }
        return null;
    }

    /** The message of the dialog shown last, which the user then closes with its OK button. */
    private static String message() {
        Dialog lo = ShadowDialog.getLatestDialog();
        // The dialog's text is read and it is closed with the positive button, so that the next
        // dialog becomes the latest one.
        assertTrue("no dialog", lo != null && lo.isShowing());
        String ls = text(lo);
        press(lo, DialogInterface.BUTTON_POSITIVE);
        return ls;
    }

    /** Lets the list animations end. */
    private static void settle() {
        // Idling the main looper for two seconds of scheduler time lets running animations finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static String text(Dialog foDialog) {
        return ((TextView) foDialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(Dialog foDialog, int fiButton) {
        // Both the support and the framework AlertDialog classes are handled, since either can be
        // the one showing.
        if (foDialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) foDialog).getButton(fiButton).performClick();
        } else {
            ((android.app.AlertDialog) foDialog).getButton(fiButton).performClick();
        }
        waitFor(() -> true);
    }

    /** Starts as a guest: the login screen's "guest" link. */
    private static MainActivity guest() {
        // A guest session starts from a fully set-up login screen; its guest link leads to the
        // main activity that is returned.
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loLogin.findViewById(R.id.txtAsGuest).performClick();
        MainActivity loMain = follow(loLogin, MainActivity.class);
        waitFor(() -> true);
        return loMain;
    }
}
