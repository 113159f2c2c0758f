/*
 * Exercises the app's order flows under Robolectric against the backend held in moBackend. Each
 * test first builds its data over that backend's HTTP API: two users, a trip, cards, orders,
 * status changes and messages. It then signs one party in through LoginActivity and taps through
 * the fragments of MainActivity. Assertions check both what the views show and the backend's
 * recorded state, which is read back through sandbox() as arrays such as orders, reviews,
 * notifications and requests. Every helper follows one pattern: start an action, then waitFor a
 * condition on views or dialogs instead of assuming the answer has already arrived.
 */
package com.lormeRel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.AsBuyerFragment;
import com.lormeRel.app.fragments.AsTravelerFragment;
import com.lormeRel.app.fragments.LeaveFeedBackFragment;
import com.lormeRel.app.fragments.ManageAsBuyerOrderFragment;
import com.lormeRel.app.fragments.ManageOrderTravelerFragment;
import com.lormeRel.app.fragments.MyLuggageFragment;
import com.lormeRel.app.fragments.NotificationChatDetailsFragment;
import com.lormeRel.app.fragments.NotificationDetailsFragment;
import com.lormeRel.app.fragments.NotificationFragment;
import com.lormeRel.app.fragments.NotificationOrderDetailsFragment;
import com.lormeRel.app.fragments.OrderInformationFragment;
import com.lormeRel.app.fragments.PlaceOrderFragment;
import com.lormeRel.app.fragments.TravelerChatRoomFragment;
import com.lormeRel.app.fragments.TravelerOrderInformationFragment;
import com.lormeRel.app.fragments.TravelerProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Place an order, the buyer's orders, the traveller's orders, my luggage, an
 * order review, notifications; between a buyer and a traveller of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestBase {

    /**
     * Static, so it keeps counting across every test in this class within one JVM. It feeds both
     * the letter and the number of each generated name, which keeps names and emails distinct on
     * the shared backend.
     */
    private static int siNext;

    /** The app's calls in turn, each result taken before the next call answers (see deviceTiming). */
    @Before
    public void callsInTurn() {
        deviceTiming();
    }

    /** A user of the stand-in, registered and logged in through its API (the other device). */
    private static final class Party {
        /**
         * id and token come from the login answer, and token is what post and delete receive as
         * the caller's credential. name is the text the other party's screens show, so assertions
         * search for it.
         */
        int id;
        String name, email, token;
    }

    private static JsonObject json(String fs) {
        return new JsonParser().parse(fs).getAsJsonObject();
    }

    /**
     * Registers and then logs in over the API with a fixed password, the same one signIn types.
     * With siNext at 0, siNext++ % 26 yields 0, so the letter is A; siNext then reads 1, giving
     * "<fsName> A1". The next call gives "B2". The letter wraps after 26 calls but the number
     * keeps growing, so names stay unique.
     */
    private static Party party(String fsName) throws Exception {
        Party lo = new Party();
        lo.name = fsName + " " + (char) ('A' + siNext++ % 26) + siNext;
        // The email is the name lowercased, with each space turned into a dot, so it is as unique
        // as the name.
        lo.email = lo.name.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(lo.name, lo.email, "secret7");
        // The token is read from the top level and the user id from the data object. A login
        // answer lacking either one fails here with an exception, before any screen is built.
        JsonObject loLogin = json(post("login", null, "email", lo.email, "password", "secret7"));
        lo.token = loLogin.get("token").getAsString();
        lo.id = loLogin.getAsJsonObject("data").get("id").getAsInt();
        return lo;
    }

    /** Signs in on the login screen as a user does and follows it to MainActivity. */
    private static MainActivity signIn(Party fo) {
        // setup() takes the activity through create, start and resume, so the fields and the
        // button exist before they are used.
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) loLogin.findViewById(R.id.edtEmail)).setText(fo.email);
        ((EditText) loLogin.findViewById(R.id.edtPassword)).setText("secret7");
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        // The click starts an asynchronous login. Waiting for isFinishing makes sure the activity
        // has handed over before follow looks for the MainActivity it started.
        waitFor(loLogin::isFinishing);
        return follow(loLogin, MainActivity.class);
    }

    /**
     * Every create call used here answers with the new record under data, and its id is what later
     * API calls and lookups need.
     */
    private static int dataId(String fsAnswer) {
        return json(fsAnswer).getAsJsonObject("data").get("id").getAsInt();
    }

    /** The traveller's trip, Singapore to Japan. */
    private static int trip(Party foTraveller) throws Exception {
        // The codes SG and JP appear on the screens as Singapore and Japan, which is what the
        // assertions throughout this class look for.
        return dataId(post("createtravellerprofile", foTraveller.token, "home", "SG", "destination", "JP",
                "start_date", "2030-03-01", "end_date", "2030-03-20"));
    }

    /**
     * Each card gets the same description, requirements and price, so assertions can expect "Green
     * tea powder", "Sealed tin" and "$ 25" whatever the title. The currency is sent as %24, the
     * percent-encoded dollar sign. The image URL points at the backend's own host.
     */
    private static int card(Party foOwner, String fsType, String fsTitle) throws Exception {
        return dataId(post("createcard", foOwner.token, "type", fsType, "title", fsTitle, "description", "Green tea powder",
                "requirements", "Sealed tin", "price", "25", "currency", "%24", "image", moBackend.host() + "/img/" + fsTitle + ".png"));
    }

    /**
     * Sends a DELETE with a bearer header on a connection opened here and returns the body as
     * UTF-8 text.
     */
    private static String delete(String fsMethod, String fsToken) throws Exception {
        HttpURLConnection loConnection = (HttpURLConnection) new URL(moBackend.host() + "/api/v1/" + fsMethod).openConnection();
        loConnection.setRequestMethod("DELETE");
        loConnection.setRequestProperty("Authorization", "Bearer " + fsToken);
        // For a status of 400 or above, getInputStream throws, so the body is read from the error
        // stream instead. Callers therefore get the server's text in either case.
        return new String((loConnection.getResponseCode() < 400 ? loConnection.getInputStream() : loConnection.getErrorStream()).readAllBytes(), "UTF-8");
    }

    /** The records of a kind in the stand-in's state. */
    private static List<JsonObject> all(String fsKind) {
        // Each call reads sandbox() anew and copies that kind's array into a new list. A list kept
        // from earlier does not grow with later requests, which is what lets tests compare counts
        // taken before and after a step.
        List<JsonObject> lo = new java.util.ArrayList<>();
        for (JsonElement loItem : sandbox().getAsJsonArray(fsKind)) lo.add(loItem.getAsJsonObject());
        return lo;
    }

    private static JsonObject order(int fiId) {
        // Linear search by id that returns null when no order has it.
        for (JsonObject lo : all("orders")) if (lo.get("id").getAsInt() == fiId) return lo;
        return null;
    }

    private static JsonObject lastOrder() {
        // Treated as the newest order on the assumption that the array keeps creation order. An
        // empty array throws IndexOutOfBoundsException.
        List<JsonObject> lo = all("orders");
        return lo.get(lo.size() - 1);
    }

    /** The fragment in content_frame once it is of the class (and its view is up). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity foMain, Class<T> foClass) {
        // The fragment transaction and onCreateView can run after the click returns, so the wait
        // needs both the class and a non-null view. Waiting on the class alone could return a
        // fragment whose getView is still null.
        waitFor(() -> foClass.isInstance(current(foMain)) && current(foMain).getView() != null);
        return (T) current(foMain);
    }

    /** The row views of a list once it has fiCount rows laid out. */
    private static RecyclerView rows(View foRoot, int fiListId, int fiCount) {
        RecyclerView lo = foRoot.findViewById(fiListId);
        // The count must match exactly, and a non-empty list must have at least one child laid out
        // so callers can read rows at once. With fiCount 0, only the adapter count is awaited,
        // since an empty list lays nothing out. On a paged list, rows(view, id, 10) returns once
        // the first page of ten arrives, before any scroll brings an eleventh.
        waitFor(() -> lo.getAdapter() != null && lo.getAdapter().getItemCount() == fiCount && (fiCount == 0 || lo.getChildCount() > 0));
        return lo;
    }

    /** Runs the action, waits for a new dialog (not a progress one) and returns it. */
    private static Dialog dialogAfter(Runnable foAction) {
        // The latest dialog is noted before the action, so a dialog already open or left over from
        // an earlier step is not taken for the new one.
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foAction.run();
        // A progress dialog shown while a request runs would otherwise end the wait before the
        // answer or question dialog appears. The showing check also skips a dialog that was
        // created but never shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog fo) {
        // Reads the standard message view an AlertDialog uses for its text.
        return ((TextView) fo.findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(Dialog fo, int fiWhich) {
        // Handles both the support and the framework AlertDialog. Any other Dialog class would
        // fail the cast with ClassCastException.
        if (fo instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) fo).getButton(fiWhich).performClick();
        else
            ((android.app.AlertDialog) fo).getButton(fiWhich).performClick();
        // Idling the main looper runs what the button's listener posted before the caller checks
        // the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the bell: the notification list. */
    private static NotificationFragment notifications(MainActivity foMain) {
        // Returns only once the list fragment and its view exist, so rows can be queried right
        // after.
        foMain.findViewById(R.id.imgbtnNotification).performClick();
        return shown(foMain, NotificationFragment.class);
    }

    /** Taps the view of the row that shows a text starting with fsText. */
    private static void tapRow(RecyclerView foList, int fiItemId, String fsText) {
        // Only children already laid out are searched, so the row must be on screen; rows()
        // guarantees that for the first one. The match is a prefix, so "<name> sent you" finds a
        // row whose text goes on after those words.
        for (int i = 0; i < foList.getChildCount(); i++) {
            if (texts(foList.getChildAt(i)).stream().anyMatch(ls -> ls.startsWith(fsText))) {
                foList.getChildAt(i).findViewById(fiItemId).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here names the missing text, instead of leaving a later wait to run until it
        // gives up.
        throw new AssertionError("no row " + fsText);
    }

    @Test
    public void placeAnOrderFromAnAcceptedCard() throws Exception {
        // The traveller authors an offer card and sends it to the buyer, so the buyer gets one
        // notification, which leads to the chat holding that card.
        Party loBuyer = party("Ann Buyer"), loTraveller = party("Tom Traveller");
        int liProfile = trip(loTraveller);
        int liCard = card(loTraveller, "offer", "Matcha tin");
        post("sendcard", loTraveller.token, "card_id", "" + liCard, "receiver_id", "" + loBuyer.id,
                "traveller_profile_id", "" + liProfile);

        // the buyer opens the chat from the bell, accepts the card and confirms the order
        MainActivity loMain = signIn(loBuyer);
        NotificationFragment loList = notifications(loMain);
        tapRow(rows(loList.getView(), R.id.rlvNotification, 1), R.id.rlItem, loTraveller.name + " sent you");
        PlaceOrderFragment loPlace = accept(loMain);
        List<String> loTexts = texts(loPlace.getView());
        // The order summary combines the card's fields, both names and the trip's countries. The
        // list is printed as the failure message, so a mismatch shows everything the screen held.
        assertTrue(loTexts.toString(), loTexts.containsAll(java.util.Arrays.asList("Matcha tin", loBuyer.name, loTraveller.name,
                "Singapore", "Japan", "$ 25", "Green tea powder", "Sealed tin")));
        loPlace.getView().findViewById(R.id.btnConfirm).performClick();
        // Success swaps the form out: rlSuccess shows once the answer arrives, and rlMainView is
        // then gone.
        waitFor(() -> loPlace.getView().findViewById(R.id.rlSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loPlace.getView().findViewById(R.id.rlMainView).getVisibility());

        // The newest order must link the card, both parties and the trip, with the status placed.
        JsonObject loOrder = lastOrder();
        assertEquals(liCard, loOrder.get("card_id").getAsInt());
        assertEquals(loBuyer.id, loOrder.get("buyer_id").getAsInt());
        assertEquals(loTraveller.id, loOrder.get("traveller_id").getAsInt());
        assertEquals(liProfile, loOrder.get("traveller_profile_id").getAsInt());
        assertEquals("placed", loOrder.get("status").getAsString());

        // Continue goes back to the start
        loPlace.getView().findViewById(R.id.btnContinue).performClick();
        waitFor(() -> current(loMain) instanceof HomeFragment);
    }

    /** The buyer orders a new offer card of the traveller through the stand-in's API; the order's id. */
    private static int placeOrder(Party foBuyer, Party foTraveller, int fiProfile, String fsTitle) throws Exception {
        // Each order is made on a fresh offer card by the traveller, so titles can differ per
        // order while price and texts stay the same.
        int liCard = card(foTraveller, "offer", fsTitle);
        return dataId(post("placeorder", foBuyer.token, "card_id", "" + liCard, "traveller_id", "" + foTraveller.id,
                "traveller_profile_id", "" + fiProfile, "buyer_id", "" + foBuyer.id));
    }

    private static void status(Party fo, int fiOrder, String fsStatus) throws Exception {
        // The token decides which party makes the change. ordersInEveryStatus uses the buyer for
        // received, rejected and cancelled, and the traveller for every other status.
        post("updatestatus", fo.token, "order_id", "" + fiOrder, "status", fsStatus);
    }

    /** Opens the drawer and taps its row. */
    private static void drawer(MainActivity foMain, int fiRowId) {
        // The menu button opens the drawer so its row can be tapped. Idling afterwards lets the
        // posted work run before callers start waiting with shown.
        foMain.findViewById(R.id.imgbtnOpenMenu).performClick();
        foMain.findViewById(fiRowId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView foList, int fiPosition) {
        // Scrolling first makes RecyclerView create a holder for a row that may be off screen,
        // such as position 10 in an eleven-row list. The holder exists only after a layout pass,
        // hence the wait.
        foList.scrollToPosition(fiPosition);
        waitFor(() -> foList.findViewHolderForAdapterPosition(fiPosition) != null);
        return foList.findViewHolderForAdapterPosition(fiPosition).itemView;
    }

    /** The drawable resource a view's background was made from. */
    private static int background(View fo) {
        // Robolectric records the resource id each drawable was created from, so status colours
        // are compared as drawable resources rather than as pixels.
        return shadowOf(fo.getBackground()).getCreatedFromResId();
    }

    /** Opens the chat of the first chat notification and accepts its first card. */
    private static PlaceOrderFragment accept(MainActivity foMain) {
        // The chat's single message is the sent card. Its reply button opens a sheet dialog whose
        // Accept row leads to PlaceOrderFragment.
        TravelerChatRoomFragment loChat = shown(foMain, TravelerChatRoomFragment.class);
        RecyclerView loMessages = rows(loChat.getView(), R.id.rclChatDetails, 1);
        Dialog loSheet = dialogAfter(() -> loMessages.getChildAt(0).findViewById(R.id.btnReply).performClick());
        loSheet.findViewById(R.id.txtAccept).performClick();
        return shown(foMain, PlaceOrderFragment.class);
    }

    @Test
    public void travellerAcceptingARequestCardOrdersForTheSenderAndTheServerRefusals() throws Exception {
        // Here the buyer authors a request card and sends it to the traveller, the reverse of the
        // offer flow. The checks below show that the card's sender, not the party who accepts,
        // becomes the buyer of the order.
        Party loBuyer = party("Bea Buyer"), loTraveller = party("Tim Traveller");
        int liProfile = trip(loTraveller);
        int liCard = card(loBuyer, "request", "Yuzu jam");
        post("sendcard", loBuyer.token, "card_id", "" + liCard, "receiver_id", "" + loTraveller.id,
                "traveller_profile_id", "" + liProfile);

        // the traveller accepts: the sender of the card is the buyer
        MainActivity loMain = signIn(loTraveller);
        tapRow(rows(notifications(loMain).getView(), R.id.rlvNotification, 1), R.id.rlItem, loBuyer.name + " sent you");
        PlaceOrderFragment loPlace = accept(loMain);
        assertEquals(loBuyer.name, ((TextView) loPlace.getView().findViewById(R.id.txtBuyerUsername)).getText().toString());
        assertEquals(loTraveller.name, ((TextView) loPlace.getView().findViewById(R.id.txtTravelerUsername)).getText().toString());
        loPlace.getView().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> loPlace.getView().findViewById(R.id.rlSuccess).getVisibility() == View.VISIBLE);
        JsonObject loOrder = lastOrder();
        assertEquals(loBuyer.id, loOrder.get("buyer_id").getAsInt());
        assertEquals(loTraveller.id, loOrder.get("traveller_id").getAsInt());

        // the same card again: 400, the server's message
        loMain.onBackPressed();
        PlaceOrderFragment loAgain = accept(loMain);
        // Confirming an already ordered card gets a 400 answer. The dialog shows the server's
        // message with the existing order's id; with order 7 it would read "This card is already
        // ordered (order #7).".
        assertEquals("This card is already ordered (order #" + loOrder.get("id").getAsInt() + ").",
                message(dialogAfter(() -> loAgain.getView().findViewById(R.id.btnConfirm).performClick())));
        ShadowDialog.getLatestDialog().dismiss();

        // the card deleted meanwhile: 404, the server's message; the summary stays
        delete("deletecard/" + liCard, loBuyer.token);
        assertEquals("Card not found.", message(dialogAfter(() -> loAgain.getView().findViewById(R.id.btnConfirm).performClick())));
        assertEquals(View.VISIBLE, loAgain.getView().findViewById(R.id.rlMainView).getVisibility());
        assertEquals(1, all("orders").stream().filter(lo -> lo.get("card_id").getAsInt() == liCard).count());
        ShadowDialog.getLatestDialog().dismiss();
        // left before the answer comes: the chat shows and nothing else happens
        loAgain.getView().findViewById(R.id.btnConfirm).performClick();
        loMain.onBackPressed();
        // The wait uses wall-clock time, 500 ms past now, to give the late answer time to return.
        // The check afterwards shows that the answer neither navigated away nor replaced the chat.
        long llAnswered = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > llAnswered);
        assertTrue(current(loMain) instanceof TravelerChatRoomFragment);
    }

    @Test
    public void buyersOrders() throws Exception {
        Party loBuyer = party("Cat Buyer"), loTraveller = party("Ted Traveller");
        // One placed order. Its row should show the id, the status, the traveller's name
        // lowercased with spaces turned into underscores, both countries and the price.
        int liOrder = placeOrder(loBuyer, loTraveller, trip(loTraveller), "Sake cups");

        // drawer → Manage order: the placed order; tap → its details
        MainActivity loMain = signIn(loBuyer);
        drawer(loMain, R.id.txtManageOrder);
        ManageAsBuyerOrderFragment loList = shown(loMain, ManageAsBuyerOrderFragment.class);
        View loRow = row(rows(loList.getView(), R.id.rlvManageTravelerOrder, 1), 0);
        assertTrue(texts(loRow).toString(), texts(loRow).containsAll(java.util.Arrays.asList("" + liOrder, "placed",
                loTraveller.name.toLowerCase().replace(' ', '_'), "Singapore", "Japan", "$ 25")));
        // The status placed shows on the green background.
        assertEquals(R.drawable.green_full_round_bg, background(loRow.findViewById(R.id.txtStatus)));
        loRow.findViewById(R.id.rlItems).performClick();
        OrderInformationFragment loInfo = shown(loMain, OrderInformationFragment.class);
        assertTrue(texts(loInfo.getView()).containsAll(java.util.Arrays.asList("Sake cups", "" + liOrder, loBuyer.name,
                loTraveller.name, "Singapore", "Japan", "$ 25", "Green tea powder", "Sealed tin")));

        // received (its button: reviewAFinishedOrder), the finished order is swiped away: deleteorder, the row goes
        status(loBuyer, liOrder, "received");
        drawer(loMain, R.id.txtManageOrder);
        ManageAsBuyerOrderFragment loAgain = shown(loMain, ManageAsBuyerOrderFragment.class);
        RecyclerView loRows = rows(loAgain.getView(), R.id.rlvManageTravelerOrder, 1);
        View loFinished = row(loRows, 0);
        assertEquals("received", ((TextView) loFinished.findViewById(R.id.txtStatus)).getText().toString());
        ((com.daimajia.swipe.SwipeLayout) loFinished.findViewById(R.id.swipe)).open(false);
        // The first dialog asks for confirmation. The second, after Yes, carries the server's
        // answer.
        Dialog loSure = dialogAfter(() -> loFinished.findViewById(R.id.delete).performClick());
        assertEquals("Are you sure you want to delete?", message(loSure));
        Dialog loDeleted = dialogAfter(() -> button(loSure, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Order deleted successfully.", message(loDeleted));
        button(loDeleted, DialogInterface.BUTTON_POSITIVE);
        // The row is removed from the adapter, and the empty-state text shows. The order record
        // itself stays: the buyer's id is added to its hidden_from_orders array, hiding it for
        // that party only.
        assertEquals(0, loRows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, loMain.findViewById(R.id.txtNoRecord).getVisibility());
        assertTrue(order(liOrder).getAsJsonArray("hidden_from_orders").contains(new com.google.gson.JsonPrimitive(loBuyer.id)));
    }

    /** Each status as the lists show it: its colour, and whether the row can be swiped away. */
    private static final Object[][] STATUSES = {
            {"rejected", R.drawable.red_full_round_bg, true}, {"placed", R.drawable.green_full_round_bg, false},
            {"received", R.drawable.green_full_round_bg, true}, {"cancelled", R.drawable.red_full_round_bg, true},
            {"delivered", R.drawable.violet_full_round_bg, false}, {"out_for_delivery", R.drawable.indigo_round_bg, false},
            {"arrived_home", R.drawable.blue_round_bg, false}, {"coming_home", R.drawable.green_full_round_bg, false},
            {"product_purchased", R.drawable.yellow_round_bg, false}, {"processing", R.drawable.orange_full_round_bg, false},
            {"placed", R.drawable.green_full_round_bg, false}};

    /** Eleven orders, the newest first as the lists show them, in the statuses above. */
    private static int[] ordersInEveryStatus(Party foBuyer, Party foTraveller) throws Exception {
        // One trip carries all eleven orders. In the returned array, index 0 is the newest order
        // and index 10 the oldest, matching list positions.
        int liProfile = trip(foTraveller);
        int[] laOrders = new int[STATUSES.length];
        // Orders are created from the last index down, so STATUSES[10] comes first and STATUSES[0]
        // last. Lists that put the newest first then show row i in the status STATUSES[i]. placed
        // appears at index 1 and at index 10; index 10 is the oldest and falls on the second page.
        for (int i = STATUSES.length - 1; i >= 0; i--) {
            laOrders[i] = placeOrder(foBuyer, foTraveller, liProfile, "Item " + i);
            String lsStatus = (String) STATUSES[i][0];
            // received, rejected and cancelled are set with the buyer's token. Every other status
            // except placed is set with the traveller's token. placed is left as created.
            if (lsStatus.equals("received") || lsStatus.equals("rejected") || lsStatus.equals("cancelled"))
                status(foBuyer, laOrders[i], lsStatus);
            else if (!lsStatus.equals("placed"))
                status(foTraveller, laOrders[i], lsStatus);
        }
        return laOrders;
    }

    /** Checks each row's status, colour and delete button against STATUSES. */
    private static void assertStatusRows(RecyclerView foRows) {
        // Only the first ten rows, the first page, are checked here; the eleventh comes only after
        // scrollToEnd. Each assertion message names the status, so a failure shows which row
        // broke. The third column is checked by whether the row's layout holds a view with
        // R.id.delete at all; only rejected, received and cancelled have one.
        for (int i = 0; i < 10; i++) {
            View loRow = row(foRows, i);
            assertEquals(STATUSES[i][0], ((TextView) loRow.findViewById(R.id.txtStatus)).getText().toString());
            assertEquals("" + STATUSES[i][0], (int) (Integer) STATUSES[i][1], background(loRow.findViewById(R.id.txtStatus)));
            assertEquals("" + STATUSES[i][0], STATUSES[i][2], loRow.findViewById(R.id.delete) != null);
        }
    }

    /** Scrolls down from the top to the end of the list until it holds fiCount rows (the next page came). */
    private static void scrollToEnd(RecyclerView foRows, int fiCount) {
        // Fetching row 0 first makes sure the list has been laid out before scrolling. The large
        // scrollBy then reaches the bottom, where the list is expected to request its next page,
        // and the wait holds until the count reaches fiCount.
        row(foRows, 0);
        foRows.scrollBy(0, 100000);
        waitFor(() -> foRows.getAdapter().getItemCount() == fiCount);
    }

    private static String orderNo(Fragment fo) {
        return ((TextView) fo.getView().findViewById(R.id.txtOrderNo)).getText().toString();
    }

    @Test
    public void buyersStatusRowsPagesAndButtons() throws Exception {
        Party loBuyer = party("Cy Buyer"), loTraveller = party("Ty Traveller");
        int[] laOrders = ordersInEveryStatus(loBuyer, loTraveller);
        MainActivity loMain = signIn(loBuyer);
        drawer(loMain, R.id.txtManageOrder);
        // The first page holds ten rows; scrolling to the end brings the eleventh, the oldest
        // placed order.
        RecyclerView loRows = rows(shown(loMain, ManageAsBuyerOrderFragment.class).getView(), R.id.rlvManageTravelerOrder, 10);
        assertStatusRows(loRows);
        scrollToEnd(loRows, 11);
        assertEquals("placed", ((TextView) row(loRows, 10).findViewById(R.id.txtStatus)).getText().toString());

        // the oldest order, from the second page: its details; Reject
        row(loRows, 10).findViewById(R.id.rlItems).performClick();
        OrderInformationFragment loOldest = shown(loMain, OrderInformationFragment.class);
        assertEquals("" + laOrders[10], orderNo(loOldest));
        // Reject asks first. Its positive button confirms, after which the backend holds the order
        // as rejected.
        button(dialogAfter(() -> loOldest.getView().findViewById(R.id.btnReject).performClick()), DialogInterface.BUTTON_POSITIVE);
        assertEquals("rejected", order(laOrders[10]).get("status").getAsString());

        // a delivered order has no buttons
        drawer(loMain, R.id.txtManageOrder);
        loRows = rows(shown(loMain, ManageAsBuyerOrderFragment.class).getView(), R.id.rlvManageTravelerOrder, 10);
        // Row 4 is the delivered order according to STATUSES. Its footer with the action buttons
        // is gone.
        row(loRows, 4).findViewById(R.id.rlItems).performClick();
        OrderInformationFragment loDelivered = shown(loMain, OrderInformationFragment.class);
        assertEquals("" + laOrders[4], orderNo(loDelivered));
        assertEquals(View.GONE, loDelivered.getView().findViewById(R.id.cardFooter).getVisibility());
        loMain.onBackPressed();

        // after the first row is deleted, a tap on the row now first opens that order; Cancel asks first
        RecyclerView loList = rows(shown(loMain, ManageAsBuyerOrderFragment.class).getView(), R.id.rlvManageTravelerOrder, 10);
        View loFirst = row(loList, 0);
        Dialog loSure = dialogAfter(() -> loFirst.findViewById(R.id.delete).performClick());
        // The inner dialogAfter returns the answer to Yes, and its OK is pressed as well.
        button(dialogAfter(() -> button(loSure, DialogInterface.BUTTON_POSITIVE)), DialogInterface.BUTTON_POSITIVE);
        // Ten rows minus the deleted one leaves nine. The eleventh is not loaded again because no
        // scroll happened.
        waitFor(() -> loList.getAdapter().getItemCount() == 9);
        // After the removal, position 0 holds laOrders[1], the first placed order. The tap must
        // open that order, not the one that was deleted.
        row(loList, 0).findViewById(R.id.rlItems).performClick();
        OrderInformationFragment loPlaced = shown(loMain, OrderInformationFragment.class);
        assertEquals("" + laOrders[1], orderNo(loPlaced));
        Dialog loAsk = dialogAfter(() -> loPlaced.getView().findViewById(R.id.btnCancelOrder).performClick());
        assertEquals("Are you sure want to cancel order?", message(loAsk));
        // No leaves the order placed. A second tap asks again, and Yes cancels the order and hides
        // the footer.
        button(loAsk, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("placed", order(laOrders[1]).get("status").getAsString());
        Dialog loAskAgain = dialogAfter(() -> loPlaced.getView().findViewById(R.id.btnCancelOrder).performClick());
        assertEquals("The order status is now cancelled.", message(dialogAfter(() -> button(loAskAgain, DialogInterface.BUTTON_POSITIVE))));
        assertEquals("cancelled", order(laOrders[1]).get("status").getAsString());
        assertEquals(View.GONE, loPlaced.getView().findViewById(R.id.cardFooter).getVisibility());
    }

    /** Taps a row of the traveller's status sheet; the message of the dialog that follows. */
    private static String sheet(TravelerOrderInformationFragment fo, int fiItemId) {
        // The status button opens a sheet dialog, and tapping one of its rows changes the status.
        // The answer dialog is read and then closed with OK, so the caller can open the sheet
        // again.
        Dialog loSheet = dialogAfter(() -> fo.getView().findViewById(R.id.btnOrderStatus).performClick());
        Dialog loDone = dialogAfter(() -> loSheet.findViewById(fiItemId).performClick());
        String ls = message(loDone);
        button(loDone, DialogInterface.BUTTON_POSITIVE);
        return ls;
    }

    @Test
    public void travellersOrders() throws Exception {
        Party loBuyer = party("Dee Buyer"), loTraveller = party("Don Traveller");
        int liOrder = placeOrder(loBuyer, loTraveller, trip(loTraveller), "Kit Kat box");

        // drawer → Manage order (traveller): the received order; its status sheet; Delivered
        MainActivity loMain = signIn(loTraveller);
        drawer(loMain, R.id.txtManageTravelerOrder);
        View loRow = row(rows(shown(loMain, ManageOrderTravelerFragment.class).getView(), R.id.rlvManageTravelerOrder, 1), 0);
        // The traveller's row shows the id, the status and both countries.
        assertTrue(texts(loRow).toString(), texts(loRow).containsAll(java.util.Arrays.asList("" + liOrder, "placed", "Singapore", "Japan")));
        loRow.findViewById(R.id.rlItems).performClick();
        TravelerOrderInformationFragment loInfo = shown(loMain, TravelerOrderInformationFragment.class);
        assertTrue(texts(loInfo.getView()).containsAll(java.util.Arrays.asList("Kit Kat box", "" + liOrder, loBuyer.name,
                loTraveller.name, "Singapore", "Japan", "$ 25", "Green tea powder", "Sealed tin")));
        // The sheet's processing row sets processing. Delivered is a separate button on the
        // screen, not a row of the sheet.
        assertEquals("The order status is now processing.", sheet(loInfo, R.id.txtProcessing));
        assertEquals("processing", order(liOrder).get("status").getAsString());
        Dialog loDone = dialogAfter(() -> loInfo.getView().findViewById(R.id.btnDelivered).performClick());
        assertEquals("The order status is now delivered.", message(loDone));
        assertEquals("delivered", order(liOrder).get("status").getAsString());

        // the buyer sees it delivered
        MainActivity loBuyerMain = signIn(loBuyer);
        drawer(loBuyerMain, R.id.txtManageOrder);
        View loBuyerRow = row(rows(shown(loBuyerMain, ManageAsBuyerOrderFragment.class).getView(), R.id.rlvManageTravelerOrder, 1), 0);
        assertEquals("delivered", ((TextView) loBuyerRow.findViewById(R.id.txtStatus)).getText().toString());
        // delivered shows on the violet background for the buyer as well.
        assertEquals(R.drawable.violet_full_round_bg, background(loBuyerRow.findViewById(R.id.txtStatus)));
    }

    @Test
    public void travellersStatusRowsPagesAndSheet() throws Exception {
        Party loBuyer = party("Eve Buyer"), loTraveller = party("Eli Traveller");
        int[] laOrders = ordersInEveryStatus(loBuyer, loTraveller);
        MainActivity loMain = signIn(loTraveller);
        drawer(loMain, R.id.txtManageTravelerOrder);
        RecyclerView loRows = rows(shown(loMain, ManageOrderTravelerFragment.class).getView(), R.id.rlvManageTravelerOrder, 10);
        assertStatusRows(loRows);
        scrollToEnd(loRows, 11);

        // the oldest order, from the second page: each row of the sheet sets its status
        row(loRows, 10).findViewById(R.id.rlItems).performClick();
        TravelerOrderInformationFragment loInfo = shown(loMain, TravelerOrderInformationFragment.class);
        assertEquals("" + laOrders[10], orderNo(loInfo));
        // laItems and laStatuses are parallel: the sheet row tapped and the status it must set.
        // Each answer message turns underscores into spaces, so out_for_delivery gives "The order
        // status is now out for delivery.".
        int[] laItems = {R.id.txtProcessing, R.id.txtGotYourLovely, R.id.txtCommingHome, R.id.txtArrivedHome, R.id.txtOutOfDevilvery};
        String[] laStatuses = {"processing", "product_purchased", "coming_home", "arrived_home", "out_for_delivery"};
        // Each change is checked in order on the oldest order, laOrders[10], which was loaded from
        // the second page.
        for (int i = 0; i < laItems.length; i++) {
            assertEquals("The order status is now " + laStatuses[i].replace('_', ' ') + ".", sheet(loInfo, laItems[i]));
            assertEquals(laStatuses[i], order(laOrders[10]).get("status").getAsString());
        }
        // the sheet's Cancel and the order's Cancel answered No send nothing; Yes cancels
        int liRequests = sandbox().getAsJsonArray("requests").size();
        Dialog loSheet = dialogAfter(() -> loInfo.getView().findViewById(R.id.btnOrderStatus).performClick());
        loSheet.findViewById(R.id.txtCancel).performClick();
        Dialog loAsk = dialogAfter(() -> loInfo.getView().findViewById(R.id.btnCancelOrder).performClick());
        assertEquals("Are you sure want to cancel order?", message(loAsk));
        button(loAsk, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(liRequests, sandbox().getAsJsonArray("requests").size());
        Dialog loAskAgain = dialogAfter(() -> loInfo.getView().findViewById(R.id.btnCancelOrder).performClick());
        assertEquals("The order status is now cancelled.", message(dialogAfter(() -> button(loAskAgain, DialogInterface.BUTTON_POSITIVE))));
        assertEquals("cancelled", order(laOrders[10]).get("status").getAsString());

        // after the first row is deleted, a tap on the row now first opens that order
        loMain.onBackPressed();
        RecyclerView loList = rows(shown(loMain, ManageOrderTravelerFragment.class).getView(), R.id.rlvManageTravelerOrder, 10);
        View loFirst = row(loList, 0);
        Dialog loSure = dialogAfter(() -> loFirst.findViewById(R.id.delete).performClick());
        button(dialogAfter(() -> button(loSure, DialogInterface.BUTTON_POSITIVE)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> loList.getAdapter().getItemCount() == 9);
        // Deleting hides the order for the traveller only, through hidden_from_orders, just as it
        // does for the buyer.
        assertTrue(order(laOrders[0]).getAsJsonArray("hidden_from_orders").contains(new com.google.gson.JsonPrimitive(loTraveller.id)));
        row(loList, 0).findViewById(R.id.rlItems).performClick();
        assertEquals("" + laOrders[1], orderNo(shown(loMain, TravelerOrderInformationFragment.class)));
    }

    /** The fragment shown in MyLuggageFragment's (or NotificationDetailsFragment's) content_frames. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainActivity foMain, Class<T> foClass) {
        // Switching tabs replaces this fragment asynchronously, so, as in shown, both the class
        // and a created view are awaited.
        waitFor(() -> foClass.isInstance(foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames))
                && foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames).getView() != null);
        return (T) foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames);
    }

    /** Swipes the row open, taps Delete, Yes, and Ok on the server's answer; that answer. */
    private static String swipeDelete(View foRow) {
        ((com.daimajia.swipe.SwipeLayout) foRow.findViewById(R.id.swipe)).open(false);
        // The question and the server's answer are separate dialogs, hence the two dialogAfter
        // calls.
        Dialog loSure = dialogAfter(() -> foRow.findViewById(R.id.delete).performClick());
        Dialog loDone = dialogAfter(() -> button(loSure, DialogInterface.BUTTON_POSITIVE));
        String ls = message(loDone);
        button(loDone, DialogInterface.BUTTON_POSITIVE);
        return ls;
    }

    @Test
    public void myLuggage() throws Exception {
        Party loBuyer = party("Fay Buyer"), loTraveller = party("Fred Traveller");
        int liProfile = trip(loTraveller);
        // Two orders on one trip; the second is moved to processing so that the two rows differ.
        int liFirst = placeOrder(loBuyer, loTraveller, liProfile, "Pocky");
        int liSecond = placeOrder(loBuyer, loTraveller, liProfile, "Hi-Chew");
        status(loTraveller, liSecond, "processing");

        // Home → My luggage, As buyer: both orders; one is deleted, the other stays
        MainActivity loMain = signIn(loBuyer);
        current(loMain).getView().findViewById(R.id.btnMyLuggage).performClick();
        shown(loMain, MyLuggageFragment.class);
        // The As buyer tab lists both orders with the newest first, so row 0 is the second order,
        // shown on the orange processing background.
        RecyclerView loRows = rows(tab(loMain, AsBuyerFragment.class).getView(), R.id.rlvAsBuyer, 2);
        View loRow = row(loRows, 0);
        assertTrue(texts(loRow).toString(), texts(loRow).containsAll(java.util.Arrays.asList("" + liSecond, "processing",
                loBuyer.name, loTraveller.name, "Singapore", "Japan", "$ 25")));
        assertEquals(R.drawable.orange_full_round_bg, background(loRow.findViewById(R.id.txtStatus)));
        assertEquals("Order deleted successfully.", swipeDelete(loRow));
        // One row is left, and it is the first order.
        assertEquals(1, loRows.getAdapter().getItemCount());
        assertEquals("" + liFirst, ((TextView) row(loRows, 0).findViewById(R.id.txtOrderNo)).getText().toString());
        // A deletion from My luggage is recorded in hidden_from_luggage, separate from the
        // hidden_from_orders array used by the Manage order lists.
        assertTrue(order(liSecond).getAsJsonArray("hidden_from_luggage").contains(new com.google.gson.JsonPrimitive(loBuyer.id)));

        // the buyer carries nothing: As traveller is empty
        ((android.view.ViewGroup) loMain.findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        tab(loMain, AsTravelerFragment.class);
        waitFor(() -> loMain.findViewById(R.id.txtNoRecord).getVisibility() == View.VISIBLE);

        // the traveller's As buyer tab is empty, As traveller still lists both; the last one deleted leaves none
        MainActivity loTravellerMain = signIn(loTraveller);
        current(loTravellerMain).getView().findViewById(R.id.btnMyLuggage).performClick();
        shown(loTravellerMain, MyLuggageFragment.class);
        tab(loTravellerMain, AsBuyerFragment.class);
        waitFor(() -> loTravellerMain.findViewById(R.id.txtNoRecord).getVisibility() == View.VISIBLE);
        ((android.view.ViewGroup) loTravellerMain.findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        // The As traveller tab reuses the rlvAsBuyer list id.
        RecyclerView loCarried = rows(tab(loTravellerMain, AsTravelerFragment.class).getView(), R.id.rlvAsBuyer, 2);
        // Rows are deleted from the bottom up, 1 and then 0, so the row that remains is still at
        // position 0.
        assertEquals("Order deleted successfully.", swipeDelete(row(loCarried, 1)));
        assertEquals("Order deleted successfully.", swipeDelete(row(loCarried, 0)));
        assertEquals(0, loCarried.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, loTravellerMain.findViewById(R.id.txtNoRecord).getVisibility());
        assertTrue(order(liFirst).getAsJsonArray("hidden_from_luggage").contains(new com.google.gson.JsonPrimitive(loTraveller.id)));
        // The second order was already hidden for the buyer, so its array now holds two ids, the
        // buyer's and the traveller's.
        assertEquals(2, order(liSecond).getAsJsonArray("hidden_from_luggage").size());
    }

    @Test
    public void reviewAFinishedOrder() throws Exception {
        Party loBuyer = party("Gil Buyer"), loTraveller = party("Gus Traveller");
        int liOrder = placeOrder(loBuyer, loTraveller, trip(loTraveller), "Furikake");
        // The order is moved to out_for_delivery, from which the buyer's details screen offers
        // Received.
        status(loTraveller, liOrder, "out_for_delivery");

        // drawer → Manage order → the order → Received; the success dialog's OK opens the review
        MainActivity loMain = signIn(loBuyer);
        drawer(loMain, R.id.txtManageOrder);
        row(rows(shown(loMain, ManageAsBuyerOrderFragment.class).getView(), R.id.rlvManageTravelerOrder, 1), 0)
                .findViewById(R.id.rlItems).performClick();
        OrderInformationFragment loInfo = shown(loMain, OrderInformationFragment.class);
        Dialog loReceived = dialogAfter(() -> loInfo.getView().findViewById(R.id.btnReceived).performClick());
        assertEquals("The order status is now received.", message(loReceived));
        assertEquals("received", order(liOrder).get("status").getAsString());
        // The OK of the success dialog leads on to LeaveFeedBackFragment.
        button(loReceived, DialogInterface.BUTTON_POSITIVE);
        View loView = shown(loMain, LeaveFeedBackFragment.class).getView();
        assertTrue(texts(loView).containsAll(java.util.Arrays.asList("Were you satisfied with this order?",
                "Your feedback helps other buyers and travelers.")));
        assertEquals(View.VISIBLE, loView.findViewById(R.id.ratingBar).getVisibility());

        // the message is required
        int liRequests = sandbox().getAsJsonArray("requests").size();
        loView.findViewById(R.id.btnFeedback).performClick();
        assertEquals("Please enter your feedback", ((EditText) loView.findViewById(R.id.edtFeedback)).getError().toString());
        assertEquals(liRequests, sandbox().getAsJsonArray("requests").size());

        ((android.widget.RatingBar) loView.findViewById(R.id.ratingBar)).setRating(4);
        ((android.widget.RadioButton) loView.findViewById(R.id.rbYes)).setChecked(true);
        ((EditText) loView.findViewById(R.id.edtFeedback)).setText("Quick and careful.");
        // The rating set to 4 and rbYes checked must be stored as rating 4 and satisfied 1.
        Dialog loDone = dialogAfter(() -> loView.findViewById(R.id.btnFeedback).performClick());
        assertEquals("Thank you for your review.", message(loDone));
        loDone.dismiss();
        // The field is emptied after a successful send.
        assertEquals("", ((EditText) loView.findViewById(R.id.edtFeedback)).getText().toString());
        List<JsonObject> loReviews = all("reviews");
        JsonObject loSaved = loReviews.get(loReviews.size() - 1);
        // The stored record links the order, the buyer as author and the traveller as receiver.
        assertEquals(liOrder, loSaved.get("order_id").getAsInt());
        assertEquals(loBuyer.id, loSaved.get("user_id").getAsInt());
        assertEquals(loTraveller.id, loSaved.get("receiver_id").getAsInt());
        assertEquals(4, loSaved.get("rating").getAsInt());
        assertEquals(1, loSaved.get("satisfied").getAsInt());
        assertEquals("Quick and careful.", loSaved.get("message").getAsString());

        // a second review of the order: 400, the server's message
        ((EditText) loView.findViewById(R.id.edtFeedback)).setText("Again.");
        // A second submission for the same order gets a 400 answer with the server's text, and no
        // record is added.
        assertEquals("You have already reviewed this order.",
                message(dialogAfter(() -> loView.findViewById(R.id.btnFeedback).performClick())));
        assertEquals(loReviews.size(), all("reviews").size());
    }

    /**
     * Works like order, but over notifications. A null result proves that a deletion removed the
     * record.
     */
    private static JsonObject note(int fiId) {
        for (JsonObject lo : all("notifications")) if (lo.get("id").getAsInt() == fiId) return lo;
        return null;
    }

    @Test
    public void notifications() throws Exception {
        Party loBuyer = party("Hal Buyer"), loTraveller = party("Hugo Traveller");
        int liProfile = trip(loTraveller);
        int liOrder = placeOrder(loBuyer, loTraveller, liProfile, "Umeboshi");
        status(loTraveller, liOrder, "processing");
        post("sendmessage", loTraveller.token, "message", "Bought it today.", "receiver_id", "" + loBuyer.id,
                "traveller_profile_id", "" + liProfile);
        // The buyer's ten messages go to the traveller, so they add nothing to the buyer's
        // notifications. Together with the traveller's message, they make eleven messages in the
        // conversation, enough for the chat to load in two pages.
        for (int i = 1; i <= 10; i++)
            post("sendmessage", loBuyer.token, "message", "Thanks " + i, "receiver_id", "" + loTraveller.id,
                    "traveller_profile_id", "" + liProfile);

        // the badge counts the unread; the bell lists them, unread in bold, and marks them read
        MainActivity loMain = signIn(loBuyer);
        TextView loBadge = loMain.findViewById(R.id.txtUnreadCount);
        waitFor(() -> loBadge.getVisibility() == View.VISIBLE);
        // Two unread notifications: the status change and the traveller's message.
        assertEquals("2", loBadge.getText().toString());
        RecyclerView loRows = rows(notifications(loMain).getView(), R.id.rlvNotification, 2);
        // Newest first: row 0 is the chat message and row 1 the status change.
        TextView loChat = row(loRows, 0).findViewById(R.id.txtMessage), loStatus = row(loRows, 1).findViewById(R.id.txtMessage);
        assertEquals(loTraveller.name + ": Bought it today.", loChat.getText().toString());
        assertEquals(loTraveller.name + " changed the status of the order \"Umeboshi\" to processing.", loStatus.getText().toString());
        // Unread rows are bold.
        assertEquals(android.graphics.Typeface.BOLD, loStatus.getTypeface().getStyle());
        // Opening the list marks everything read: the badge hides, and is_read becomes 1 on every
        // notification of the buyer.
        waitFor(() -> loBadge.getVisibility() == View.GONE);
        assertTrue(all("notifications").stream().filter(lo -> lo.get("user_id").getAsInt() == loBuyer.id)
                .allMatch(lo -> lo.get("is_read").getAsInt() == 1));

        // an order's status: its details, and the chat with the traveller in the second tab
        row(loRows, 1).findViewById(R.id.rlItem).performClick();
        shown(loMain, NotificationDetailsFragment.class);
        NotificationOrderDetailsFragment loDetails = tab(loMain, NotificationOrderDetailsFragment.class);
        // The details arrive after the tab shows, so the order number is awaited before the texts
        // are read. Here the price shows as "25", without the currency sign.
        waitFor(() -> orderNo(loDetails).equals("" + liOrder));
        assertTrue(texts(loDetails.getView()).toString(), texts(loDetails.getView()).containsAll(java.util.Arrays.asList(
                "Umeboshi", loBuyer.name, "Singapore", "Japan", "25", "Green tea powder", "Sealed tin")));
        ((android.view.ViewGroup) loMain.findViewById(R.id.sgmentButton)).getChildAt(1).performClick();
        // The chat tab first shows ten of the eleven messages.
        RecyclerView loMessages = rows(tab(loMain, NotificationChatDetailsFragment.class).getView(), R.id.rclChatDetails, 10);
        // scrolled up, the older page loads; when the server gives no answer, the next scroll up asks again
        System.setProperty("lormerel.host", "http://127.0.0.1:1");
        dialogAfter(() -> loMessages.scrollBy(0, -100000)).dismiss();
        System.setProperty("lormerel.host", moBackend.host());
        // A scroll down and back up makes a new attempt at the top. This one loads the eleventh
        // message, the oldest, which then sits at row 0.
        loMessages.scrollBy(0, 100000);
        loMessages.scrollBy(0, -100000);
        waitFor(() -> loMessages.getAdapter().getItemCount() == 11);
        assertTrue(texts(row(loMessages, 0)).contains("Bought it today."));

        // back to the list: a swipe deletes a notification
        loMain.onBackPressed();
        RecyclerView loList = rows(shown(loMain, NotificationFragment.class).getView(), R.id.rlvNotification, 2);
        // The id of the buyer's chat notification is taken before the deletion, so its removal
        // from the backend can be checked afterwards.
        int liChatNote = all("notifications").stream().filter(lo -> lo.get("user_id").getAsInt() == loBuyer.id
                && lo.get("type").getAsString().equals("chat")).findFirst().get().get("id").getAsInt();
        View loFirst = row(loList, 0);
        ((com.daimajia.swipe.SwipeLayout) loFirst.findViewById(R.id.swipe)).open(false);
        Dialog loDone = dialogAfter(() -> loFirst.findViewById(R.id.delete).performClick());
        assertEquals("Notification deleted.", message(loDone));
        button(loDone, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> loList.getAdapter().getItemCount() == 1);
        // Unlike orders, which are only hidden, a deleted notification is gone from the backend's
        // records.
        assertEquals(null, note(liChatNote));
        // The row that remains is the status notification, so its text matches the loStatus text
        // read earlier.
        assertEquals(loStatus.getText().toString(), ((TextView) row(loList, 0).findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void notificationTypesOpenTheirScreens() throws Exception {
        Party loBuyer = party("Ida Buyer"), loTraveller = party("Ivo Traveller");
        // A trip that starts and ends three days from today in UTC, which the test expects to
        // produce a trip reminder for the traveller.
        String lsSoon = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(3).toString();
        int liProfile = dataId(post("createtravellerprofile", loTraveller.token, "home", "SG", "destination", "JP",
                "start_date", lsSoon, "end_date", lsSoon));
        placeOrder(loBuyer, loTraveller, liProfile, "Wasabi");
        post("sendmessage", loBuyer.token, "message", "Thanks!", "receiver_id", "" + loTraveller.id,
                "traveller_profile_id", "" + liProfile);

        // the traveller: a reminder of the trip, the buyer's message, the order
        MainActivity loMain = signIn(loTraveller);
        // The traveller has three notifications: the reminder, the buyer's message and the order.
        // The reminder is expected first.
        RecyclerView loRows = rows(notifications(loMain).getView(), R.id.rlvNotification, 3);
        assertEquals("Your trip to Japan starts on " + lsSoon + ". Check your traveller profile.",
                ((TextView) row(loRows, 0).findViewById(R.id.txtMessage)).getText().toString());

        // profile_reminder → the profile; chat → the chat with the sender on that profile
        row(loRows, 0).findViewById(R.id.rlItem).performClick();
        TravelerProfileFragment loProfile = shown(loMain, TravelerProfileFragment.class);
        // The reminder opens the profile with its id in ItemID and with isCallAPI set. The wait
        // for the progress view to hide lets that load finish before going back.
        assertEquals(liProfile, loProfile.getArguments().getInt("ItemID"));
        assertTrue(loProfile.getArguments().getBoolean("isCallAPI"));
        waitFor(() -> loMain.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        loMain.onBackPressed();
        loRows = rows(shown(loMain, NotificationFragment.class).getView(), R.id.rlvNotification, 3);
        // Row 1, the chat notification, opens the chat room with the sender as receiverId and the
        // trip's profile id.
        row(loRows, 1).findViewById(R.id.rlItem).performClick();
        TravelerChatRoomFragment loChat = shown(loMain, TravelerChatRoomFragment.class);
        assertEquals(loBuyer.id, loChat.getArguments().getInt("receiverId"));
        assertEquals(liProfile, loChat.getArguments().getInt("TravelerProfileId"));
        // The chat must show the buyer's message once its first row is laid out.
        assertTrue(texts(rows(loChat.getView(), R.id.rclChatDetails, 1)).contains("Thanks!"));
    }
}
