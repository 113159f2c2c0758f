/*
 * Lets the user edit an existing card: it reads the card's values from the fragment arguments,
 * fills the form, and shows the current image. The same image is also saved as a JPEG on external
 * storage through a Picasso target. Tapping the image checks permissions, then offers camera,
 * gallery or cancel. The picked image is copied, compressed and uploaded to a public-read S3
 * object, and on completion its URL is stored in picimagepath. Update validates the form and posts
 * it through EditRequestCardTask, whose parameters include picimagepath. That field stays empty
 * until an upload completes, so the order of upload and update decides which image value is sent.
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

import java.io.ByteArrayOutputStream;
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
 * EditOfferCardFragment
 * - Edit an existing request card
 */

public class EditOfferCardFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CreateOfferCardFragment";
    /**
     * Working file for the current upload; uploadFile replaces it with the compressed copy when
     * compression succeeds.
     */
    File file;
    /**
     * Source URI passed to uploadFile. It comes from the gallery result directly, or from
     * Common.getImageUri for a camera shot.
     */
    private Uri fileUri;
    /**
     * MediaStore row created before launching the camera. It is kept here so onActivityResult can
     * query the path the camera wrote to.
     */
    private Uri cameraUri;
    @Nullable
    CommonModel moCommonModel;
    @Nullable
    View moView;


    // Edittext
    EditText moEdtCardTitle, moEdtProductDescription, moEdtRequirement, moEdtPrice;

    //  Buttons
    Button moBtnCancel, moBtnUpdate, moBtnCode;


    // Image view
    ImageView moImgProductImage;

    /**
     * Request code for the gallery chooser; onActivityResult branches on it.
     */
    private static final int CHOOSING_IMAGE_REQUEST = 3212;
    // Amazon object declaration
    private AmazonS3Client s3Client;
    private BasicAWSCredentials credentials;
    /**
     * Millisecond timestamp set per upload; it names both the local file and the S3 object key.
     */
    String lsTime;
    /**
     * Set only by the gallery branch of onActivityResult; validate reads it to decide whether an
     * image is present.
     */
    private Bitmap bmp;
    /**
     * Set true when the image is tapped, and reset by the picker's cancel option and at the start
     * of every activity result.
     */
    private boolean imagechanged = false;

    // Permission
    private final static int REQUEST_PERMISSION_CODE = 111;
    private final static int REQUEST_APP_SETTINGS = 115;
    private final static int REQUEST_CAMERA = 103;
    private final static int REQUEST_GALLERY = 102;
    private final static int REQUEST_GALLERY_KITKAT = 101;
    /**
     * Card id taken from the arguments, or -1 when there are none; sent back as the card id on
     * update.
     */
    int lsId;
    /**
     * Current image URL from the arguments, or "0" when the argument is missing or empty; Picasso
     * loads it for both targets.
     */
    String lsImage;
    private boolean taskcancelled;


    /**
     * URL of the last completed S3 upload, written by the transfer listener and read by
     * createCardRequestParam; empty until an upload finishes.
     */
    private String picimagepath = "";

    /**
     * Receives the same circle-transformed image shown in the form and writes it to saved.jpg on
     * external storage; Cancel and a successful update delete that file.
     */
    Target traget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso delivers onBitmapLoaded on the main thread, so the JPEG encode and disk
            // write run on a new thread. Quality 100 keeps the full encoder quality; any failure
            // is only printed.
            new Thread(new Runnable() {

                @Override
                public void run() {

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

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard as the view goes away so it does not stay open over the previous
        // screen.
        Common.hideSoftKeyboard(getActivity());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a user who denied access is asked again each time the fragment
        // becomes visible.
        if (Common.isAboveAPI6()) {
            //Ask permission
            if (!checkPermission()) requestPermission();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // Camera is requested first and storage second; onRequestPermissionsResult relies on this
        // order when it reads result indexes 0 and 1.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        // True only when both camera and external-storage write access are granted; either one
        // missing triggers a new request.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                ;
    }

    @Override
    public void onRequestPermissionsResult(int RC, @NonNull String[] per, @NonNull int[] PResult) {
        switch (RC) {
            case REQUEST_PERMISSION_CODE:
                // An empty result array, which the platform gives when the request is interrupted,
                // skips the check and shows no dialog.
                if (PResult.length > 0) {
                    boolean CameraPermission = PResult[0] == PackageManager.PERMISSION_GRANTED;
                    boolean sdcardpermission = PResult[1] == PackageManager.PERMISSION_GRANTED;

                    Log.i(TAG, "" + CameraPermission);
                    Log.i(TAG, "" + sdcardpermission);

                    // If either permission is denied, the non-cancelable dialog below leads to the
                    // system settings page.
                    if (!CameraPermission || !sdcardpermission) {
                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(RC, per, PResult);
                break;
        }
    }

    public void showPermissionDialog() {
        // Cannot be dismissed by back or outside taps; its only button opens this app's settings
        // screen.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToSetting();
                    }
                })
                .setCancelable(false)
                .show();
    }

    void goToSetting() {
        // Opens the app-details settings screen for this package. The returned result matches
        // neither branch of onActivityResult, which only resets imagechanged for it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Add Toolbar here

        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_edit_offer_card));
        mToolbar.setNavigationIcon(R.drawable.back);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back arrow pops this fragment the same way Cancel does, but without
                // deleting saved.jpg.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        moView = inflater.inflate(R.layout.fragment_edit_offer_card, container, false);

        initializeComponent(moView);

        return moView;
    }


    public void initializeComponent(View mLayoutView) {
        // The fallbacks apply only when there is no arguments Bundle. With a Bundle, a missing
        // string key yields null rather than the empty string.
        lsId = getArguments() != null ? getArguments().getInt("id") : -1;
        String lsTitle = getArguments() != null ? getArguments().getString("title") : "";
        // Nested ternary: no arguments gives "0", an empty or missing image string gives "0",
        // otherwise the argument value is used.
        lsImage = getArguments() != null ? !TextUtils.isEmpty(getArguments().getString("image")) ? getArguments().getString("image") : "0" : "0";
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

        // Builds an S3 client with fixed credentials in the Asia Pacific (Singapore) region;
        // uploadFile uses it both to upload and to build the object URL.
        credentials = new BasicAWSCredentials("AWS_ACCESS_KEY_PLACEHOLDER", "AWS_SECRET_KEY_PLACEHOLDER");
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        // Edit text
        moEdtCardTitle = (EditText) mLayoutView.findViewById(R.id.edtCardTitle);
        moEdtProductDescription = (EditText) mLayoutView.findViewById(R.id.edtProductDescription);
        moEdtRequirement = (EditText) mLayoutView.findViewById(R.id.edtRequirement);
        moEdtPrice = (EditText) mLayoutView.findViewById(R.id.edtPrice);

        // Buttons
        moBtnCancel = (Button) mLayoutView.findViewById(R.id.btnCancel);
        moBtnUpdate = (Button) mLayoutView.findViewById(R.id.btnUpdate);

        moImgProductImage = (ImageView) mLayoutView.findViewById(R.id.imgProductImage);

        moEdtCardTitle.setText(lsTitle);
        moEdtProductDescription.setText(lsDesc);
        moEdtRequirement.setText(lsReq);
        moEdtPrice.setText(lsPrice);

        // The same URL is loaded twice, once for display and once into traget so the image is also
        // written to disk. A failed load shows avtar_red.
        Picasso.with(getActivity()).load(lsImage)
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher)
                .into(moImgProductImage);

        Picasso.with(getActivity()).load(lsImage)
                .error(R.drawable.avtar_red)
                .transform(new CircleTransform())
                .placeholder(R.mipmap.ic_launcher)
                .into(traget);

        // Listener
        moImgProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                // Without a connection the tap does nothing and shows no message, unlike the
                // Update button.
                if (Common.isInternetAvailable(getActivity())) {
                    imagechanged = true;
                    // Below the API check the picker opens straight away. Above it, the picker
                    // opens only when permissions are already held; otherwise the tap just
                    // requests them and the user must tap again.
                    if (Common.isAboveAPI6()) {
                        if (!checkPermission())
                            requestPermission();
                        else
                            selectImage();
                    } else {
                        selectImage();
                    }
                }
            }
        });

        moBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the image copy written by traget before leaving the screen.
                Common.deleteFile((Environment.getExternalStorageDirectory().getPath() + "/saved.jpg"));
                //Hide keyboard
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // The click listener is attached through a fresh findViewById rather than moBtnUpdate;
        // both refer to the same view.
        mLayoutView.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());

                // Validation runs only when online; offline the user sees Common.networkError and
                // nothing is sent.
                if (Common.isInternetAvailable(getActivity())) {
                    if (validate()) {
                        new EditRequestCardTask().execute();
                    }
                } else
                    Common.networkError(getActivity());
            }
        });

        moBtnCode = (Button) mLayoutView.findViewById(R.id.btnCurrency);
        // The currency argument is stored URL-encoded and shown decoded. For example, "US+Dollar"
        // displays as "US Dollar" and is re-encoded to "US+Dollar" in createCardRequestParam.
        moBtnCode.setText(URLDecoder.decode(lsCurrency));

        moBtnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is fetched twice, once to size the array and once to fill it.
                String[] currency = new String[Common.getCurrencyList(getActivity()).size()];
                currency = Common.getCurrencyList(getActivity()).toArray(currency);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select");
                builder.setItems(currency, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The label comes from Common.getCurrencyName for the tapped index, so it
                        // can differ from the text shown in the list.
                        moBtnCode.setText(Common.getCurrencyName(getActivity(), which));
                    }
                });
                builder.show();
            }
        });
    }

    boolean validate() {
        // All checks run instead of stopping at the first failure, so every empty field gets its
        // own error at once.
        boolean lbFlag = true;

        String lsCardTitle = moEdtCardTitle.getText().toString();
        String lsProductDes = moEdtProductDescription.getText().toString();
        String lsRequrement = moEdtRequirement.getText().toString();
        String lsPrice = moEdtPrice.getText().toString();

        // Clears errors from a previous attempt so fields the user has since filled no longer show
        // errors.
        moEdtCardTitle.setError(null);
        moEdtProductDescription.setError(null);
        moEdtRequirement.setError(null);
        moEdtPrice.setError(null);

        if (TextUtils.isEmpty(lsCardTitle)) {
            moEdtCardTitle.setError(getString(R.string.required_field));
            // Each failing field requests focus in turn, so the last empty field wins. With title
            // and price empty, the cursor ends in the price field.
            moEdtCardTitle.requestFocus();
            lbFlag = false;
        }

        if (TextUtils.isEmpty(lsProductDes)) {
            moEdtProductDescription.setError(getString(R.string.required_field));
            moEdtProductDescription.requestFocus();
            lbFlag = false;
        }

        if (TextUtils.isEmpty(lsRequrement)) {
            moEdtRequirement.setError(getString(R.string.required_field));
            moEdtRequirement.requestFocus();
            lbFlag = false;
        }

        if (TextUtils.isEmpty(lsPrice)) {
            moEdtPrice.setError(getString(R.string.required_field));
            moEdtPrice.requestFocus();
            lbFlag = false;
        }

        // The toast shows only when both lsImage is empty and no gallery bitmap was loaded; a
        // camera shot does not set bmp.
        if(TextUtils.isEmpty(lsImage) && bmp == null){
            Toast.makeText(getActivity(), "Please attache image",Toast.LENGTH_LONG).show();
            lbFlag = false;
        }

        return lbFlag;
    }

    @Override
    public void onClick(View v) {

    }

    /*
    * EditRequestCardTask
    *
    * Sends the updated request card to the server
    * */
    private class EditRequestCardTask extends AsyncTask<String, Integer, CommonModel> {
        @Override
        protected void onPreExecute() {
            // Shows the activity's progress indicator before the request starts; onPostExecute
            // hides it.
            MainActivity.showProgress();
        }

        @Override
        protected CommonModel doInBackground(String... params) {

            // The request parameters are built here, on the background thread, from the current
            // form values and picimagepath at the moment the task runs.
            return Common.Post_Upload_Card_AWS(
                    getActivity(),
                    WebService.getReqestURL(getActivity(), WebService.METHODS.UPDATEREQUESTCARD.toString()),
                    picimagepath,
                    createCardRequestParam()
            );
        }

        @Override
        protected void onPostExecute(CommonModel foResult) {
            // this is executed on the main thread after the process is over

            MainActivity.hideProgress();
            if (!isAdded())
                return;

            if (foResult != null) {
                SharedPreferenceManager mSharedPreferenceManager = new SharedPreferenceManager(getActivity());

                // Success requires both a non-null model and a stored response code of exactly
                // 200. The code is reset to 0 at once so a later request is not judged by this
                // one.
                if (mSharedPreferenceManager.getResponseCode() == 200) {
                    mSharedPreferenceManager.setResponseCode(0);
                    if (foResult.isSuccess()) {

                        // On success, the OK button deletes saved.jpg and pops back to the
                        // previous screen.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(foResult.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Common.deleteFile((Environment.getExternalStorageDirectory().getPath() + "/saved.jpg"));
                                        ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                        // Runs right after the dialog is shown, not when OK is pressed, so the
                        // fields are already empty behind the dialog.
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

    /*
    * createCardRequestParam
    * usage : to make url param
    * */
    private Map<String, String> createCardRequestParam() {

        String lsCardTitle = moEdtCardTitle.getText().toString();
        String lsProductDes = moEdtProductDescription.getText().toString();
        String lsRequrement = moEdtRequirement.getText().toString();
        String lsPrice = moEdtPrice.getText().toString();
        String lsCurrency = moBtnCode.getText().toString();

        Map<String, String> lmapCardValues = new HashMap<String, String>();
        SharedPreferenceManager lSpm = new SharedPreferenceManager(getActivity());

        // The traveller id comes from the logged-in user's stored id, not from the card arguments.
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.TRAVELLER_ID.toString(), String.valueOf(lSpm.getUserId()));
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.CARD_TITLE.toString(), lsCardTitle);
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.DESCRIPTION.toString(), lsProductDes);
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.REQUIREMENTS.toString(), lsRequrement);
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.PRICE.toString(), lsPrice);
        // Re-encodes the decoded label shown on the button so the server gets the same encoded
        // form it supplied.
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.CURRENCY.toString(), URLEncoder.encode(lsCurrency));
        // Empty unless an upload has completed in this session, so an update without a new image
        // sends an empty image value.
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.IMAGE.toString(), picimagepath);
        // The card id comes from the arguments, or -1 when the fragment was created without any.
        lmapCardValues.put(Constants.RequestParam.EditRequestCardParam.CARD_ID.toString(), String.valueOf(lsId));

        return lmapCardValues;
    }

    /*
    * Function is used to reset edittext
    * called after api response
    * */
    private void clearEditText() {
        moEdtCardTitle.setText(null);
        moEdtProductDescription.setText(null);
        moEdtRequirement.setText(null);
        moEdtPrice.setText(null);
    }

    /*
    * usage : to select image using
    * 1. Camera
    * 2. From Gallery
    * option
    * */
    private void selectImage() {
        // Options are matched by comparing their text with the same string resources, so the order
        // of this array does not matter.
        final CharSequence[] options = {getString(R.string.label_popup_takephoto), getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // Creates an empty MediaStore image row, on external storage when
                    // Common.hasStorage(true) reports true and internal storage otherwise. The
                    // camera writes the photo into that row through EXTRA_OUTPUT.
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    // Only the cancel option resets the flag here; the other two reset it when
                    // their result returns.
                    imagechanged = false;
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /*
    * onActivityResult
    * 1. 3212 for selecting image from gallery
    * 2. REQUEST_CAMERA for selecting image using camera
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset for every result, including cancelled pickers and the settings screen.
        imagechanged = false;
        if (resultCode == Activity.RESULT_OK) {

            BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA) {
                String lastImagePath = null;

                // Reads the file path the camera wrote through cameraUri; the loop keeps the DATA
                // value of the last row returned.
                Cursor imageCursor = getActivity().getContentResolver().query(cameraUri,
                        new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION},
                        null, null, null);
                if (imageCursor != null && imageCursor.moveToFirst()) {
                    do {
                        lastImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    } while (imageCursor.moveToNext());
                }

                imageCursor.close();
                // processimage downsamples and rotates the photo, so the camera path uploads a
                // small bitmap rather than the original file.
                Bitmap cameraBitmap = processimage(lastImagePath);
                if (cameraBitmap != null) {

                    // The processed bitmap is stored through Common.getImageUri, and that URI
                    // becomes the upload source.
                    fileUri = Common.getImageUri(getActivity(), cameraBitmap);
                    uploadFile();
                }
            } else if (requestCode == CHOOSING_IMAGE_REQUEST) {
                // The gallery path uploads from the picked URI as-is; the full bitmap is decoded
                // only so validate can see an image is present.
                fileUri = data.getData();
                try {
                    bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Runs even if decoding the bitmap failed; uploadFile depends only on fileUri
                // being non-null.
                uploadFile();
            }
        }
    }

    /*
    * uploadFile
	*
	* upload image to server
    * */
    private void uploadFile() {
        lsTime = String.valueOf(System.currentTimeMillis());
        if (fileUri != null) {

            // Names the copy after the timestamp plus the extension Common.getFileExtension
            // reports, for example "1700000000000.jpg", in the public Pictures directory.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));

            // Copies the content behind fileUri into that file so the compressor and the transfer
            // can work from a real path.
            Common.createFile(getActivity(), fileUri, file);

            long fileSizeAa = file.length();
            Log.i(TAG, "size A : " + fileSizeAa);
            // Integer division, so 250000 bytes logs as 244KB.
            Log.i(TAG, "size Aa : " + fileSizeAa / 1024 + "KB");

            try {
                // Compressor writes a new, smaller file. The uncompressed copy is deleted and
                // replaced, and if compression throws, the uncompressed copy is uploaded instead.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }

            long fileSizeBb = file.length();
            Log.i(TAG, "size Bb : " + fileSizeBb);
            Log.i(TAG, "size B : " + fileSizeBb / 1024 + "KB");

            TransferUtility transferUtility = TransferUtility.builder()
                    .context(getActivity())
                    .s3Client(s3Client)
                    .build();

            ObjectMetadata obData = new ObjectMetadata();
            // The object is stored with this content type and a public-read ACL, so the plain
            // object URL works without signing.
            obData.setContentType("multipart/form-data");

            // The object key is the same timestamped name as the local file, so each upload gets a
            // new key instead of overwriting an earlier one.
            TransferObserver observer = transferUtility.upload(
                    "shoppingair",
                    lsTime + "." + Common.getFileExtension(getActivity(), fileUri),
                    file,
                    obData,
                    CannedAccessControlList.PublicRead
            );


            // The key and file are copied to finals because the listener runs later, when lsTime
            // and file may already belong to a newer upload.
            final String lsKey = lsTime + "." + Common.getFileExtension(getActivity(), fileUri);
            final File loFile = file;
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only a completed transfer while the fragment is attached updates
                    // picimagepath and the preview; otherwise the result is dropped.
                    if (TransferState.COMPLETED == state && isAdded()) {

                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL url = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + url);
                        // Storing the URL here is what makes the next update send the new image.
                        picimagepath = url.toString();

                        Picasso.with(getActivity())
                                .load(url.toString())
                                .transform(new CircleTransform())
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .into(moImgProductImage);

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

                    /**
                     * A network issue, S3 parsing error, etc.
                     */
                    ex.printStackTrace();
                    // Errors are printed always but shown only while attached, since getActivity
                    // would otherwise be unavailable.
                    if (isAdded())
                        Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserts the bitmap into MediaStore with the title "Title" and returns the content URI
        // the provider gives back.
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /*
    * getScaledBitmap
    *
    * @fileDescriptor
    * */
    protected Bitmap getScaledBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options without allocating pixels;
        // the second pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    protected Bitmap getScaledBitmap(String filePath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // inPurgeable only has an effect before Lollipop, so it is set just on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                options.inPurgeable = true;
            }
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            // Any decode failure, such as a null or unreadable path, returns null; processimage
            // then returns null and no upload starts.
            return null;
        }
    }

    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the sample size while half the image is still larger than the target. For a
        // 4000x3000 photo and a 100x100 target, halves are 2000x1500 and the loop stops at 32 (62
        // and 46 are both at most 100), giving about 125x93 pixels.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within the requested size keep a sample size of 1 and are decoded at full
        // size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (((halfHeight / inSampleSize) > reqHeight) || ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private Bitmap processimage(String filePath) {
        Bitmap rotatedBitmap = null;
        // Decoded with a 100x100 target, so the uploaded camera image is at most about twice that
        // on each side.
        Bitmap bm = getScaledBitmap(filePath, 100, 100);
        if (bm != null) {
            rotatedBitmap = bm;
            try {
                ExifInterface ei = new ExifInterface(filePath);
                // A missing orientation tag is read as ORIENTATION_NORMAL; Common.exifToDegrees
                // turns the tag into a rotation angle.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                int rotationAngle = Common.exifToDegrees(orientation);
                Matrix matrix = new Matrix();
                // Compares the raw EXIF tag, not the angle, so every tag except 0 (undefined),
                // including ORIENTATION_NORMAL, produces a new bitmap through the matrix.
                if (orientation != 0) {

                    matrix.preRotate(rotationAngle);
                    rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If reading EXIF fails, the scaled but unrotated bitmap is returned; null comes back only
        // when decoding failed.
        return rotatedBitmap;
    }
}
