package com.lormeRel.app;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.FavoritesFragment;
import com.lormeRel.app.fragments.SearchMyActivityFragment;
import com.lormeRel.app.fragments.SearchMyActivityResultFragment;
import com.lormeRel.app.fragments.ViewSearchActivityDetailsFragment;
import com.lormeRel.app.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Things to do: J28 search activities, J29 create, J30 my activity, J31 favourite activities, J32 activity chat. */
@RunWith(RobolectricTestRunner.class)
public class ThingsToDoTest extends AppTestBase {

    private static final AtomicInteger moPending = new AtomicInteger();

    // ------------------------------------------------------------------------------------ J28

    @Test
    public void searchFilterFavouriteAndView() throws Exception {
        JsonObject loOwner = otherUser("Olga Owner");
        int liSurf = addActivity(loOwner, "Surfing lessons", "Tours", "PT");
        int liWine = addActivity(loOwner, "Wine tasting", "Tours", "PT");
        addActivity(loOwner, "Night market", "Shopping", "PT");
        MainActivity loMain = logIn("Sam Searcher");
        View loForm = open(loMain, R.id.txtSearch, SearchMyActivityFragment.class);
        choose(loForm, R.id.spnrCountry, Common.getCountryCodeList(context()).indexOf("PT"));
        choose(loForm, R.id.spnrCategory, Arrays.asList(context().getResources().getStringArray(R.array.category)).indexOf("Tours"));
        loForm.findViewById(R.id.btnSearchActivity).performClick();
        settle();
        assertTrue(current(loMain) instanceof SearchMyActivityResultFragment);
        JsonObject loSearch = lastRequest("searchactivity");
        assertEquals("Tours", param(loSearch, "category"));
        assertEquals("PT", param(loSearch, "country"));
        View loResult = current(loMain).getView();
        assertEquals(Arrays.asList("Wine tasting", "Surfing lessons"), titles(loResult));
        // the heart marks the activity as a favourite, a second tap takes it back
        rows(loResult).get(1).findViewById(R.id.imgLove).performClick();
        settle();
        assertEquals("1", param(lastRequest("addtofavoriteactivity"), "is_favorite"));
        assertEquals(String.valueOf(liSurf), param(lastRequest("addtofavoriteactivity"), "activity_id"));
        assertEquals(1, sandbox().getAsJsonArray("activityFavourites").size());
        rows(loResult).get(1).findViewById(R.id.imgLove).performClick();
        settle();
        assertEquals("0", param(lastRequest("addtofavoriteactivity"), "is_favorite"));
        assertEquals(0, sandbox().getAsJsonArray("activityFavourites").size());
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
        assertEquals("GET", lastRequest("activity").get("verb").getAsString());
        assertEquals(1, activity(liSurf).get("views_count").getAsInt());
        assertEquals(0, activity(liWine).get("views_count").getAsInt());
    }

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

    // ------------------------------------------------------------------------------------ J31

    @Test
    public void favouriteActivitiesOpenAndRemove() throws Exception {
        JsonObject loOwner = otherUser("Fred Owner");
        int liHike = addActivity(loOwner, "Glacier hike", "Adventure", "IS");
        int liBath = addActivity(loOwner, "Lagoon bath", "Adventure", "IS");
        MainActivity loMain = logIn("Fay Vourite");
        String lsToken = new com.lormeRel.app.util.SharedPreferenceManager(context()).getToken();
        post("addtofavoriteactivity", lsToken, "activity_id", String.valueOf(liHike), "is_favorite", "1");
        post("addtofavoriteactivity", lsToken, "activity_id", String.valueOf(liBath), "is_favorite", "1");
        View loTabs = open(loMain, R.id.txtFavorite, FavoritesFragment.class);
        ((android.view.ViewGroup) loTabs.findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        settle();
        View loList = tab(loMain);
        assertEquals(Arrays.asList("Lagoon bath", "Glacier hike"), titles(loList));
        // a tap opens the activity's details; back returns to the tab
        rows(loList).get(1).findViewById(R.id.rlMainView).performClick();
        settle();
        assertTrue(current(loMain) instanceof ViewSearchActivityDetailsFragment);
        assertEquals(context().getString(R.string.title_favorite_act), text(loMain.findViewById(R.id.my_toolbar), R.id.toolbar_title));
        assertEquals("Glacier hike", text(current(loMain).getView(), R.id.txtTitle));
        loMain.onBackPressed();
        settle();
        assertTrue(current(loMain) instanceof FavoritesFragment);
        loList = tab(loMain);
        // the heart removes it, here and at the server
        String lsMessage = dialogAfter(() -> rows(tab(loMain)).get(0).findViewById(R.id.imgLove).performClick());
        assertEquals("Activity removed from your favourites.", lsMessage);
        assertEquals(String.valueOf(liBath), param(lastRequest("addtofavoriteactivity"), "activity_id"));
        settle();
        assertEquals(Arrays.asList("Glacier hike"), titles(tab(loMain)));
        assertEquals(1, sandbox().getAsJsonArray("activityFavourites").size());
        assertEquals(liHike, sandbox().getAsJsonArray("activityFavourites").get(0).getAsJsonObject().get("item_id").getAsInt());
    }

    // ------------------------------------------------------------------------------- helpers

    /** AsyncTasks run one after another as AsyncTask.execute runs them, counted so that settle() can wait for them. */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(foTask -> {
            moPending.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    foTask.run();
                } finally {
                    moPending.decrementAndGet();
                }
            });
        });
    }

    /** Lets the app's calls finish and their results show, and lays the screen out. */
    private static void settle() {
        do {
            waitFor(() -> moPending.get() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (moPending.get() != 0);
    }

    /** Opens the drawer and taps the row; returns the screen it shows. */
    private static View open(MainActivity foMain, int fiRow, Class<?> foExpected) {
        foMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        foMain.findViewById(fiRow).performClick();
        settle();
        assertEquals(foExpected, current(foMain).getClass());
        return current(foMain).getView();
    }

    /** The view of the tab shown inside the screen (content_frames). */
    private static View tab(MainActivity foMain) {
        return foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames).getView();
    }

    private static void choose(View foView, int fiSpinner, int fiPosition) {
        ((Spinner) foView.findViewById(fiSpinner)).setSelection(fiPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows a RecyclerView under the view shows. */
    private static List<View> rows(View foView) {
        RecyclerView loList = find(foView, RecyclerView.class);
        List<View> loRows = new ArrayList<>();
        if (loList == null) return loRows;
        for (int i = 0; i < loList.getChildCount(); i++) loRows.add(loList.getChildAt(i));
        return loRows;
    }

    private static <T> T find(View foView, Class<T> foType) {
        if (foType.isInstance(foView)) return foType.cast(foView);
        if (foView instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) foView).getChildCount(); i++) {
                T lo = find(((android.view.ViewGroup) foView).getChildAt(i), foType);
                if (lo != null) return lo;
            }
        return null;
    }

    private static List<String> titles(View foView) {
        List<String> loTitles = new ArrayList<>();
        for (View lo : rows(foView)) loTitles.add(text(lo, R.id.txtActivityTitle));
        return loTitles;
    }

    private static String text(View foView, int fiId) {
        return ((TextView) foView.findViewById(fiId)).getText().toString();
    }

    /** Runs the action, waits for the next dialog and returns its message. */
    private static String dialogAfter(Runnable foAction) {
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foAction.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore && ShadowDialog.getLatestDialog().isShowing());
        Dialog loDialog = ShadowDialog.getLatestDialog();
        String lsMessage = ((TextView) loDialog.findViewById(android.R.id.message)).getText().toString();
        loDialog.dismiss();
        return lsMessage;
    }

    private static JsonObject lastRequest(String fsMethod) {
        JsonObject loLast = null;
        for (JsonElement lo : sandbox().getAsJsonArray("requests"))
            if (lo.getAsJsonObject().get("method").getAsString().equals(fsMethod)) loLast = lo.getAsJsonObject();
        return loLast;
    }

    private static String param(JsonObject foRequest, String fsName) {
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
        String lsAnswer = post("addactivity", foUser.get("token").getAsString(), "title", fsTitle, "description", fsTitle + " for all",
                "price", "25", "start_date", "2030-05-01", "end_date", "2030-05-31", "category", fsCategory, "location", "Old town",
                "website", "-", "contact_number", "5550100", "country_id", fsCountry);
        return new JsonParser().parse(lsAnswer).getAsJsonObject().getAsJsonObject("data").get("id").getAsInt();
    }
}
