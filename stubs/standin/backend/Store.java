/*
 * Part of the stand-in for the app's REST server (see Backend): the in-memory state of one server
 * (live or sandbox) and the JSON shapes of its records as the app's Gson models read them.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * @ClassName : Store
 * @Description : Records of one server; Gson turns the whole object into Backend.state(..).
 */
final class Store {

    final Map<String, Integer> lastIds = new LinkedHashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, Integer> tokens = new LinkedHashMap<>();
    final List<Device> devices = new ArrayList<>();
    final List<PasswordReset> passwordResets = new ArrayList<>();
    final List<Profile> profiles = new ArrayList<>();
    final List<Pair> favourites = new ArrayList<>();
    final List<Pair> recentViews = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final List<Window> windows = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<Review> reviews = new ArrayList<>();
    final List<Feedback> feedback = new ArrayList<>();
    final List<Note> notifications = new ArrayList<>();
    final List<Activity> activities = new ArrayList<>();
    final List<Pair> activityFavourites = new ArrayList<>();
    final List<Logged> requests = new ArrayList<>();

    // --------------------------------------------------------------------------------- records

    static final class User {
        int id;
        String username, name, email, contact_number, password, image = "", user_type = "user", created_at;
    }

    static final class Device {
        int user_id;
        String device_token, device_id, device_type, created_at;
    }

    static final class PasswordReset {
        int user_id;
        String email, created_at;
    }

    static final class Story {
        String story, caption, thumb;
    }

    static final class Profile {
        int id, user_id, original_receipt, magicbox, full_refund, views_count;
        /** The owner was reminded of the trip (a profile_reminder notification). */
        boolean reminded;
        String traveller_caption = "", shopping_caption = "", cover_image = "", home = "", destination = "",
                start_date = "", end_date = "", preferred_language = "", about_me = "", must_go_places = "",
                must_buy_brands = "", commodities = "", itinerary = "", items_i_buy = "", delivery_method = "",
                created_at, updated_at;
        List<String> tags = new ArrayList<>();
        List<Story> traveller_stories = new ArrayList<>();
        List<Story> shopping_stories = new ArrayList<>();
    }

    /** A user's mark on a record: a favourite profile or activity, a recently viewed profile. */
    static final class Pair {
        int user_id, item_id;
        String created_at;
    }

    static final class Card {
        int id, user_id;
        String type, title, description, requirements, price, currency, image, created_at, updated_at;
    }

    static final class Window {
        int id, sender_id, receiver_id, traveller_profile_id;
        String kind, created_at, updated_at;
        /** Per user: the last message id that user cleared by deleting the conversation. */
        Map<Integer, Integer> cleared_upto = new HashMap<>();
        /** Per user: a video thumbnail that arrived before its video. */
        Map<Integer, String> pending_thumb = new HashMap<>();
    }

    static final class Message {
        int id, window_id, sender_id, receiver_id;
        String message = "", media = "", thumb = "", created_at;
        Card card;
    }

    static final class Order {
        int id, card_id, buyer_id, traveller_id, traveller_profile_id;
        String status, created_at, updated_at;
        Card card;
        /** The traveller profile's countries and dates when the order was placed. */
        String home, destination, start_date, end_date;
        Set<Integer> hidden_from_orders = new LinkedHashSet<>();
        Set<Integer> hidden_from_luggage = new LinkedHashSet<>();
        List<String> history = new ArrayList<>();
    }

    static final class Review {
        int id, order_id, user_id, receiver_id, rating, satisfied;
        String message, created_at;
    }

    static final class Feedback {
        int id, user_id, satisfied;
        String message, created_at;
    }

    static final class Note {
        int id, user_id, is_read;
        String message, created_at;
        String type, name;
        int sender_id, order_id, traveller_profile_id;
    }

    static final class Activity {
        int id, user_id, views_count;
        String title, description, price, start_date, end_date, category, location, website, contact_number,
                country_id, cover_image = "", created_at;
        List<Story> images = new ArrayList<>();
    }

    static final class Logged {
        int id, status;
        Integer user_id;
        String verb, method;
        List<String> segs;
        int page;
        Map<String, String> params;
        List<String> files;
    }

    // ---------------------------------------------------------------------------------- helpers

    int nextId(String fsKind) {
        int liId = lastIds.getOrDefault(fsKind, 0) + 1;
        lastIds.put(fsKind, liId);
        return liId;
    }

    void log(Backend.Req foReq, int fiStatus) {
        Logged lo = new Logged();
        lo.id = nextId("request");
        lo.verb = foReq.verb;
        lo.method = foReq.method;
        lo.segs = foReq.segs;
        lo.page = foReq.page;
        lo.params = new LinkedHashMap<>(foReq.params);
        lo.files = foReq.files;
        lo.user_id = foReq.user == null ? null : foReq.user.id;
        lo.status = fiStatus;
        requests.add(lo);
    }

    User userByToken(String fsToken) {
        Integer liId = fsToken == null ? null : tokens.get(fsToken);
        return liId == null ? null : user(liId);
    }

    User user(int fiId) {
        for (User lo : users) if (lo.id == fiId) return lo;
        return null;
    }

    Profile profile(int fiId) {
        for (Profile lo : profiles) if (lo.id == fiId) return lo;
        return null;
    }

    Card card(int fiId) {
        for (Card lo : cards) if (lo.id == fiId) return lo;
        return null;
    }

    Order order(int fiId) {
        for (Order lo : orders) if (lo.id == fiId) return lo;
        return null;
    }

    Activity activity(int fiId) {
        for (Activity lo : activities) if (lo.id == fiId) return lo;
        return null;
    }

    static Pair find(List<Pair> foPairs, int fiUser, int fiItem) {
        for (Pair lo : foPairs) if (lo.user_id == fiUser && lo.item_id == fiItem) return lo;
        return null;
    }

    /** Records the note for the user (the app lists it under "notifications"). */
    void notify(int fiUser, String fsMessage, String fsType, User foFrom, int fiOrder, int fiProfile) {
        Note lo = new Note();
        lo.id = nextId("notification");
        lo.user_id = fiUser;
        lo.message = fsMessage;
        lo.type = fsType;
        lo.sender_id = foFrom.id;
        lo.name = foFrom.name;
        lo.order_id = fiOrder;
        lo.traveller_profile_id = fiProfile;
        lo.created_at = now();
        notifications.add(lo);
    }

    static int toInt(String fs) {
        try {
            return fs == null ? -1 : Integer.parseInt(fs.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** created_at times are UTC, as the app reads them. */
    static String now() {
        SimpleDateFormat loFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        loFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return loFormat.format(new Date());
    }

    /** A date as the app may send it (labels are dd-MMM-yyyy), stored as yyyy-MM-dd. */
    static String date(String fs) {
        if (fs == null || fs.trim().isEmpty()) return "";
        for (String lsPattern : new String[]{"yyyy-MM-dd", "dd-MMM-yyyy", "dd MMM yyyy", "dd-MM-yyyy",
                "dd/MM/yyyy", "yyyy/MM/dd", "MMM dd, yyyy", "yyyy-MM-dd HH:mm:ss"}) {
            SimpleDateFormat loFormat = new SimpleDateFormat(lsPattern, Locale.ENGLISH);
            loFormat.setLenient(false);
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(loFormat.parse(fs.trim()));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return fs.trim();
    }

    /** The app sends new File(url).toString() for some S3 URLs ("https:/host/key"): mend it. */
    static String url(String fs) {
        if (fs == null) return null;
        return fs.trim().replaceFirst("^(https?):/(?!/)", "$1://");
    }

    /** The country name for a code from the app's country list (ISO 3166 codes, as java.util.Locale). */
    static String countryName(String fsCode) {
        if (fsCode == null || fsCode.trim().isEmpty()) return "";
        String ls = fsCode.trim();
        if (ls.matches("[A-Za-z]{2}")) {
            String lsName = new Locale("", ls.toUpperCase()).getDisplayCountry(Locale.ENGLISH);
            if (!lsName.isEmpty()) return lsName;
        }
        return ls;
    }

    static JsonObject country(String fsCode) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fsCode);
        lo.addProperty("country_code", fsCode);
        lo.addProperty("country_name", countryName(fsCode));
        return lo;
    }

    // ------------------------------------------------------------------------------ JSON shapes

    /** A user as nested objects show one (sender, receiver, buyer, traveller, owner, ...). */
    JsonObject userJson(int fiId) {
        User lo = user(fiId);
        JsonObject loJson = new JsonObject();
        loJson.addProperty("id", fiId);
        loJson.addProperty("name", lo == null ? "" : lo.name);
        loJson.addProperty("username", lo == null ? "" : lo.username);
        loJson.addProperty("userName", lo == null ? "" : lo.username);
        loJson.addProperty("email", lo == null ? "" : lo.email);
        loJson.addProperty("contact_number", lo == null ? "" : lo.contact_number);
        loJson.addProperty("image", lo == null ? "" : lo.image);
        loJson.addProperty("user_type", lo == null ? "" : lo.user_type);
        return loJson;
    }

    /** A copy of the card as it is now (orders and chat messages keep the card as it was). */
    static Card copy(Card fo) {
        Card lo = new Card();
        lo.id = fo.id;
        lo.user_id = fo.user_id;
        lo.type = fo.type;
        lo.title = fo.title;
        lo.description = fo.description;
        lo.requirements = fo.requirements;
        lo.price = fo.price;
        lo.currency = fo.currency;
        lo.image = fo.image;
        lo.created_at = fo.created_at;
        lo.updated_at = fo.updated_at;
        return lo;
    }

    static JsonObject cardJson(Card fo) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fo.id);
        lo.addProperty("user_id", fo.user_id);
        lo.addProperty("type", fo.type);
        lo.addProperty("title", fo.title);
        lo.addProperty("description", fo.description);
        lo.addProperty("requirements", fo.requirements);
        lo.addProperty("price", fo.price);
        lo.addProperty("currency", fo.currency);
        lo.addProperty("image", fo.image);
        lo.addProperty("created_at", fo.created_at);
        return lo;
    }

    private static JsonArray stories(List<Story> foStories) {
        JsonArray lo = new JsonArray();
        for (Story loStory : foStories) {
            JsonObject loJson = new JsonObject();
            loJson.addProperty("story", loStory.story);
            loJson.addProperty("caption", loStory.caption);
            loJson.addProperty("thumb", loStory.thumb);
            lo.add(loJson);
        }
        return lo;
    }

    /** A traveller profile; favorite_count is 1 when the viewer marked it as a favourite. */
    JsonObject profileJson(Profile fo, User foViewer) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fo.id);
        lo.addProperty("user_id", fo.user_id);
        lo.add("user", userJson(fo.user_id));
        lo.addProperty("home_id", fo.home);
        lo.addProperty("destination_id", fo.destination);
        lo.add("home", country(fo.home));
        lo.add("destination", country(fo.destination));
        lo.addProperty("start_date", fo.start_date);
        lo.addProperty("end_date", fo.end_date);
        lo.addProperty("traveller_caption", fo.traveller_caption);
        lo.addProperty("shopping_caption", fo.shopping_caption);
        // a profile without a banner has none (null), as the app's image loads expect
        lo.addProperty("cover_image", fo.cover_image.isEmpty() ? null : fo.cover_image);
        lo.addProperty("preferred_language", fo.preferred_language);
        lo.addProperty("about_me", fo.about_me);
        lo.addProperty("must_go_places", fo.must_go_places);
        lo.addProperty("must_buy_brands", fo.must_buy_brands);
        lo.addProperty("commodities", fo.commodities);
        lo.addProperty("itinerary", fo.itinerary);
        lo.addProperty("items_i_buy", fo.items_i_buy);
        lo.addProperty("delivery_method", fo.delivery_method);
        lo.addProperty("original_receipt", fo.original_receipt);
        lo.addProperty("magicbox", fo.magicbox);
        lo.addProperty("full_refund", fo.full_refund);
        lo.addProperty("views_count", fo.views_count);
        int liReviews = 0;
        for (Review loReview : reviews) {
            Order loOrder = order(loReview.order_id);
            if (loOrder != null && loOrder.traveller_profile_id == fo.id && loReview.receiver_id == fo.user_id) liReviews++;
        }
        lo.addProperty("reviews_count", liReviews);
        lo.addProperty("favorite_count", foViewer != null && find(favourites, foViewer.id, fo.id) != null ? 1 : 0);
        JsonArray loTags = new JsonArray();
        for (String lsTag : fo.tags) {
            JsonObject loTag = new JsonObject();
            JsonObject loName = new JsonObject();
            loName.addProperty("en", lsTag);
            JsonObject loSlug = new JsonObject();
            loSlug.addProperty("en", lsTag.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-"));
            loTag.add("name", loName);
            loTag.add("slug", loSlug);
            loTags.add(loTag);
        }
        lo.add("tags", loTags);
        lo.add("traveller_stories", stories(fo.traveller_stories));
        lo.add("shopping_stories", stories(fo.shopping_stories));
        lo.addProperty("created_at", fo.created_at);
        lo.addProperty("updated_at", fo.updated_at);
        return lo;
    }

    /** The short profile nested in chat windows, messages and orders (never null). */
    JsonObject profileBrief(int fiId, int fiOwner, String fsHome, String fsDestination, String fsStart, String fsEnd) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fiId);
        lo.addProperty("user_id", fiOwner);
        lo.add("user", userJson(fiOwner));
        lo.add("home", country(fsHome));
        lo.add("destination", country(fsDestination));
        lo.addProperty("start_date", fsStart == null ? "" : fsStart);
        lo.addProperty("end_date", fsEnd == null ? "" : fsEnd);
        return lo;
    }
}
