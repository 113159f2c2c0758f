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
import com.lormeRel.app.fragments.PlaceOrderFragment;
import com.lormeRel.app.fragments.NotificationFragment;
import com.lormeRel.app.fragments.TravelerChatRoomFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22 place an order, J23 the buyer's orders, J24 the traveller's orders, J25 my luggage, J26 an
 * order review, J27 notifications; between a buyer and a traveller of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestBase {

    private static int siNext;

    /** A user of the stand-in, registered and logged in through its API (the other device). */
    private static final class Party {
        int id;
        String name, email, token;
    }

    private static JsonObject json(String fs) {
        return new JsonParser().parse(fs).getAsJsonObject();
    }

    private static Party party(String fsName) throws Exception {
        Party lo = new Party();
        lo.name = fsName + " " + (char) ('A' + siNext++ % 26) + siNext;
        lo.email = lo.name.toLowerCase().replace(' ', '.') + "@example.com";
        registerUser(lo.name, lo.email, "secret7");
        JsonObject loLogin = json(post("login", null, "email", lo.email, "password", "secret7"));
        lo.token = loLogin.get("token").getAsString();
        lo.id = loLogin.getAsJsonObject("data").get("id").getAsInt();
        return lo;
    }

    /** Signs in on the login screen as a user does and follows it to MainActivity. */
    private static MainActivity signIn(Party fo) {
        LoginActivity loLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) loLogin.findViewById(R.id.edtEmail)).setText(fo.email);
        ((EditText) loLogin.findViewById(R.id.edtPassword)).setText("secret7");
        loLogin.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(loLogin::isFinishing);
        return follow(loLogin, MainActivity.class);
    }

    private static int dataId(String fsAnswer) {
        return json(fsAnswer).getAsJsonObject("data").get("id").getAsInt();
    }

    /** The traveller's trip, Singapore to Japan. */
    private static int trip(Party foTraveller) throws Exception {
        return dataId(post("createtravellerprofile", foTraveller.token, "home", "SG", "destination", "JP",
                "start_date", "2030-03-01", "end_date", "2030-03-20"));
    }

    private static int card(Party foOwner, String fsType, String fsTitle) throws Exception {
        return dataId(post("createcard", foOwner.token, "type", fsType, "title", fsTitle, "description", "Green tea powder",
                "requirements", "Sealed tin", "price", "25", "currency", "%24", "image", moBackend.host() + "/img/" + fsTitle + ".png"));
    }

    private static String delete(String fsMethod, String fsToken) throws Exception {
        HttpURLConnection loConnection = (HttpURLConnection) new URL(moBackend.host() + "/api/v1/" + fsMethod).openConnection();
        loConnection.setRequestMethod("DELETE");
        loConnection.setRequestProperty("Authorization", "Bearer " + fsToken);
        return new String((loConnection.getResponseCode() < 400 ? loConnection.getInputStream() : loConnection.getErrorStream()).readAllBytes(), "UTF-8");
    }

    /** The records of a kind in the stand-in's state. */
    private static List<JsonObject> all(String fsKind) {
        List<JsonObject> lo = new java.util.ArrayList<>();
        for (JsonElement loItem : sandbox().getAsJsonArray(fsKind)) lo.add(loItem.getAsJsonObject());
        return lo;
    }

    private static JsonObject order(int fiId) {
        for (JsonElement lo : sandbox().getAsJsonArray("orders"))
            if (lo.getAsJsonObject().get("id").getAsInt() == fiId) return lo.getAsJsonObject();
        return null;
    }

    private static JsonObject lastOrder() {
        com.google.gson.JsonArray lo = sandbox().getAsJsonArray("orders");
        return lo.get(lo.size() - 1).getAsJsonObject();
    }

    /** The fragment in content_frame once it is of the class (and its view is up). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity foMain, Class<T> foClass) {
        waitFor(() -> foClass.isInstance(current(foMain)) && current(foMain).getView() != null);
        return (T) current(foMain);
    }

    /** The row views of a list once it has fiCount rows laid out. */
    private static RecyclerView rows(View foRoot, int fiListId, int fiCount) {
        RecyclerView lo = foRoot.findViewById(fiListId);
        waitFor(() -> lo.getAdapter() != null && lo.getAdapter().getItemCount() == fiCount && lo.getChildCount() == fiCount);
        return lo;
    }

    /** Runs the action, waits for a new dialog and returns it. */
    private static Dialog dialogAfter(Runnable foAction) {
        Dialog loBefore = ShadowDialog.getLatestDialog();
        foAction.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != loBefore && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog fo) {
        return ((TextView) fo.findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(Dialog fo, int fiWhich) {
        if (fo instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) fo).getButton(fiWhich).performClick();
        else
            ((android.app.AlertDialog) fo).getButton(fiWhich).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the bell's list and taps the row whose message starts with the text. */
    private static NotificationFragment notifications(MainActivity foMain) {
        foMain.findViewById(R.id.imgbtnNotification).performClick();
        return shown(foMain, NotificationFragment.class);
    }

    private static void tapRow(RecyclerView foList, int fiItemId, String fsText) {
        for (int i = 0; i < foList.getChildCount(); i++) {
            if (texts(foList.getChildAt(i)).stream().anyMatch(ls -> ls.startsWith(fsText))) {
                foList.getChildAt(i).findViewById(fiItemId).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + fsText);
    }

    @Test
    public void placeAnOrderFromAnAcceptedCard() throws Exception {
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
        assertTrue(loTexts.toString(), loTexts.containsAll(java.util.Arrays.asList("Matcha tin", loBuyer.name, loTraveller.name,
                "Singapore", "Japan", "$ 25", "Green tea powder", "Sealed tin")));
        loPlace.getView().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> loPlace.getView().findViewById(R.id.rlSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loPlace.getView().findViewById(R.id.rlMainView).getVisibility());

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

    /** Opens the chat of the first chat notification and accepts its first card. */
    private static PlaceOrderFragment accept(MainActivity foMain) {
        TravelerChatRoomFragment loChat = shown(foMain, TravelerChatRoomFragment.class);
        RecyclerView loMessages = rows(loChat.getView(), R.id.rclChatDetails, 1);
        Dialog loSheet = dialogAfter(() -> loMessages.getChildAt(0).findViewById(R.id.btnReply).performClick());
        loSheet.findViewById(R.id.txtAccept).performClick();
        return shown(foMain, PlaceOrderFragment.class);
    }

    @Test
    public void travellerAcceptingARequestCardOrdersForTheSenderAndTheServerRefusals() throws Exception {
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
        assertEquals("This card is already ordered (order #" + loOrder.get("id").getAsInt() + ").",
                message(dialogAfter(() -> loAgain.getView().findViewById(R.id.btnConfirm).performClick())));
        ShadowDialog.getLatestDialog().dismiss();

        // the card deleted meanwhile: 404, the server's message; the summary stays
        delete("deletecard/" + liCard, loBuyer.token);
        assertEquals("Card not found.", message(dialogAfter(() -> loAgain.getView().findViewById(R.id.btnConfirm).performClick())));
        assertEquals(View.VISIBLE, loAgain.getView().findViewById(R.id.rlMainView).getVisibility());
        assertEquals(1, all("orders").stream().filter(lo -> lo.get("card_id").getAsInt() == liCard).count());
    }
}
