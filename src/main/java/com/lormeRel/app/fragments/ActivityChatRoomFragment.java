/*
 * Runs a one-to-one chat screen inside MainActivity. It loads the conversation page by page from a
 * web service and sends text. It sends camera or gallery media by first uploading it to an S3
 * bucket and then posting the resulting public URL to the chat media endpoint. Images go straight
 * through uploadFile; videos are first re-encoded with FFmpeg, then their thumbnail and video
 * upload in parallel while miPendingVideoUploads counts down to one sendImageTask. History pages
 * merge into one list sorted by message id; scrolling up to the top asks for the next page, and a
 * "getNewMessage" broadcast from the open partner reloads page one.
 */
package com.lormeRel.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import com.lormeRel.app.adapters.ActivityChatArrayAdapter;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFprobe;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Hosted by MainActivity: onResume and startFragment cast getActivity() to it, and the progress
 * helpers are its static methods, so any other host activity fails with a ClassCastException on
 * resume.
 */
public class ActivityChatRoomFragment extends Fragment implements AcceptCard, SendNegotiation {

    /**
     * Static, so these belong to the class and outlive onDestroy, and a newer instance of the
     * fragment overwrites them. The recycler and layout manager are assigned in
     * initializeComponent; the adapter is assigned whenever a history page, or a first sent
     * message, builds one.
     */
    public static RecyclerView moRclChatRoomDetails;
    public static ActivityChatArrayAdapter moChatArrayAdapter;
    public static LinearLayoutManager loLinearLayoutManager;
    private static final String TAG = "ActivityChatRoomFragment";
    /**
     * The request codes only need to differ from each other; onActivityResult picks the media
     * branch by them and onRequestPermissionsResult answers only REQUEST_PERMISSION_CODE.
     */
    private static final int REQUEST_PERMISSION_CODE = 6473;
    private static final int REQUEST_APP_SETTINGS = 9878;
    private static final int REQUEST_GALLERY_AV = 1022;
    private static final int REQUEST_GALLERY_KITKAT_AV = 1011;
    private static final int REQUEST_CAMERA_AV = 1033;
    /**
     * The first three are filled by moOnScrollListener from the layout manager on each upward
     * scroll; miTotalPages comes from the history response's total and caps miPageNumber.
     */
    int miVisibleItemCount, miPastVisibleItems, miTotalItemCount,miTotalPages;
    /**
     * Partner's user id from the "receiverId" argument, 0 until read. It goes into every history
     * URL and send request, and the broadcast receiver compares each incoming sender_id against
     * it.
     */
    int Id = 0;
    /**
     * One-based page of history to fetch next. The scroll listener raises it, a broadcast resets
     * it to 1, and failed or offline fetches lower it again so the same page is retried.
     */
    int miPageNumber = 1 ;
    EditText moEdtMessage;
    ChatHistory loChatHistory;
    AcceptCard moAcceptCard;
    SendNegotiation moSendNegotiation;
    String msProfilePic,lsTimeVideo;
    /**
     * file is the local copy that uploadFile compresses, uploads and deletes when its transfer
     * ends; uploadFileVideo takes its own parameter named fileVideo, which hides this field.
     */
    File file,fileVideo;
    private View moView;
    private ProcessImageKitkat asyncprocesskitkat;
    /**
     * fileUri is the image uploadFile sends: a picked image, the downscaled camera photo saved
     * back through Common.getImageUri, or a video's thumbnail. fileUriVideo is the picked video's
     * content URI.
     */
    private Uri fileUri,fileUriVideo;
    /**
     * Row that takePhoto inserts into MediaStore for the camera to write into; onActivityResult
     * reads the saved file path back from it.
     */
    private Uri cameraUri;
    private Bitmap bmp;
    private Bitmap bmpThumb;
    /**
     * Set in ProcessImageKitkat.onCancelled and not reset; while true, that task's doInBackground
     * returns an empty list and its onPostExecute skips its work.
     */
    private boolean taskcancelled;
    BottomSheetDialog bottomSheetDialog;
    /**
     * Values sent as the MEDIA and THUMB request params. picimagepath ends up holding the uploaded
     * image or video URL and picimagepathThumb the video thumbnail URL. Each keeps its last value
     * until overwritten, so a send uses whatever the most recent uploads left.
     */
    private String picimagepath = "";
    private String picimagepathThumb = "";
    /**
     * True while the server reports another page (next_page_url present). The scroll listener
     * clears it before starting a fetch, so a burst of scroll events issues one request per page.
     */
    private boolean mbIsLoading = false;
    /**
     * Number of S3 uploads a video send still waits for. executeFFmpeg sets it; each completed
     * upload in uploadFileVideo, and in uploadFile for videos, lowers it. Reaching zero starts
     * sendImageTask.
     */
    private int miPendingVideoUploads = 0;
    private FFmpeg ffmpeg;
    private FFprobe fFprobe;
    private BasicAWSCredentials credentials;
    private AmazonS3Client s3Client;
    /**
     * Millisecond timestamp that names the local copy uploadFile writes.
     */
    String lsTime;
    BroadcastReceiver loGetNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent.getAction() : " + intent.getAction());
            Log.i(TAG, "intent.getAction() id : " + intent.getExtras().getInt("sender_id"));
            // Only a message from this room's partner triggers a reload; any other sender is
            // ignored here. The reload restarts at page 1 and passes true, so the task replaces
            // the list instead of appending.
            if(Id == intent.getExtras().getInt("sender_id")){
                if (Common.isInternetAvailable(getActivity())) {
                    miPageNumber = 1;
                    new getChatHistoryTask(context,intent.getExtras().getInt("sender_id"),true).execute();
                } else
                    Common.networkError(getActivity());
            }
        }
    };
    /**
     * Copied from the "isFromMessage" argument. When true, the receiver is neither registered in
     * initializeComponent nor unregistered in onDestroy, which keeps the two calls paired. The
     * history task has its own field of the same name that shadows this one.
     */
    boolean isFromNotification = false;
    /**
     * Backing list shared with the adapter, kept in ascending id order after each history load;
     * messages sent from here are appended at the end without re-sorting.
     */
    public ArrayList<ChatHistory.DataBeanX.DataBean> moChatHistoryArrayList;
    /**
     * True for an image send, false for a video. uploadFile reads it when its upload completes to
     * decide whether the URL is the media or the thumbnail, and whether to wait on
     * miPendingVideoUploads.
     */
    boolean isOnlyImage = false;

    /**
     * Sets up the toolbar and clears pending notifications
     */
    @Override
    public void onResume() {
        super.onResume();
        // Notifications already posted are cleared because the user is now looking at messages.
        // The flag set next goes back to false only in onDestroy.
        MyFirebaseMessagingService.removeNotification(getActivity());
        AppGlobal.isActivityOnFront = true;
        // setupToolbar returns the host's toolbar with the given title; the back arrow pops this
        // fragment off the back stack instead of finishing the activity.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.message));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Register Receiver
     * */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Must match the action of the broadcast the app sends on a new message. The receiver is
        // registered on the activity, so onDestroy unregisters it on the same activity.
        filter.addAction("getNewMessage");
        getActivity().registerReceiver(loGetNewMessage, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppGlobal.isActivityOnFront = false;
        if (!isFromNotification){
            if(loGetNewMessage != null){
                getActivity().unregisterReceiver(loGetNewMessage);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        moView = inflater.inflate(R.layout.activity_chat_room, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * Function for set View Widget and Initilise Object
     *
     * @param view
     */
    public void initializeComponent(View view) {
        // FFmpeg is loaded first so the ffmpeg field is set before any video can be picked.
        initFFmpeg();
        // The S3 client built from these credentials is pinned to the AP_SOUTHEAST_1 region. Both
        // upload methods use it, and getUrl on it later turns an object key into the URL sent to
        // the chat server.
        credentials = new BasicAWSCredentials(
                "YOUR_AWS_ACCESS_KEY", //IAM Access key
                "YOUR_AWS_SECRET_KEY"); //IAM Secret Key

        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        moAcceptCard = this;
        moSendNegotiation = this;
        moChatHistoryArrayList = new ArrayList<>();
        moEdtMessage = (EditText) view.findViewById(R.id.edtSenderMessage);

        // moView was assigned in onCreateView before this call, so it is the same view as the
        // parameter.
        TextView lotxtName = (TextView) moView.findViewById(R.id.txtUserName);
        if (getArguments() != null){
            lotxtName.setText("Chat with "+ getArguments().getString("Name"));
            isFromNotification = getArguments().getBoolean("isFromMessage");
        }
        // The receiver is registered before Id is read just below. Broadcasts are delivered on the
        // main thread, which is busy running this method, so none can be compared against Id
        // before it is set.
        if (!isFromNotification)
            registerReceiver();
        ImageView loProfileImageView = (ImageView) view.findViewById(R.id.profilePic);
        if (getArguments() != null) {
            Id = getArguments().getInt("receiverId");
            msProfilePic = getArguments().getString("profilePic");
        }

        String lsUser_Image;
        // Picasso rejects an empty path, so an empty profilePic is swapped for a non-empty string
        // that fails to load and ends in the error drawable, the same user placeholder.
        if (TextUtils.isEmpty(msProfilePic))
            lsUser_Image = "No image";
        else
            lsUser_Image = msProfilePic;

        Picasso.with(getActivity()).load(lsUser_Image).transform(new CircleTransform()).error(R.drawable.user_placeholder).placeholder(R.drawable.user_placeholder).into(loProfileImageView);

        moView.findViewById(R.id.imgbtnAttache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              openDialog();
            }
        });

        moView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored, but the text sent is the untrimmed original.
                if (!moEdtMessage.getText().toString().trim().equalsIgnoreCase("")) {
                    if (Common.isInternetAvailable(getActivity()))
                        new SendMessageTask(moEdtMessage.getText().toString()).execute();
                    else
                        Common.networkError(getActivity());
                }
            }
        });

        // Created only here; the history and send tasks attach it to the recycler together with
        // the adapter, and the scroll listener reads positions from it.
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRclChatRoomDetails = (RecyclerView) view.findViewById(R.id.rclChatDetails);
        moRclChatRoomDetails.addOnScrollListener(moOnScrollListener);

        // The first fetch passes false so the page is appended to the empty list; miPageNumber is
        // still 1.
        if (Common.isInternetAvailable(getActivity()))
            new getChatHistoryTask(getActivity(),Id,false).execute();
        else
            Common.networkError(getActivity());
    }

    private void openDialog() {
        // Rebuilt on every tap of the attach button; the dialog is kept in a field so each
        // listener can dismiss it before acting.
        final View view = getLayoutInflater().inflate(R.layout.sheet_main, null);
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(view);
        TextView loCamera = (TextView) view.findViewById(R.id.txtCamera);
        TextView loGallery = (TextView) view.findViewById(R.id.txtGallery);
        TextView loRequestCard = (TextView) view.findViewById(R.id.txtRequestCard);
        TextView loOfferCard = (TextView) view.findViewById(R.id.txtOfferCard);
        TextView loCancel = (TextView) view.findViewById(R.id.txtCancel);

        loCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                // Where Common.isAboveAPI6() holds, camera and gallery both need CAMERA and
                // WRITE_EXTERNAL_STORAGE granted. If either is missing, only the request is made.
                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        takePhoto();
                } else
                    takePhoto();
            }
        });

        loGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectImageAndVideo();
                } else
                    selectImageAndVideo();
            }
        });

        // The request and offer card rows of the shared sheet layout are hidden in this chat,
        // leaving Camera, Gallery and Cancel.
        loRequestCard.setVisibility(View.GONE);
        loOfferCard.setVisibility(View.GONE);

        loCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Start a fragment from Another fragment
     *
     * @param selectedFragment
     */
    public void startFragment(Fragment selectedFragment) {
        // addToBackStack lets the back button return to this chat; the replace targets
        // MainActivity's content_frame.
        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, selectedFragment).addToBackStack(null).commit();
    }

    /**
     * Builds the request parameters for a text message
     */
    private List<NameValuePair> sendMessageRequestParam(String sMessage) {
        List<NameValuePair> loNameValuePair = new ArrayList<NameValuePair>();
        // Posted as name/value pairs: the typed text and the receiver id from Id.
        loNameValuePair.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.MESSAGE.toString(), sMessage));
        loNameValuePair.add(new BasicNameValuePair(Constants.RequestParam.SendChatMessage.RECEIVER_ID.toString(), String.valueOf(Id)));
        return loNameValuePair;
    }

    private Map<String, String> sendImageMessageRequestParam() {
        // Reads picimagepath and picimagepathThumb at call time, so it must run after the uploads
        // have stored their URLs; sendImageTask calls it from its background thread. Before any
        // video upload, the thumb value is the empty string or the last thumbnail URL.
        Map<String, String> loNameValuePair = new HashMap<String, String>();
        loNameValuePair.put(Constants.RequestParam.SendChatMessage.MEDIA.toString(), picimagepath);
        loNameValuePair.put(Constants.RequestParam.SendChatMessage.RECEIVER_ID.toString(), String.valueOf(Id));
        loNameValuePair.put(Constants.RequestParam.SendChatMessage.THUMB.toString(), picimagepathThumb);
        return loNameValuePair;
    }

    void takePhoto() {

        Intent lostartCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // An empty MediaStore row is inserted first, on external storage when
        // Common.hasStorage(true) holds and internal otherwise. Its URI is passed as EXTRA_OUTPUT
        // so the camera writes the full-size photo there rather than returning a small bitmap in
        // the result.
        cameraUri = Common.hasStorage(true) ?
                getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        lostartCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(lostartCamera, REQUEST_CAMERA_AV);
    }

    private void selectImageAndVideo() {
        Intent intent = new Intent();
        // setType alone would limit the chooser to images; EXTRA_MIME_TYPES widens it to images
        // and videos, and onActivityResult tells them apart afterwards.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select media"), REQUEST_GALLERY_AV);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers return another result code and change nothing.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap loBimap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA_AV) {
                // The path is read from the row the camera wrote the photo to.
                Cursor myCursor = getActivity().getContentResolver().query(
                        cameraUri, new String[] {
                        MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.Images.Media.ORIENTATION },
                        null, null, null);
                String filename = null;
                // The URI names one row, so the loop normally runs once and keeps that row's DATA
                // path. With no row, filename stays null, the decode below gives no bitmap, and
                // nothing is sent.
                if (myCursor != null && myCursor.moveToFirst()) {
                    do {

                        filename = myCursor.getString(myCursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                    } while (myCursor.moveToNext());
                }
                if (myCursor != null)
                    myCursor.close();

                // The 500x500 request only bounds the sample size. A 4000x3000 photo gets
                // inSampleSize 4 and decodes to 1000x750, which Common.getImageUri saves;
                // uploadFile then sends that reduced copy.
                Bitmap tempBitmap = getScaledBitmap(filename, 500, 500);
                if (tempBitmap != null) {
                    // Holds the local path for now; uploadFile's completion overwrites it with the
                    // S3 URL because isOnlyImage is true.
                    picimagepath = filename;
                    bmp = tempBitmap;
                    fileUri = Common.getImageUri(getActivity(), tempBitmap);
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
                        // If reading the bitmap fails, the upload still proceeds, since uploadFile
                        // works from fileUri and not from bmp.
                        bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uploadFile();

                } else {
                    fileUriVideo = data.getData();
                    String picturePath = "";
                    try {
                        isOnlyImage = false;
                        // Common.getPathFromURIP returns a list whose second item is the file
                        // path; when it comes back empty, picturePath stays "" and the steps below
                        // run with it.
                        ArrayList<Object> list = Common.getPathFromURIP(getActivity(), fileUriVideo);
                        if (list.size() > 0) {
                            Bitmap thumbnail = (Bitmap) list.get(0);
                            picturePath = (String) list.get(1);
                        }

                        // MICRO_KIND asks for a small square thumbnail. It is saved through
                        // Common.getImageUri so uploadFile can send it as the video's thumbnail
                        // once FFmpeg finishes.
                        bmpThumb = ThumbnailUtils
                                .createVideoThumbnail(picturePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                        fileUri = Common.getImageUri(getActivity(), bmpThumb);

                        // The re-encoded copy goes to the public Pictures directory, named by the
                        // current millisecond timestamp plus the source's extension, such as .mp4.
                        // Uploads start only from executeFFmpeg's success callback.
                        executeFFmpeg(picturePath, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + System.currentTimeMillis() + "." + Common.getFileExtension(getActivity(), fileUriVideo)));

                        Log.i(TAG, "bmpThumb bmpThumb : " + bmpThumb);
                        Log.i(TAG, "bmpThumb fileUriVideo : " + fileUriVideo);
                        Log.i(TAG, "bmpThumb picturePath : " + picturePath);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == REQUEST_GALLERY_KITKAT_AV) {

                if (data != null) {
                    Uri uri = data.getData();
                    Log.i(TAG, "REQUEST_GALLERY_KITKAT_AV " + uri.toString());
                    // Resolves the URI off the main thread; the application context is used for
                    // the content resolver queries.
                    asyncprocesskitkat = new ProcessImageKitkat(
                            getActivity()
                                    .getApplicationContext());
                    asyncprocesskitkat.execute(uri);
                }
            }
        }
    }

    private void initFFmpeg() {
        // Both binaries are probed once per view creation; when supported, their version output is
        // only logged. The ffmpeg field is set even when unsupported, and executeFFmpeg uses it
        // either way.
        ffmpeg = FFmpeg.getInstance(getActivity());
        if (ffmpeg.isSupported()) {
            // ffmpeg is supported
            Log.i("FFmpeg", "ffmpeg is supported");
            versionFFmpeg();

        } else {
            // ffmpeg is not supported
            Log.i("FFmpeg", "ffmpeg is not supported");
        }

        fFprobe = FFprobe.getInstance(getActivity());
        if (fFprobe.isSupported()) {
            // FFprobe is supported
            Log.i("FFprobe", "FFprobe is supported");
            versionFFprobe();

        } else {
            // FFprobe is not supported
            Log.i("FFprobe", "FFprobe is not supported");
        }

    }

    private void executeFFmpeg(String inputPath, final File pathTo) {
        try {
            String outputPath = pathTo.getAbsolutePath();
            final int size = 80;

            final float xFactor = 0.72f;
            final float yFactor = .84f;

            final String watermarkScale = "[1:v]scale=" + "h=-1:" + "w=" + size + "[overlay_scaled]";
            final String watermarkOverlay = "[0:v][overlay_scaled]overlay=eval=init:" + "x=" + "W*" + xFactor + ":y=" + "H*" + yFactor;

            // Scales the frame to 640x480 with -s, re-encodes the picture with the mpeg4 codec and
            // copies the audio stream unchanged, writing to outputPath.
            final String[] complexCommand = {"-i", inputPath, "-s","640x480", "-vcodec", "mpeg4", "-acodec", "copy", outputPath};

            ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    // A compress progress indicator stays up for the run; onFinish hides it after
                    // either outcome.
                    MainActivity.showCompressProgress();
                    Log.i("FFmpeg", "onStart");
                }

                @Override
                public void onProgress(String s) {
                    Log.i("FFmpeg", "onProgress : " + s);
                }

                @Override
                public void onFailure(String s) {
                    MainActivity.hideCompressProgress();
                    Log.i("FFmpeg", "onFailure : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.i("FFmpeg", "onSuccess : " + s);
                    // The room was left meanwhile: the re-encoded copy is dropped.
                    if (!isAdded()) {
                        pathTo.delete();
                        return;
                    }
                    // Two uploads start here: the thumbnail via uploadFile() and the video via
                    // uploadFileVideo(). sendImageTask runs once, when both have completed, with
                    // whatever picimagepath and picimagepathThumb hold at that moment. Completion
                    // order is not fixed.
                    // With no thumbnail (fileUri null) only the video is uploaded.
                    miPendingVideoUploads = fileUri != null ? 2 : 1;
                    uploadFile();

                    uploadFileVideo(pathTo);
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

    private void versionFFmpeg() {
        // Runs the binary with -version only to log its output; no state changes.
        final String[] complexCommand = {"-version"};

        FFmpeg.getInstance(getActivity()).execute(complexCommand, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String s) {
                Log.i("FFmpeg", "onSuccess : " + s);
            }

            @Override
            public void onProgress(String s) {
                Log.i("FFmpeg", "onProgress : " + s);
            }
        });
    }

    private void versionFFprobe() {
        final String[] complexCommand = {"-version"};

        FFprobe.getInstance(getActivity()).execute(complexCommand, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String s) {
                Log.i("FFprobe", "onSuccess : " + s);
            }

            @Override
            public void onProgress(String s) {
                Log.i("FFprobe", "onProgress : " + s);
            }
        });
    }

    /**
     * UPLAOD MEDIA
     */
    private void uploadFileVideo(final File fileVideo) {
        lsTimeVideo = String.valueOf(System.currentTimeMillis());
        if (fileVideo != null) {
            // File name after the last slash; only its extension is kept, appended to a random
            // UUID so repeated sends get distinct keys. For "123.mp4" the key becomes
            // "<uuid>.mp4"; a name with no dot gets no extension.
            final String lsName = fileVideo.getAbsolutePath().substring(fileVideo.getAbsolutePath().lastIndexOf("/") + 1);
            int liExtensionIndex = lsName.lastIndexOf('.');
            final String lsKey = UUID.randomUUID().toString() + (liExtensionIndex >= 0 ? lsName.substring(liExtensionIndex) : "");

            Log.i(TAG, "size Aa : " + fileVideo.length() / 1024 + "KB");
            Log.i(TAG, "size filename : " + lsName);
            Log.i(TAG, "size fileVideo : " + fileVideo);
            Log.i(TAG, "size fileVideo getAbsolutePath : " + fileVideo.getAbsolutePath());

            // A TransferUtility is built per upload from the fragment's activity and the shared
            // client.
            TransferUtility transferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();

            ObjectMetadata myObjectMetadata = new ObjectMetadata();
            myObjectMetadata.setContentType("multipart/form-data");

            // PublicRead makes the object readable without signing, so the plain URL from getUrl
            // can be posted to the chat server and opened by the receiver.
            TransferObserver transferObserver = transferUtility.upload("shoppingair", lsKey, fileVideo, myObjectMetadata, CannedAccessControlList.PublicRead); // With ACLS Public
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED while the fragment is still attached records the URL and may
                    // send. COMPLETED after detaching, and FAILED, only delete the local copy;
                    // other states such as IN_PROGRESS change nothing.
                    if (TransferState.COMPLETED == state && isAdded()) {
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsUrl = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsUrl);
                        picimagepath = lsUrl.toString();
                        Log.i(TAG, "picimagepath : " + picimagepath);
                        // The counter is lowered before the connection check, so if the device is
                        // offline when it reaches zero, no send happens and nothing retries it.
                        if (--miPendingVideoUploads == 0 && Common.isInternetAvailable(getActivity()))
                            new sendImageTask().execute();

                        fileVideo.delete();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state) {
                        fileVideo.delete();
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

    private void uploadFile() {

        // fileUri's content is written to a Pictures file named by this timestamp and the URI's
        // extension, then handed to Compressor.
        lsTime = String.valueOf(System.currentTimeMillis());
        if (fileUri != null) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));
            Common.createFile(getActivity(), fileUri, file);

            long llOriginalSize = file.length();

            Log.i(TAG, "size A : " + llOriginalSize);
            Log.i(TAG, "size Aa : " + llOriginalSize / 1024 + "KB");
            try {
                // On success, the uncompressed copy is deleted and file points at the compressed
                // one; if compression throws, the original copy is uploaded instead.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }

            long llCompressedSize = file.length();

            Log.i(TAG, "size Bb : " + llCompressedSize);
            Log.i(TAG, "size B : " + llCompressedSize / 1024 + "KB");

            TransferUtility transferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();

            ObjectMetadata myObjectMetadata = new ObjectMetadata();
            myObjectMetadata.setContentType("multipart/form-data");

            // A random UUID plus the extension of fileUri's type names the object, so each upload
            // gets its own key.
            final String lsKey = UUID.randomUUID().toString() + "." + Common.getFileExtension(getActivity(), fileUri);
            TransferObserver transferObserver = transferUtility.upload("shoppingair", lsKey, file, myObjectMetadata, CannedAccessControlList.PublicRead); // With ACLS Public
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (TransferState.COMPLETED == state && isAdded()) {
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsName = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsName);
                        // isOnlyImage is read when the upload completes, not when it started.
                        if (isOnlyImage)
                            picimagepath = lsName.toString();
                        else
                            picimagepathThumb = lsName.toString();
                        // An image send posts at once and leaves the counter alone. A video send
                        // with a thumbnail starts at 2: the first upload to finish brings it to 1
                        // and waits, and the second brings it to 0 and posts with both URLs in
                        // place.
                        if ((isOnlyImage || --miPendingVideoUploads == 0) && Common.isInternetAvailable(getActivity()))
                            new sendImageTask().execute();

                        file.delete();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state) {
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
     * Decodes in two passes: bounds only, to read outHeight and outWidth, then the real decode
     * with the power-of-two sample size from calculateInSampleSize. Returns null when the file is
     * missing or not an image, or when decoding throws.
     */
    protected Bitmap getScaledBitmap(String lsImagePath, int reqWidth, int reqHeight) {
        Bitmap myBitmap = null;
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(lsImagePath, options);
            int scale = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // inPurgeable matters only before Lollipop, where it lets the system reclaim the
                // pixel memory; later versions ignore it.
                options.inPurgeable = true;
            }

            myBitmap = BitmapFactory.decodeFile(lsImagePath, options);
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Returns 1 when both dimensions already fit, otherwise the smallest power of two at which
     * both halved dimensions fit the request. For 4000x3000 against 500x500, the halves are 2000
     * and 1500; at 2 they are 1000 and 750, and at 4 they are 500 and 375, so 4 is returned and
     * the decode is 1000x750. Starting from the halves keeps at least one decoded side larger than
     * requested.
     */
    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until both halved dimensions fit within
            // the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Same two-pass decode, read from an open descriptor; ProcessImageKitkat uses it for documents
     * that have no file path.
     */
    protected Bitmap getScaledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // Both permissions go in one request; grantResults comes back in this order, CAMERA at
        // index 0 and WRITE_EXTERNAL_STORAGE at index 1.
        requestPermissions(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), CAMERA);
        int result1 = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
        // Both must be granted; if either is missing, the callers request them again.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty result array means the request was interrupted, and nothing is shown
                // then.
                if (grantResults.length > 0) {
                    boolean loAccessCard = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean loAccessFiles = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, loAccessCard + "");
                    Log.i(TAG, loAccessFiles + "");
                    // The settings dialog appears when either permission was denied. After a
                    // grant, the user must tap Camera or Gallery again, because the original
                    // action is not resumed.
                    if (!loAccessCard || !loAccessFiles)
                        showPermissionDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showPermissionDialog() {
        // Not cancellable, so the only way out is Ok, which opens the app's settings page.
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        goToSetting();
                    }
                }).
                setCancelable(false).
                show();
    }

    void goToSetting() {
        // Opens this package's app details screen, where permissions can be switched on by hand;
        // FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
        Intent loIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
        loIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(loIntent, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onCardAccept(int isAccept, int id, boolean isCard) {

    }

    @Override
    public void onNegotiateClick(String price, boolean isForOffer) {

    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            Log.i(TAG, "Last Item Wow dy !" + dy);
            // Negative dy means the list moved toward its top, where the oldest messages sit
            // because the list is sorted ascending by id.
            if (dy < 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                Log.i(TAG, "Last Item Wow miVisibleItemCount !" + miVisibleItemCount);
                Log.i(TAG, "Last Item Wow miTotalItemCount !" + miTotalItemCount);
                Log.i(TAG, "Last Item Wow miPastVisibleItems !" + miPastVisibleItems);

                // Fetches only when the server reported another page and the first visible item is
                // at position 0. mbIsLoading is cleared before the request so repeated scroll
                // events start no duplicates; the history task sets it again from next_page_url.
                if (mbIsLoading) {
                    if (miPastVisibleItems <= 0) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        // Once miPageNumber passes miTotalPages, nothing is fetched and
                        // mbIsLoading stays false, so scrolling no longer loads.
                        if (miPageNumber <= miTotalPages){
                            if (Common.isInternetAvailable(getActivity()))
                                new getChatHistoryTask(getActivity(), Id,false).execute();
                            else {
                                // Offline: the increment is undone and loading re-armed, so the
                                // next upward scroll at the top retries the same page.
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
     * Fetches a page of chat history from the server
     */
    public class getChatHistoryTask extends AsyncTask<String, Integer, String> {
        /**
         * Id and isFromNotification here shadow the fragment's fields of the same names; the page
         * number, by contrast, is read from the fragment's miPageNumber when the request runs.
         */
        int Id;
        Context loContext;
        ProgressDialog loProgress;
        boolean isFromNotification;

        public getChatHistoryTask(Context loContext,int Id,boolean isFromNotification) {
            this.loContext = loContext;
            this.Id = Id;
            this.isFromNotification = isFromNotification;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // The URL is the history method, the partner id and the page, e.g. ".../5?page=2" for
            // partner 5's second page. Runs on a worker thread; a null or empty result leads to
            // the exit dialog below.
            return Common.GET(loContext, WebService.getReqestURL(loContext, WebService.METHODS.GETACTCHATHISTORY.toString() + "/" + Id +"?page="+String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String s) {
            // The task may finish after the user has left the room; getString and the view fields
            // would then be used on a detached fragment, and getString throws
            // IllegalStateException there.
            if (!isAdded())
                return;
            if (s != null && !TextUtils.isEmpty(s)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(loContext);
                Log.i(TAG, "get onPostExecute foResult : " + s);
                Gson gson = new Gson();
                loChatHistory = gson.fromJson(s, ChatHistory.class);
                if (loChatHistory != null) {
                    // The HTTP status is read from SharedPreferenceManager rather than from the
                    // body, and reset to 0 so a later response is not judged by this one's status.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loChatHistory.isSuccess()) {
                            // A non-null next_page_url means older pages remain, which re-enables
                            // the scroll listener.
                            mbIsLoading = loChatHistory.getData().getNext_page_url() != null;
                            miTotalPages = loChatHistory.getData().getTotal();

                            if (loChatHistory.getData().getData().size()>0){

                                for (int i = 0; i < loChatHistory.getData().getData().size(); i++) {
                                    Log.i(TAG,"get  foResult befor revers: "+loChatHistory.getData().getData().get(i).getId());
                                }

                                ArrayList<ChatHistory.DataBeanX.DataBean> forDesc = loChatHistory.getData().getData();
                                // Reverses the page in place; the sort below orders the merged
                                // list by id anyway, so the final order does not depend on this
                                // step.
                                Collections.reverse(forDesc);

                                for (int i = 0; i < forDesc.size(); i++) {
                                    Log.i(TAG,"get  foResult after reverse: "+forDesc.get(i).getId());
                                }

                                // A broadcast-triggered reload replaces the list with page 1,
                                // dropping older pages and locally added messages; a scroll or
                                // first load appends.
                                if (isFromNotification){
                                    moChatHistoryArrayList = new ArrayList<>();
                                }
                                moChatHistoryArrayList.addAll(forDesc);

                                // Ascending id keeps the oldest message first and the newest last
                                // after every merge; duplicate ids are not removed.
                                Collections.sort(moChatHistoryArrayList, new Comparator<ChatHistory.DataBeanX.DataBean>() {
                                    @Override
                                    public int compare(ChatHistory.DataBeanX.DataBean o1, ChatHistory.DataBeanX.DataBean o2) {
                                        return Integer.valueOf(o1.getId()).compareTo(o2.getId());
                                    }
                                });

                                for (int i = 0; i < moChatHistoryArrayList.size(); i++) {
                                    Log.i(TAG,"get  foResult final array: "+moChatHistoryArrayList.get(i).getId());
                                }

                                if (miPageNumber <= miTotalPages){
                                    // Each loaded page, older ones included, rebuilds the adapter
                                    // over the shared list and scrolls to its last item, the
                                    // newest message. An empty page leaves the adapter as it was.
                                    moChatArrayAdapter = new ActivityChatArrayAdapter(getActivity(), moChatHistoryArrayList);
                                    moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                                    moChatArrayAdapter.notifyDataSetChanged();
                                    moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                    moRclChatRoomDetails.setHasFixedSize(true);
                                    moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() - 1);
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
                        if (!isFromNotification) {
                            miPageNumber--;
                            mbIsLoading = true;
                        }
                        Common.errorDialog(loContext, getString(R.string.something_wrong));
                    }
                }
            } else
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
        }
    }

    private class SendMessageTask extends AsyncTask<String, Integer, String> {
        String lsMessage;

        public SendMessageTask(String lsMessage) {
            this.lsMessage = lsMessage;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // The text is posted with the receiver id; the result is the raw response body, and
            // the status is checked afterwards through SharedPreferenceManager.
            return Common.callWebservice(getActivity(), WebService.METHODS.SENDCHATMESSAGE.toString(), sendMessageRequestParam(lsMessage));
        }

        @Override
        protected void onPostExecute(String s) {
            if (!isAdded())
                return;
            if (s != null && !TextUtils.isEmpty(s)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + s);

                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);

                    Gson gson = new Gson();
                    SendChatResponse loSendChatResponse = gson.fromJson(s, SendChatResponse.class);
                    if (loSendChatResponse != null) {
                        if (loSendChatResponse.isSuccess()) {
                            // The sent message is added locally from the response, with the
                            // current user as sender, so it shows without a refetch; it gets no id
                            // here and is appended at the end without sorting.
                            ChatHistory.DataBeanX.DataBean loData = new ChatHistory.DataBeanX.DataBean();
                            loData.setMessage(loSendChatResponse.getData().getMessage());
                            loData.setSender_id(loSharedPreferenceManager.getUserId());
                            loData.setCreated_at(loSendChatResponse.getData().getCreated_at());
                            moChatHistoryArrayList.add(loData);

                            // The input box is cleared only on success, so failed text stays to be
                            // sent again.
                            moEdtMessage.setText("");
                            Common.hideSoftKeyboard(getActivity());
                            // The adapter is missing when no history page has built one yet, for
                            // example in an empty conversation; it is then created and the layout
                            // manager attached here.
                            if (moChatArrayAdapter != null) {
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() -1);

                            } else {
                                moChatArrayAdapter = new ActivityChatArrayAdapter(getActivity(),moChatHistoryArrayList);
                                moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                                moChatArrayAdapter.notifyDataSetChanged();
                                moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                moRclChatRoomDetails.setHasFixedSize(true);
                                moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() -1);
                            }

                        } else {
                            Common.errorDialog(getActivity(), loSendChatResponse.getMessage());
                        }
                    }
                } else
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    private class sendImageTask extends AsyncTask<String, Integer, SendChatResponse> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // Progress shows while the chat server records the uploaded media URL.
            MainActivity.showProgress ();
        }

        @Override
        protected SendChatResponse doInBackground(String... strings) {


            // picimagepath, by now the uploaded URL, is passed as the file argument. It also goes
            // inside the parameter map, which sendImageMessageRequestParam builds at this point
            // from the current fields.
            return Common.Upload_Chat_Image(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.SENDCHATMEDIA.toString()), picimagepath, sendImageMessageRequestParam());
        }

        @Override
        protected void onPostExecute(SendChatResponse foResult) {
            // Hidden before the isAdded check, so the progress indicator goes away even when the
            // user has left the room.
            MainActivity.hideProgress ();
            if (!isAdded())
                return;
            if (foResult != null) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);

                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);

                    Gson gson = new Gson();
                    if (foResult.isSuccess()) {
                        // Same local append as for text messages, built from the media and
                        // thumbnail the server returns.
                        ChatHistory.DataBeanX.DataBean loData = new ChatHistory.DataBeanX.DataBean();
                        loData.setMedia(foResult.getData().getMedia().toString());
                        loData.setThumb(foResult.getData().getThumb());
                        loData.setSender_id(loSharedPreferenceManager.getUserId());
                        loData.setCreated_at(foResult.getData().getCreated_at());
                        moChatHistoryArrayList.add(loData);

                        moEdtMessage.setText("");
                        Common.hideSoftKeyboard(getActivity());
                        if (moChatArrayAdapter != null) {
                            moChatArrayAdapter.notifyDataSetChanged();
                            moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() -1);

                        } else {
                            moChatArrayAdapter = new ActivityChatArrayAdapter(getActivity(), moChatHistoryArrayList);
                            moRclChatRoomDetails.setAdapter(moChatArrayAdapter);
                            moChatArrayAdapter.notifyDataSetChanged();
                            moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                            moRclChatRoomDetails.setHasFixedSize(true);
                            moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() -1);
                        }

                    } else {
                        Common.errorDialog(getActivity(), foResult.getMessage());
                    }

                } else
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    /**
     * Turns a picked document URI into a scaled bitmap and, where possible, a file path, off the
     * main thread. The result list holds the bitmap at index 0 and, at index 1, either the path or
     * the marker "hasimage".
     */
    public class ProcessImageKitkat extends AsyncTask<Uri, Void, ArrayList<Object>> {

        Context mycontext;

        protected ProcessImageKitkat(Context context) {
            mycontext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            taskcancelled = true;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute " + result.toString());
            Log.i(TAG, "onPostExecute " + result.size());
            if (taskcancelled == false) {
                // Cleared so the fragment no longer refers to a finished task.
                asyncprocesskitkat = null;
                Bitmap thumbnail = (Bitmap) result.get(0);
                String picturePath = (String) result.get(1);

                bmp = thumbnail;

                if (!TextUtils.isEmpty(picturePath)) {
                    Log.i(TAG, "thumbnail thumbnail : " + thumbnail);
                    // No bitmap at index 0 with a non-empty path means the path did not decode as
                    // an image, so it is treated as a video and a thumbnail is built from it.
                    if (thumbnail == null) {
                        picimagepath = picturePath;

                        try {
                            Log.i(TAG, "picturePath : " + picturePath);
                            bmpThumb = ThumbnailUtils
                                    .createVideoThumbnail(picturePath, MediaStore.Video.Thumbnails.MICRO_KIND);


                            Log.i(TAG, "bmpThumb bmpThumb : " + bmpThumb);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        Handler handle = new Handler();
                        handle.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }, 500);
                    } else {
                        picimagepath = picturePath;
                    }
                }
            }
        }

        @Override
        protected ArrayList<Object> doInBackground(Uri... params) {

            ArrayList<Object> list = new ArrayList<Object>();

            String filemanagerstring = "";
            FileDescriptor fileDescriptor = null;
            Bitmap bitmap = null;

            try {
                if (taskcancelled == false) {

                    Uri selectedImageUri = params[0];
                    // Document ids have the form type:rest, so split[0] is the volume or media
                    // type and split[1] the remainder.
                    String docId = DocumentsContract.getDocumentId(selectedImageUri);
                    String[] split = docId.split(":");
                    String type = split[0];
                    if (DocumentsContract.isDocumentUri(mycontext, selectedImageUri)) {
                        // ExternalStorageProvider
                        if (Common.isExternalStorageDocument(selectedImageUri)) {
                            // Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the
                            // external storage directory followed by "/DCIM/a.jpg"; other volumes
                            // leave the path empty.
                            if ("primary".equalsIgnoreCase(type)) {
                                filemanagerstring = Environment
                                        .getExternalStorageDirectory()
                                        + "/"
                                        + split[1];
                            }
                        }
                        // DownloadsProvider
                        else if (Common.isDownloadsDocument(selectedImageUri)) {

                            // Downloads document ids are row numbers; each is appended to the
                            // public downloads URI and the DATA column read from it.
                            Uri contentUri = ContentUris.withAppendedId(
                                    Uri.parse("content://downloads/public_downloads"),
                                    Long.valueOf(docId));

                            filemanagerstring = Common.getDataColumn(mycontext, contentUri,
                                    null, null);

                        }
                        // MediaProvider
                        else if (Common.isMediaDocument(selectedImageUri)) {
                            Uri contentUri = null;
                            // A media id such as "image:42" picks the Images table and looks up
                            // row _id 42; a type outside image, video and audio leaves contentUri
                            // null.
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            String selection = "_id=?";
                            String[] selectionArgs = new String[]{split[1]};

                            filemanagerstring = Common.getDataColumn(mycontext, contentUri,
                                    selection, selectionArgs);
                        } else {
                            // Providers with no known mapping yield no path; the image is decoded
                            // straight from a read-only descriptor, which is closed after
                            // decoding.
                            ParcelFileDescriptor parcelFileDescriptor;
                            try {
                                parcelFileDescriptor = mycontext.getContentResolver()
                                        .openFileDescriptor(selectedImageUri, "r");
                                fileDescriptor = parcelFileDescriptor
                                        .getFileDescriptor();

                                // use our light weight bitmap decoder
                                bitmap = getScaledBitmap(fileDescriptor, 500, 500);

                                parcelFileDescriptor.close();
                            } catch (IOException e) {

                            }
                        }

                    }

                    else if ("content".equalsIgnoreCase(selectedImageUri.getScheme())) {
                        // Plain content URIs are resolved through their DATA column, and file URIs
                        // below through their path.
                        filemanagerstring = Common.getDataColumn(mycontext, selectedImageUri, null,
                                null);
                    } else if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
                        filemanagerstring = selectedImageUri.getPath();

                    }

                    // A resolved path gives its scaled bitmap paired with the path itself;
                    // otherwise the descriptor bitmap, possibly null, is paired with the marker
                    // "hasimage".
                    if (filemanagerstring.length() > 0){
                        list.add(getScaledBitmap(filemanagerstring, 500, 500));
                        list.add(filemanagerstring);
                    }else {
                        list.add(bitmap);
                        list.add("hasimage");
                    }

                    isCancelled();

                }
            } catch (Exception ex) {
            }

            // A cancelled task, or any exception along the way, returns an empty list.
            return list;
        }
    }
}
