/*
 * Part of the stand-in for the app's REST server (see Backend): traveller profiles and their
 * stories, the traveller search, favourites, recent views and request/offer cards.
 */
package standin.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.backend.Backend.Req;
import standin.backend.Backend.Res;
import standin.backend.Store.Card;
import standin.backend.Store.Pair;
import standin.backend.Store.Profile;
import standin.backend.Store.Story;

/**
 * @ClassName : Travel
 * @Description : createtravellerprofile, edittravellerprofile, uploadstories, uploadprofilestories,
 * myprofiles, profiledetails, deletetravellerprofile, searchtraveller, searchlogintraveller,
 * addtofavorite, favoritetravellers, recentviews, deleteview, createcard, updatecard, getcards,
 * usercards, deletecard.
 */
final class Travel {

    private Travel() {
    }

    static void register(Backend foBackend) {
        foBackend.route("POST", "createtravellerprofile", true, Travel::createProfile);
        foBackend.route("POST", "edittravellerprofile", true, Travel::editProfile);
        foBackend.route("POST", "uploadstories", true, Travel::uploadStories);
        foBackend.route("POST", "uploadprofilestories", true, Travel::uploadProfileStories);
        foBackend.route("GET", "myprofiles", true, Travel::myProfiles);
        foBackend.route("GET", "profiledetails", false, Travel::profileDetails);
        foBackend.route("DELETE", "deletetravellerprofile", true, Travel::deleteProfile);
        foBackend.route("POST", "searchtraveller", false, Travel::search);
        foBackend.route("POST", "searchlogintraveller", true, Travel::search);
        foBackend.route("POST", "addtofavorite", true, Travel::favourite);
        foBackend.route("GET", "favoritetravellers", true, Travel::favourites);
        foBackend.route("GET", "recentviews", false, Travel::recentViews);
        foBackend.route("DELETE", "deleteview", true, Travel::deleteView);
        foBackend.route("POST", "createcard", true, Travel::createCard);
        foBackend.route("POST", "updatecard", true, Travel::updateCard);
        foBackend.route("GET", "getcards", true, Travel::myCards);
        foBackend.route("GET", "usercards", false, Travel::userCards);
        foBackend.route("DELETE", "deletecard", true, Travel::deleteCard);
    }

    // ---------------------------------------------------------------------------------- profiles

    private static final String[] COVER = {"banner_images", "banner_image", "cover_image"};

    /** Copies the profile fields that were sent. */
    private static void apply(Req r, Profile fo) {
        if (r.has("traveller_caption", "travelercaption")) fo.traveller_caption = r.s("traveller_caption", "travelercaption");
        if (r.has("shopping_caption", "shoppingcaption")) fo.shopping_caption = r.s("shopping_caption", "shoppingcaption");
        if (!r.s(COVER).isEmpty()) fo.cover_image = Store.url(r.s(COVER));
        if (r.has("home")) fo.home = r.s("home");
        if (r.has("destination")) fo.destination = r.s("destination");
        if (r.has("start_date")) fo.start_date = Store.date(r.s("start_date"));
        if (r.has("end_date")) fo.end_date = Store.date(r.s("end_date"));
        if (r.has("preferred_language")) fo.preferred_language = r.s("preferred_language");
        if (r.has("about_me", "intro")) fo.about_me = r.s("about_me", "intro");
        if (r.has("must_go_places", "must_go")) fo.must_go_places = r.s("must_go_places", "must_go");
        if (r.has("must_buy_brands", "must_buy")) fo.must_buy_brands = r.s("must_buy_brands", "must_buy");
        if (r.has("commodities")) fo.commodities = r.s("commodities");
        if (r.has("itinerary")) fo.itinerary = r.s("itinerary");
        if (r.has("items_i_buy")) fo.items_i_buy = r.s("items_i_buy");
        if (r.has("delivery_method")) fo.delivery_method = r.s("delivery_method");
        if (r.has("original_receipt", "origin_receipt")) fo.original_receipt = flag(r.s("original_receipt", "origin_receipt"));
        if (r.has("full_refund")) fo.full_refund = flag(r.s("full_refund"));
        if (r.has("magicbox")) fo.magicbox = flag(r.s("magicbox"));
        if (r.has("tags", "tag", "hashtag")) fo.tags = words(r.s("tags", "tag", "hashtag"));
        fo.updated_at = Store.now();
    }

    private static int flag(String fs) {
        return fs.equals("1") || fs.equalsIgnoreCase("true") || fs.equalsIgnoreCase("yes") ? 1 : 0;
    }

    /** "a, b" or "[a, b]" into [a, b]. */
    static List<String> words(String fs) {
        List<String> lo = new ArrayList<>();
        for (String ls : fs.replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
            ls = ls.trim().replaceAll("^\"|\"$", "").trim();
            if (!ls.isEmpty()) lo.add(ls);
        }
        return lo;
    }

    private static Res invalidProfile(Profile fo) {
        String ls = fo.home.isEmpty() ? "The home field is required."
                : fo.destination.isEmpty() ? "The destination field is required."
                : fo.start_date.isEmpty() ? "The start date field is required."
                : fo.end_date.isEmpty() ? "The end date field is required."
                : fo.end_date.compareTo(fo.start_date) < 0 ? "The end date must be a date after or equal to the start date."
                : null;
        return ls == null ? null : Res.invalid(ls, "profile", ls);
    }

    private static Res createProfile(Req r) {
        Profile lo = new Profile();
        lo.user_id = r.user.id;
        lo.created_at = Store.now();
        apply(r, lo);
        Res loInvalid = invalidProfile(lo);
        if (loInvalid != null) return loInvalid;
        lo.id = r.store.nextId("profile");
        r.store.profiles.add(lo);
        return Res.ok("Traveller profile created successfully.").data(r.store.profileJson(lo, r.user));
    }

    private static Profile own(Req r, int fiId) {
        Profile lo = r.store.profile(fiId);
        return lo != null && lo.user_id == r.user.id ? lo : null;
    }

    private static Res editProfile(Req r) {
        Profile lo = own(r, r.i("traveller_profile_id", "profile_id", "traveler_profile_id", "id"));
        if (lo == null) return Res.fail(404, "Traveller profile not found.");
        Profile loCheck = new Profile();
        loCheck.home = lo.home;
        loCheck.destination = lo.destination;
        loCheck.start_date = lo.start_date;
        loCheck.end_date = lo.end_date;
        apply(r, loCheck);
        Res loInvalid = invalidProfile(loCheck);
        if (loInvalid != null) return loInvalid;
        apply(r, lo);
        return Res.ok("Traveller profile updated successfully.").data(r.store.profileJson(lo, r.user));
    }

    /** stories[i], caption[i], thumb[i]: added to the profile's stories (an edit sends only new ones). */
    private static Res uploadStories(Req r) {
        Profile lo = own(r, r.i("profile_id", "traveller_profile_id", "traveler_profile_id"));
        if (lo == null) return Res.fail(404, "Traveller profile not found.");
        List<String> loStories = r.list("stories");
        if (loStories.isEmpty()) return Res.invalid("The stories field is required.", "stories", "The stories field is required.");
        List<String> loCaptions = r.list("caption");
        List<String> loThumbs = r.list("thumb");
        for (int i = 0; i < loStories.size(); i++) {
            Story loStory = new Story();
            loStory.story = Store.url(loStories.get(i));
            loStory.caption = i < loCaptions.size() ? loCaptions.get(i) : "";
            loStory.thumb = i < loThumbs.size() ? Store.url(loThumbs.get(i)) : "";
            lo.traveller_stories.add(loStory);
        }
        lo.updated_at = Store.now();
        return Res.ok("Stories uploaded successfully.").data(r.store.profileJson(lo, r.user));
    }

    /** story = "[url, url]" and type traveller|shopping: that list of stories becomes the one sent. */
    private static Res uploadProfileStories(Req r) {
        Profile lo = own(r, r.i("profile_id", "traveller_profile_id", "traveler_profile_id"));
        if (lo == null) return Res.fail(404, "Traveller profile not found.");
        List<Story> loStories = new ArrayList<>();
        for (String ls : words(r.s("story", "stories"))) {
            Story loStory = new Story();
            loStory.story = Store.url(ls);
            loStory.caption = "";
            loStory.thumb = "";
            loStories.add(loStory);
        }
        if (loStories.isEmpty()) return Res.invalid("The story field is required.", "story", "The story field is required.");
        if (r.s("type").equalsIgnoreCase("shopping")) lo.shopping_stories = loStories;
        else lo.traveller_stories = loStories;
        lo.updated_at = Store.now();
        return Res.ok("Stories uploaded successfully.");
    }

    private static Res myProfiles(Req r) {
        List<JsonObject> lo = new ArrayList<>();
        for (Profile loProfile : r.store.profiles) {
            if (loProfile.user_id == r.user.id) lo.add(0, r.store.profileJson(loProfile, r.user));
        }
        return Res.ok(lo.isEmpty() ? "No traveller profile found." : "Traveller profiles.").data(r.page(lo));
    }

    /** A look by someone else counts a view and puts the profile first in their recent views. */
    private static Res profileDetails(Req r) {
        Profile lo = r.store.profile(r.seg(0));
        if (lo == null) return Res.fail(404, "Traveller profile not found.");
        if (r.user == null || r.user.id != lo.user_id) lo.views_count++;
        if (r.user != null && r.user.id != lo.user_id) {
            Pair loView = Store.find(r.store.recentViews, r.user.id, lo.id);
            if (loView != null) r.store.recentViews.remove(loView);
            loView = new Pair();
            loView.user_id = r.user.id;
            loView.item_id = lo.id;
            loView.created_at = Store.now();
            r.store.recentViews.add(loView);
        }
        return Res.ok("Traveller profile details.").data(r.store.profileJson(lo, r.user));
    }

    private static Res deleteProfile(Req r) {
        Profile lo = own(r, r.seg(0));
        if (lo == null) return Res.fail(404, "Traveller profile not found.");
        r.store.profiles.remove(lo);
        r.store.favourites.removeIf(p -> p.item_id == lo.id);
        r.store.recentViews.removeIf(p -> p.item_id == lo.id);
        return Res.ok("Traveller profile deleted successfully.");
    }

    // ------------------------------------------------------------------------------------ search

    /**
     * Profiles from the home country to the destination country (the codes the app sends) whose
     * trip overlaps the dates; tag ("city,brand,commodity") terms must each occur in the profile.
     */
    private static Res search(Req r) {
        String lsFrom = r.s("from_city", "from_country", "home");
        String lsTo = r.s("to_city", "to_country", "destination");
        String lsFromDate = Store.date(r.s("from_date", "start_date"));
        String lsToDate = Store.date(r.s("to_date", "end_date"));
        List<String> loTerms = words(r.s("tag", "tags"));
        List<Profile> loFound = new ArrayList<>();
        for (Profile lo : r.store.profiles) {
            if (!lsFrom.isEmpty() && !lo.home.equalsIgnoreCase(lsFrom)) continue;
            if (!lsTo.isEmpty() && !lo.destination.equalsIgnoreCase(lsTo)) continue;
            if (!lsToDate.isEmpty() && !lo.start_date.isEmpty() && lo.start_date.compareTo(lsToDate) > 0) continue;
            if (!lsFromDate.isEmpty() && !lo.end_date.isEmpty() && lo.end_date.compareTo(lsFromDate) < 0) continue;
            String lsText = String.join(" ", lo.tags) + " " + lo.must_go_places + " " + lo.must_buy_brands + " "
                    + lo.commodities + " " + lo.items_i_buy + " " + lo.itinerary + " " + lo.about_me + " "
                    + Store.countryName(lo.home) + " " + Store.countryName(lo.destination);
            boolean lbAll = true;
            for (String lsTerm : loTerms) {
                lbAll &= lsText.toLowerCase(Locale.ENGLISH).contains(lsTerm.toLowerCase(Locale.ENGLISH));
            }
            if (lbAll) loFound.add(lo);
        }
        loFound.sort(Comparator.comparing((Profile p) -> p.start_date).thenComparingInt(p -> p.id));
        List<JsonObject> lo = new ArrayList<>();
        for (Profile loProfile : loFound) lo.add(r.store.profileJson(loProfile, r.user));
        return Res.ok(lo.isEmpty() ? "No traveller found for the selected countries and dates." : "Travellers found.")
                .data(r.page(lo));
    }

    // ------------------------------------------------------------------------ favourites, views

    private static Res favourite(Req r) {
        int liProfile = r.i("traveller_id", "traveller_profile_id", "traveler_id", "profile_id");
        String lsFlag = r.s("is_favorite", "favorite");
        Pair lo = Store.find(r.store.favourites, r.user.id, liProfile);
        boolean lbAdd = lsFlag.isEmpty() ? lo == null : flag(lsFlag) == 1;
        if (!lbAdd) {
            if (lo != null) r.store.favourites.remove(lo);
            return Res.ok("Traveller removed from your favourites.");
        }
        if (r.store.profile(liProfile) == null) return Res.fail(404, "Traveller profile not found.");
        if (lo == null) {
            lo = new Pair();
            lo.user_id = r.user.id;
            lo.item_id = liProfile;
            lo.created_at = Store.now();
            r.store.favourites.add(lo);
        }
        return Res.ok("Traveller added to your favourites.");
    }

    /** Profiles the user marked (favourites) or looked at (recent views), the latest first. */
    private static List<JsonObject> marked(Req r, List<Pair> foPairs) {
        List<JsonObject> lo = new ArrayList<>();
        for (Pair loPair : foPairs) {
            Profile loProfile = r.store.profile(loPair.item_id);
            if (loPair.user_id == r.user.id && loProfile != null) lo.add(0, r.store.profileJson(loProfile, r.user));
        }
        return lo;
    }

    private static Res favourites(Req r) {
        List<JsonObject> lo = marked(r, r.store.favourites);
        return Res.ok(lo.isEmpty() ? "No favourite traveller yet." : "Favourite travellers.").data(r.page(lo));
    }

    private static Res recentViews(Req r) {
        List<JsonObject> lo = r.user == null ? new ArrayList<>() : marked(r, r.store.recentViews);
        return Res.ok(lo.isEmpty() ? "No recently viewed traveller." : "Recently viewed travellers.").data(r.page(lo));
    }

    private static Res deleteView(Req r) {
        int liProfile = r.seg(0);
        boolean lbRemoved = r.store.recentViews.removeIf(p -> p.user_id == r.user.id && p.item_id == liProfile);
        return lbRemoved ? Res.ok("Removed from recent views.") : Res.fail(404, "Recent view not found.");
    }

    // ------------------------------------------------------------------------------------- cards

    /** Copies the card fields that were sent; an empty image keeps the old one. */
    private static void apply(Req r, Card fo) {
        if (r.has("title", "card_title")) fo.title = r.s("title", "card_title");
        if (r.has("description")) fo.description = r.s("description");
        if (r.has("requirements")) fo.requirements = r.s("requirements");
        if (r.has("price")) fo.price = r.s("price");
        if (r.has("currency")) fo.currency = r.s("currency");
        String lsImage = r.s("image");
        if (!lsImage.isEmpty() && !lsImage.equals("null")) fo.image = lsImage;
        fo.updated_at = Store.now();
    }

    private static Res invalidCard(Card fo) {
        String ls = fo.title == null || fo.title.isEmpty() ? "The title field is required."
                : fo.price == null || fo.price.isEmpty() ? "The price field is required." : null;
        return ls == null ? null : Res.invalid(ls, ls.startsWith("The title") ? "title" : "price", ls);
    }

    private static Res createCard(Req r) {
        Card lo = new Card();
        lo.user_id = r.user.id;
        lo.type = r.s("type").equalsIgnoreCase("offer") ? "offer" : "request";
        lo.title = "";
        lo.description = "";
        lo.requirements = "";
        lo.price = "";
        lo.currency = "";
        lo.image = "";
        lo.created_at = Store.now();
        apply(r, lo);
        Res loInvalid = invalidCard(lo);
        if (loInvalid != null) return loInvalid;
        lo.id = r.store.nextId("card");
        r.store.cards.add(lo);
        return Res.ok("The " + lo.type + " card has been created.").data(Store.cardJson(lo));
    }

    private static Res updateCard(Req r) {
        Card lo = r.store.card(r.i("card_id", "id"));
        if (lo == null || lo.user_id != r.user.id) return Res.fail(404, "Card not found.");
        Card loCheck = new Card();
        loCheck.title = r.has("title", "card_title") ? r.s("title", "card_title") : lo.title;
        loCheck.price = r.has("price") ? r.s("price") : lo.price;
        Res loInvalid = invalidCard(loCheck);
        if (loInvalid != null) return loInvalid;
        apply(r, lo);
        return Res.ok("The " + lo.type + " card has been updated.").data(Store.cardJson(lo));
    }

    private static Res cards(Req r, int fiUser, String fsType) {
        List<JsonObject> lo = new ArrayList<>();
        for (Card loCard : r.store.cards) {
            if (loCard.user_id == fiUser && (fsType.isEmpty() || loCard.type.equalsIgnoreCase(fsType))) {
                lo.add(0, Store.cardJson(loCard));
            }
        }
        return Res.ok(lo.isEmpty() ? "No card found." : "Cards.").data(r.page(lo));
    }

    private static Res myCards(Req r) {
        return cards(r, r.user.id, r.seg(0, ""));
    }

    /** usercards/{profile id}/{type}: the cards of the profile's owner. */
    private static Res userCards(Req r) {
        Profile lo = r.store.profile(r.seg(0));
        int liUser = lo != null ? lo.user_id : r.store.user(r.seg(0)) != null ? r.seg(0) : -1;
        if (liUser < 0) return Res.fail(404, "Traveller not found.");
        return cards(r, liUser, r.seg(1, ""));
    }

    private static Res deleteCard(Req r) {
        int liId = r.seg(0);
        boolean lbRemoved = r.store.cards.removeIf(c -> c.id == liId && c.user_id == r.user.id);
        return lbRemoved ? Res.ok("Card deleted successfully.") : Res.fail(404, "Card not found.");
    }
}
