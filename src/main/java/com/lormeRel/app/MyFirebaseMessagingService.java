/*
 * Receives push messages and turns each one into either an in-app broadcast or a system
 * notification. For the "chat" and "activity_chat" types, onMessageReceived checks
 * AppGlobal.isActivityOnFront. When the app is in front it broadcasts "getNewMessage" with the
 * sender ids; otherwise it calls setNotification if SharedPreferenceManager reports a login. Other
 * types are notified only when a user is logged in. After any message with a type, it also
 * broadcasts "getUnreadCount". setNotification and removeNotification share notification id 1, so
 * a new message replaces the shown one and removal clears it, while UpdateDeviceToken posts the
 * messaging token to the "registertoken" service and records the upload in preferences.
 */
package com.lormeRel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.lormeRel.app.model.CommonModel;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles incoming FCM messages: broadcasts them to the app when it is in front,
 * otherwise shows a notification for logged in users.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The same id names the channel and is set on the builder. On API 26+ a notification posted to
     * a channel that does not exist is not shown, so setNotification creates the channel before
     * calling notify.
     */
    private static String NOTIFICATION_CHANNEL_ID = "11";
    private static String NOTIFICATION_CHANNEL_NAME = "Default";

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // One catch covers the whole handling. A missing or non-numeric sender_id or
            // traveller_profile_id makes Integer.valueOf throw, and the remaining steps are
            // skipped, including the unread-count broadcast. A message with no notification
            // part is notified with no text.
            try{
                Log.i(TAG, "Message data payload: " + remoteMessage.getData());
                /**
                 * Notification type
                 */
                String notificationType = remoteMessage.getData().get("type");
                String senderId = remoteMessage.getData().get("sender_id");
                // Used only for "chat": in the broadcast and in the notification's chat room.
                String travellerProfileId = remoteMessage.getData().get("traveller_profile_id");
                Log.i(TAG, "NotificationType: " + notificationType);
                // A message whose type is null or empty is only logged: it gets no broadcast, no
                // notification and no unread-count broadcast.
                if(!TextUtils.isEmpty(notificationType)){
                    if(notificationType.equalsIgnoreCase("chat")){
                        Log.i(TAG, "AppGlobal.isActivityOnFront: " + AppGlobal.isActivityOnFront);
                        if(AppGlobal.isActivityOnFront){//if app is on front then send broadcast
                            Intent intent = new Intent();
                            intent.setAction("getNewMessage");
                            // Both broadcasts use the action "getNewMessage" but different extra
                            // names: "id" and "TravelerID" here, and "sender_id" in the
                            // activity_chat branch below.
                            intent.putExtra("id", Integer.valueOf(senderId));
                            intent.putExtra("TravelerID", Integer.valueOf(travellerProfileId));
                            sendBroadcast(intent);
                        } else {//if app is running in background then show notification
                            if(new SharedPreferenceManager(this).isLoggged()){
                                // The text comes from the message's notification part when there
                                // is one, and the display name from the "name" data key. Either
                                // may be null and is passed on unchanged.
                                setNotification(this, remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, Integer.valueOf(senderId), notificationType, Integer.valueOf(travellerProfileId), remoteMessage.getData().get("name"));
                            }    
                        }
                    }
                    else if(notificationType.equalsIgnoreCase("activity_chat")){
                        Log.i(TAG, "AppGlobal.isActivityOnFront: " + AppGlobal.isActivityOnFront);
                        if(AppGlobal.isActivityOnFront){//if app is on front then send broadcast
                            Intent intent = new Intent();
                            intent.setAction("getNewMessage");
                            intent.putExtra("sender_id", Integer.valueOf(senderId));
                            sendBroadcast(intent);
                        } else {//if app is running in background then show notification
                            if(new SharedPreferenceManager(this).isLoggged()){
                                // activity_chat has no traveller profile, so 0 is passed, and
                                // setNotification does not put it in the intent for this type.
                                setNotification(this, remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, Integer.valueOf(senderId), notificationType, 0, remoteMessage.getData().get("name"));
                            }
                        }
                    }
                    else {
                        // Any other non-empty type is notified whenever a user is logged in, even
                        // with the app in front. setNotification adds no NotificationType or id
                        // extras for it.
                        if (new SharedPreferenceManager(this).isLoggged()) {
                            setNotification(this, remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, Integer.valueOf(senderId), notificationType, 0, remoteMessage.getData().get("name"));
                        }
                    }
                    // This is sent after whichever branch ran, so the unread count is refreshed
                    // both in front and in background.
                    Intent intent = new Intent();
                    intent.setAction("getUnreadCount");
                    sendBroadcast(intent);
                }
            }
            catch (Exception e) {
                Log.logException(TAG, e);
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged here; its body is already used above as the
            // notification text.
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Method to show a notification for a new push message
     * 
     * @param context
     */
    public static void setNotification(Context context, String msg, int loUserId, String notificationType, int liTravellerProfileId, String lsName){

        // Builds and posts the single notification with id 1. Tapping it opens MainActivity with
        // extras that describe which chat to open.
        Log.i(TAG, "setNotification");
        Log.i(TAG, "setNotification" + loUserId);
        NotificationCompat.Builder loBuilder;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ the builder needs a channel id and the channel must exist. The channel is
        // created on every call; re-creating an existing channel keeps the importance the user
        // last set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.enableLights(true);
            // heads up notification
            loBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        } else {
            loBuilder = new NotificationCompat.Builder(context);
        }
        // The launcher icon is decoded into a Bitmap for the large icon, while the small icon uses
        // the resource id directly.
        Bitmap loIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        loBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(loIconBitmap)
                .setAutoCancel(true);

        Intent loIntent = new Intent(context, MainActivity.class);
        loIntent.putExtra("isFromNewMessage", true);
        loIntent.putExtra("Name", lsName);
        // NotificationType 1 marks a chat and carries the user id and the traveller profile id; 2
        // marks activity_chat and carries the user id only. Matching here is case-sensitive,
        // unlike the equalsIgnoreCase checks in onMessageReceived, so a type such as "Chat" gets
        // only the isFromNewMessage and Name extras.
        if (notificationType.equals("chat")) {
            loIntent.putExtra("NotificationType", 1);
            loIntent.putExtra("id", loUserId);
            loIntent.putExtra("TravelerProfileId", liTravellerProfileId);
        }
        else if(notificationType.equals("activity_chat")){
            loIntent.putExtra("NotificationType", 2);
            loIntent.putExtra("id", loUserId);
        }
        // CLEAR_TOP without SINGLE_TOP finishes a running MainActivity and starts it again with
        // this intent, so its onCreate opens the chat room (MainActivity has no onNewIntent).
        loIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the latest call. This keeps the tap target
        // in step with the single notification id.
        PendingIntent pi = PendingIntent.getActivity(context, 0, loIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        loBuilder.setContentIntent(pi);
        // The id is fixed at 1, so each new message replaces the previous notification instead of
        // stacking. removeNotification cancels the same id.
        notificationManager.notify(1, loBuilder.build());
    }

    /**
     * Cancels the notification posted by setNotification, since both use id 1. It does nothing if
     * none is shown.
     */
    public static void removeNotification(Context context){
        Log.i(TAG, "removeNotification");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * upload FCM(Push Notification) token 
     *
     */
    public class UpdateDeviceToken{
        /**
         * Token to upload, the context used for preferences and the web call, and the preferences
         * that hold the response code. All three stay null when the permission check in the
         * constructor fails.
         */
        String lsRegistrationId;
        Context loContext;
        SharedPreferenceManager moSharedPreferenceManager; 

        /**
         * The constructor does the whole upload at once. On API 23+ it runs only when
         * READ_PHONE_STATE is granted; otherwise it returns without setting any field or calling
         * the service. Below API 23 it always proceeds. doInBackground and onPostExecute run one
         * after the other on the caller's thread. As a non-static inner class, it needs an
         * instance of the service to be created.
         */
        public UpdateDeviceToken(Context foContext, String lsRegistrationId){
            Log.i(TAG, "upload token");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (ContextCompat.checkSelfPermission(foContext,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                }
                else {
                    this.loContext = foContext;
                    this.lsRegistrationId = lsRegistrationId;
                    moSharedPreferenceManager = new SharedPreferenceManager(loContext);
                    onPostExecute(doInBackground());
                }
            }
            else {
                this.loContext = foContext;
                this.lsRegistrationId = lsRegistrationId;
                moSharedPreferenceManager = new SharedPreferenceManager(loContext);
                onPostExecute(doInBackground());
            }
        }

        public String doInBackground() {
            // Sends three parameters to the "registertoken" method: the token, a device id from
            // Common.getIMEI, and the fixed type "android". It returns the raw response string.
            List<NameValuePair> loParamList = new ArrayList<NameValuePair>(3);
            loParamList.add(new BasicNameValuePair(Constants.RequestParam.UploadToken.DEVICE_TOKEN.toString(), lsRegistrationId));
            loParamList.add(new BasicNameValuePair(Constants.RequestParam.UploadToken.DEVICE_ID.toString(), Common.getIMEI(loContext)));
            loParamList.add(new BasicNameValuePair(Constants.RequestParam.UploadToken.DEVICE_TYPE.toString(), "android"));

            String foResult = Common.callWebservice(loContext, "registertoken", loParamList);
            return foResult;
        }

        public void onPostExecute(String result) {

            // The upload is recorded only when the stored response code is 200 and the parsed body
            // reports success; in every other case the uploaded flag is left unchanged.
            CommonModel loCommonModel = new Gson().fromJson(result, CommonModel.class);
            if(moSharedPreferenceManager.getResponseCode() == 200){
                if(loCommonModel.isSuccess()){
                    moSharedPreferenceManager.setFCMTokenUploaded(true);
                }
            }
        }
    }
}
