/*
 * Part of the stand-in for the app's REST server (see Backend): things to do ("activities") that
 * users add with a cover and images, search by category and country, view and mark as favourite.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.backend.Backend.Req;
import standin.backend.Backend.Res;
import standin.backend.Store.Activity;
import standin.backend.Store.Pair;
import standin.backend.Store.Story;

/**
 * @ClassName : Activities
 * @Description : addactivity, uploadactivityimage, myactivity, searchactivity, activity/{id},
 * addtofavoriteactivity, favoriteactivities.
 */
final class Activities {

    private Activities() {
    }

    static void register(Backend foBackend) {
        foBackend.route("POST", "addactivity", true, Activities::add);
        foBackend.route("POST", "uploadactivityimage", true, Activities::images);
        foBackend.route("GET", "myactivity", true, Activities::mine);
        foBackend.route("POST", "searchactivity", true, Activities::search);
        foBackend.route("GET", "activity", true, Activities::view);
        foBackend.route("POST", "addtofavoriteactivity", true, Activities::favourite);
        foBackend.route("GET", "favoriteactivities", true, Activities::favourites);
    }

    private static JsonObject activityJson(Req r, Activity fo) {
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fo.id);
        lo.addProperty("user_id", fo.user_id);
        lo.addProperty("title", fo.title);
        lo.addProperty("description", fo.description);
        lo.addProperty("price", fo.price);
        lo.addProperty("category", fo.category);
        lo.addProperty("location", fo.location);
        lo.addProperty("website", fo.website);
        lo.addProperty("contact_number", fo.contact_number);
        lo.addProperty("start_date", fo.start_date);
        lo.addProperty("end_date", fo.end_date);
        lo.addProperty("country_id", fo.country_id);
        lo.add("country", Store.country(fo.country_id));
        // no cover yet: null, as a nullable column comes (the lists hand it to Picasso unchecked)
        lo.addProperty("cover_image", fo.cover_image.isEmpty() ? null : fo.cover_image);
        JsonArray loImages = new JsonArray();
        for (Story loStory : fo.images) {
            JsonObject loImage = new JsonObject();
            loImage.addProperty("image", loStory.story);
            loImage.addProperty("description", loStory.caption);
            loImages.add(loImage);
        }
        lo.add("images", loImages);
        lo.addProperty("views_count", fo.views_count);
        lo.addProperty("is_favorite", Store.find(r.store.activityFavourites, r.user.id, fo.id) != null ? 1 : 0);
        lo.add("user", r.store.userJson(fo.user_id));
        lo.addProperty("created_at", fo.created_at);
        return lo;
    }

    private static Res add(Req r) {
        Activity lo = new Activity();
        lo.title = r.s("title");
        lo.description = r.s("description");
        lo.price = r.s("price");
        lo.start_date = Store.date(r.s("start_date"));
        lo.end_date = Store.date(r.s("end_date"));
        lo.category = r.s("category");
        lo.location = r.s("location");
        lo.website = r.s("website");
        lo.contact_number = r.s("contact_number");
        lo.country_id = r.s("country_id", "country");
        String ls = lo.title.isEmpty() ? "The title field is required."
                : lo.category.isEmpty() ? "The category field is required."
                : lo.country_id.isEmpty() ? "The country field is required."
                : !lo.end_date.isEmpty() && lo.end_date.compareTo(lo.start_date) < 0
                ? "The end date must be a date after or equal to the start date." : null;
        if (ls != null) return Res.invalid(ls, "activity", ls);
        lo.id = r.store.nextId("activity");
        lo.user_id = r.user.id;
        lo.created_at = Store.now();
        r.store.activities.add(lo);
        return Res.ok("Your activity has been added.").data(activityJson(r, lo));
    }

    /** cover_image, images[i] and description[i] (S3 URLs and their texts) of the user's activity. */
    private static Res images(Req r) {
        Activity lo = r.store.activity(r.i("activity_id", "id"));
        if (lo == null || lo.user_id != r.user.id) return Res.fail(404, "Activity not found.");
        String lsCover = Store.url(r.s("cover_image"));
        List<String> loImages = r.list("images");
        if (lsCover.isEmpty() && loImages.isEmpty()) {
            return Res.invalid("The cover image field is required.", "cover_image", "The cover image field is required.");
        }
        if (!lsCover.isEmpty()) lo.cover_image = lsCover;
        if (!loImages.isEmpty()) {
            List<String> loTexts = r.list("description");
            lo.images = new ArrayList<>();
            for (int i = 0; i < loImages.size(); i++) {
                Story loImage = new Story();
                loImage.story = Store.url(loImages.get(i));
                loImage.caption = i < loTexts.size() ? loTexts.get(i) : "";
                lo.images.add(loImage);
            }
        }
        return Res.ok("The images have been uploaded.").data(activityJson(r, lo));
    }

    /** The user's activities, the latest first; data is a plain list. */
    private static Res mine(Req r) {
        JsonArray lo = new JsonArray();
        for (Activity loActivity : r.store.activities) {
            if (loActivity.user_id == r.user.id) lo.add(activityJson(r, loActivity));
        }
        JsonArray loLatestFirst = new JsonArray();
        for (int i = lo.size() - 1; i >= 0; i--) loLatestFirst.add(lo.get(i));
        return Res.ok(lo.size() == 0 ? "No activity found." : "Your activities.").data(loLatestFirst);
    }

    private static Res search(Req r) {
        String lsCategory = r.s("category");
        String lsCountry = r.s("country", "country_id");
        String lsKeyword = r.s("keyword").toLowerCase(Locale.ENGLISH);
        List<JsonObject> loItems = new ArrayList<>();
        for (Activity lo : r.store.activities) {
            if (!lsCategory.isEmpty() && !lo.category.equalsIgnoreCase(lsCategory)) continue;
            if (!lsCountry.isEmpty() && !lo.country_id.equalsIgnoreCase(lsCountry)
                    && !Store.countryName(lo.country_id).equalsIgnoreCase(lsCountry)) continue;
            if (!lsKeyword.isEmpty() && !(lo.title + " " + lo.description).toLowerCase(Locale.ENGLISH).contains(lsKeyword)) continue;
            loItems.add(0, activityJson(r, lo));
        }
        return Res.ok(loItems.isEmpty() ? "No activity found for the selected category and country." : "Activities.")
                .data(r.page(loItems));
    }

    /** A look by someone other than the owner counts a view. */
    private static Res view(Req r) {
        Activity lo = r.store.activity(r.seg(0));
        if (lo == null) return Res.fail(404, "Activity not found.");
        if (lo.user_id != r.user.id) lo.views_count++;
        return Res.ok("Activity details.").data(activityJson(r, lo));
    }

    private static Res favourite(Req r) {
        int liId = r.i("activity_id");
        String lsFlag = r.s("is_favorite", "favorite");
        Pair lo = Store.find(r.store.activityFavourites, r.user.id, liId);
        boolean lbAdd = lsFlag.isEmpty() ? lo == null : lsFlag.equals("1");
        if (!lbAdd) {
            if (lo != null) r.store.activityFavourites.remove(lo);
            return Res.ok("Activity removed from your favourites.");
        }
        if (r.store.activity(liId) == null) return Res.fail(404, "Activity not found.");
        if (lo == null) {
            lo = new Pair();
            lo.user_id = r.user.id;
            lo.item_id = liId;
            lo.created_at = Store.now();
            r.store.activityFavourites.add(lo);
        }
        return Res.ok("Activity added to your favourites.");
    }

    private static Res favourites(Req r) {
        List<JsonObject> loItems = new ArrayList<>();
        for (Pair lo : r.store.activityFavourites) {
            Activity loActivity = r.store.activity(lo.item_id);
            if (lo.user_id == r.user.id && loActivity != null) loItems.add(0, activityJson(r, loActivity));
        }
        return Res.ok(loItems.isEmpty() ? "No favourite activity yet." : "Favourite activities.").data(r.page(loItems));
    }
}
