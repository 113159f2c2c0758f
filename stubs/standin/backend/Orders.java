/*
 * Part of the stand-in for the app's REST server (see Backend): orders placed on cards, their
 * status changes (each one a notification to the other party), luggage lists and reviews, and
 * the reminder of a trip that starts soon.
 */
package standin.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.Backend.Req;
import standin.backend.Backend.Res;
import standin.backend.Store.Order;
import standin.backend.Store.Profile;

/**
 * @ClassName : Orders
 * @Description : placeorder, orders/{placed|received}, luggage/{placed|received}, updatestatus,
 * orderdetails, deleteorder, deleteluggage, addreview.
 */
final class Orders {

    /** The statuses each party may set (the buyer's and the traveller's order screens). */
    static final List<String> BUYER_STATUSES = Arrays.asList("received", "cancelled", "rejected");
    static final List<String> TRAVELLER_STATUSES = Arrays.asList("processing", "product_purchased", "coming_home",
            "arrived_home", "out_for_delivery", "delivered", "cancelled");

    private Orders() {
    }

    static void register(Backend foBackend) {
        foBackend.route("POST", "placeorder", true, Orders::place);
        foBackend.route("GET", "orders", true, r -> list(r, false));
        foBackend.route("GET", "luggage", true, r -> list(r, true));
        foBackend.route("POST", "updatestatus", true, Orders::updateStatus);
        foBackend.route("GET", "orderdetails", true, Orders::details);
        foBackend.route("DELETE", "deleteorder", true, r -> hide(r, false));
        foBackend.route("DELETE", "deleteluggage", true, r -> hide(r, true));
        foBackend.route("POST", "addreview", true, Orders::review);
    }

    private static JsonObject orderJson(Store foStore, Order fo) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fo.id);
        lo.addProperty("card_id", fo.card_id);
        lo.addProperty("buyer_id", fo.buyer_id);
        lo.addProperty("traveller_id", fo.traveller_id);
        lo.addProperty("traveller_profile_id", fo.traveller_profile_id);
        lo.addProperty("status", fo.status);
        lo.add("card", Store.cardJson(fo.card));
        lo.add("buyer", foStore.userJson(fo.buyer_id));
        lo.add("traveller", foStore.userJson(fo.traveller_id));
        lo.add("traveller_profile", foStore.profileBrief(fo.traveller_profile_id, fo.traveller_id, fo.home,
                fo.destination, fo.start_date, fo.end_date));
        lo.addProperty("created_at", fo.created_at);
        lo.addProperty("updated_at", fo.updated_at);
        return lo;
    }

    private static Order party(Req r, int fiId) {
        Order lo = r.store.order(fiId);
        return lo != null && (lo.buyer_id == r.user.id || lo.traveller_id == r.user.id) ? lo : null;
    }

    private static Res place(Req r) {
        Store.Card loCard = r.store.card(r.i("card_id"));
        if (loCard == null) return Res.fail(404, "Card not found.");
        Profile loProfile = r.store.profile(r.i("traveller_profile_id", "profile_id", "traveler_profile_id"));
        if (loProfile == null) return Res.fail(404, "Traveller profile not found.");
        int liBuyer = r.has("buyer_id") ? r.i("buyer_id") : r.user.id;
        int liTraveller = r.has("traveller_id", "traveler_id") ? r.i("traveller_id", "traveler_id") : loProfile.user_id;
        if (r.store.user(liBuyer) == null || r.store.user(liTraveller) == null) return Res.fail(404, "User not found.");
        if (liBuyer == liTraveller) return Res.fail(400, "The buyer and the traveller must be different users.");
        if (r.user.id != liBuyer && r.user.id != liTraveller) return Res.fail(400, "You can only place your own orders.");
        for (Order lo : r.store.orders) {
            if (lo.card_id == loCard.id && lo.buyer_id == liBuyer && lo.traveller_profile_id == loProfile.id
                    && !BUYER_STATUSES.contains(lo.status) && !lo.status.equals("delivered")) {
                return Res.fail(400, "This card is already ordered (order #" + lo.id + ").");
            }
        }
        Order lo = new Order();
        lo.id = r.store.nextId("order");
        lo.card_id = loCard.id;
        lo.card = Store.copy(loCard);
        lo.buyer_id = liBuyer;
        lo.traveller_id = liTraveller;
        lo.traveller_profile_id = loProfile.id;
        lo.home = loProfile.home;
        lo.destination = loProfile.destination;
        lo.start_date = loProfile.start_date;
        lo.end_date = loProfile.end_date;
        lo.status = "placed";
        lo.created_at = Store.now();
        lo.updated_at = lo.created_at;
        lo.history.add(lo.created_at + " placed by " + r.user.id);
        r.store.orders.add(lo);
        int liOther = r.user.id == liBuyer ? liTraveller : liBuyer;
        r.store.notify(liOther, r.user.name + " placed an order for \"" + loCard.title + "\".", "order_status",
                r.user, lo.id, loProfile.id);
        return Res.ok("Your order has been placed.").data(orderJson(r.store, lo));
    }

    /** orders|luggage /placed (I am the buyer) or /received (I am the traveller), the latest first. */
    private static Res list(Req r, boolean fbLuggage) {
        boolean lbPlaced = r.seg(0, "placed").equalsIgnoreCase("placed");
        List<JsonObject> loItems = new ArrayList<>();
        for (Order lo : r.store.orders) {
            if ((lbPlaced ? lo.buyer_id : lo.traveller_id) != r.user.id) continue;
            if ((fbLuggage ? lo.hidden_from_luggage : lo.hidden_from_orders).contains(r.user.id)) continue;
            loItems.add(0, orderJson(r.store, lo));
        }
        return Res.ok(loItems.isEmpty() ? "No order found." : "Orders.").data(r.page(loItems));
    }

    private static Res updateStatus(Req r) {
        Order lo = party(r, r.i("order_id", "id"));
        if (lo == null) return Res.fail(404, "Order not found.");
        String lsStatus = r.s("status").toLowerCase();
        List<String> loAllowed = lo.buyer_id == r.user.id ? BUYER_STATUSES : TRAVELLER_STATUSES;
        if (!loAllowed.contains(lsStatus)) {
            return Res.invalid("The status \"" + lsStatus + "\" can't be set by the "
                    + (lo.buyer_id == r.user.id ? "buyer" : "traveller") + ".", "status", "The selected status is invalid.");
        }
        lo.status = lsStatus;
        lo.updated_at = Store.now();
        lo.history.add(lo.updated_at + " " + lsStatus + " by " + r.user.id);
        int liOther = lo.buyer_id == r.user.id ? lo.traveller_id : lo.buyer_id;
        r.store.notify(liOther, r.user.name + " changed the status of the order \"" + lo.card.title + "\" to "
                + lsStatus.replace('_', ' ') + ".", "order_status", r.user, lo.id, lo.traveller_profile_id);
        return Res.ok("The order status is now " + lsStatus.replace('_', ' ') + ".").data(orderJson(r.store, lo));
    }

    private static Res details(Req r) {
        Order lo = party(r, r.seg(0));
        return lo == null ? Res.fail(404, "Order not found.") : Res.ok("Order details.").data(orderJson(r.store, lo));
    }

    /** Removes the order from the caller's order (or luggage) lists; the other party keeps it. */
    private static Res hide(Req r, boolean fbLuggage) {
        Order lo = party(r, r.seg(0));
        if (lo == null) return Res.fail(404, "Order not found.");
        (fbLuggage ? lo.hidden_from_luggage : lo.hidden_from_orders).add(r.user.id);
        return Res.ok("Order deleted successfully.");
    }

    /**
     * @MethodName : remindTrips
     * @Description : Before a user's notifications are read: the owner of a traveller profile
     * whose trip starts within a week is reminded of it once (type profile_reminder).
     */
    static void remindTrips(Req r) {
        String lsToday = Store.now().substring(0, 10);
        String lsWeek = java.time.LocalDate.parse(lsToday).plusDays(7).toString();
        for (Profile lo : r.store.profiles) {
            if (lo.user_id != r.user.id || lo.reminded || lo.start_date.compareTo(lsToday) < 0
                    || lo.start_date.compareTo(lsWeek) > 0) continue;
            lo.reminded = true;
            r.store.notify(r.user.id, "Your trip to " + Store.countryName(lo.destination) + " starts on " + lo.start_date
                    + ". Check your traveller profile.", "profile_reminder", r.user, 0, lo.id);
        }
    }

    private static Res review(Req r) {
        Order lo = party(r, r.i("order_id"));
        if (lo == null) return Res.fail(404, "Order not found.");
        int liOther = lo.buyer_id == r.user.id ? lo.traveller_id : lo.buyer_id;
        int liReceiver = r.has("receiver_id") ? r.i("receiver_id") : liOther;
        int liRating = r.i("rating");
        String lsMessage = r.s("message");
        String ls = liReceiver != liOther ? "The receiver must be the other party of the order."
                : liRating < 1 || liRating > 5 ? "The rating must be between 1 and 5."
                : lsMessage.isEmpty() ? "The message field is required." : null;
        if (ls != null) return Res.invalid(ls, "review", ls);
        for (Store.Review loReview : r.store.reviews) {
            if (loReview.order_id == lo.id && loReview.user_id == r.user.id) return Res.fail(400, "You have already reviewed this order.");
        }
        Store.Review loReview = new Store.Review();
        loReview.id = r.store.nextId("review");
        loReview.order_id = lo.id;
        loReview.user_id = r.user.id;
        loReview.receiver_id = liReceiver;
        loReview.rating = liRating;
        loReview.satisfied = Math.max(0, r.i("satisfied"));
        loReview.message = lsMessage;
        loReview.created_at = Store.now();
        r.store.reviews.add(loReview);
        return Res.ok("Thank you for your review.");
    }
}
