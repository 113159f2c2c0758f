/*
 * Drives the traveller chat end to end under Robolectric. One user, A, works the app's screens.
 * The other, B, acts only through post() calls to the backend, and the test delivers the pushes
 * the backend queued by calling the messaging service directly. Each test starts from annAndBob,
 * which makes a fresh B with a traveller profile and logs A in under names built from the clock
 * and a counter. Checks read both the screen, through texts(), and the backend's own record
 * through sandbox(), whose "requests" array requests() narrows to the two users of the run. The
 * media test calls transfers() after each attach before it looks for what the upload produced.
 */
package com.lormeRel.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.daimajia.swipe.SwipeLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lormeRel.app.fragments.ManageRequestCardFragment;
import com.lormeRel.app.fragments.PlaceOrderFragment;
import com.lormeRel.app.fragments.TravelerChatRoomFragment;
import com.lormeRel.app.fragments.TravelerInboxFragment;
import com.lormeRel.app.fragments.TravelerProfileFragment;
import com.lormeRel.app.util.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Traveller chat, inbox, push messages. Ann (A) uses the app; Bob (B), a traveller with
 * a profile, acts through the stand-in's API; the test hands in the pushes the server would send.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

    /**
     * Counts set-ups in this JVM. Appended to System.nanoTime(), it keeps each run's names and
     * emails distinct even if two set-ups read the same clock value.
     */
    private static int siRun;
    /**
     * The activity A is logged into, which most tests work on. pushOpensTheChatRoomThenReloadsIt
     * builds a second MainActivity from a notification's intent instead.
     */
    private MainActivity moMain;
    /**
     * A's user id as SharedPreferenceManager holds it after login. requests() and the inbox checks
     * match backend records against it, and bobSays() addresses B's messages to it.
     */
    private int miA;
    private String msA;
    /**
     * B's parsed login response. token(), id() and name() read its "token", "data.id" and
     * "data.name" members.
     */
    private JsonObject moB;
    /**
     * Id of B's traveller profile. The chats in these tests are tied to it through
     * "traveller_profile_id", except the inbox paging conversations, which use new profiles.
     */
    private int miProfile;

    @Before
    public void annAndBob() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A static flag, so it is reset for every test. While it is false, pushes become
        // notifications, as pushTypesOnFrontAndLoggedOut shows; that test sets it true for part of
        // its run.
        AppGlobal.isActivityOnFront = false;
        deviceTiming();
        String lsRun = System.nanoTime() + "" + siRun++;
        moB = user("Bob " + lsRun, "bob" + lsRun + "@mail.test");
        // B's trip from SG to JP in 2030. The profile id is read from "data.id" of the response
        // body.
        miProfile = data(post("createtravellerprofile", token(moB), "home", "SG", "destination", "JP",
                "start_date", "2030-01-01", "end_date", "2030-01-20")).get("id").getAsInt();
        msA = "Ann " + lsRun;
        moMain = logIn(msA);
        // Read after logIn so it holds the id of the account that just logged in, not an earlier
        // one.
        miA = new SharedPreferenceManager(context()).getUserId();
    }

    /**
     * Registers with a fixed password, then logs in over the API and returns the parsed response,
     * which carries the token and the user's "data".
     */
    private static JsonObject user(String fsName, String fsEmail) throws Exception {
        registerUser(fsName, fsEmail, "secret12");
        return new JsonParser().parse(post("login", null, "email", fsEmail, "password", "secret12")).getAsJsonObject();
    }

    private static String token(JsonObject fo) {
        return fo.get("token").getAsString();
    }

    private static int id(JsonObject fo) {
        return fo.getAsJsonObject("data").get("id").getAsInt();
    }

    private static String name(JsonObject fo) {
        return fo.getAsJsonObject("data").get("name").getAsString();
    }

    /**
     * Parses a response body and returns its "data" object. Any body that is not a JSON object
     * makes getAsJsonObject throw, which fails the test.
     */
    private static JsonObject data(String fsBody) {
        return new JsonParser().parse(fsBody).getAsJsonObject().getAsJsonObject("data");
    }

    /** B sends a text to A on his profile. */
    private void bobSays(String fsText) throws Exception {
        // Each call is one sendmessage request made by B, so a test that indexes
        // requests("sendmessage") counts these before its own.
        post("sendmessage", token(moB), "message", fsText, "receiver_id", "" + miA, "traveller_profile_id", "" + miProfile);
    }

    /** The params of A's and B's requests of one method at the stand-in, in order. */
    private List<JsonObject> requests(String fsMethod) {
        List<JsonObject> lo = new ArrayList<>();
        for (JsonElement le : sandbox().getAsJsonArray("requests")) {
            JsonObject loRequest = le.getAsJsonObject();
            // A request recorded with a JSON null user_id maps to 0, so it matches neither user
            // and is left out.
            int liUser = loRequest.get("user_id").isJsonNull() ? 0 : loRequest.get("user_id").getAsInt();
            // The backend's order is kept. For example, get(10) is the eleventh sendmessage call
            // made by A or B in this test.
            if (loRequest.get("method").getAsString().equals(fsMethod) && (liUser == miA || liUser == id(moB)))
                lo.add(loRequest.getAsJsonObject("params"));
        }
        return lo;
    }

    /** The host's part: the latest note the server made for the user, delivered as a push. */
    private static void pushLatestNote(int fiUser) {
        // The loop keeps overwriting, so the last matching entry, the newest, wins. If the user
        // has no note, loNote stays null and the next statement throws.
        JsonObject loNote = null;
        for (JsonElement le : sandbox().getAsJsonArray("notifications"))
            if (le.getAsJsonObject().get("user_id").getAsInt() == fiUser) loNote = le.getAsJsonObject();
        // The note's message becomes the push body, and its type, sender, name and profile id
        // become the data map the service receives.
        push(loNote.get("message").getAsString(), "type", loNote.get("type").getAsString(),
                "sender_id", loNote.get("sender_id").getAsString(), "name", loNote.get("name").getAsString(),
                "traveller_profile_id", loNote.get("traveller_profile_id").getAsString());
    }

    private static void push(String fsBody, String... foData) {
        Map<String, String> lo = new HashMap<>();
        // Reads foData as key and value pairs: even indices are keys, the next entry their value.
        // An odd count would index past the end.
        for (int i = 0; i < foData.length; i += 2) lo.put(foData[i], foData[i + 1]);
        // A new service instance for each push, created through Robolectric so its onCreate runs
        // before onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(lo, fsBody));
    }

    private static Notification notification() {
        // Every push checked in these tests is read back under notification id 1. So this returns
        // the latest one, or null when none is posted or all were cancelled.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Opens B's profile as a search result does and taps "Contact traveller". */
    private TravelerChatRoomFragment contactBob(MainActivity foMain) {
        TravelerProfileFragment loProfile = new TravelerProfileFragment();
        Bundle loArgs = new Bundle();
        loArgs.putBoolean("isCallAPI", true);
        loArgs.putInt("ItemID", miProfile);
        loProfile.setArguments(loArgs);
        foMain.startFragment(loProfile, true);
        // Waits until the profile loaded from the backend shows B's name, because the Contact
        // button is tapped on that loaded view.
        waitFor(() -> loProfile.getView() != null && texts(loProfile.getView()).contains(name(moB)));
        loProfile.getView().findViewById(R.id.txtContactTraveler).performClick();
        // The chat room becomes the fragment current in MainActivity; the cast below relies on
        // this wait having passed.
        waitFor(() -> current(foMain) instanceof TravelerChatRoomFragment);
        return (TravelerChatRoomFragment) current(foMain);
    }

    private static RecyclerView rows(TravelerChatRoomFragment fo) {
        return fo.getView().findViewById(R.id.rclChatDetails);
    }

    /** The chat rows on screen, once the list has had time to scroll. */
    private static List<String> chat(TravelerChatRoomFragment fo) {
        // Runs 100 ms of main-looper time, so posted work such as the scroll to the newest row is
        // done before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return texts(rows(fo));
    }

    private static void send(TravelerChatRoomFragment fo, String fsText) {
        ((EditText) fo.getView().findViewById(R.id.edtSenderMessage)).setText(fsText);
        // Only the text is set before Send is clicked;
        // historyPagesBackBlankIsNotSentMediaByExtension shows that a blank text makes no request.
        fo.getView().findViewById(R.id.btnSend).performClick();
    }

    /** Taps Reply on the received card in the row, then the sheet's action. */
    private static void reply(RecyclerView foRows, int fiRow, int fiAction) {
        // The same idle as chat(), so the row has a view holder. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        foRows.findViewHolderForAdapterPosition(fiRow).itemView.findViewById(R.id.btnReply).performClick();
        // The sheet that Reply opens is the latest dialog; fiAction is the id of the option tapped
        // in it.
        ShadowDialog.getLatestDialog().findViewById(fiAction).performClick();
    }

    @Test
    public void travellerChat() throws Exception {
        // ten older messages: the chat runs past one page
        for (int i = 1; i <= 10; i++) bobSays("Message " + i);
        MainActivity loMain = moMain;
        TravelerChatRoomFragment loChat = contactBob(loMain);
        // The room's header names B, so the profile led to the right partner.
        assertTrue(texts(loChat.getView()).contains("Chat with " + name(moB)));

        send(loChat, "Can you bring green tea?");
        waitFor(() -> chat(loChat).contains("Can you bring green tea?"));
        // Index 10: B's ten bobSays calls are sendmessage requests 0 to 9, so A's message is the
        // eleventh.
        JsonObject loSent = requests("sendmessage").get(10);
        assertEquals("" + id(moB), loSent.get("receiver_id").getAsString());
        assertEquals("" + miProfile, loSent.get("traveller_profile_id").getAsString());

        // B answers; his push reaches the open room, which reloads
        bobSays("Sure, 2 boxes");
        // B's reply reaches the list only through this push, which the open room reacts to by
        // reloading.
        pushLatestNote(miA);
        waitFor(() -> chat(loChat).contains("Sure, 2 boxes"));

        // A sends her request card: Attach → Send request card → pick it → back in the chat
        int liCard = data(post("createcard", new SharedPreferenceManager(context()).getToken(), "type", "request", "title", "Matcha", "description", "Uji matcha",
                "requirements", "sealed", "price", "30", "currency", "SGD", "image", moBackend.host() + "/m.jpg")).get("id").getAsInt();
        loChat.getView().findViewById(R.id.imgbtnAttache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtRequestCard).performClick();
        waitFor(() -> current(loMain) instanceof ManageRequestCardFragment);
        RecyclerView loCards = current(loMain).getView().findViewById(R.id.rcvManageRequestCard);
        waitFor(() -> loCards.getChildCount() > 0);
        // Tapping the first card's llView sends it and returns to the same room instance, as the
        // wait below checks with current(loMain) == loChat.
        loCards.getChildAt(0).findViewById(R.id.llView).performClick();
        waitFor(() -> current(loMain) == loChat && chat(loChat).contains("Matcha"));
        assertTrue(chat(loChat).containsAll(List.of("Request card", "SGD 30")));
        // No Reply button here: the card is A's own, and Reply belongs to received cards.
        assertFalse(chat(loChat).contains("Reply"));
        // sendcard index 0 is A's card. B's sendcard just below becomes index 1.
        assertEquals("" + liCard, requests("sendcard").get(0).get("card_id").getAsString());

        // B sends an offer card; A replies to it: Negotiate, then Accept
        int liOffer = data(post("createcard", token(moB), "type", "offer", "title", "Tokyo snacks", "description", "Assorted",
                "requirements", "none", "price", "25", "currency", "SGD", "image", moBackend.host() + "/s.jpg")).get("id").getAsInt();
        // B sends the offer over the API, and the push that follows makes A's open room reload.
        post("sendcard", token(moB), "card_id", "" + liOffer, "receiver_id", "" + miA, "traveller_profile_id", "" + miProfile);
        pushLatestNote(miA);
        waitFor(() -> chat(loChat).containsAll(List.of("Offer card", "Tokyo snacks", "Reply")));
        // The offer arrives as the newest row, so its position is the item count minus one.
        int liOfferRow = rows(loChat).getAdapter().getItemCount() - 1;
        reply(rows(loChat), liOfferRow, R.id.txtNegotiate);
        waitFor(() -> chat(loChat).contains("Negotiate"));
        // Index 12: B's batch takes 0 to 9, A's green-tea message is 10, B's "Sure, 2 boxes" is
        // 11, and the Negotiate text sent by the reply is 12.
        assertEquals("Negotiate", requests("sendmessage").get(12).get("message").getAsString());
        // scrolled back, the older page is loaded above; Accept still takes the offer
        rows(loChat).scrollBy(0, -100000);
        waitFor(() -> rows(loChat).getAdapter().getItemCount() == 16);
        // Row 15 is the last of the 16 rows. Scrolling to it lays it out again so reply() finds
        // its view holder.
        rows(loChat).scrollToPosition(15);
        reply(rows(loChat), 15, R.id.txtAccept);
        waitFor(() -> current(loMain) instanceof PlaceOrderFragment);
        // The order screen shows the offer's title, both users' names and the offer price.
        assertTrue(texts(current(loMain).getView()).containsAll(List.of("Tokyo snacks", msA, name(moB), "SGD 25")));
    }

    /** A picture or a short video made on this machine (ffmpeg stands in for the camera). */
    private static File media(String fsName, String... foFfmpeg) throws Exception {
        // The nanoTime prefix keeps repeated calls with the same name from sharing a file in DCIM.
        File lo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), System.nanoTime() + fsName);
        lo.getParentFile().mkdirs();
        // With -f lavfi, ffmpeg reads a generated source instead of an input file; -y overwrites
        // and "-loglevel error" keeps its output to errors. The caller's arguments follow, then
        // the output path, whose extension picks the container.
        List<String> loCommand = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi"));
        loCommand.addAll(List.of(foFfmpeg));
        loCommand.add(lo.getPath());
        // inheritIO sends ffmpeg's errors to the test output, and a non-zero exit code fails the
        // test here.
        assertEquals(0, new ProcessBuilder(loCommand).inheritIO().start().waitFor());
        return lo;
    }

    /** Attach → the sheet's item, then the host answers the activity the app asked for with the result. */
    private static void attach(MainActivity foMain, TravelerChatRoomFragment foChat, int fiItem, Intent foResult) {
        foChat.getView().findViewById(R.id.imgbtnAttache).performClick();
        ShadowDialog.getLatestDialog().findViewById(fiItem).performClick();
        // The app started an activity for a result. The shadow returns that request, so the result
        // below is delivered to the request the app is waiting on.
        Intent loAsked = shadowOf(foMain).getNextStartedActivityForResult().intent;
        // RESULT_OK with foResult: a file uri for the gallery, or an empty Intent for the camera,
        // whose photo the app reads through the media store.
        shadowOf(foMain).receiveResult(loAsked, Activity.RESULT_OK, foResult);
    }

    /** The last row of the chat once the list has scrolled to it. */
    private static View lastRow(TravelerChatRoomFragment fo) {
        // Called only for its looper idle, which lets the list scroll to its newest row; the texts
        // it returns are dropped.
        chat(fo);
        // The holder of the last adapter position. It is null if that row was not laid out, and
        // the call on it then throws.
        return rows(fo).findViewHolderForAdapterPosition(rows(fo).getAdapter().getItemCount() - 1).itemView;
    }

    @Test
    public void mediaGoesThroughS3IntoTheChat() throws Exception {
        TravelerChatRoomFragment loChat = contactBob(moMain);

        // a video from the gallery: re-encoded, it and its thumbnail go to S3, then to the chat
        File loClip = media("clip.mp4", "-i", "testsrc=duration=1:size=64x48:rate=5", "-pix_fmt", "yuv420p");
        // the host's media framework: the clip's size, length and middle frame (for its thumbnails)
        ShadowMediaMetadataRetriever.addMetadata(loClip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(loClip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(loClip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // 500000 microseconds is 0.5 s, the middle of the 1000 ms clip: frames are keyed in
        // microseconds, while the duration key is in milliseconds.
        ShadowMediaMetadataRetriever.addFrame(loClip.getPath(), 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        attach(moMain, loChat, R.id.txtGallery, new Intent().setData(Uri.fromFile(loClip)));
        // Waits until a service has been started and the compression progress view is hidden, so
        // the re-encoding has finished before transfers() runs.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null && !MainActivity.llCompressProgress.isShown());
        transfers();
        waitFor(() -> requests("sendmedia").size() == 1);
        // one message, sent when both uploads have finished: the video with its thumbnail
        String lsVideo = requests("sendmedia").get(0).get("media").getAsString();
        String lsThumb = requests("sendmedia").get(0).get("thumb").getAsString();
        // Both URLs point at S3 under /shoppingair/: the video as .mp4, the thumbnail as .jpg.
        assertTrue(lsVideo.startsWith(moBackend.s3().host() + "/shoppingair/") && lsVideo.endsWith(".mp4"));
        assertTrue(lsThumb.startsWith(moBackend.s3().host() + "/shoppingair/") && lsThumb.endsWith(".jpg"));
        File loStored = File.createTempFile("stored", ".mp4");
        // The S3 key is the URL's last segment, so ".../shoppingair/abc.mp4" gives "abc.mp4".
        java.nio.file.Files.write(loStored.toPath(), moBackend.s3().object(lsVideo.substring(lsVideo.lastIndexOf('/') + 1)));
        Process loProbe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", loStored.getPath()).start();
        // ffprobe prints codec, width and height for each stream. The 64x48 source comes back as
        // mpeg4 at 640x480, so the stored file is the re-encoded one.
        assertEquals("mpeg4,640,480", new String(loProbe.getInputStream().readAllBytes()).trim());
        assertTrue(moBackend.s3().object(lsThumb.substring(lsThumb.lastIndexOf('/') + 1)).length > 0);
        // The newest row shows the video's play mask.
        waitFor(() -> lastRow(loChat).findViewById(R.id.rlVideoMaskView).isShown());
        JsonObject loMessage = null;
        // Finds the backend's message whose media is this video URL; if several match, the last
        // one wins.
        for (JsonElement le : sandbox().getAsJsonArray("messages"))
            if (le.getAsJsonObject().get("media").getAsString().equals(lsVideo)) loMessage = le.getAsJsonObject();
        assertEquals(lsThumb, loMessage.get("thumb").getAsString());
        assertEquals(id(moB), loMessage.get("receiver_id").getAsInt());

        // a photo from the camera, read from the media store's row made for it
        GeneralMenuTest.photoTaken(media("photo.jpg", "-i", "testsrc=size=400x300", "-frames:v", "1"));
        attach(moMain, loChat, R.id.txtCamera, new Intent());
        transfers();
        waitFor(() -> requests("sendmedia").size() == 2);
        String lsPhoto = requests("sendmedia").get(1).get("media").getAsString();
        assertTrue(lsPhoto.endsWith(".jpg") && moBackend.s3().object(lsPhoto.substring(lsPhoto.lastIndexOf('/') + 1)).length > 0);
        waitFor(() -> lastRow(loChat).findViewById(R.id.imgChatImage).isShown());

        // the chat left while a photo uploads: the upload ends without it
        GeneralMenuTest.photoTaken(media("late.jpg", "-i", "testsrc=size=400x300", "-frames:v", "1"));
        attach(moMain, loChat, R.id.txtCamera, new Intent());
        moMain.onBackPressed();
        transfers();
        // The third photo was attached and the room left before transfers(), so the count stays 2
        // and no message carries it.
        assertEquals(2, requests("sendmedia").size());
    }

    @Test
    public void historyPagesBackBlankIsNotSentMediaByExtension() throws Exception {
        // Twelve texts plus the two media messages below make 14 messages, more than the first
        // page of 10 holds.
        for (int i = 1; i <= 12; i++) bobSays("Message " + i);
        // A picture with an empty thumbnail.
        post("sendmedia", token(moB), "media", moBackend.host() + "/shoppingair/1.jpg", "thumb", "",
                "receiver_id", "" + miA, "traveller_profile_id", "" + miProfile);
        // A video whose thumbnail is a .png file.
        post("sendmedia", token(moB), "media", moBackend.host() + "/shoppingair/2.mp4", "thumb", moBackend.host() + "/shoppingair/3.png",
                "receiver_id", "" + miA, "traveller_profile_id", "" + miProfile);
        MainActivity loMain = moMain;
        TravelerChatRoomFragment loChat = contactBob(loMain);
        RecyclerView loRows = rows(loChat);
        // The first page holds the 10 newest of the 14: "Message 5" to "Message 12" and the two
        // media messages.
        waitFor(() -> loRows.getAdapter() != null && loRows.getAdapter().getItemCount() == 10);

        // the newest two rows: a picture (.jpg) and a video (.mp4, its thumbnail shown)
        chat(loChat);
        // Rows 8 and 9 are the two newest messages, the picture and then the video.
        View loImage = loRows.findViewHolderForAdapterPosition(8).itemView;
        View loVideo = loRows.findViewHolderForAdapterPosition(9).itemView;
        assertTrue(loImage.findViewById(R.id.imgChatReceiver).isShown());
        assertFalse(loImage.findViewById(R.id.rlVideoMaskView).isShown());
        assertTrue(loVideo.findViewById(R.id.rlVideoMaskView).isShown());
        assertFalse(loVideo.findViewById(R.id.imgChatReceiver).isShown());
        loImage.findViewById(R.id.imgChatReceiver).performClick();
        // Tapping the picture starts TravelerStoryImageActivity.
        assertEquals(TravelerStoryImageActivity.class.getName(), shadowOf(loMain).getNextStartedActivity().getComponent().getClassName());
        loVideo.findViewById(R.id.rlVideoMaskView).performClick();
        Intent loPlay = shadowOf(loMain).getNextStartedActivity();
        assertEquals(TravelerStoryVideoActivity.class.getName(), loPlay.getComponent().getClassName());
        // The videoURL extra carries the video's media URL, which ends in "/2.mp4".
        assertTrue(loPlay.getStringExtra("videoURL").endsWith("/2.mp4"));

        // scrolling up to the top loads the older page
        loRows.scrollBy(0, -100000);
        // 14 rows: the older page adds "Message 1" to "Message 4".
        waitFor(() -> loRows.getAdapter().getItemCount() == 14);
        loRows.scrollToPosition(0);
        assertTrue(chat(loChat).contains("Message 1"));

        // a blank message is not sent, a real one is
        send(loChat, "   ");
        send(loChat, "Thanks");
        waitFor(() -> chat(loChat).contains("Thanks"));
        // Only A's messages have B as receiver, since B's 12 texts go to A. So the count is 1,
        // "Thanks", and the blank text made no request.
        assertEquals(1, requests("sendmessage").stream().filter(p -> p.get("receiver_id").getAsInt() == id(moB)).count());
    }

    /** The list of the inbox's Traveller tab, once it shows the text. */
    private static View inboxShowing(MainActivity foMain, android.support.v4.app.Fragment foNot, String fsText) {
        waitFor(() -> {
            // The fragment in content_frames is checked on each poll, because the inbox is
            // replaced after a back-stack pop.
            android.support.v4.app.Fragment lo = foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames);
            // foNot lets a caller that has just left an inbox wait for the new instance instead of
            // accepting the old one.
            return lo instanceof TravelerInboxFragment && lo != foNot && lo.getView() != null && texts(lo.getView()).contains(fsText);
        });
        // rlvInbox is the inbox's conversation list.
        return foMain.getSupportFragmentManager().findFragmentById(R.id.content_frames).getView().findViewById(R.id.rlvInbox);
    }

    @Test
    public void inbox() throws Exception {
        bobSays("Hello from Tokyo");
        MainActivity loMain = moMain;
        // The current fragment's Inbox button opens the Traveller tab.
        current(loMain).getView().findViewById(R.id.btnInbox).performClick();
        View loList = inboxShowing(loMain, null, "Hello from Tokyo");
        assertTrue(texts(loList).contains(name(moB)));

        // tap: the chat with B on his profile
        android.support.v4.app.Fragment loTab = loMain.getSupportFragmentManager().findFragmentById(R.id.content_frames);
        loList.findViewById(R.id.llMainView).performClick();
        waitFor(() -> current(loMain) instanceof TravelerChatRoomFragment);
        TravelerChatRoomFragment loChat = (TravelerChatRoomFragment) current(loMain);
        waitFor(() -> chat(loChat).contains("Hello from Tokyo"));
        assertTrue(texts(loChat.getView()).contains("Chat with " + name(moB)));
        // Pops the chat room off the back stack, back to the inbox.
        loMain.getSupportFragmentManager().popBackStack();

        // back in the inbox: swipe, delete, confirm: the conversation leaves A's inbox
        View loRow = inboxShowing(loMain, loTab, "Hello from Tokyo").findViewById(R.id.swipe);
        ((SwipeLayout) loRow).open(false);
        loRow.findViewById(R.id.delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for both the deleteconversation request and the alert that reports its result.
        waitFor(() -> requests("deleteconversation").size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Conversation deleted successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the list refresh after the alert's OK before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(loMain.getSupportFragmentManager().findFragmentById(R.id.content_frames).getView()).contains("Hello from Tokyo"));
        assertTrue(loMain.findViewById(R.id.txtNoRecord).isShown());
        // For A's windows, her id is in cleared_upto and B's is not, so the deletion cleared only
        // A's side of the conversation.
        for (JsonElement le : sandbox().getAsJsonArray("windows")) {
            if (le.getAsJsonObject().get("receiver_id").getAsInt() == miA) {
                assertTrue(le.getAsJsonObject().getAsJsonObject("cleared_upto").has("" + miA));
                assertFalse(le.getAsJsonObject().getAsJsonObject("cleared_upto").has("" + id(moB)));
            }
        }

        // eleven conversations: ten listed, the next page on scrolling down
        for (int i = 0; i < 11; i++) {
            // Each message comes from a new trip profile of B, so it makes a separate conversation
            // with A; the deleted one no longer shows, which leaves 11.
            int liTrip = data(post("createtravellerprofile", token(moB), "home", "SG", "destination", "JP",
                    "start_date", "2030-02-01", "end_date", "2030-02-20")).get("id").getAsInt();
            post("sendmessage", token(moB), "message", "Trip " + i, "receiver_id", "" + miA, "traveller_profile_id", "" + liTrip);
        }
        // Leaves the inbox and opens it again, so the list is fetched again.
        loMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        current(loMain).getView().findViewById(R.id.btnInbox).performClick();
        RecyclerView loPages = (RecyclerView) inboxShowing(loMain, null, "Trip 10");
        // The first page lists 10 of the 11 conversations, and scrolling to the bottom loads the
        // 11th.
        assertEquals(10, loPages.getAdapter().getItemCount());
        loPages.scrollBy(0, 100000);
        waitFor(() -> loPages.getAdapter().getItemCount() == 11);
    }

    @Test
    public void pushOpensTheChatRoomThenReloadsIt() throws Exception {
        // Waits until the app has sent at least one unreadcount request before B's push arrives.
        waitFor(() -> requests("unreadcount").size() > 0);
        bobSays("Are you there?");
        pushLatestNote(miA);

        // a notification with the text, and the badge counts the unread note
        assertEquals(name(moB) + ": Are you there?", notification().extras.getString(Notification.EXTRA_TEXT));
        // The badge reads "1" for B's one unread message.
        waitFor(() -> "1".equals(MainActivity.moTxtUnreadCount.getText().toString()) && MainActivity.moTxtUnreadCount.isShown());

        // its tap opens MainActivity on the chat with B, on his profile
        Intent loTap = shadowOf(notification().contentIntent).getSavedIntent();
        // A second MainActivity started with that intent opens directly on the chat room, so the
        // cast below holds.
        MainActivity loMain = Robolectric.buildActivity(MainActivity.class, loTap).setup().get();
        TravelerChatRoomFragment loChat = (TravelerChatRoomFragment) current(loMain);
        waitFor(() -> chat(loChat).contains("Are you there?"));
        assertTrue(texts(loChat.getView()).contains("Chat with " + name(moB)));
        // Opening the room from the notification removed it.
        assertNull(notification());

        // the next message of B reloads the open room
        bobSays("Landing at 6");
        pushLatestNote(miA);
        waitFor(() -> chat(loChat).contains("Landing at 6"));
        // A push into the open room posts no notification.
        assertNull(notification());
        send(loChat, "See you");
        waitFor(() -> chat(loChat).contains("See you"));
        // Index 2: B's two bobSays calls are 0 and 1, and A's "See you" is 2; it carries B's
        // profile id from the notification's intent.
        assertEquals("" + miProfile, requests("sendmessage").get(2).get("traveller_profile_id").getAsString());
    }

    @Test
    public void pushTypesOnFrontAndLoggedOut() {
        String lsB = "" + id(moB);
        // Read after each push below; this list grows with every broadcast the service sends, as
        // the count at the end shows.
        List<Intent> loBroadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();

        // activity chat, nothing open: a notification that opens the activity chat with B
        push("Bob: hi", "type", "activity_chat", "sender_id", lsB);
        Intent loTap = shadowOf(notification().contentIntent).getSavedIntent();
        // NotificationType 2 marks an activity chat, and "id" holds the sender.
        assertEquals(2, loTap.getIntExtra("NotificationType", 0));
        assertEquals(id(moB), loTap.getIntExtra("id", 0));

        // another type: a notification only, with no chat to open; the unread count is asked for after each
        push("Order 7 shipped", "type", "order_status", "sender_id", lsB);
        assertEquals("Order 7 shipped", notification().extras.getString(Notification.EXTRA_TEXT));
        // Two getUnreadCount broadcasts: one after each of the two pushes so far.
        assertEquals(2, loBroadcasts.stream().filter(i -> "getUnreadCount".equals(i.getAction())).count());

        // a chat room open: chat and activity chat are broadcast, no notification
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the flag true, chat and activity chat pushes are broadcast as getNewMessage instead
        // of notified.
        AppGlobal.isActivityOnFront = true;
        push("Bob: hi", "type", "chat", "sender_id", lsB, "traveller_profile_id", "" + miProfile);
        push("Bob: hi", "type", "activity_chat", "sender_id", lsB);
        assertNull(notification());
        List<Intent> loNew = new ArrayList<>();
        for (Intent li : loBroadcasts) if ("getNewMessage".equals(li.getAction())) loNew.add(li);
        // The chat broadcast carries the sender as "id" and the profile as "TravelerID"; the
        // activity chat one carries "sender_id".
        assertEquals(id(moB), loNew.get(0).getIntExtra("id", 0));
        assertEquals(miProfile, loNew.get(0).getIntExtra("TravelerID", 0));
        assertEquals(id(moB), loNew.get(1).getIntExtra("sender_id", 0));

        // no type: nothing happens; no notification part (data only): notified all the same; logged out: no notification
        AppGlobal.isActivityOnFront = false;
        // Broadcast count before the last three pushes.
        int liBefore = loBroadcasts.size();
        push("x", "sender_id", lsB);
        assertNull(notification());
        // A null body is a data-only message, and it is still notified.
        push(null, "type", "activity_chat", "sender_id", lsB);
        assertEquals(2, shadowOf(notification().contentIntent).getSavedIntent().getIntExtra("NotificationType", 0));
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Logs the app out in preferences only, so the next chat push finds no logged-in user.
        new SharedPreferenceManager(context()).setLoggedIn(false);
        push("Bob: hi", "type", "chat", "sender_id", lsB, "traveller_profile_id", "" + miProfile);
        assertNull(notification());
        // Two more broadcasts: the untyped push sent none, and the other two sent one each.
        assertEquals(liBefore + 2, loBroadcasts.size());
    }

    @Test
    public void tokenRefreshStoresAndUploadsTheNewToken() throws Exception {
        // Drops the current instance id before the refresh callback runs, so the service works on
        // a token issued after the drop.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String lsToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferenceManager loPreferences = new SharedPreferenceManager(context());
        // The refreshed token is stored in preferences by the callback.
        assertEquals(lsToken, loPreferences.getFCMDeviceToken());
        // The upload's end is marked by isFCMTokenUploaded in preferences, so the test waits on
        // that flag.
        waitFor(loPreferences::isFCMTokenUploaded);
        JsonObject loDevice = null;
        // The backend's device row for this token; if several match, the last one wins.
        for (JsonElement le : sandbox().getAsJsonArray("devices"))
            if (le.getAsJsonObject().get("device_token").getAsString().equals(lsToken)) loDevice = le.getAsJsonObject();
        assertEquals(miA, loDevice.get("user_id").getAsInt());
        assertEquals("android", loDevice.get("device_type").getAsString());
    }
}
