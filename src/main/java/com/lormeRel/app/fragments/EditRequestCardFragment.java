/*
 * Lets the user edit an existing request card. Its fields start from the fragment arguments. The
 * user can add a new image by camera or gallery; that image is compressed and uploaded to S3, and
 * the form is then posted to the server in a background task. Image handling runs selectImage,
 * then onActivityResult, then uploadFile, whose transfer listener stores the uploaded object's URL
 * in picimagepath; EditRequestCardTask reads that field later when it builds the request. A copy
 * of the card's current image is written to saved.jpg on external storage, and it is deleted when
 * the user cancels or confirms a successful update. Camera and storage permissions are requested
 * on start, and a denial leads the user to the app's settings screen.
 */
package com.lormeRel.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.CommonModel;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosted by MainActivity: the toolbar, progress and back-stack calls all cast getActivity() to it.
 */
public class EditRequestCardFragment extends Fragment implements View.OnClickListener {

    /*
     *Class and Global variable declaration
     */
    private static final String TAG = "EditRequestCardFragment";
    /**
     * Card id from the "id" argument, or -1 when there are no arguments; it is sent as the card id
     * parameter.
     */
    int lsId;
    EditText moEdtCardTitle, moEdtProductDescription;
    EditText moEdtRequirement;
    EditText moEdtPrice;
    Button moBtnCode;
    Button moBtnCancel;
    Button moBtnUpdate;
    CommonModel moCommonModel;
    ImageView moImgProductImage;
    View moView;
    /**
     * Set when the image view is tapped while a connection exists; reset when the picker's cancel
     * option is chosen and on every activity result.
     */
    private boolean imagechanged = false;
    /**
     * Current image URL from the "image" argument, or "0" when the argument is absent or empty;
     * Picasso loads it into both the view and the saved.jpg target.
     */
    String lsImage;
    /**
     * Millisecond timestamp of the latest upload; it is the base of both the temporary file name
     * and the S3 object key.
     */
    String lsTime;
    /**
     * The image to upload: the gallery pick, or for the camera a Uri made by Common.getImageUri
     * from the scaled and rotated bitmap.
     */
    private Uri fileUri;
    /**
     * MediaStore row inserted before the camera is launched; the camera writes into it, and
     * onActivityResult queries it for the file path.
     */
    private Uri cameraUri;
    /**
     * URL of the last completed upload, set by the transfer listener and sent both as the image
     * parameter and as the upload path of the update request.
     */
    private String picimagepath = "";
    private BasicAWSCredentials credentials;
    /**
     * Built in initializeComponent for the AP_SOUTHEAST_1 region; it drives the transfer and then
     * builds the uploaded object's URL.
     */
    private AmazonS3Client s3Client;
    File file;
    /**
     * Bitmap of a gallery pick; validate accepts it as the image when lsImage is empty.
     */
    private Bitmap bmp;
    /**
     * Request codes that tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult; results for REQUEST_APP_SETTINGS reach onActivityResult, which
     * has no branch for them.
     */
    private static final int REQUEST_CAMERA = 103;
    private static final int CHOOSING_IMAGE_REQUEST = 2132;
    private static final int REQUEST_APP_SETTINGS = 115;
    private static final int REQUEST_PERMISSION_CODE = 111;


    private boolean taskcancelled;
    private static final int REQUEST_GALLERY_KITKAT = 101;
    private static final int REQUEST_GALLERY = 102;

    @Override
    public void onDestroyView() {
        // Hides the keyboard so it does not stay open after this fragment's view is torn down.
        super.onDestroyView();
        Common.hideSoftKeyboard(getActivity());
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        // Runs on every start, so while camera or storage access is missing the prompt comes back
        // each time, but only when Common.isAboveAPI6 returns true.
        super.onStart();
        if (Common.isAboveAPI6()) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // The result comes back to onRequestPermissionsResult under REQUEST_PERMISSION_CODE, with
        // grant results in this array's order: camera at index 0, storage at index 1.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        // Both permissions must be granted; if either one is missing, this returns false.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty results array means the request was interrupted, and then nothing is
                // shown.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, "" + cameraAccepted);
                    Log.i(TAG, "" + readAccepted);
                    // The settings dialog appears when either permission was denied.
                    if (!(cameraAccepted && readAccepted)) {
                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void showPermissionDialog() {
        // Not cancelable, so the only way out is OK, which opens the settings screen.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface
                                                dialog, int which) {
                        dialog.dismiss();
                        goToSetting();
                    }
                })
                .setCancelable(false)
                .show();
    }

    void goToSetting() {
        // "package:" plus the package name is the Uri form that the app details settings action
        // expects, so it opens this app's page.
        Intent lsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .parse("package:" + getActivity().getPackageName()));
        lsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(lsIntent, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared MainActivity toolbar on each resume; its back arrow pops this fragment
        // off the back stack.
        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_edit_request_card));
        mToolbar.setNavigationIcon(R.drawable.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_edit_offer_card, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View aoView) {

        // Each argument has a fallback so the form still fills without a bundle; with no bundle
        // the id is -1, the image is "0" and the texts are empty.
        lsId = getArguments() != null ? getArguments().getInt("id") : -1;
        String lsTitle = getArguments() != null ? getArguments().getString("title") : "";
        lsImage = getArguments() != null && !TextUtils.isEmpty(getArguments().getString("image")) ? getArguments().getString("image") : "0";
        String lsDesc = getArguments() != null ? getArguments().getString("desc") : "";
        String lsReq = getArguments() != null ? getArguments().getString("requ") : "";
        String lsPrice = getArguments() != null ? getArguments().getString("price") : "";
        String lsCurrency = getArguments() != null ? getArguments().getString("currency") : "";
        Log.i(TAG, "Title  " + lsTitle);
        Log.i(TAG, "Id " + lsId);
        Log.i(TAG, "lsDesc " + lsDesc);
        Log.i(TAG, "lsReq " + lsReq);
        Log.i(TAG, "lsPrice " + lsPrice);
        Log.i(TAG, "lsImage " + lsImage);
        Log.i(TAG, "lsCurrency " + lsCurrency);
        //region Upload Image
        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY");
        // Must exist before uploadFile runs, since the transfer and the URL lookup both use it.
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        moEdtCardTitle = (EditText) aoView.findViewById(R.id.edtCardTitle);
        moEdtProductDescription = (EditText) aoView.findViewById(R.id.edtProductDescription);
        moEdtRequirement = (EditText) aoView.findViewById(R.id.edtRequirement);
        moEdtPrice = (EditText) aoView.findViewById(R.id.edtPrice);
        moBtnCancel = (Button) aoView.findViewById(R.id.btnCancel);
        moBtnUpdate = (Button) aoView.findViewById(R.id.btnUpdate);
        moImgProductImage = (ImageView) aoView.findViewById(R.id.imgProductImage);
        moEdtCardTitle.setText(lsTitle);
        moEdtProductDescription.setText(lsDesc);
        moEdtRequirement.setText(lsReq);
        moEdtPrice.setText(lsPrice);
        // Shows the current image cropped to a circle, with the launcher icon while it loads and
        // avtar_red if loading fails.
        Picasso.with(getActivity()).load(lsImage).error(R.drawable.avtar_red).transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher).into(moImgProductImage);

        // Keep a local copy of the current image
        Picasso.with(getActivity()).load(lsImage).error(R.drawable.avtar_red).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher).into(traget);

        moBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                // Cancel leaves without saving, removing the local copy that the traget target
                // wrote.
                Common.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/saved.jpg");
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        moImgProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());

                // The picker opens only with a connection, because a pick leads straight into an
                // upload; offline, the tap does nothing and shows no message. When permissions are
                // missing, the tap only asks for them again, and the user has to tap once more.
                if (Common.isInternetAvailable(getActivity())) {
                    imagechanged = true;
                    if (Common.isAboveAPI6()) {
                        if (!checkPermission()) {
                            requestPermission();
                        } else {
                            selectImage();
                        }
                    } else {
                        selectImage();
                    }
                }

            }
        });


        aoView.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                // The form goes to the server only when online and when validate passes, so no
                // invalid form is sent.
                if (!Common.isInternetAvailable(getActivity())) {
                    Common.networkError(getActivity());
                } else {
                    if (validate()) {
                        new EditRequestCardTask().execute();
                    }
                }
            }
        });

        moBtnCode = (Button) aoView.findViewById(R.id.btnCurrency);
        // The currency argument arrives URL-encoded and is decoded for display;
        // createCardRequestParam encodes the button text again before sending.
        moBtnCode.setText(URLDecoder.decode(lsCurrency));
        moBtnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setup the alert builder
                final String[] itemList = new String[Common.getCurrencyList(getActivity()).size()];
                final String[] item = Common.getCurrencyList(getActivity()).toArray(itemList);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select");

                final String[] animals = item;
                builder.setItems(animals, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which argument contains the index position
                        // of the selected item
                        dialog.dismiss();
                        moBtnCode.setText(Common.getCurrencyName(getActivity(), which));
                    }
                });
                builder.show();
            }
        });
    }

    /*
     *Validate check and given filed error
     */
    boolean validate() {
        // Clears old errors first, then checks every field without stopping at the first failure,
        // so all empty fields are marked at once. For example, an empty title and an empty price
        // mark both fields and return false.
        boolean lbEmailStatus;
        String lsName = moEdtCardTitle.getText().toString();
        String lsDesc = moEdtProductDescription.getText().toString();
        String lsRequirements = moEdtRequirement.getText().toString();
        String lsPrice = moEdtPrice.getText().toString();
        moEdtCardTitle.setError(null);
        moEdtProductDescription.setError(null);
        moEdtRequirement.setError(null);
        moEdtPrice.setError(null);
        lbEmailStatus = true;
        if (TextUtils.isEmpty(lsName)) {
            moEdtCardTitle.setError(getString(R.string.required_field));
            lbEmailStatus = false;
        }
        if (TextUtils.isEmpty(lsDesc)) {
            moEdtProductDescription.setError(getString(R.string.required_field));
            lbEmailStatus = false;
        }
        if (TextUtils.isEmpty(lsRequirements)) {
            moEdtRequirement.setError(getString(R.string.required_field));
            lbEmailStatus = false;
        }
        if (TextUtils.isEmpty(lsPrice)) {
            moEdtPrice.setError(getString(R.string.required_field));
            lbEmailStatus = false;
        }
        // The image check fails only when lsImage is empty and no gallery bitmap was decoded.
        if (TextUtils.isEmpty(lsImage) && bmp == null) {
            Toast.makeText(getActivity(), "Please attache image", Toast.LENGTH_LONG).show();
            lbEmailStatus = false;
        }
        return lbEmailStatus;
    }

    /*
     *Create edit request card param
     */
    private Map<String, String> createCardRequestParam() {
        // Reads the current text of every input and builds the form map under the
        // EditRequestCardParam keys. It is called from doInBackground, so it runs on the task's
        // worker thread.
        String lsTitle = moEdtCardTitle.getText().toString();
        String lsDesc = moEdtProductDescription.getText().toString();
        String lsReq = moEdtRequirement.getText().toString();
        String lsOffer = moEdtPrice.getText().toString();
        String lsCurrency = moBtnCode.getText().toString();

        Map<String, String> aoMapData = new HashMap<>();
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(getActivity());

        // The traveller id comes from the user id stored in SharedPreferenceManager, not from the
        // card arguments.
        aoMapData.put(Constants.RequestParam.EditRequestCardParam.TRAVELLER_ID.toString(),
                String.valueOf(sharedPreferenceManager.getUserId()));

        aoMapData.put(Constants.RequestParam.EditRequestCardParam.CARD_TITLE.toString(),
                lsTitle);

        aoMapData.put(Constants.RequestParam.EditRequestCardParam.DESCRIPTION.toString(),
                lsDesc);

        aoMapData.put(Constants.RequestParam.EditRequestCardParam.REQUIREMENTS.toString(),
                lsReq);

        aoMapData.put(Constants.RequestParam.EditRequestCardParam.PRICE.toString(),
                lsOffer);

        // Encoded here to match the decoding applied when the button text was first set.
        aoMapData.put(Constants.RequestParam.EditRequestCardParam.CURRENCY.toString(),
                URLEncoder.encode(lsCurrency));
        // picimagepath changes only when an upload completes; until then it keeps its initial
        // value.
        aoMapData.put(Constants.RequestParam.EditRequestCardParam.IMAGE.toString(),
                picimagepath);

        aoMapData.put(Constants.RequestParam.EditRequestCardParam.CARD_ID.toString(),
                String.valueOf(lsId));
        return aoMapData;
    }

    /*
     *Clear data from card fields
     */
    private void clearEditText() {

        // Empties the four text inputs after a successful update; the image view and the currency
        // button keep their values.
        moEdtCardTitle.setText(null);
        moEdtProductDescription.setText(null);
        moEdtRequirement.setText(null);
        moEdtPrice.setText(null);
    }


    /**
     * Kept in a field because Picasso holds targets only weakly, so a local target could be
     * garbage-collected before the load finishes.
     */
    Target traget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Writing the file on a new thread keeps JPEG encoding and disk I/O off the main
            // thread that Picasso calls back on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The same path that the cancel handler and the success dialog delete. The
                    // stream overwrites any earlier copy, and a failure is only printed.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/saved.jpg");
                    try {
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // A failed load writes no saved.jpg.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /*
     *Task to update the request card
     */
    private class EditRequestCardTask extends AsyncTask<String, Integer, CommonModel> {

        @Override
        protected void onPreExecute() {
            // Shows the MainActivity progress indicator before the request starts; onPostExecute
            // hides it.
            MainActivity.showProgress();
        }

        @Override
        protected CommonModel doInBackground(String... params) {
            // Posts the form map and picimagepath to the UPDATEREQUESTCARD URL; a null result is
            // reported in onPostExecute.
            return Common.Post_Upload_Card_AWS(getActivity(),
                    WebService.getReqestURL(getActivity(), WebService.METHODS.UPDATEREQUESTCARD
                            .toString()), picimagepath, createCardRequestParam());
        }

        @Override
        protected void onPostExecute(CommonModel foResult) {
            // Progress is hidden before the isAdded check, so it does not stay up if the fragment
            // was detached while the request ran.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            /*
             *Validate services result and show possible result to user
             */
            if (foResult != null) {
                SharedPreferenceManager aoPreference = new SharedPreferenceManager(getActivity());
                // Success needs both a non-null result and a stored response code of 200; the code
                // is reset to 0 so a later request does not see this one's status.
                if (aoPreference.getResponseCode() == 200) {
                    aoPreference.setResponseCode(0);
                    if (foResult.isSuccess()) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(foResult.getMessage())
                                .setPositiveButton("Ok", new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface
                                                                dialog, int which) {

                                        // saved.jpg is deleted and the fragment popped only when
                                        // the user taps OK, so the message stays until it is
                                        // confirmed.
                                        Common.deleteFile(Environment.getExternalStorageDirectory().getPath() + "/saved.jpg");
                                        ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
                                    }
                                }).show();
                        // The fields are cleared as soon as the dialog is shown, before OK is
                        // tapped.
                        clearEditText();
                    } else {
                        Common.errorExitDialog(getActivity(), foResult.getMessage());
                    }
                } else {
                    Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                }
                Log.i(TAG, "onPostExecute foResult : " + foResult);
            } else {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    private void selectImage() {
        // The option labels are compared with the same string resources below, so the handler
        // works by label text rather than by index.
        final CharSequence[] options = {getString(R.string.label_popup_takephoto), getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Uses an empty external MediaStore row when Common.hasStorage(true) is true
                    // and an internal one otherwise; the camera fills the row given as
                    // EXTRA_OUTPUT.
                    Uri photoURI = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    cameraUri = photoURI;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    imagechanged = false;
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, including cancelled pickers and the return from settings; only
        // RESULT_OK results are processed further.
        imagechanged = false;

        if (resultCode == Activity.RESULT_OK) {
            Bitmap myBitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA) {
                // Take the path of the captured image
                Cursor myCursor = cameraUri == null ? null : getActivity().getContentResolver().query(cameraUri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                String lsUri = null;
                if ((myCursor != null) && myCursor.moveToFirst()) {

                    // The query returns the captured row, so after the loop lsUri holds its
                    // path. With no rows, lsUri stays null.
                    do {
                        lsUri = myCursor.getString(myCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    } while (myCursor.moveToNext());
                }
                if (myCursor != null) {
                    myCursor.close();
                }

                // The photo is scaled to about 100 pixels and rotated before upload, so the upload
                // uses that small bitmap, not the full photo. With no path or a failed decode,
                // processimage returns null and nothing is uploaded.
                Bitmap uri = processimage(lsUri);
                if (uri != null) {
                    fileUri = Common.getImageUri(getActivity(), uri);
                    uploadFile();
                }
            } else if (requestCode == CHOOSING_IMAGE_REQUEST) {
                // The picked content is uploaded directly; bmp is only decoded for validate, so an
                // IOException there still lets the upload run.
                fileUri = data.getData();
                try {
                    bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                uploadFile();
            }

        }
    }

    private Bitmap processimage(String path) {
        Matrix matrix;
        // Decodes at a reduced size first; a null result skips the EXIF step and is returned as
        // is.
        Bitmap bitmap = getScaledBitmap(path, 100, 100);

        // Find the orientation
        if (bitmap != null) {
            try {
                ExifInterface exif = new ExifInterface(path);
                // A missing orientation tag reads as ORIENTATION_NORMAL. Any nonzero value is
                // rotated by the degrees from Common.exifToDegrees, and an exception returns the
                // bitmap unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int exifToDegrees = Common.exifToDegrees(orientation);
                matrix = new Matrix();
                if (orientation != 0f) {
                    matrix.preRotate(exifToDegrees);
                    // With filtering on, this builds a new rotated bitmap; a 90 or 270 degree turn
                    // swaps its width and height.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bitmap;
    }

    /*
     * retreive bitmap from FileDescriptor
     */
    protected Bitmap getScaledBitmap(final FileDescriptor pFileDescriptor, final int pRequestedWidth, final int pRequestedHeight) {
        // Decodes in two passes: first only the bounds, to fill outWidth and outHeight, then the
        // full image with the sample size computed from them.
        int inSampleSize = 1;
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(pFileDescriptor, null, options);
        inSampleSize = this.calculateInSampleSize(options, pRequestedWidth, pRequestedHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFileDescriptor(pFileDescriptor, null, options);
    }

    /*
   * retreive bitmap from file path
   */
    protected Bitmap getScaledBitmap(final String pPath, final int pRequestedWidth, final int pRequestedHeight) {
        // The same two-pass decode as the FileDescriptor version, reading from a path; any
        // exception is printed and null is returned.
        final int theSDK = android.os.Build.VERSION.SDK_INT;
        Bitmap bitmap = null;
        try {
            int inSampleSize = 1;
            final Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pPath, options);
            inSampleSize = this.calculateInSampleSize(options, pRequestedWidth, pRequestedHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // inPurgeable only has an effect before Lollipop, so it is set only on those versions.
            if ((theSDK < Build.VERSION_CODES.LOLLIPOP)) {
                options.inPurgeable = true;
            }

            bitmap = BitmapFactory.decodeFile(pPath, options);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*
     *Pick a power-of-two sample size to reduce memory use
     */
    protected int calculateInSampleSize(final BitmapFactory.Options pOptions, final int pRequestedWidth, final int pRequestedHeight) {
        // Doubles the sample size while half the image is still larger than requested. For a
        // 4000x3000 image with a 100x100 request: half sizes 2000 and 1500; at size 16 the width
        // gives 125, which is over 100, so the size doubles to 32 (62 and 46) and stops. The
        // decode is then about 125x93.
        final int theHeight = pOptions.outHeight;
        final int theWidth = pOptions.outWidth;
        int inSampleSize = 1;

        // An image that already fits within the requested size keeps a sample size of 1.
        if ((theHeight > pRequestedHeight) || (theWidth > pRequestedWidth)) {
            final int halfHeight = theHeight / 2;
            final int halfWidth = theWidth / 2;

            while (((halfHeight / inSampleSize) > pRequestedHeight) || ((halfWidth / inSampleSize) > pRequestedWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /*
     *Upload Image to AWS server
     */
    private void uploadFile() {
        // The listener uses copies of this upload's key and file taken before the transfer
        // starts, so a later upload cannot change the values it reads when it fires.
        lsTime = String.valueOf(System.currentTimeMillis());
        // Without a Uri nothing is uploaded, though lsTime has already been updated.
        if (null != fileUri) {
            // Copies the content into the public Pictures directory as the timestamp plus the
            // extension from Common.getFileExtension.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));
            Common.createFile(getActivity(), fileUri, file);
            long size = file.length();
            Log.i(TAG, "size A : " + size);
            Log.i(TAG, "size Aa : " + size / 1024 + "KB");

            try {
                // Compressor writes a smaller copy, the uncompressed copy is deleted, and file now
                // points at the compressed one; if compression throws, the uncompressed copy is
                // uploaded instead.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }
            size = file.length();
            Log.i(TAG, "size Bb : " + size);
            Log.i(TAG, "size B : " + size / 1024 + "KB");
            TransferUtility transferUtility = TransferUtility.builder()
                    .context(getActivity())
                    .s3Client(s3Client)
                    .build();
            final ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType("multipart/form-data");
            // The object key matches the temporary file name. PublicRead lets the URL from getUrl
            // be loaded without signing.
            TransferObserver transferObserver = transferUtility.upload(
                    "shoppingair",
                    lsTime + "." + Common.getFileExtension(getActivity(), fileUri),
                    file,
                    objectMetadata,
                    CannedAccessControlList.PublicRead);

            final String lsKey = lsTime + "." + Common.getFileExtension(getActivity(), fileUri);
            final File loFile = file;
            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {

                    // The result is applied only while the fragment is attached, since it uses
                    // getActivity() and the image view; a transfer that completes after the user
                    // has left only deletes its file.
                    if (TransferState.COMPLETED == state && isAdded()) {
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsName = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsName);
                        // This sets the URL that createCardRequestParam sends; an update started
                        // before this point sends the earlier value.
                        picimagepath = !TextUtils.isEmpty(lsName.toString()) ? lsName.toString() : "0";
                        Picasso.with(getActivity()).load(lsName.toString()).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(moImgProductImage);
                        loFile.delete();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state) {
                        loFile.delete();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    // Errors are only printed; temporary file cleanup happens when the FAILED
                    // state arrives in onStateChanged.
                    ex.printStackTrace();
                }

            });

        }
    }

    /*
     *Button click event handler
     */
    @Override
    public void onClick(View v) {

    }
}
