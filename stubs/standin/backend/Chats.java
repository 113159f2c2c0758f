/*
 * Part of the stand-in for the app's REST server (see Backend): the traveller chats (a window per
 * pair of users and traveller profile) and the activity chats (a window per pair of users), with
 * text, media and card messages.
 */
package standin.backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend.Req;
import standin.backend.Backend.Res;
import standin.backend.Store.Message;
import standin.backend.Store.Profile;
import standin.backend.Store.Window;

/**
 * @ClassName : Chats
 * @Description : getwindows, getchathistory, sendmessage, sendcard, sendmedia, deleteconversation
 * and their activity twins getchatwindows, getactchathistory, sendchatmessage, sendchatmedia,
 * deletechatconversation.
 */
final class Chats {

    static final String TRAVELLER = "traveller", ACTIVITY = "activity";

    private Chats() {
    }

    static void register(Backend foBackend) {
        foBackend.route("GET", "getwindows", true, r -> windows(r, TRAVELLER));
        foBackend.route("GET", "getchatwindows", true, r -> windows(r, ACTIVITY));
        foBackend.route("DELETE", "deleteconversation", true, r -> deleteWindow(r, TRAVELLER));
        foBackend.route("DELETE", "deletechatconversation", true, r -> deleteWindow(r, ACTIVITY));
        foBackend.route("GET", "getchathistory", true, r -> history(r, TRAVELLER, r.seg(1)));
        foBackend.route("GET", "getactchathistory", true, r -> history(r, ACTIVITY, 0));
        foBackend.route("POST", "sendmessage", true, r -> sendText(r, TRAVELLER));
        foBackend.route("POST", "sendchatmessage", true, r -> sendText(r, ACTIVITY));
        foBackend.route("POST", "sendmedia", true, r -> sendMedia(r, TRAVELLER));
        foBackend.route("POST", "sendchatmedia", true, r -> sendMedia(r, ACTIVITY));
        foBackend.route("POST", "sendcard", true, Chats::sendCard);
    }

    // ------------------------------------------------------------------------------------ lookup

    private static boolean between(Window fo, int fiA, int fiB) {
        return (fo.sender_id == fiA && fo.receiver_id == fiB) || (fo.sender_id == fiB && fo.receiver_id == fiA);
    }

    /** The window of the two users (for a traveller chat: on that profile; profile 0: the latest). */
    private static Window window(Store foStore, String fsKind, int fiMe, int fiOther, int fiProfile) {
        Window loFound = null;
        for (Window lo : foStore.windows) {
            if (!lo.kind.equals(fsKind) || !between(lo, fiMe, fiOther)) continue;
            if (fsKind.equals(ACTIVITY) || fiProfile <= 0 || lo.traveller_profile_id == fiProfile) {
                if (loFound == null || lo.updated_at.compareTo(loFound.updated_at) >= 0) loFound = lo;
            }
        }
        return loFound;
    }

    private static List<Message> visible(Store foStore, Window fo, int fiUser) {
        int liCleared = fo.cleared_upto.getOrDefault(fiUser, 0);
        List<Message> lo = new ArrayList<>();
        for (Message loMessage : foStore.messages) {
            if (loMessage.window_id == fo.id && loMessage.id > liCleared) lo.add(loMessage);
        }
        return lo;
    }

    // ------------------------------------------------------------------------------------- shapes

    private static JsonObject windowProfile(Store foStore, Window fo) {
        Profile lo = foStore.profile(fo.traveller_profile_id);
        return lo == null ? foStore.profileBrief(fo.traveller_profile_id, fo.receiver_id, "", "", "", "")
                : foStore.profileBrief(lo.id, lo.user_id, lo.home, lo.destination, lo.start_date, lo.end_date);
    }

    private static JsonObject messageJson(Store foStore, Message fo) {
        Window loWindow = null;
        for (Window lo : foStore.windows) if (lo.id == fo.window_id) loWindow = lo;
        JsonObject lo = new JsonObject();
        lo.addProperty("id", fo.id);
        lo.addProperty("message_window_id", fo.window_id);
        lo.addProperty("sender_id", fo.sender_id);
        lo.addProperty("receiver_id", fo.receiver_id);
        lo.addProperty("message", fo.message);
        lo.addProperty("media", fo.media);
        lo.addProperty("thumb", fo.thumb);
        lo.addProperty("created_at", fo.created_at);
        lo.add("card", fo.card == null ? JsonNull.INSTANCE : Store.cardJson(fo.card));
        lo.add("sender", foStore.userJson(fo.sender_id));
        lo.add("receiver", foStore.userJson(fo.receiver_id));
        JsonObject loWin = new JsonObject();
        loWin.addProperty("id", fo.window_id);
        loWin.addProperty("sender_id", loWindow.sender_id);
        loWin.addProperty("receiver_id", loWindow.receiver_id);
        loWin.addProperty("traveller_profile_id", loWindow.traveller_profile_id);
        loWin.add("traveller_profile", windowProfile(foStore, loWindow));
        lo.add("message_window", loWin);
        return lo;
    }

    // -------------------------------------------------------------------------------------- reads

    private static Res windows(Req r, String fsKind) {
        List<Window> loMine = new ArrayList<>();
        for (Window lo : r.store.windows) {
            if (lo.kind.equals(fsKind) && (lo.sender_id == r.user.id || lo.receiver_id == r.user.id)
                    && !visible(r.store, lo, r.user.id).isEmpty()) {
                loMine.add(lo);
            }
        }
        loMine.sort((a, b) -> b.updated_at.compareTo(a.updated_at) != 0 ? b.updated_at.compareTo(a.updated_at) : b.id - a.id);
        List<JsonObject> loItems = new ArrayList<>();
        for (Window lo : loMine) {
            List<Message> loMessages = visible(r.store, lo, r.user.id);
            JsonObject loJson = new JsonObject();
            loJson.addProperty("id", lo.id);
            loJson.addProperty("sender_id", lo.sender_id);
            loJson.addProperty("receiver_id", lo.receiver_id);
            loJson.addProperty("traveller_profile_id", lo.traveller_profile_id);
            loJson.add("sender", r.store.userJson(lo.sender_id));
            loJson.add("receiver", r.store.userJson(lo.receiver_id));
            loJson.add("traveller_profile", windowProfile(r.store, lo));
            loJson.add("last_chat", messageJson(r.store, loMessages.get(loMessages.size() - 1)));
            loJson.addProperty("created_at", lo.created_at);
            loJson.addProperty("updated_at", lo.updated_at);
            loItems.add(loJson);
        }
        return Res.ok(loItems.isEmpty() ? "No conversation yet." : "Conversations.").data(r.page(loItems));
    }

    /** The messages with the other user, the newest first (the app sorts them by id). */
    private static Res history(Req r, String fsKind, int fiProfile) {
        int liOther = r.seg(0);
        if (r.store.user(liOther) == null) return Res.fail(404, "User not found.");
        Window lo = window(r.store, fsKind, r.user.id, liOther, fiProfile);
        List<JsonObject> loItems = new ArrayList<>();
        if (lo != null) {
            for (Message loMessage : visible(r.store, lo, r.user.id)) loItems.add(0, messageJson(r.store, loMessage));
        }
        return Res.ok(loItems.isEmpty() ? "No messages yet." : "Chat history.").data(r.page(loItems));
    }

    private static Res deleteWindow(Req r, String fsKind) {
        for (Window lo : r.store.windows) {
            if (lo.id == r.seg(0) && lo.kind.equals(fsKind) && (lo.sender_id == r.user.id || lo.receiver_id == r.user.id)) {
                List<Message> loMessages = visible(r.store, lo, r.user.id);
                if (!loMessages.isEmpty()) lo.cleared_upto.put(r.user.id, loMessages.get(loMessages.size() - 1).id);
                return Res.ok("Conversation deleted successfully.");
            }
        }
        return Res.fail(404, "Conversation not found.");
    }

    // -------------------------------------------------------------------------------------- sends

    /** Checks the receiver and profile, finds or opens the window; null with a refusal in foOut. */
    private static Window open(Req r, String fsKind, Res[] foOut) {
        int liReceiver = r.i("receiver_id");
        int liProfile = fsKind.equals(TRAVELLER) ? Math.max(0, r.i("traveller_profile_id", "profile_id", "traveler_profile_id")) : 0;
        if (r.store.user(liReceiver) == null) {
            foOut[0] = Res.fail(404, "Receiver not found.");
        } else if (liReceiver == r.user.id) {
            foOut[0] = Res.invalid("You cannot send a message to yourself.", "receiver_id", "You cannot send a message to yourself.");
        } else if (liProfile > 0 && r.store.profile(liProfile) == null) {
            foOut[0] = Res.fail(404, "Traveller profile not found.");
        }
        if (foOut[0] != null) return null;
        Window lo = window(r.store, fsKind, r.user.id, liReceiver, liProfile);
        if (lo == null) {
            lo = new Window();
            lo.id = r.store.nextId("window");
            lo.kind = fsKind;
            lo.sender_id = r.user.id;
            lo.receiver_id = liReceiver;
            lo.traveller_profile_id = liProfile;
            lo.created_at = Store.now();
            lo.updated_at = lo.created_at;
            r.store.windows.add(lo);
        }
        return lo;
    }

    private static Res post(Req r, Window foWindow, Message fo, String fsNote) {
        fo.id = r.store.nextId("message");
        fo.window_id = foWindow.id;
        fo.sender_id = r.user.id;
        fo.receiver_id = foWindow.sender_id == r.user.id ? foWindow.receiver_id : foWindow.sender_id;
        fo.created_at = Store.now();
        foWindow.updated_at = fo.created_at;
        r.store.messages.add(fo);
        r.store.notify(fo.receiver_id, fsNote, foWindow.kind.equals(TRAVELLER) ? "chat" : "activity_chat",
                r.user, 0, foWindow.traveller_profile_id);
        return Res.ok("Message sent.").data(messageJson(r.store, fo));
    }

    private static Res sendText(Req r, String fsKind) {
        String lsText = r.s("message");
        if (lsText.isEmpty()) return Res.invalid("The message field is required.", "message", "The message field is required.");
        Res[] loOut = new Res[1];
        Window lo = open(r, fsKind, loOut);
        if (lo == null) return loOut[0];
        Message loMessage = new Message();
        loMessage.message = lsText;
        return post(r, lo, loMessage, r.user.name + ": " + lsText);
    }

    private static Res sendCard(Req r) {
        Store.Card loCard = r.store.card(r.i("card_id"));
        if (loCard == null) return Res.fail(404, "Card not found.");
        Res[] loOut = new Res[1];
        Window lo = open(r, TRAVELLER, loOut);
        if (lo == null) return loOut[0];
        Message loMessage = new Message();
        loMessage.card = Store.copy(loCard);
        return post(r, lo, loMessage, r.user.name + " sent you the " + loCard.type + " card \"" + loCard.title + "\".");
    }

    /**
     * media and thumb (S3 URLs). The app keeps both values between sends and sends once per
     * finished upload, so a video comes as two calls (video and thumbnail, in either order) and a
     * call may repeat the last media or carry an older thumbnail. Each media is one message: a
     * repeated media only gets its missing video thumbnail, a thumbnail already used is dropped,
     * and a thumbnail that comes first waits for its video.
     */
    private static Res sendMedia(Req r, String fsKind) {
        String lsMedia = Store.url(r.s("media", "image"));
        String lsThumb = Store.url(r.s("thumb"));
        if (lsMedia.isEmpty() && lsThumb.isEmpty()) {
            return Res.invalid("The media field is required.", "media", "The media field is required.");
        }
        Res[] loOut = new Res[1];
        Window lo = open(r, fsKind, loOut);
        if (lo == null) return loOut[0];
        Message loLast = null;
        for (Message loMessage : r.store.messages) {
            if (loMessage.window_id != lo.id) continue;
            if (loMessage.thumb.equals(lsThumb)) lsThumb = "";
            if (loMessage.sender_id == r.user.id && !loMessage.media.isEmpty()) loLast = loMessage;
        }
        if (lsMedia.isEmpty() || (loLast != null && lsMedia.equals(loLast.media))) {
            if (!lsThumb.isEmpty()) {
                if (loLast != null && loLast.thumb.isEmpty() && !isImage(loLast.media)) loLast.thumb = lsThumb;
                else lo.pending_thumb.put(r.user.id, lsThumb);
            }
            if (loLast != null && lsMedia.equals(loLast.media)) return Res.ok("Message sent.").data(messageJson(r.store, loLast));
            JsonObject loData = new JsonObject();
            loData.addProperty("message", "");
            loData.addProperty("media", "");
            loData.addProperty("thumb", lsThumb);
            loData.addProperty("created_at", Store.now());
            return Res.ok("Thumbnail received.").data(loData);
        }
        Message loMessage = new Message();
        loMessage.media = lsMedia;
        String lsPending = lo.pending_thumb.remove(r.user.id);
        loMessage.thumb = isImage(lsMedia) ? "" : !lsThumb.isEmpty() ? lsThumb : lsPending == null ? "" : lsPending;
        return post(r, lo, loMessage, r.user.name + " sent you a " + (isImage(lsMedia) ? "photo." : "video."));
    }

    static boolean isImage(String fs) {
        return fs.contains(".png") || fs.contains(".jpg") || fs.contains(".jpeg");
    }
}
