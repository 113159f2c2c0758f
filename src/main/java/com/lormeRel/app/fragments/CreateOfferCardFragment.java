/*
 * Lets the user fill in an offer card (title, description, requirement, price, currency and a
 * product image) and posts it to the server. The image comes from the camera, the gallery or a
 * built-in drawable chosen with the checkbox. Each of these sources ends in uploadFile, which
 * copies, compresses and uploads the image to an S3 bucket; when the newest transfer completes, it
 * stores the image's public URL in picimagepath. Posting runs createOfferCardTask, which sends the
 * form fields and that URL as built by createCardRequestParam, so validate refuses to post until
 * bmp, fileUri and picimagepath are all set. Camera and storage permissions are checked in onStart
 * and again each time an image is about to be picked.
 */
package com.lormeRel.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Several methods cast getActivity() to MainActivity, so this fragment only works while hosted by
 * that activity. The view listeners are anonymous classes; the interface's own onClick does
 * nothing.
 */
public class CreateOfferCardFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CreateOfferCardFragment";
    Button moBtnCode;
    CheckBox moChkSendMagicBox;
    EditText moEdtCardTitle, moEdtProductDescription, moEdtRequirement, moEdtPrice;
    ImageView moImgProductImage;
    private boolean taskcancelled;
    /**
     * Last decoded image. validate only checks that it is non-null; the upload itself reads from
     * fileUri instead.
     */
    private Bitmap bmp;
    View moView;
    /**
     * Content URI of the image to upload. uploadFile copies its bytes into a local file and takes
     * the file extension from it.
     */
    private Uri fileUri;
    /**
     * Empty MediaStore row created before the camera opens. The camera writes the photo there, and
     * onActivityResult queries this row for the photo's file path.
     */
    private Uri cameraUri;
    /**
     * Public URL of the uploaded image, sent as the IMAGE request parameter. It stays null until
     * an upload completes, which keeps validate from passing.
     */
    private String picimagepath;
    /**
     * Set to true when the image is tapped, and reset to false on Cancel and on every activity
     * result.
     */
    private boolean imagechanged = false;
    /**
     * Request codes tie each startActivityForResult or requestPermissions call to its callback.
     * The camera uses REQUEST_CAMERA and the gallery chooser uses CHOOSING_IMAGE_REQUEST.
     */
    private static final int REQUEST_PERMISSION_CODE = 111;
    private static final int REQUEST_APP_SETTINGS = 115;
    private static final int REQUEST_GALLERY_KITKAT = 101;
    private static final int REQUEST_GALLERY = 102;
    private static final int CHOOSING_IMAGE_REQUEST = 3212;
    private static final int REQUEST_CAMERA = 103;
    private BasicAWSCredentials credentials;
    /**
     * Shared by every upload and by the URL lookup after completion. It is created in
     * initializeComponent, so uploadFile must not run before the view exists.
     */
    private AmazonS3Client s3Client;
    /**
     * Start time of the newest upload. Each transfer listener compares its own copy with this
     * value. Unchecking the magic box sets it to null, and since equals(null) is false, an upload
     * still in flight can then no longer set picimagepath.
     */
    String lsTime;
    CommonModel moCommonModel;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard as the view goes away, for example after Cancel pops this
        // fragment.
        Common.hideSoftKeyboard(getActivity());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, and only when Common.isAboveAPI6() is true, any missing
        // permission triggers a request. The answer arrives in onRequestPermissionsResult.
        if (Common.isAboveAPI6()) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    /**
     * Request device permission to access storage & camera
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // Both permissions are requested under one code. onRequestPermissionsResult reads the
        // results by position, so index 0 is the camera and index 1 is storage, matching this
        // array order.
        requestPermissions(
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int result1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Returns true only when both are granted; one missing permission is enough to send the
        // caller to requestPermission.
        return (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty results array comes back when the request was cancelled, and in that
                // case nothing is shown.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    Log.i(TAG, "" + cameraAccepted);
                    Log.i(TAG, "" + writeExternalFile);

                    // The settings dialog appears only when both camera and storage were denied. A
                    // single denial is just logged.
                    if (!cameraAccepted && !writeExternalFile) {

                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Show alert dialog for device permission
     *
     */
    public void showPermissionDialog() {
        // Not cancelable, so the only way out is Ok, which opens the app's page in system
        // settings.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                goToSetting();

                            }
                        })
                .setCancelable(false)
                .show();
    }

    void goToSetting() {
        // Addresses this app's details screen in system settings with a package: URI, where
        // permissions can be granted by hand.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .parse("package:" + getActivity().getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(i, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_offer_card));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it to the container. Every view field and
        // listener is set up in initializeComponent, so the fields are null before this runs.
        moView = inflater.inflate(R.layout.fragment_create_offer_card, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        //AWS Credential
        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY","YOUR_AWS_SECRET_KEY");
        // The S3 client is fixed to the AP_SOUTHEAST_1 region. It is built once per view creation
        // and used by all uploads from this view.
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        moEdtCardTitle = (EditText) view.findViewById(R.id.edtCardTitle);
        moEdtProductDescription = (EditText) view.findViewById(R.id.edtProductDescription);
        moEdtRequirement = (EditText) view.findViewById(R.id.edtRequirement);
        moEdtPrice = (EditText) view.findViewById(R.id.edtPrice);
        moImgProductImage = (ImageView) view.findViewById(R.id.imgProductImage);

        moImgProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                // Picking needs network because each picked image is uploaded at once. Without
                // network only the error is shown, and imagechanged stays untouched.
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
                } else Common.networkError(getActivity());
            }
        });

        view.findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                if (Common.isInternetAvailable(getActivity())) {
                    // All checks run before the background task starts. The task then reads the
                    // fields again through createCardRequestParam.
                    if (validate()) {
                        new createOfferCardTask().execute();
                    }
                } else Common.networkError(getActivity());
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                ((MainActivity)getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        moBtnCode = (Button) view.findViewById(R.id.btnCurrency);
        // The button text is the currency sent with the card. It starts from
        // Common.getCurrentCurrency() and changes only through the dialog below.
        moBtnCode.setText(Common.getCurrentCurrency());
        moBtnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The currency list is fetched twice: once to size the array and once to fill it.
                String[] Item = new String[Common.getCurrencyList(getActivity()).size()];
                final String[] ItemArray = Common.getCurrencyList(getActivity()).toArray(Item);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Select");
                builder.setItems(ItemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        dialogInterface.dismiss();
                        // The new text comes from Common.getCurrencyName for the tapped position,
                        // not from the list label itself.
                        moBtnCode.setText(Common.getCurrencyName(getActivity(), position));
                    }
                });
                builder.show();
            }
        });

        moChkSendMagicBox = (CheckBox) view.findViewById(R.id.chkSendMagicBox);
        moChkSendMagicBox.setVisibility(View.VISIBLE);
        moChkSendMagicBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setMagicBox only shows progress and hides it a second later. Everything below
                // runs right away on the UI thread, whatever that task does.
                new setMagicBox().execute();


                // Checking the box locks the title to fixed text, removes the image click handler
                // so the user can't pick another image, and sends the built-in drawable through
                // the same upload path as a picked image.
                if (b) {
                    moEdtCardTitle.setFocusable(false);
                    moEdtCardTitle.setFocusableInTouchMode(false);
                    moEdtCardTitle.setText("Magic Box");
                    moImgProductImage.setOnClickListener(null);
                    Picasso.with(getActivity())
                            .load(R.drawable.magic_box)
                            .transform(new CircleTransform())
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .into(moImgProductImage);
                    // The decoded drawable satisfies validate's bmp check. Common.getImageUri
                    // turns it into the content URI that uploadFile copies from.
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.magic_box);
                    Log.i(TAG, "bmp : " + bmp);
                    fileUri = Common.getImageUri(getActivity(), bmp);
                    Log.i(TAG, "fileUri : " + fileUri);
                    uploadFile();
                } else {
                    // Unchecking makes the title editable again and clears every piece of image
                    // state, so validate fails until a new image is picked and its upload
                    // completes.
                    moEdtCardTitle.setFocusableInTouchMode(true);
                    moEdtCardTitle.setFocusable(true);
                    moEdtCardTitle.setEnabled(true);
                    moEdtCardTitle.setText("");
                    bmp = null;
                    fileUri = null;
                    picimagepath = null;
                    // With lsTime set to null, the listener of a magic-box upload still running
                    // fails its lsTime comparison and leaves picimagepath null.
                    lsTime = null;
                    Picasso.with(getActivity())
                            .load(R.mipmap.ic_launcher)
                            .transform(new CircleTransform())
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .into(moImgProductImage);
                    // Puts back the same click behaviour that initializeComponent set, since
                    // checking the box removed it.
                    moImgProductImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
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
                            } else Common.networkError(getActivity());
                        }
                    });
                }

                moChkSendMagicBox.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean validate() {
        boolean valid = true;
        // Fields are trimmed, so text made only of spaces counts as empty, the same way
        // createCardRequestParam trims before sending.
        String lsCardTitle = moEdtCardTitle.getText().toString().trim();
        String lsProductDescription = moEdtProductDescription.getText().toString().trim();
        String lsRequirement = moEdtRequirement.getText().toString().trim();
        String lsPrice = moEdtPrice.getText().toString().trim();

        // Every check runs even after one fails, so each empty field shows its own error. Focus
        // ends on the last empty field in order. For example, with title and price empty, both
        // fields show errors and focus lands on price.
        if (TextUtils.isEmpty(lsCardTitle)) {
            moEdtCardTitle.setError(getString(R.string.required_field));
            moEdtCardTitle.requestFocus();
            valid = false;
        }
        if (TextUtils.isEmpty(lsProductDescription)) {
            moEdtProductDescription.setError(getString(R.string.required_field));
            moEdtProductDescription.requestFocus();
            valid = false;
        }

        if (TextUtils.isEmpty(lsRequirement)) {
            moEdtRequirement.setError(getString(R.string.required_field));
            moEdtRequirement.requestFocus();
            valid = false;
        }

        if (TextUtils.isEmpty(lsPrice)) {
            moEdtPrice.setError(getString(R.string.required_field));
            moEdtPrice.requestFocus();
            valid = false;
        }
        Log.i(TAG, "bmpbmpbmpbmpbmp : " + bmp);
        // picimagepath is set only when an upload completes. Tapping Post while an upload is still
        // running therefore shows this toast, even though a picture is already visible.
        if (bmp == null || fileUri == null || picimagepath == null) {
            Toast.makeText(getActivity(), "Please attache image", Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * Shows MainActivity's global progress indicator, posts the card off the UI thread, then
     * reports the result in a dialog.
     */
    private class createOfferCardTask extends AsyncTask<String, Integer, CommonModel> {
        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected CommonModel doInBackground(String... params) {
            // The endpoint comes from the CREATEREQUESTCARD method name. The form map is built
            // here, on the background thread, and is posted together with the image URL.
            String lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.CREATEREQUESTCARD.toString());
            CommonModel moCommonModel = Common.Post_Upload_Card_AWS(getActivity(), lsUrl, picimagepath, createCardRequestParam());
            return moCommonModel;

        }

        @Override
        protected void onPostExecute(CommonModel foResult) {
            // Progress is hidden before the isAdded check so that a detached fragment doesn't
            // leave it showing. The early return avoids building dialogs with a null activity.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null) {
                SharedPreferenceManager prefranceManager = new SharedPreferenceManager(getActivity());
                // The response counts only when the stored response code is 200. The code is reset
                // to 0 at once so that it can't carry over to the next request.
                if (prefranceManager.getResponseCode() == 200) {
                    prefranceManager.setResponseCode(0);
                    if (foResult.isSuccess()) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(foResult.getMessage())
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Ok pops back to the first back-stack entry
                                                // inclusively, which empties the whole stack. With
                                                // no entries, nothing is popped.
                                                int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                                Log.i(TAG, "inCount inCount "+inCount);
                                                if (inCount > 0) {
                                                    ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                }
                                            }
                                        })
                                .show();
                        // Runs as soon as the dialog is shown, not when Ok is tapped. Only the
                        // four text fields are cleared; the image state and the currency stay as
                        // they were.
                        clearEditText();
                    } else Common.errorExitDialog(getActivity(), foResult.getMessage());
                } else
                    Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                Log.i(TAG, "onPostExecute foResult : " + foResult);
            } else Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
        }
    }


    
    private Map<String, String> createCardRequestParam() {
        String lsCardTitle = moEdtCardTitle.getText().toString().trim();
        String lsProductDescription = moEdtProductDescription.getText().toString().trim();
        String lsRequirement = moEdtRequirement.getText().toString().trim();
        String lsPrice = moEdtPrice.getText().toString().trim();
        // The currency is sent exactly as shown on the button.
        String lsCurrency = moBtnCode.getText().toString();

        Map<String, String> moMapParam = new HashMap<>();
        SharedPreferenceManager moPrefManager = new SharedPreferenceManager(getActivity());

        // The traveller id is the logged-in user id read from SharedPreferenceManager.
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.TRAVELLER_ID.toString(), String.valueOf(moPrefManager.getUserId()));
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.CARD_TITLE.toString(), lsCardTitle);
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.DESCRIPTION.toString(), lsProductDescription);
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.REQUIREMENTS.toString(), lsRequirement);
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.PRICE.toString(), lsPrice);
        // Only the currency is URL-encoded. The one-argument URLEncoder.encode uses the platform's
        // default charset.
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.CURRENCY.toString(), URLEncoder.encode(lsCurrency));
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.IMAGE.toString(), picimagepath);
        // The fixed TYPE value marks this card as an offer.
        moMapParam.put(Constants.RequestParam.CreateRequestCardParam.TYPE.toString(), "offer");

        return moMapParam;
    }

    private void clearEditText() {
        moEdtCardTitle.setText(null);
        moEdtProductDescription.setText(null);
        moEdtRequirement.setText(null);
        moEdtPrice.setText(null);
    }

    private void selectImage() {
        // The tapped option is matched by comparing its label with these strings again, so the
        // three labels must stay distinct.
        final CharSequence[] options = {getString(R.string.label_popup_takephoto), getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Inserts an empty image row in external storage when Common.hasStorage(true)
                    // is true, otherwise in internal storage. Through EXTRA_OUTPUT the camera
                    // writes the photo into that row.
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intent, REQUEST_CAMERA);

                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // ACTION_GET_CONTENT limited to image types and wrapped in a chooser. The
                    // picked URI comes back in the result Intent's data.
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);

                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    // Cancel only resets the flag and closes the dialog; the current image stays.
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
        // Reset for every result, including ones the user backed out of.
        imagechanged = false;
        // Results that aren't OK leave the previous image state untouched.
        if (resultCode == Activity.RESULT_OK) {
            BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA) {
                String imgPath = null;
                // the row the camera wrote the photo to
                Cursor cursor = getActivity().getContentResolver().query(cameraUri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
                // Walks every returned row and keeps the path from the last one. With a null or
                // empty cursor, imgPath stays null; processimage then returns null, and nothing
                // changes.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            imgPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // The photo is downscaled and rotated to match its EXIF orientation. This small
                // bitmap, not the original file, goes to MediaStore through Common.getImageUri and
                // is then uploaded.
                Bitmap bitmap = processimage(imgPath);
                if (bitmap != null) {
                    bmp = bitmap;
                    fileUri = Common.getImageUri(getActivity(), bitmap);
                    uploadFile();
                }
            }
            else if (requestCode == CHOOSING_IMAGE_REQUEST) {
                // The picked URI is used directly as the upload source. If getBitmap throws
                // IOException, bmp keeps its previous value and the upload still goes ahead.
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

    File file;

    /**
     * Copies the image at fileUri into the public Pictures directory, compresses it and uploads it
     * with public read access. The file is named with the current time in milliseconds plus the
     * extension for fileUri. The same time-plus-extension name is the object key for the upload
     * and for building the URL later; the listener keeps its own copy of the key and the file.
     */
    private void uploadFile() {
        // A new timestamp is taken first, so this upload supersedes any earlier one still running.
        // Clearing picimagepath blocks posting until this upload completes.
        lsTime = String.valueOf(System.currentTimeMillis());
        picimagepath = null;
        if (fileUri != null) {
            // If lsTime is 1234 and Common.getFileExtension returns jpg, the local copy is
            // Pictures/1234.jpg and the object key below is 1234.jpg.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));
            // Common.createFile copies the URI's content into this file. The size logs divide by
            // 1024 with integer division, so 2,560,000 bytes logs as 2500KB.
            Common.createFile(getActivity(), fileUri, file);
            long length = file.length();
            Log.i(TAG, "size A : " + length);
            length = length/1024;
            Log.i(TAG, "size Aa : " + length+"KB");
            try {
                // Compressor writes a separate output file; the uncompressed copy is deleted and
                // the field points at the result. If compression throws, the uncompressed copy is
                // uploaded instead.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }
            length = file.length();
            Log.i(TAG, "size Bb : " + length);
            length = length/1024;
            Log.i(TAG, "size B : " + length+"KB");
            // A TransferUtility is built for each upload from the current activity and the shared
            // client.
            TransferUtility transferUtility=TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();
            ObjectMetadata obj=new ObjectMetadata();
            obj.setContentType("multipart/form-data");

            final File loFile = file;
            final String lsUploadTime = lsTime;
            // These final copies pin the values for this upload's listener. The key repeats the
            // pre-compression file name even if Compressor's output file is named differently.
            final String lsKey = lsTime + "." + Common.getFileExtension(getActivity(), fileUri);
            // PublicRead lets Picasso and the server load the URL from getUrl without signing it.
            TransferObserver transferObserver=transferUtility.upload("shoppingair",lsKey,file,obj, CannedAccessControlList.PublicRead);

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only the latest upload, once completed, sets picimagepath. Until then it is
                    // null and the post is refused.
                    if (TransferState.COMPLETED == state) {
                        // The activity can be null if the fragment detached before the transfer
                        // finished. The toast and image load are then skipped, but picimagepath is
                        // still set.
                        Activity loActivity = getActivity();
                        if (loActivity != null) {
                            Toast.makeText(loActivity, "Upload Completed!", Toast.LENGTH_SHORT).show();
                        }

                        // getUrl builds the object URL from the client's region, the bucket and
                        // the key.
                        URL st = s3Client.getUrl("shoppingair", lsKey);

                        Log.i(TAG, "lsName : " + st);
                        if (lsUploadTime.equals(lsTime)) {
                            picimagepath = st.toString();
                            if (loActivity != null) {
                                Picasso.with(loActivity)
                                        .load(st.toString())
                                        .transform(new CircleTransform())
                                        .placeholder(R.mipmap.ic_launcher)
                                        .error(R.mipmap.ic_launcher)
                                        .into(moImgProductImage);
                            }
                        }
                        // The local compressed file is deleted after completion whether or not
                        // this upload was the newest, and also on failure below.
                        loFile.delete();

                    } else if (TransferState.FAILED == state) {
                        loFile.delete();

                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    // Errors are only printed. The local file is deleted only through the
                    // COMPLETED and FAILED states above.
                    ex.printStackTrace();
                }
            });

        }
    }

    /**
     * Inserts the bitmap into MediaStore images under the title "Title" and returns the URI parsed
     * from the string that insertImage returns.
     */
    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Two-pass decode: the first pass only fills the image's dimensions into options, and the
     * second decodes with a power-of-two sample size, so the full-size pixels are never loaded.
     */
    protected Bitmap getScaledBitmap(FileDescriptor filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(filePath, null, options);

        int inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap unscaledBitmap = BitmapFactory.decodeFileDescriptor(filePath, null, options);
        return unscaledBitmap;
    }

    protected Bitmap getScaledBitmap(String filePath, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // inPurgeable lets the system reclaim the pixel memory on versions before Lollipop;
            // from Lollipop on the flag is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                options.inPurgeable = true;
            }
            Bitmap unscaledBitmap = BitmapFactory.decodeFile(filePath, options);
            return unscaledBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Doubles the sample size until both half-dimensions fit. For a 4000x3000 image with a 100x100
     * max, halves of 2000 and 1500 need 32, since 2000/16=125 is still above 100. The decode then
     * comes out at about 125x93.
     */
    protected int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxHeight || width > maxWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The loop tests half-dimensions, so the decoded side can end up almost twice the max.
            while ((halfHeight / inSampleSize) > maxHeight || (halfWidth / inSampleSize) > maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private Bitmap processimage(String ImagePath) {
        // The photo is decoded to about 100 to 200 pixels on its longer side.
        Bitmap scaledBitmap = getScaledBitmap(ImagePath, 100, 100);

        if (scaledBitmap != null) {
            try {
                ExifInterface exif;
                exif = new ExifInterface(ImagePath);
                // Orientation defaults to 1 when the tag is missing, and Common.exifToDegrees
                // turns the tag value into degrees.
                int orientaion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                int rotate = Common.exifToDegrees(orientaion);
                Matrix matrix = new Matrix();
                // The rotation is applied whenever the tag value is nonzero, which includes the
                // default of 1. createBitmap with filtering returns a rotated copy.
                if (orientaion != 0f) {
                    matrix.preRotate(rotate);
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                }
                return scaledBitmap;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return scaledBitmap;
    }

    /**
     * Only drives the progress indicator: doInBackground returns true at once, and onPostExecute
     * schedules the hide.
     */
    class setMagicBox extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity.showProgress();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The hide is scheduled only while the fragment is still added.
            if (!isAdded())
                return;

            // onPostExecute runs on the UI thread, so this Handler posts to the main looper, and
            // progress hides 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.hideProgress();
                }
            }, 1000);

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }
    }

}
