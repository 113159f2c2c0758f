/*
 * Runs a chat room between the signed-in user and one traveler profile. It loads message history
 * page by page from a web service, sends text, cards and media, and reloads when a "getNewMessage"
 * broadcast names this room. Each history page is reversed, merged into moChatHistoryArrayList,
 * sorted by ascending id and shown through a ChatArrayAdapter kept in static fields; each
 * successful send appends a row built locally from the server's reply. Images are compressed and
 * videos are re-encoded with FFmpeg, then uploaded to S3 with TransferUtility, and the public URLs
 * are posted by sendImageTask. The async tasks and transfer listeners share the page counter, the
 * loading flag, fileUri and the two media URL fields, and call order matters: the video flow
 * clears both URL fields before it starts its two uploads.
 */
package com.lormeRel.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.gson.Gson;
import com.lormeRel.app.AppGlobal;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.MyFirebaseMessagingService;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ChatArrayAdapter;
import com.lormeRel.app.interfaces.AcceptCard;
import com.lormeRel.app.interfaces.SendNegotiation;
import com.lormeRel.app.model.ChatHistory;
import com.lormeRel.app.model.SendChatResponse;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFprobe;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Passed to ChatArrayAdapter as both the AcceptCard and the SendNegotiation callback, so card
 * buttons and negotiation text in a row come back to onCardAccept and onNegotiateClick here.
 */
public class TravelerChatRoomFragment extends Fragment implements AcceptCard, SendNegotiation {

    private static final String TAG = TravelerChatRoomFragment.class.getSimpleName();

    private View moView;
    /**
     * These statics outlive any one instance. initializeComponent resets the adapter to null and
     * replaces the layout manager, and the history load replaces the RecyclerView, so they always
     * point at the room built last.
     */
    public static RecyclerView moRclChatRoomDetails;
    public static ChatArrayAdapter moChatArrayAdapter;
    public static LinearLayoutManager loLinearLayoutManager;
    public static boolean moIsChatArrayAdapter = false;
    /**
     * Rows in display order. After each history load they are sorted by ascending id; text, card
     * and media sends append at the end without an id.
     */
    public ArrayList<ChatHistory.DataBeanX.DataBean> moChatHistoryArrayList;
    EditText moEdtMessage;
    AcceptCard moAcceptCard;
    SendNegotiation moSendNegotiation;
    String msProfilePic;
    /**
     * Id is the receiver and TravelrProfileId the traveler profile, both read from the arguments.
     * Every request (history URL, text, card and media params) carries both, which is how the
     * server finds the conversation.
     */
    int Id = 0,TravelrProfileId=0;
    File file;
    File fileVideo;
    /**
     * Request codes matched in onActivityResult; only the camera and gallery codes are started
     * from this class.
     */
    private static final int REQUEST_GALLERY_AV = 1022, REQUEST_CAMERA_AV = 1033,REQUEST_GALLERY_KITKAT_AV = 1011;
    /**
     * fileUri is the single input of uploadFile. It holds a picked image, the scaled camera photo,
     * or a video thumbnail, depending on which branch of onActivityResult set it last.
     */
    private Uri fileUri;
    private Uri fileUriVideo;
    /**
     * Row that takePhoto inserts into MediaStore and the camera writes into, queried again in
     * onActivityResult to find the photo's file path.
     */
    private Uri fileUriCamera;
    private Bitmap bmp, bmpThumb;
    /**
     * Media URLs sent by sendImageTask. An empty string means that upload has not finished yet,
     * and the upload listeners test this to decide when to send.
     */
    private String picimagepath = "", picimagepathThumb = "";
    private AsyncTask<Uri, Void, ArrayList<Object>> asyncprocesskitkat;
    /**
     * Set once ProcessImageKitkat is cancelled; both doInBackground and onPostExecute check it
     * before doing any work.
     */
    private boolean taskcancelled;
    private int miVisibleItemCount;
    private int miTotalItemCount;
    private int miPastVisibleItems;
    /**
     * Paging state. mbIsLoading true means another page exists and no scroll request is in flight.
     * miPageNumber is the page last asked for, and miTotalPages is the bound it must not pass.
     */
    private boolean mbIsLoading = false;
    private int miPageNumber = 1, miTotalPages;
    private AmazonS3Client s3Client;
    /**
     * Millisecond stamp used as the S3 key stem for the image in uploadFile, so uploads made at
     * different moments get different keys.
     */
    private String lsTime,lsTimeVideo;
    private BasicAWSCredentials credentials;
    ChatHistory loChatHistory;
   private FFmpeg ffmpeg;
    private FFprobe fFprobe;

    /**
     * Loads the next older page when the user scrolls upward and the first row is at the top.
     * Example: page 1 shown, mbIsLoading true, miTotalPages 3, dy -12, first visible position 0;
     * the page becomes 2 and a request for page 2 starts.
     */
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            Log.i(TAG, "Last Item Wow dy !" + dy);
            if (dy < 0) //check for scroll up
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = ((LinearLayoutManager) loLinearLayoutManager).findFirstVisibleItemPosition();

                Log.i(TAG, "Last Item Wow miVisibleItemCount !" + miVisibleItemCount);
                Log.i(TAG, "Last Item Wow miTotalItemCount !" + miTotalItemCount);
                Log.i(TAG, "Last Item Wow miPastVisibleItems !" + miPastVisibleItems);
                // The flag is cleared before the request starts, so further scroll events cannot
                // start a second request for the same page; onPostExecute sets it again from
                // next_page_url.
                if (mbIsLoading) {
                    if (0 >= miPastVisibleItems) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        // The page number advances here and is restored when the request below
                        // is skipped for being offline.
                        miPageNumber++;
                        // Once the incremented page passes miTotalPages nothing is requested and
                        // mbIsLoading stays false, so scrolling up stops loading.
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getChatHistoryTask(getActivity(), Id,TravelrProfileId, false).execute();
                            } else {
                                miPageNumber--;
                                mbIsLoading = true;
                                Common.networkError(getActivity());
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Reloads the room from page 1 when a broadcast names this traveler profile. It passes true as
     * isFromNotification, so the loaded page replaces the list instead of being appended to it.
     */
    BroadcastReceiver loGetNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent.getAction() : " + intent.getAction());
            // The broadcast must carry extras with "id" and "TravelerID"; both are read through
            // getExtras on every call.
            Log.i(TAG, "intent.getAction() id : " + intent.getExtras().getInt("id"));

            if (TravelrProfileId == intent.getExtras().getInt("TravelerID")) {
                if (Common.isInternetAvailable(getActivity())) {
                    // Resetting to page 1 makes the reload fetch the newest page. Older pages
                    // loaded by scrolling are dropped with the replaced list and must be scrolled
                    // in again.
                    miPageNumber = 1;
                    new getChatHistoryTask(context, intent.getExtras().getInt("id"),intent.getExtras().getInt("TravelerID"), true).execute();
                } else
                    Common.networkError(getActivity());
            }
        }
    };
    /**
     * isFromNotification comes from the "isFromMessage" argument. The history task has its own
     * field with the same name, which is a separate value set per request.
     */
    boolean isFromNotification = false,isOnlyImage=false;

    /**
     * Each time the room comes to the front it clears the app's notifications, marks the app as in
     * front, sets up the toolbar with a back action, and sends any request or offer card Bundle
     * found in AppGlobal.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyFirebaseMessagingService.removeNotification(getActivity());
        AppGlobal.isActivityOnFront = true;
        // The cast requires the host to be MainActivity, whose setupToolbar returns the toolbar
        // that gets the back icon.
        final Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.message));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Request and offer cards go through the same SendRequestCardTask and endpoint; only the
        // card id from the Bundle differs.
        if (AppGlobal.getRequestCardData() != null) {
            Bundle loBundle = AppGlobal.getRequestCardData();
            if (Common.isInternetAvailable(getActivity())) {
                new SendRequestCardTask(loBundle.getInt("id")).execute();
            } else
                Common.networkError(getActivity());
            Log.i(TAG, "getRequestCardData : " + loBundle.getInt("id"));
            // Cleared even when offline, so a card is tried only on the first resume after it was
            // stored and is never sent twice.
            AppGlobal.setRequestCardData(null);
        }

        if (AppGlobal.getOfferCardData() != null) {
            Bundle loBundle = AppGlobal.getOfferCardData();
            if (Common.isInternetAvailable(getActivity())) {
                new SendRequestCardTask(loBundle.getInt("id")).execute();
            } else
                Common.networkError(getActivity());
            Log.i(TAG, "getOfferCardData : " + loBundle.getInt("id"));
            AppGlobal.setOfferCardData(null);
        }
    }

    /**
     * Listens for the "getNewMessage" action on the host activity; onDestroy removes it with the
     * same receiver object.
     */
    private void registerReceiver() {
        IntentFilter loIntentFilter = new IntentFilter();
        loIntentFilter.addAction("getNewMessage");
        getActivity().registerReceiver(loGetNewMessage, loIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set on every destroy, whether or not another screen has meanwhile come to the front.
        AppGlobal.isActivityOnFront = false;
        // Registered in every case (also when opened from a push), so always unregistered.
        if (loGetNewMessage != null)
            getActivity().unregisterReceiver(loGetNewMessage);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it to the container; the fragment manager
        // attaches it.
        moView = inflater.inflate(R.layout.activity_chat_room, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * Builds the whole screen in order: FFmpeg and S3 setup, list and adapter reset, arguments,
     * the broadcast receiver, header, listeners, and finally the first history request. The layout
     * manager and RecyclerView must be assigned before that request, because its onPostExecute
     * uses both.
     */
    public void initializeComponent(final View v) {
        initFFmpeg();
        // One S3 client in region AP_SOUTHEAST_1 is shared by both upload methods and by the
        // getUrl calls that build the sent media URLs.
        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY","YOUR_AWS_SECRET_KEY");
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
        // The fragment itself is the callback for both interfaces; these fields are what every
        // ChatArrayAdapter built here receives.
        moAcceptCard = this;
        moSendNegotiation = this;
        moChatHistoryArrayList = new ArrayList<>();
        miPageNumber = 1;
        // A new view starts with no adapter: the static one of an earlier room shows another list.
        moChatArrayAdapter = null;

        moEdtMessage = (EditText) v.findViewById(R.id.edtSenderMessage);
        TextView loTxtUserName = (TextView) moView.findViewById(R.id.txtUserName);

        if (getArguments() != null) {
            // The header text is "Chat with " followed by the "Name" argument.
            loTxtUserName.setText("Chat with " + getArguments().getString("Name"));
            isFromNotification = getArguments().getBoolean("isFromMessage");
        }

        // Also when opened from a push: later messages of this room then reload it too.
        registerReceiver();

        ImageView loProfilePic = (ImageView) v.findViewById(R.id.profilePic);
        if (getArguments() != null) {
            Id = getArguments().getInt("receiverId");
            TravelrProfileId = getArguments().getInt("TravelerProfileId");
            Log.i(TAG, "_:" + TravelrProfileId);
            msProfilePic = getArguments().getString("profilePic");
        }
        // When no picture is given, a non-empty placeholder string is loaded instead, because
        // Picasso rejects an empty path. That load fails and the error drawable is shown.
        String lsFirstName = !TextUtils.isEmpty(msProfilePic) ? msProfilePic : "No image";
        Picasso.with(getActivity()).
                load(lsFirstName)
                .transform(new CircleTransform())
                .error(R.drawable.user_placeholder)
                .placeholder(R.drawable.user_placeholder)
                .into(loProfilePic);

        v.findViewById(R.id.imgbtnAttache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog();
            }
        });

        v.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is not sent, but a non-blank message is sent untrimmed,
                // with leading and trailing spaces kept.
                if (!moEdtMessage.getText().toString().trim().equalsIgnoreCase("")) {
                    if (Common.isInternetAvailable(getActivity())) {
                        new SendMessageTask(moEdtMessage.getText().toString()).execute();
                    } else
                        Common.networkError(getActivity());
                }
            }
        });
        // The layout manager is created here but attached to the RecyclerView only when an adapter
        // is first set, in a history load or a send.
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRclChatRoomDetails = (RecyclerView) v.findViewById(R.id.rclChatDetails);
        moRclChatRoomDetails.addOnScrollListener(moOnScrollListener);
        // The first load asks for page 1 and appends to the empty list; a null or empty body ends
        // in the exit dialog.
        if (Common.isInternetAvailable(getActivity())) {
            new getChatHistoryTask(getActivity(), Id,TravelrProfileId, false).execute();
        } else
            Common.networkError(getActivity());


    }

    BottomSheetDialog bottomSheetDialog;

    /**
     * Bottom sheet with five actions: camera, gallery, new request card, new offer card and
     * cancel. Each action dismisses the sheet before acting.
     */
    private void openDialog() {
        View view = getLayoutInflater().inflate(R.layout.sheet_main, null);

        bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(view);

        TextView loTxtCamera = (TextView) view.findViewById(R.id.txtCamera);
        TextView loTxtGallery = (TextView) view.findViewById(R.id.txtGallery);
        TextView loTxtNewRequestCard = (TextView) view.findViewById(R.id.txtRequestCard);
        TextView loTxtNewOfferCard = (TextView) view.findViewById(R.id.txtOfferCard);
        TextView loTxtCancel = (TextView) view.findViewById(R.id.txtCancel);

        loTxtCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                takePhoto();
            }
        });

        loTxtGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                selectImageAndVideo();
            }
        });

        loTxtNewRequestCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();

                Bundle loBundle = new Bundle();
                // The card screen is opened with isFromChat true. onResume later sends any card
                // Bundle it finds in AppGlobal when this fragment comes back.
                Fragment fragment = new ManageRequestCardFragment();
                loBundle.putBoolean("isFromChat", true);
                fragment.setArguments(loBundle);
                startFragment(fragment);
            }
        });

        loTxtNewOfferCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                Bundle loBundle = new Bundle();
                Fragment fragment = new ManageOfferCardFragment();
                loBundle.putBoolean("isFromChat", true);
                fragment.setArguments(loBundle);
                startFragment(fragment);
            }
        });

        loTxtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Replaces content_frame and adds the transaction to the back stack, so Back returns here. The
     * view is then rebuilt by onCreateView, which reloads history from page 1.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onCardAccept(int position, int CardId, boolean isFromOffer) {
        // Opens the order screen with the traveler, the profile, the accepted card id and whether
        // it came from an offer card.
        Fragment loFragment = new PlaceOrderFragment();
        Bundle loBundle = new Bundle();
        loBundle.putInt("Traveller_id", Id);
        loBundle.putInt("Card_Id", CardId);
        loBundle.putInt("Traveller_profile_id", TravelrProfileId);
        // The last history response is passed along as JSON, holding the rows shown (every page
        // loaded and every message sent), which position indexes.
        loChatHistory.getData().getData().clear();
        loChatHistory.getData().getData().addAll(moChatHistoryArrayList);
        loBundle.putString("Response", new Gson().toJson(loChatHistory));
        loBundle.putInt("ResponseItem", position);
        loBundle.putBoolean("isOffer", isFromOffer);
        loFragment.setArguments(loBundle);
        startFragment(loFragment);
    }

    @Override
    public void onNegotiateClick(String message, boolean isOffer) {
        if (Common.isInternetAvailable(getActivity())) {
            new SendMessageTask(message).execute();
        } else
            Common.networkError(getActivity());
    }

    /**
     * Fetches one history page and merges it into the shown list. The page number is read from
     * miPageNumber when doInBackground runs, not when the task is built.
     */
    public class getChatHistoryTask extends AsyncTask<String, Integer, String> {
        Context loContext;
        int Id;
        int liTravelrProfileId;
        /**
         * True replaces the shown list with this page; false appends the page to the rows already
         * loaded.
         */
        boolean isFromNotification;


        public getChatHistoryTask(Context activity, int id,int TravelerProfileId, boolean isFromNotification) {
            loContext = activity;
            Id = id;
            liTravelrProfileId = TravelerProfileId;
            this.isFromNotification = isFromNotification;
        }

        /**
         * Declared but never shown; the task displays no progress of its own.
         */
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The path is the GETCHATHISTORY method name, then receiver id, profile id and page.
            // Example: Id 12, profile 5, page 2 gives "<method>/12/5?page=2".
            return Common.GET(loContext, WebService.getReqestURL(loContext, WebService.METHODS.GETCHATHISTORY.toString() +"/"+ Id+"/"+liTravelrProfileId+"?page="+ String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // Results arriving after the fragment was detached are dropped, since getString and
            // the views need an attached fragment.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(loContext);
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                // Stored in the field so onCardAccept can reuse this response as the frame for the
                // rows it passes on.
                loChatHistory = gson.fromJson(foResult, ChatHistory.class);

                if (loChatHistory != null) {
                    // The status code is read from SharedPreferenceManager, not from the body. It
                    // is reset to 0 after reading, so a later request cannot see this call's 200.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loChatHistory.isSuccess()) {
                            // A non-null next_page_url arms the scroll listener for one more page;
                            // null stops further scroll loads.
                            mbIsLoading = loChatHistory.getData().getNext_page_url() != null;
                            // The response's total is stored as the page bound that the scroll
                            // listener and the adapter rebuild below compare against.
                            miTotalPages = loChatHistory.getData().getTotal();

                            if (loChatHistory.getData().getData().size() > 0) {
                                for (int i=0;i<loChatHistory.getData().getData().size();i++)
                                    Log.i(TAG, "get  foResult befor revers: " + loChatHistory.getData().getData().get(i).getId());
                                ArrayList<ChatHistory.DataBeanX.DataBean> loDataBeen = loChatHistory.getData().getData();
                                // Reverses the list in place, so the list inside loChatHistory
                                // changes order too.
                                Collections.reverse(loDataBeen);
                                for (int i=0;i<loDataBeen.size();i++)
                                    Log.i(TAG, "get  foResult after reverse: " + loDataBeen.get(i).getId());

                                // A notification reload starts a fresh list. The old adapter still
                                // holds the previous list until the rebuild below replaces it.
                                if (isFromNotification)
                                    moChatHistoryArrayList=new ArrayList<ChatHistory.DataBeanX.DataBean>();
                                moChatHistoryArrayList.addAll(loDataBeen);

                                // Sorting by id merges pages into one ascending order. Example:
                                // rows 21 to 30 shown, then an older page of 11 to 20 appended,
                                // sorts to 11 to 30.
                                Collections.sort(moChatHistoryArrayList,
                                        new Comparator<ChatHistory.DataBeanX.DataBean>() {
                                            @Override
                                            public int compare(ChatHistory.DataBeanX.DataBean lhs, ChatHistory.DataBeanX.DataBean rhs) {
                                                return Integer.valueOf(lhs.getId()).compareTo(rhs.getId());
                                            }
                                        }
                                );

                                for (int i=0;i<moChatHistoryArrayList.size();i++)
                                    Log.i(TAG, "get  foResult final array: " + moChatHistoryArrayList.get(i).getId());
                                // The adapter is rebuilt on every page. The first page scrolls to
                                // the newest message, and an older page keeps the rows shown before
                                // in view. An empty page changes nothing.
                                if (miPageNumber <= miTotalPages) {
                                    moChatArrayAdapter = new ChatArrayAdapter(getActivity(), moChatHistoryArrayList, moAcceptCard, moSendNegotiation);
                                    moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                                    moChatArrayAdapter.notifyDataSetChanged();
                                    moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                    moRclChatRoomDetails.setHasFixedSize(true);
                                    if (miPageNumber == 1)
                                        moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size()-1);
                                    else
                                        moRclChatRoomDetails.scrollToPosition(loDataBeen.size());
                                }
                            }
                        } else {
                            // A page asked for by a scroll is asked for again on the next one, as when
                            // offline.
                            if (!isFromNotification) {
                                miPageNumber--;
                                mbIsLoading = true;
                            }
                            Common.errorDialog(loContext, loChatHistory.getMessage());
                        }

                    } else {
                        // A non-200 status rolls a scroll-requested page back in the same way as a
                        // reply that reports failure.
                        if (!isFromNotification) {
                            miPageNumber--;
                            mbIsLoading = true;
                        }
                        Common.errorDialog(loContext, getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty body opens the exit dialog rather than the plain error dialog
                // used for failures above.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }


    /**
     * Posts one text message and, on success, appends a row built from the reply's message and
     * created_at. The sender is set to the current user's id, and no history reload follows.
     */
    private class SendMessageTask extends AsyncTask<String, Integer, String> {
        String lsMessage;

        public SendMessageTask(String lsMessage) {
            this.lsMessage = lsMessage;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The form fields come from sendMessageRequestParam: message, receiver id and traveler
            // profile id.
            return Common.callWebservice(getActivity(), WebService.METHODS.SENDMESSAGE.toString(), sendMessageRequestParam(lsMessage));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                    Gson gson = new Gson();
                    SendChatResponse loSendChatResponse = gson.fromJson(foResult, SendChatResponse.class);
                    if (loSendChatResponse != null) {
                        if (loSendChatResponse.isSuccess()) {
                            ChatHistory.DataBeanX.DataBean loDataBean = new ChatHistory.DataBeanX.DataBean();
                            loDataBean.setMessage(loSendChatResponse.getData().getMessage());
                            loDataBean.setSender_id(loSharedPreferenceManager.getUserId());
                            loDataBean.setCreated_at(loSendChatResponse.getData().getCreated_at());

                            // The new row goes last with no id set; it keeps its place until the
                            // next history load sorts the list.
                            moChatHistoryArrayList.add(loDataBean);
                            moEdtMessage.setText("");
                            Common.hideSoftKeyboard(getActivity());
                            // The adapter is null when no history page had rows, because only a
                            // non-empty page builds it. The first send then builds it and attaches
                            // the layout manager.
                            if (moChatArrayAdapter != null) {
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() - 1);
                            } else {
                                moChatArrayAdapter = new ChatArrayAdapter(getActivity(), moChatHistoryArrayList, moAcceptCard, moSendNegotiation);
                                moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                moRclChatRoomDetails.setHasFixedSize(true);
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size()-1);
                            }
                        } else {
                            Common.errorDialog(getActivity(), loSendChatResponse.getMessage());
                        }
                    }
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }


    /**
     * Sends a request or offer card by id. On success it copies the reply's card fields into a
     * CardBean and appends a row holding that card, in the same way as a text send.
     */
    private class SendRequestCardTask extends AsyncTask<String, Integer, String> {
        int liCardID;

        public SendRequestCardTask(int cardID) {
            this.liCardID = cardID;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return Common.callWebservice(getActivity(), WebService.METHODS.SENDCARD.toString(), sendSendRequestCardTaskParam(liCardID));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                    Gson gson = new Gson();
                    SendChatResponse loSendChatResponse = gson.fromJson(foResult, SendChatResponse.class);
                    if (loSendChatResponse != null) {
                        if (loSendChatResponse.isSuccess()) {
                            ChatHistory.DataBeanX.DataBean.CardBean loCardBean = new ChatHistory.DataBeanX.DataBean.CardBean();
                            ChatHistory.DataBeanX.DataBean loDataBean = new ChatHistory.DataBeanX.DataBean();

                            loCardBean.setid(loSendChatResponse.getData().getCard().getId());
                            loCardBean.setTitle(loSendChatResponse.getData().getCard().getTitle());
                            loCardBean.setImage(loSendChatResponse.getData().getCard().getImage());
                            loCardBean.setDescription(loSendChatResponse.getData().getCard().getDescription());
                            loCardBean.setRequirements(loSendChatResponse.getData().getCard().getRequirements());
                            loCardBean.setPrice(loSendChatResponse.getData().getCard().getPrice());

                            try {
                                // The currency arrives URL-encoded and is decoded as UTF-8, so for
                                // example a "+" becomes a space. String.valueOf turns a null
                                // currency into the text "null".
                                loCardBean.setCurrency(URLDecoder.decode(String.valueOf(loSendChatResponse.getData().getCard().getCurrency()), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            loCardBean.setType(loSendChatResponse.getData().getCard().getType());

                            loDataBean.setCard(loCardBean);
                            loDataBean.setSender_id(loSharedPreferenceManager.getUserId());
                            loDataBean.setCreated_at(loSendChatResponse.getData().getCreated_at());

                            moChatHistoryArrayList.add(loDataBean);
                            // The input box is cleared here too, even though the card did not come
                            // from it.
                            moEdtMessage.setText("");
                            Common.hideSoftKeyboard(getActivity());
                            if (moChatArrayAdapter != null) {
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() - 1);
                            } else {
                                moChatArrayAdapter = new ChatArrayAdapter(getActivity(), moChatHistoryArrayList, moAcceptCard, moSendNegotiation);
                                moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                moRclChatRoomDetails.setHasFixedSize(true);
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size()-1);
                            }
                        } else {
                            Common.errorDialog(getActivity(), loSendChatResponse.getMessage());
                        }
                    }
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }


    /**
     * Form fields for a text send: the message, receiver id and traveler profile id.
     */
    private List<NameValuePair> sendMessageRequestParam(String message) {
        List<NameValuePair> loList = new ArrayList<>();
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.MESSAGE.toString(), message));
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.RECEIVER_ID.toString(), String.valueOf(Id)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.TRAVELLER_PROFILE_ID.toString(), String.valueOf(TravelrProfileId)));
        return loList;
    }

    /**
     * Form fields for a card send: the card id in place of the message, plus receiver and profile.
     */
    private List<NameValuePair> sendSendRequestCardTaskParam(int cardID) {
        List<NameValuePair> loList = new ArrayList<>();
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.CARD_ID.toString(), String.valueOf(cardID)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.RECEIVER_ID.toString(), String.valueOf(Id)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.TRAVELLER_PROFILE_ID.toString(), String.valueOf(TravelrProfileId)));

        return loList;
    }

    /**
     * Read when sendImageTask runs, so it carries whatever both URL fields hold at that moment,
     * not when the upload was started.
     */
    private Map<String, String> sendImageMessageRequestParam() {
        Map<String, String> loList = new HashMap<>();
        loList.put(Constants.RequestParam.SendChatMessage.MEDIA.toString(), picimagepath);
        loList.put(Constants.RequestParam.SendChatMessage.RECEIVER_ID.toString(), String.valueOf(Id));
        loList.put(Constants.RequestParam.SendChatMessage.TRAVELLER_PROFILE_ID.toString(), String.valueOf(TravelrProfileId));
        loList.put(Constants.RequestParam.SendChatMessage.THUMB.toString(), picimagepathThumb);

        return loList;
    }



    /**
     * Inserts an empty MediaStore image row and passes its URI as EXTRA_OUTPUT, so the camera
     * writes the photo into it. External storage is used when Common.hasStorage(true) holds, else
     * internal.
     */
    void takePhoto() {
        Uri loImageUri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        loImageUri = Common.hasStorage(true) ? getActivity()
                .getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                : getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, loImageUri);
        // Stored so onActivityResult can query this row for the file path once the camera returns.
        fileUriCamera = loImageUri;
        startActivityForResult(intent, REQUEST_CAMERA_AV);
    }

    private void selectImageAndVideo() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select media"), REQUEST_GALLERY_AV);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers are ignored and leave every upload field as it was.
        if (resultCode == Activity.RESULT_OK) {
            // Placeholder bitmap; only the video branch replaces it, and neither branch uploads
            // it.
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA_AV) {
                String picA = null;
                // Of these columns only _data, the photo's file path, is read below.
                String[] projectionA = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor cursorA = getActivity().getContentResolver().query(fileUriCamera, projectionA, null, null, null);

                if (cursorA != null) {
                    if (cursorA.moveToFirst()) {
                        // The query covers only the row inserted for this capture, so the loop
                        // keeps that row.
                        do {
                            picA = cursorA.getString(cursorA.getColumnIndex("_data"));
                        } while (cursorA.moveToNext());
                    }
                }
                cursorA.close();
                // The bitmap is scaled as in calculateInSampleSize. If the decode fails, fileUri
                // is left as it was; else the photo goes to S3 and is sent like a picked image.
                Bitmap bitmapA = getScaledBitmap(picA, 500, 500);
                if (bitmapA != null) {
                    fileUri = Common.getImageUri(getActivity(), bitmapA);
                    // isOnlyImage true makes uploadFile store its URL in picimagepath and send at
                    // once, without waiting for a thumbnail.
                    isOnlyImage = true;
                    uploadFile();
                }
            } else if (requestCode == REQUEST_GALLERY_AV) {
                Log.i(TAG, " is image : " + data.getData().toString().contains("image"));
                Log.i(TAG, " is video : " + data.getData().toString().contains("video"));

                if (data.getData().toString().contains("image")) {
                    fileUri = data.getData();
                    isOnlyImage = true;
                    try {
                        // This decode only fills bmp; the upload works from fileUri. An
                        // IOException is logged and the upload is still attempted.
                        bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadFile();
                } else {
                    fileUriVideo = data.getData();
                    try {
                        ArrayList<Object> loList= new ArrayList<>();
                        String picturePath = "";
                        isOnlyImage= false;
                        // Common.getPathFromURIP returns a bitmap and a path. If it returns an
                        // empty list, picturePath stays "" and the thumbnail and re-encode below
                        // get an empty path.
                        loList = Common.getPathFromURIP(getActivity(), fileUriVideo);
                        if(loList.size()>0)
                        {
                            bitmap=(Bitmap) loList.get(0);
                            picturePath=(String)loList.get(1);
                        }
                        // A micro-size thumbnail of the video becomes fileUri, so uploadFile later
                        // sends it as the thumbnail, since isOnlyImage is false here.
                        bmpThumb= ThumbnailUtils.createVideoThumbnail(picturePath, MediaStore.Images.Thumbnails.MICRO_KIND);
                        fileUri = Common.getImageUri(getActivity(), bmpThumb);
                        // The re-encoded copy is written to the public Pictures folder as the
                        // current millis plus the source's extension; its upload starts only from
                        // onSuccess.
                        executeFFmpeg(picturePath,new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "/" + System.currentTimeMillis() + "."+Common.getFileExtension(getActivity(),fileUriVideo)));

                        Log.i(TAG, "bmpThumb bmpThumb : " + bmpThumb);
                        Log.i(TAG, "bmpThumb fileUriVideo : " + fileUriVideo);
                        Log.i(TAG, "bmpThumb picturePath : " + picturePath);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_GALLERY_KITKAT_AV) {

                if (data != null) {
                    Uri returnImgUri = data.getData();
                    Log.i(TAG, "REQUEST_GALLERY_KITKAT_AV "+ returnImgUri.toString());
                    asyncprocesskitkat = new ProcessImageKitkat(getActivity().getApplicationContext()).execute(returnImgUri);
                }
            }
        }
    }

    /**
     * Fetches the FFmpeg and FFprobe instances and, where supported, runs a version query that
     * only logs. executeFFmpeg uses the FFmpeg instance either way.
     */
    private void initFFmpeg(){
        ffmpeg = FFmpeg.getInstance(getActivity());
        if (ffmpeg.isSupported()) {
            Log.i("FFmpeg", "ffmpeg is supported");
            versionFFmpeg();
        } else {
            Log.i("FFmpeg", "ffmpeg is not supported");
        }

        fFprobe = FFprobe.getInstance(getActivity());
        if (fFprobe.isSupported()) {
            Log.i("FFprobe", "FFprobe is supported");
            versionFFprobe();
        } else {
            Log.i("FFprobe", "FFprobe is not supported");
        }
    }

    /**
     * Re-encodes the picked video to 640x480 MPEG-4 with the audio copied unchanged, then uploads
     * the result and its thumbnail. Failures are logged and only hide the compress progress.
     */
    private void executeFFmpeg(String bm,File fileTo){
        try {
            int WIDTH = 80;
            final File file = fileTo;
            final String outputLocation = file.getAbsolutePath();
            String complex = "[1:v]scale=h=-1:w=" + WIDTH + "[overlay_scaled],[0:v][overlay_scaled]overlay=eval=init:x=W*" +
                    0.72F + ":y=H*" + 0.84F;
            // Arguments: the input path, output size 640x480, video codec mpeg4, audio stream
            // copy, then the output path.
            String[] cmd = new String[] {
                    "-i", bm,//input-1
                    "-s", "640x480",
                    "-vcodec", "mpeg4",
                    "-acodec", "copy",
                    outputLocation
            };


            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    // The global compress progress shows for the whole encode; onFailure and
                    // onFinish both hide it.
                    MainActivity.showCompressProgress();
                    Log.i("FFmpeg", "onStart");
                }

                @Override
                public void onProgress(String message) {
                    Log.i("FFmpeg", "onProgress : " + message);
                }

                @Override
                public void onFailure(String message) {
                    MainActivity.hideCompressProgress();
                    Log.i("FFmpeg", "onFailure : " + message);
                }

                @Override
                public void onSuccess(String message) {
                    Log.i("FFmpeg", "onSuccess : " + message);
                    // The chat was left meanwhile: the re-encoded copy is dropped.
                    if (!isAdded()) {
                        file.delete();
                        return;
                    }
                    // Two independent uploads start here, one for the thumbnail and one for the
                    // video. The one that completes second fires the single sendImageTask, once
                    // picimagepath and picimagepathThumb are both set; with no thumbnail (fileUri
                    // null) the video alone fires it.
                    picimagepath = "";
                    picimagepathThumb = "";
                    // isOnlyImage is false from the video branch, so this upload stores its URL in
                    // picimagepathThumb rather than picimagepath.
                    uploadFile();
                    uploadFileVideo(file);
                }

                @Override
                public void onFinish() {
                    MainActivity.hideCompressProgress();
                    Log.i("FFmpeg", "onFinish");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs "-version" only to log the build's reply; it has no effect on later encodes.
     */
    private void versionFFmpeg() {
        FFmpeg ffmpeg = FFmpeg.getInstance(getActivity());
        ffmpeg.execute(new String[]{"-version"}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                Log.i("FFmpeg", "onSuccess : " + message);
            }

            @Override
            public void onProgress(String message) {
                Log.i("FFmpeg", "onProgress : " + message);
            }
        });
    }

    /**
     * Same check for FFprobe; its output is only logged.
     */
    private void versionFFprobe() {
        FFprobe ffprobe = FFprobe.getInstance(getActivity());
        ffprobe.execute(new String[]{"-version"}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                Log.i("FFprobe", "onSuccess : " + message);
            }

            @Override
            public void onProgress(String message) {
                Log.i("FFprobe", "onProgress : " + message);
            }
        });
    }

    /*-----------Upload file on aws------------*/

    private void uploadFileVideo(final File file) {
        // Uploads the re-encoded video under its own file name as key and, on completion, stores
        // its public URL in picimagepath. The file is deleted once the transfer completes or
        // fails.
        lsTimeVideo=String.valueOf(System.currentTimeMillis());
        if (file != null) {
            // The key is the text after the last "/". Example: ".../Pictures/123.mp4" gives
            // "123.mp4", the name set in onActivityResult.
            final String filename= file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
            Log.i(TAG, "size Aa : " + (file.length() / 1024) + "KB");
            Log.i(TAG, "size filename : " + filename);
            Log.i(TAG, "size fileVideo : " + file);
            Log.i(TAG, "size fileVideo getAbsolutePath : " + file.getAbsolutePath());

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(getActivity())
                            .s3Client(s3Client)
                            .build();
            ObjectMetadata metadata = new ObjectMetadata();
            // Both upload methods tag the object with this same content type.
            metadata.setContentType("multipart/form-data");
            // PublicRead lets the URL from getUrl be opened by the other chat party without
            // signing.
            TransferObserver observer = transferUtility.upload(
                    "shoppingair",     /* The bucket to upload to */
                    filename,    /* The key for the uploaded object */
                    file,     /* The file where the data to upload exists */
                    metadata,
                    CannedAccessControlList.PublicRead
            );
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only a completed upload while the fragment is attached records the URL and
                    // may send; a detached fragment skips both.
                    if (TransferState.COMPLETED == state && isAdded()) {
                        // Handle a completed upload.
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsName = s3Client.getUrl("shoppingair", filename);
                        Log.i(TAG, "lsName : " + lsName);
                        picimagepath=lsName.toString();
                        Log.i(TAG, "picimagepath : " + picimagepath);
                        // Sends when no thumbnail upload exists (fileUri null) or the thumbnail
                        // URL is already set. Otherwise the thumbnail listener sends once it
                        // completes, so exactly one of the two listeners fires sendImageTask.
                        if (Common.isInternetAvailable(getActivity()) && (fileUri == null || !TextUtils.isEmpty(picimagepathThumb))) {
                            new sendImageTask().execute();
                        }
                        file.delete();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state){
                        file.delete();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                }
            });

        }
    }

    /**
     * Copies fileUri to Pictures/<millis>.<ext>, compresses it, and uploads it under that same
     * name. A null fileUri uploads nothing.
     */
    private void uploadFile() {
        lsTime=String.valueOf(System.currentTimeMillis());
        if (fileUri != null) {
            file =new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "/" + lsTime + "."+Common.getFileExtension(getActivity(),fileUri));
            // Common.createFile copies the content behind fileUri into the new file, whose size is
            // logged before and after compression.
            Common.createFile(getActivity(), fileUri, file);
            long A= file.length();

            Log.i(TAG, "size A : " + (A));

            Log.i(TAG, "size Aa : " + (A / 1024) + "KB");
            try {
                // The compressed copy replaces the original, which is deleted; if compression
                // throws, the uncompressed copy is uploaded instead.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }
            long B= file.length();
            Log.i(TAG, "size Bb : " + (B));
            Log.i(TAG, "size B : " + (B / 1024) + "KB");


            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(getActivity())
                            .s3Client(s3Client)
                            .build();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("multipart/form-data");
            TransferObserver observer = transferUtility.upload(
                    "shoppingair",     /* The bucket to upload to */
                    lsTime+"."+Common.getFileExtension(getActivity(),fileUri),    /* The key for the uploaded object */
                    file,     /* The file where the data to upload exists */
                    metadata,
                    CannedAccessControlList.PublicRead
            );
            // Key, file and mode are captured now, because a later call can overwrite file and
            // isOnlyImage before this transfer completes.
            final String lsKey = lsTime+"."+Common.getFileExtension(getActivity(),fileUri);
            final File loFile = file;
            final boolean lbIsOnlyImage = isOnlyImage;
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state && isAdded()) {
                        // Handle a completed upload.
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsName = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsName);
                        // The URL becomes the message's media for a plain image, or the thumbnail
                        // when this upload belongs to a video.
                        if(lbIsOnlyImage) {
                            picimagepath = lsName.toString();
                        }else {
                            picimagepathThumb = lsName.toString();
                        }
                        // An image sends at once. A thumbnail sends only if the video URL is
                        // already set, otherwise the video listener sends when it completes.
                        if (Common.isInternetAvailable(getActivity()) && (lbIsOnlyImage || !TextUtils.isEmpty(picimagepath))) {
                            new sendImageTask().execute();
                        }
                        loFile.delete();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state){
                        loFile.delete();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                }
            });

        }
    }

    /*----------------AsyncTask for fetch image --*/
    public class ProcessImageKitkat extends AsyncTask<Uri, Void, ArrayList<Object>> {
        Context mycontext;

        /**
         * Resolves a picked URI to a file path and a scaled bitmap off the main thread, then
         * stores the path in picimagepath. The context is the application context passed from
         * onActivityResult.
         */
        protected ProcessImageKitkat(Context c) {
            mycontext = c;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The flag stays set, so this task and any later one skip their work.
            taskcancelled = true;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> foUrisVUrisArraylist) {
            super.onPostExecute(foUrisVUrisArraylist);
            if (!isAdded())
                return;
            // The list holds a bitmap, which may be null, followed by a path or the "hasimage"
            // marker.
            Log.i(TAG, "onPostExecute " + foUrisVUrisArraylist.toString());
            Log.i(TAG, "onPostExecute " + foUrisVUrisArraylist.size());
            if (!taskcancelled) {
                // Released so a later pick can create a new task.
                asyncprocesskitkat = null;
                final Bitmap thumbnail = (Bitmap) foUrisVUrisArraylist.get(0);
                String picturePath = (String) foUrisVUrisArraylist.get(1);
                bmp = thumbnail;
                if (!TextUtils.isEmpty(picturePath)) {
                    Log.i(TAG, "thumbnail thumbnail : " + thumbnail);
                    // A path with no decodable bitmap is taken as a video: the local path is kept
                    // and a micro thumbnail is made from it.
                    if (thumbnail == null) {
                        picimagepath = picturePath;
                        try {
                            Log.i(TAG, "picturePath : " + picturePath);
                            bmpThumb= ThumbnailUtils.createVideoThumbnail(picturePath, MediaStore.Images.Thumbnails.MICRO_KIND);
                            Log.i(TAG, "bmpThumb bmpThumb : " + String.valueOf(bmpThumb));
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                            }
                        }, 500);
                    } else {
                        // For an image the local path, not an S3 URL, is what picimagepath now
                        // holds.
                        picimagepath = picturePath;
                    }
                }
            }
        }

        @Override
        protected ArrayList<Object> doInBackground(Uri... params) {
            String picturePath = "";
            Bitmap bmp = null;
            ArrayList<Object> loList = new ArrayList<>();

            try {
                if (!taskcancelled) {

                    Uri loUri = params[0];

                    // The document id is split at ":". Example: "image:42" gives type "image" and
                    // id "42"; "primary:DCIM/a.jpg" gives type "primary" and a relative path.
                    String docId = DocumentsContract.getDocumentId(loUri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if (DocumentsContract.isDocumentUri(mycontext, loUri)) {
                        if (Common.isExternalStorageDocument(loUri)) {
                            // ExternalStorageProvider
                            if ("primary".equalsIgnoreCase(type)) {
                                // A primary-volume document maps to the external storage root plus
                                // the relative part.
                                String fullPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                                picturePath = fullPath;
                            }

                        } else if (Common.isDownloadsDocument(loUri)) {
                            // A downloads document's whole id is parsed as a number and appended
                            // to the public downloads URI, whose _data column holds the path.
                            final Uri contentUri = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                            picturePath = Common.getDataColumn(mycontext, contentUri, null, null);

                        } else if (Common.isMediaDocument(loUri)) {
                            Uri contentUri = null;
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            // A media document is looked up by _id in the image, video or audio
                            // table chosen by its type.
                            final String selection = "_id=?";
                            final String[] selectionArgs = new String[]{
                                    split[1]
                            };
                            picturePath = Common.getDataColumn(mycontext, contentUri, selection, selectionArgs);

                        } else {
                            // Any other document provider is read through a file descriptor,
                            // giving a bitmap but no path.
                            ParcelFileDescriptor parcelFileDescriptor;
                            try {
                                parcelFileDescriptor = mycontext.getContentResolver().openFileDescriptor(loUri, "r");
                                FileDescriptor foFileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                bmp = getScaledBitmap(foFileDescriptor, 500, 500);
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                // ignored, the bitmap stays as decoded so far
                            }
                        }

                    } else if ("content".equalsIgnoreCase(loUri.getScheme())) {
                        picturePath = Common.getDataColumn(mycontext, loUri, null, null);
                    } else if ("file".equalsIgnoreCase(loUri.getScheme())) {
                        picturePath = loUri.getPath();
                    }


                    // A found path is decoded at up to 500x500 and returned with the path.
                    // Otherwise the descriptor bitmap goes with "hasimage" in place of a path.
                    if (picturePath.length() > 0) {
                        bmp = getScaledBitmap(picturePath, 500, 500);
                        loList.add(bmp);
                        loList.add(picturePath);
                    } else {
                        loList.add(bmp);
                        loList.add("hasimage");
                    }
                    if (isCancelled()) {

                    }
                }
            } catch (Exception e) {
                // ignored, an empty list is returned
            }
            // Any exception leaves the list empty.
            return loList;
        }
    }


    /*---------------------------------Scale Bitmap----------------------------*/
    protected Bitmap getScaledBitmap(String picturePath, int width, int height) {
        // Decodes in two passes: the first reads only the bounds, the second decodes with the
        // sample size they give. Example: a 4000x3000 file at 500x500 gets inSampleSize 4 and
        // decodes to 1000x750.
        try {
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, sizeOptions);

            int inSampleSize = calculateInSampleSize(sizeOptions, width, height);
            sizeOptions.inJustDecodeBounds = false;
            sizeOptions.inSampleSize = inSampleSize;
            // inPurgeable is set only below API 21.
            if (Build.VERSION.SDK_INT < 21) {
                sizeOptions.inPurgeable = true;
            }
            return BitmapFactory.decodeFile(picturePath, sizeOptions);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields null. decodeFile itself also returns null for a missing or
            // unreadable file.
            return null;
        }

    }

    /**
     * This method calculates inSampleSize for loading scale bitmap
     *
     * @param options
     * @param reqWidth  given scaled image's width
     * @param reqHeight given scaled image's height
     * @return inSampleSize integer value
     */
    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Doubles the sample size while both halved sides, divided by it, stay above the request.
        // Example: 1200x900 at 500x500 gives halves 600x450; 600/1 > 500 raises the size to 2; 300
        // and 225 stop the loop, so 2 decodes 600x450. An image already within bounds keeps 1.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * This method fetches and loads scaled bitmap
     *
     * @param foFileDescriptor
     * @param reqWidth         given scaled image's width
     * @param reqHeight        given scaled image's height
     * @return Bitmap
     */
    protected Bitmap getScaledBitmap(FileDescriptor foFileDescriptor, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Same two-pass decode as the path version, run twice on the one descriptor.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(foFileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(foFileDescriptor, null, options);
    }

    /**
     * Posts the media message with picimagepath and picimagepathThumb. On success it appends a row
     * with the reply's media and thumb URLs, as the text send does.
     */
    private class sendImageTask extends AsyncTask<String, Integer, SendChatResponse> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // The global progress of MainActivity covers the whole request.
            MainActivity.showProgress();
        }

        @Override
        protected SendChatResponse doInBackground(String... params) {
            // picimagepath is passed both as the upload argument and inside the parameter map, as
            // it stands when this runs.
            return Common.Upload_Chat_Image(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.SENDMEDIA.toString()), picimagepath, sendImageMessageRequestParam());
        }

        @Override
        protected void onPostExecute(SendChatResponse foResult) {
            // Progress is hidden before the isAdded check, so it is also removed when the fragment
            // has been detached.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                    Gson gson = new Gson();
                    if (foResult.isSuccess()) {
                        ChatHistory.DataBeanX.DataBean loDataBean = new ChatHistory.DataBeanX.DataBean();
                        // The media value is converted with toString; the thumb is taken as it
                        // comes and may be empty for an image message.
                        String media = foResult.getData().getMedia().toString();
                        String thumb=foResult.getData().getThumb();

                        loDataBean.setMedia(media);
                        loDataBean.setThumb(thumb);
                        loDataBean.setSender_id(loSharedPreferenceManager.getUserId());
                        loDataBean.setCreated_at(foResult.getData().getCreated_at());

                        moChatHistoryArrayList.add(loDataBean);
                        moEdtMessage.setText("");
                        Common.hideSoftKeyboard(getActivity());
                        if (moChatArrayAdapter != null) {
                            moChatArrayAdapter.notifyDataSetChanged();
                            moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() - 1);
                        } else {
                            moChatArrayAdapter = new ChatArrayAdapter(getActivity(), moChatHistoryArrayList, moAcceptCard, moSendNegotiation);
                            moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                            moChatArrayAdapter.notifyDataSetChanged();
                            moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                            moRclChatRoomDetails.setHasFixedSize(true);
                            moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size()-1);
                        }

                    } else {
                        Common.errorDialog(getActivity(), foResult.getMessage());
                    }
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }
}
