/*
 * Shows and edits the user's profile. When the view is created, a background task fetches the
 * profile from the MYPROFILE endpoint and fills the fields. It also keeps the loaded name and
 * phone so the text watchers can switch the button label between "Edit" and "Update". A picture
 * taken with the camera or picked from the gallery is copied to a timestamped local file,
 * compressed and uploaded to S3 with public-read access; when the upload completes, its URL goes
 * into picimagepath and preferences. The button validates the fields, then sends name, phone, the
 * stored picture URL and picimagepath to the UPDATEPROFILE endpoint.
 */
package com.lormeRel.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.SettingsModel;
import com.lormeRel.app.model.UpdateSettings;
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
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    /**
     * View bindings set in initializeComponent; the user name, name and email are plain TextViews,
     * and only the phone is an EditText.
     */
    View moView;
    TextView moEdtUserName;
    TextView moEdtName;
    TextView moEdtEmail;
    EditText moEdtPhoneNumber;
    ImageView moImgProfilePicture;
    ImageView moImgProfilePictureTemp;
    Button moBtnEdit;

    private boolean imagechanged = false;
    /**
     * Content Uri of the image to upload: the picked Uri for a gallery choice, or a Uri from
     * Common.getImageUri for the scaled and rotated camera bitmap.
     */
    private Uri fileUri;
    /**
     * MediaStore row made before the camera starts; onActivityResult queries it to find the file
     * the camera wrote.
     */
    private Uri cameraUri;
    private Bitmap bmp;

    /**
     * Values from the last successful profile load, used as the baseline by both text watchers;
     * they stay empty until that load succeeds.
     */
    String msPhoneNumber = "";
    String msName = "";
    /**
     * The S3 client is built in initializeComponent and used both for uploads and for building the
     * public URL of a finished upload.
     */
    private BasicAWSCredentials credentials;
    private AmazonS3Client s3Client;
    /**
     * Millisecond timestamp for the current upload, shared by the local file name and the S3 key
     * so the two match.
     */
    String lsTime;

    /**
     * Request codes: onActivityResult handles REQUEST_CAMERA and CHOOSING_IMAGE_REQUEST, and
     * onRequestPermissionsResult handles REQUEST_PERMISSION_CODE.
     */
    private static final int REQUEST_APP_SETTINGS = 115;
    private static final int REQUEST_GALLERY = 102;
    private static final int REQUEST_GALLERY_KITKAT = 101;
    private static final int REQUEST_CAMERA = 103;
    private static final int REQUEST_PERMISSION_CODE = 111;

    private static final int CHOOSING_IMAGE_REQUEST = 1234;
    private boolean taskcancelled;

    /**
     * Local file for the current upload; compression replaces it with the compressed copy.
     */
    File file;
    /**
     * Public URL of the last upload that completed while the screen was attached; it stays null
     * until then and is passed to Update_Settings.
     */
    private String picimagepath;

    @Override
    public void onResume() {
        // The toolbar belongs to the host, so the title is set again on every resume; the cast
        // means the host must be MainActivity.
        super.onResume();
        ((MainActivity) getActivity())
                .setupToolbar(getString(R.string.title_activity_settings));
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a permission revoked in system settings is requested again when
        // the user comes back.
        if (Common.isAboveAPI6()) {
            if (!checkPermission()) {
                requestPermission();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {

        // Camera and storage are asked for in one request, and results come back in this order.
        requestPermissions(new String[]{android.Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        int camerapermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);
        int storepermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns true only when both permissions are granted; one missing permission makes it
        // false.
        return ((camerapermission == PackageManager.PERMISSION_GRANTED && storepermission == PackageManager.PERMISSION_GRANTED));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0) {
                    // Indexes 0 and 1 follow the array order used in requestPermissions: camera
                    // first, then storage.
                    boolean camera = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean storage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, "" + camera);
                    Log.i(TAG, "" + storage);
                    // Either permission denied leads to app settings.
                    if (!camera || !storage) {
                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showPermissionDialog() {
        // The dialog can't be cancelled, and its only button leads to the app's system settings
        // page.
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
        // Opens this package's details page in system settings, where the user can grant the
        // denied permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        moView = inflater.inflate(R.layout.fragment_settings, container, false);
        initializeComponent(moView);

        return moView;
    }

    public void initializeComponent(View view) {
        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY",
                "YOUR_AWS_SECRET_KEY");
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        moEdtUserName = (TextView) view.findViewById(R.id.edtUserName);
        moEdtName = (TextView) view.findViewById(R.id.edtName);
        moEdtEmail = (TextView) view.findViewById(R.id.edtEmail);
        moEdtPhoneNumber = (EditText) view.findViewById(R.id.edtPhoneNumber);
        moImgProfilePicture = (ImageView) view.findViewById(R.id.imgProfilePicture);
        moImgProfilePictureTemp = (ImageView) view.findViewById(R.id.imgProfilePictureTemp);
        moBtnEdit = (Button) moView.findViewById(R.id.btnEditProfile);

        // The profile loads only when online. Otherwise a network error shows, the fields stay
        // empty and msName stays empty, so neither watcher changes the label.
        if (Common.isInternetAvailable(getActivity())) {
            getSettingsTask mySettingsTask = new getSettingsTask();
            mySettingsTask.execute();
        } else {
            Common.networkError(getActivity());
        }
        moEdtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check ignores case. With a loaded name "Ann", typing "ann" shows "Edit" and
                // "Anna" shows "Update". Before any name loads, the label is left unchanged.
                if (!TextUtils.isEmpty(msName)) {
                    if (msName.equalsIgnoreCase(s.toString())) {
                        moBtnEdit.setText("Edit");
                    } else {
                        moBtnEdit.setText("Update");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        moEdtName.clearFocus();
        moEdtPhoneNumber.clearFocus();

        moEdtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(msName)) {
                    // This watcher also waits until a name has loaded, then compares the typed
                    // number with the loaded one, ignoring case.
                    if (msPhoneNumber.equalsIgnoreCase(s.toString())) {
                        moBtnEdit.setText("Edit");
                    } else {
                        moBtnEdit.setText("Update");
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the picture area opens the camera, gallery or cancel chooser.
        view.findViewById(R.id.rlAddEditProfilePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });


        moBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hideSoftKeyboard(getActivity());

                // The request starts only if validation passes and the device is online;
                // validation has already marked each failing field.
                if (validation()) {
                    if (Common.isInternetAvailable(getActivity())) {
                        UpdateSettingsTask foResumeTask = new UpdateSettingsTask();
                        foResumeTask.execute();
                    } else {
                        Common.networkError(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Loads the profile off the main thread and shows MainActivity's shared progress indicator
     * while it runs.
     */
    private class getSettingsTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // onPostExecute parses the returned body; a null or empty body skips every UI update.
            return Common.GET(getActivity(),
                    WebService.getReqestURL(getActivity(),
                            WebService.METHODS.MYPROFILE.toString()));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The request can outlive the fragment; once it is detached, getActivity would be
            // null, so the result is dropped.
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager moSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();
                // Gson maps the JSON onto SettingsModel. On success, the user object inside data
                // fills the four fields; otherwise the server message appears in an error dialog.
                SettingsModel loSettings = loGson.fromJson(foResult, SettingsModel.class);

                if (loSettings != null) {
                    if (loSettings.isSuccess()) {
                        moEdtUserName.setText(loSettings.getData().getUser().getUserName());
                        moEdtName.setText(loSettings.getData().getUser().getName());
                        moEdtEmail.setText(loSettings.getData().getUser().getEmail());
                        moEdtPhoneNumber.setText(loSettings.getData().getUser().getContact_number());
                        // Baselines are stored after the setText calls, so on the first load the
                        // watchers fired by those calls still see an empty msName and leave the
                        // label alone.
                        msPhoneNumber = loSettings.getData().getUser().getContact_number();
                        msName = loSettings.getData().getUser().getName();

                        // The picture loads only when the URL is non-empty, shown as a circle with
                        // a placeholder while loading and a camera icon on error.
                        if (!TextUtils.isEmpty(loSettings.getData().getUser().getImage())) {
                            String lsImage = loSettings.getData().getUser().getImage();
                            Picasso.with(getActivity())
                                    .load(lsImage)
                                    .transform(new CircleTransform())
                                    .placeholder(R.drawable.user_placeholder)
                                    .error(R.drawable.setting_camera)
                                    .into(moImgProfilePicture);
                        }
                    } else {
                        Common.errorDialog(getActivity(), loSettings.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Every check runs, with no early return, so each failing field gets its own error and focus
     * ends on the last one. For example, an empty user name plus phone "abc" marks both fields,
     * focuses the phone and returns false.
     */
    private boolean validation() {
        Boolean loResult = true;
        moEdtPhoneNumber.setError(null);
        moEdtUserName.setError(null);

        if (TextUtils.isEmpty(moEdtUserName.getText().toString())) {
            moEdtUserName.setError(getString(R.string.required_field));
            moEdtUserName.requestFocus();
            loResult = false;
        }

        if (TextUtils.isEmpty(moEdtPhoneNumber.getText().toString())) {
            moEdtPhoneNumber.setError(getString(R.string.required_field));
            moEdtPhoneNumber.requestFocus();
            loResult = false;
        } else if (!PhoneNumberUtils.isGlobalPhoneNumber(
                moEdtPhoneNumber.getText().toString())) {
            moEdtPhoneNumber.setError(getString(R.string.valid_number));
            moEdtPhoneNumber.requestFocus();
            loResult = false;
        }
        return loResult;
    }

    /**
     * Swaps content_frame for the given fragment and adds it to the back stack, so Back returns
     * here.
     */
    public void startFragment(Fragment poFragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager()
                .beginTransaction().replace(R.id.content_frame, poFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Sends the edited profile off the main thread and, on success, updates the cached user
     * details.
     */
    private class UpdateSettingsTask extends AsyncTask<String, Integer, UpdateSettings> {

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected UpdateSettings doInBackground(String... params) {

            // picimagepath is null unless an upload finished while this screen was attached; the
            // parameter map is built on the background thread from the current field text.
            return Common.Update_Settings(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.UPDATEPROFILE.toString()), picimagepath,
                    UpdateSettingsParam());
        }

        @Override
        protected void onPostExecute(UpdateSettings foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null) {
                SharedPreferenceManager manager = new SharedPreferenceManager(getActivity());

                // Success needs both the HTTP code that Common stored in preferences to be 200 and
                // the body's success flag. The code is reset to 0 so a later request doesn't see
                // this one's 200.
                if (manager.getResponseCode() == 200) {
                    manager.setResponseCode(0);
                    if (foResult.isSuccess()) {
                        // Name, id and email in preferences change only when the response carries
                        // data; the dialog still shows without it.
                        if (foResult.getData() != null) {
                            manager.setUserName(foResult.getData().getName());
                            manager.setUserId(foResult.getData().getId());
                            manager.setUserEmail(foResult.getData().getEmail());
                        }


                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(foResult.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        // Ok pops everything down to and including the first
                                        // back-stack entry, leaving the screen below the whole
                                        // stack; with no entries nothing is popped.
                                        int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                        Log.i(TAG, "inCount inCount " + inCount);
                                        if (inCount > 0) {
                                            ((MainActivity) getActivity()).getSupportFragmentManager()
                                                    .popBackStack(((MainActivity) getActivity()).getSupportFragmentManager()
                                                            .getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }

                                    }
                                }).show();
                    } else {
                        // Server-side failures show the server's message, while a missing response
                        // or non-200 code shows the generic message.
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

    /**
     * Request parameters for the update profile API
     */
    private Map<String, String> UpdateSettingsParam() {
        String lsPhone = moEdtPhoneNumber.getText().toString();
        String lsName = moEdtName.getText().toString();

        SharedPreferenceManager moSharedPrefernceManager = new SharedPreferenceManager(getActivity());
        Map<String, String> loParam = new HashMap<>();

        loParam.put(Constants.RequestParam.UpdateSettingsParam.NAME.toString(),
                lsName);
        loParam.put(Constants.RequestParam.UpdateSettingsParam.CONTACT_NUMBER.toString(), lsPhone);
        // The image value comes from preferences, which hold the URL saved by the last completed
        // upload, possibly from an earlier session.
        loParam.put(Constants.RequestParam.UpdateSettingsParam.IMAGE.toString(), moSharedPrefernceManager.getProfilePicture());
        return loParam;
    }

    private void selectImage() {
        // Items are matched by their text rather than position, so the three labels must differ.
        final CharSequence[] options = {getString(R.string.label_popup_takephoto),
                getString(R.string.label_popup_choosegal),
                getString(R.string.label_popup_choosecan)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent loCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into a new MediaStore row chosen by
                    // Common.hasStorage(true). onActivityResult later reads the photo's path
                    // from this row.
                    Uri mCapturedImageURI = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) :
                            getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    // Kept in a field because onActivityResult reads the photo from this row, not
                    // from the returned Intent.
                    cameraUri = mCapturedImageURI;
                    loCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    startActivityForResult(loCameraIntent, REQUEST_CAMERA);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The picked image's Uri comes back in data.getData() under
                    // CHOOSING_IMAGE_REQUEST.
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    // Cancel only clears the flag and closes the chooser; no upload starts.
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

        // The flag is cleared for every result, including cancelled ones.
        imagechanged = false;

        if (resultCode == Activity.RESULT_OK) {
            BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.avtar_red);
            switch (requestCode) {
                case REQUEST_CAMERA:
                    String imagePath = null;
                    final String[] imageColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION};
                    // The row the camera wrote the photo to.
                    Cursor imageCursor = getActivity().getContentResolver().query(cameraUri, imageColumns,
                            null, null, null);
                    // The loop keeps the path of the last row; a single-row Uri yields that row's
                    // path.
                    if (imageCursor != null && imageCursor.moveToFirst()) {
                        do {
                            imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        } while (imageCursor.moveToNext());
                    }
                    imageCursor.close();
                    // The photo is downscaled for a 300 by 300 target and rotated by its EXIF
                    // orientation. A null bitmap, such as when no path was found, skips the
                    // upload.
                    Bitmap bitmap = processimage(imagePath);
                    if (bitmap!=null){
                        // The re-encoded bitmap's Uri, not the original capture, becomes the
                        // upload source.
                        fileUri = Common.getImageUri(getActivity(), bitmap);
                        uploadFile();
                    }
                    break;
                case CHOOSING_IMAGE_REQUEST:
                    // The gallery path uploads straight from the picked Uri; a failed bitmap
                    // decode is only logged and the upload still runs.
                    fileUri = data.getData();
                    try {
                        bmp = MediaStore.Images.Media.getBitmap(getActivity()
                                .getContentResolver(), fileUri);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    uploadFile();
                    break;
            }
        }
    }

    // Upload profile begin
    private void uploadFile() {

        TransferUtility transferUtility;
        // One timestamp names both the file and the key: timestamp T and extension jpg give T.jpg
        // for both.
        lsTime = String.valueOf(System.currentTimeMillis());
        if (fileUri != null) {

            //Compress file code:
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));
            Common.createFile(getActivity(), fileUri, file);
            long length = file.length();
            Log.i(TAG, "size A : " + length);
            Log.i(TAG, "size Aa : " + length / 1024 + "KB");

            try {
                // The compressed copy replaces the original, which is deleted. If compression
                // throws, the uncompressed file stays in the field and is uploaded.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Compress Code end
            long length2 = file.length();
            Log.i(TAG, "size Bb : " + length2);
            Log.i(TAG, "size B : " + length2 / 1024 + "KB");


            // TransferUtility runs the upload in the background; this method returns at once and
            // the listener below handles the outcome.
            transferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType("multipart/form-data");
            // Public-read access lets Picasso and the profile API load the object through the
            // plain URL built from bucket and key.
            TransferObserver observer = transferUtility.upload(
                    "shoppingair", /* The bucket to upload to */
                    lsTime + "." + Common.getFileExtension(getActivity(), fileUri), /* The key for the uploaded object */
                    file /* The file where the data to upload exists */
                    , objectMetadata
                    , CannedAccessControlList.PublicRead
            );

            // The key is rebuilt the same way as the one given to upload and captured as final,
            // because lsTime and file change if another upload starts first.
            final String lsKey = lsTime + "." + Common.getFileExtension(getActivity(), fileUri);
            final File loFile = file;
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int i, TransferState transferState) {
                    // On COMPLETED, while the screen is still there, the URL is stored, shown, saved
                    // to preferences, and the button reads "Update". Only COMPLETED and FAILED
                    // delete the local file; other states leave it.
                    if (TransferState.COMPLETED == transferState && isAdded()) {
                        // The object URL is built from the same bucket name and key used for the
                        // upload.
                        URL profilePic = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + profilePic);
                        moBtnEdit.setText("Update");
                        picimagepath = profilePic.toString();
                        Picasso.with(getActivity()).load(profilePic.toString()).transform(new CircleTransform())
                                .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(moImgProfilePicture);
                        SharedPreferenceManager moSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                        moSharedPreferenceManager.setProfilePicture(picimagepath);
                        loFile.delete();
                    } else if (TransferState.COMPLETED == transferState || TransferState.FAILED == transferState) {
                        loFile.delete();
                    }
                }

                @Override
                public void onProgressChanged(int i, long l, long l1) {

                }

                @Override
                public void onError(int i, Exception e) {
                    // Transfer errors are only logged; the picture, button and stored URL stay as
                    // they were.
                    e.printStackTrace();
                }
            });
        }
    }
    // Upload profile end

    protected Bitmap getScaledBitmap(FileDescriptor pohandler, int plnHeight, int plnWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
        // filled for the size calculation.
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pohandler, null, options);
        int inSampleSize = calculateInSampleSize(options, plnHeight, plnWidth);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        bitmap = BitmapFactory.decodeFileDescriptor(pohandler, null, options);
        return bitmap;
    }
    /**
     * Same two-pass decode from a file path; any exception, for example from a null path, is
     * logged and null is returned.
     */
    protected Bitmap getScaledBitmap(String imagePath, int plnHeight, int plnWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            int inSampleSize = calculateInSampleSize(options, plnHeight, plnWidth);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On versions before Lollipop, inPurgeable lets the system reclaim the decoded
                // pixels under memory pressure; later versions ignore it.
                options.inPurgeable = true;
            }

            bitmap = BitmapFactory.decodeFile(imagePath, options);
            return bitmap;
        } catch (Exception npe) {
            npe.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the largest power of two that keeps both half-dimensions at or below the target. For
     * a 4000 by 3000 image and a 300 by 300 target, the halves 2000 and 1500 go to 2, then 4, then
     * 8, where 250 and 187 fit, so the image decodes at 500 by 375.
     */
    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within both limits keeps a sample size of 1 and decodes at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Double inSampleSize while either half dimension still exceeds
            // the requested height or width.
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a downscaled bitmap from the path, then rotates it by the angle Common.exifToDegrees
     * derives from the EXIF orientation tag.
     */
    private Bitmap processimage(String imagePath) {
        Bitmap bitmap = null;
        int orientation = 0;
        bitmap = getScaledBitmap(imagePath, 300, 300);

        if (bitmap != null) {
            try {
                ExifInterface ei = new ExifInterface(imagePath);
                // A missing orientation tag reads as 1, the EXIF value for normal orientation.
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                int rotate = Common.exifToDegrees(orientation);

                Matrix matrix = new Matrix();

                if (orientation != 0) {
                    matrix.preRotate(rotate);
                    // createBitmap with the matrix returns a new rotated bitmap; for a 90 or 270
                    // degree turn, width and height swap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                }

            } catch (IOException e1) {
                // If the EXIF data can't be read, the scaled but unrotated bitmap is returned.
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        return bitmap;
    }
}
