/*
 * Shows a form for posting a "request" card (title, description, requirements, price, currency and
 * one picture) and sends it to the server. Tapping the image lets the user take a camera photo or
 * pick one from the gallery. The picture is copied to a file, compressed and uploaded to S3 with
 * public read access. When that upload completes, its public URL is stored in picimagepath and
 * shown in the image view. The Post button runs validate, which fails until picimagepath is set,
 * so an upload must finish before a card can be posted. createRequestCardTask then sends the form
 * values and that URL off the main thread and shows the outcome in a dialog.
 */
package com.lormeRel.app.fragments;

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

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The View.OnClickListener method at the end is empty; every click handler is an anonymous
 * listener set in initializeComponent.
 */
public class CreateRequestCardFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CreateRequestCardFragment";
    /**
     * Request code for the gallery chooser; onActivityResult reads the picked URI from the result
     * data under this code.
     */
    private static final int CHOOSING_IMAGE_REQUEST = 2132;

    /**
     * Both fields are built in initializeComponent. The client is used for the upload and, after
     * completion, for building the object's public URL.
     */
    private BasicAWSCredentials credentials;
    private AmazonS3Client s3Client;
    private Bitmap bmp;
    /**
     * URI of the image to upload. For the camera it comes from Common.getImageUri on the processed
     * bitmap, for the gallery from the result data; uploadFile copies from it and takes the file
     * extension from it.
     */
    private Uri fileUri;
    /**
     * MediaStore row created before the camera opens; the camera writes the photo there, and
     * onActivityResult queries this row for its file path.
     */
    private Uri cameraUri;
    private static final int REQUEST_GALLERY_KITKAT = 101;
    private static final int REQUEST_GALLERY = 102;
    private static final int REQUEST_CAMERA = 103;
    /**
     * Request code shared by the onStart request and the image-tap request;
     * onRequestPermissionsResult handles both under it.
     */
    private static final int REQUEST_PERMISSION_CODE = 111;
    /**
     * Request code for the app settings screen opened by goToSetting; no branch of
     * onActivityResult acts on it beyond resetting imagechanged.
     */
    private static final int REQUEST_APP_SETTINGS = 115;

    EditText moEdtCardTitle, moEdtProductDescription, moEdtRequirement, moEdtPrice;
    ImageView moImgProductImage;
    View moView;
    CommonModel moCommonModel;
    /**
     * Millisecond timestamp taken at each upload. It serves as both the local file name and the S3
     * key, so later uploads get new keys.
     */
    String lsTime;
    Button moBtnCode;
    /**
     * Local copy of the picked image; uploadFile replaces it with the compressed file when
     * compression succeeds.
     */
    File file;

    private boolean taskcancelled;
    /**
     * Public S3 URL of the last completed upload. It stays empty until then, which makes validate
     * fail; it is sent as the IMAGE parameter and passed to the post call.
     */
    private String picimagepath;
    /**
     * Set to true when the image is tapped, and back to false on Cancel in the chooser and on
     * every activity result.
     */
    private boolean imagechanged = false;

    @Override
    public void onDestroyView() {
        // Hides the keyboard when the view is torn down so it does not stay open over the next
        // screen.
        super.onDestroyView();
        Common.hideSoftKeyboard(getActivity());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the settings screen with a permission still
        // denied requests both permissions again.
        if (Common.isAboveAPI6() && !checkPermission()) {
            requestPermission();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // Both permissions are asked for at once; grantResults come back in this order, index 0
        // for camera and index 1 for storage.
        requestPermissions(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        // True only when camera and storage are both granted; a single grant still counts as not
        // permitted.
        return ContextCompat.checkSelfPermission(getActivity(), CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // An empty result array means the request was interrupted, and in that case no
                // dialog is shown.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean storageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, "" + cameraAccepted);
                    Log.i(TAG, "" + storageAccepted);
                    // If either permission is refused, the user is sent on to the settings screen.
                    if (!cameraAccepted || !storageAccepted) {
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
        // The dialog cannot be cancelled, so its only way out is Ok, which opens the app's
        // settings page.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.error_permission))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToSetting();
                    }
                }).setCancelable(false);
        builder.show();
    }

    void goToSetting()
    {
        // Opens the system details page for this app's own package, where the user can grant the
        // permissions by hand.
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_request_card));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the container only supplies layout parameters.
        moView = inflater.inflate(R.layout.fragment_request_card, container, false);

        // All views and listeners are bound here before the view is returned, so the handlers
        // below can read the fields.
        initializeComponent(moView);

        return moView;
    }

    /**
     * Builds the S3 client, finds the form views and sets the image, Post, Cancel and currency
     * listeners. It must run before any of these fields is used.
     */
    public void initializeComponent(View fragmentView) {
        /**
         * Initialize aws configuration
         */
        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY");
        s3Client = new AmazonS3Client(credentials);
        // The region is fixed here, and getUrl in uploadFile builds the object URL from this
        // client.
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        /**
         * Initialize all widget's here
         */
        moEdtCardTitle = (EditText) fragmentView.findViewById(R.id.edtCardTitle);
        moEdtProductDescription = (EditText) fragmentView.findViewById(R.id.edtProductDescription);
        moEdtRequirement = (EditText) fragmentView.findViewById(R.id.edtRequirement);
        moEdtPrice = (EditText) fragmentView.findViewById(R.id.edtPrice);
        moImgProductImage = (ImageView) fragmentView.findViewById(R.id.imgProductImage);

        // When there is no connection, the tap does nothing at all; unlike Post, it shows no
        // network error.
        moImgProductImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                if (Common.isInternetAvailable(getActivity())) {
                    imagechanged = true;
                    // When Common.isAboveAPI6() is false, no runtime check is made and the chooser
                    // opens at once.
                    if (Common.isAboveAPI6()) {
                        if (!checkPermission()) {
                            // With permissions missing, the first tap only requests them; the user
                            // must tap again after granting.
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

        fragmentView.findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                if (Common.isInternetAvailable(getActivity())) {
                    // The task starts only when every field and the uploaded image URL pass
                    // validate.
                    if (validate()) {
                        new createRequestCardTask().execute();
                    }
                } else {
                    Common.networkError(getActivity());
                }

            }
        });

        fragmentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hidesoftkeyboard(getActivity(), moEdtCardTitle.getWindowToken());
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        moBtnCode = (Button) fragmentView.findViewById(R.id.btnCurrency);
        // The button text is the currency value that createCardRequestParam sends, so it starts
        // with the current currency.
        moBtnCode.setText(Common.getCurrentCurrency());

        moBtnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The currency list is fetched twice, once to size the array and once to fill it
                // through toArray.
                String[] myResArray = new String[Common.getCurrencyList(getActivity()).size()];
                final String[] currencyarray = Common.getCurrencyList(getActivity()).toArray(myResArray);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("Select");
                builder.setItems(currencyarray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The label is set from Common.getCurrencyName for the chosen index, not
                        // from currencyarray[which]; that label is what gets posted.
                        moBtnCode.setText(Common.getCurrencyName(getActivity(),which));
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Checks every field instead of stopping at the first failure, so all empty fields show their
     * errors together. Values are trimmed, so text made only of spaces counts as empty. The price
     * is only checked for presence, not for being a number.
     */
    boolean validate() {
        boolean lbFlag = true;
        String lsCardTitle = moEdtCardTitle.getText().toString().trim();
        String lsProductDescription = moEdtProductDescription.getText().toString().trim();
        String lsRequirements = moEdtRequirement.getText().toString().trim();
        String lsPrice = moEdtPrice.getText().toString().trim();

        // Old errors are cleared first, so a field that has since been filled loses its error
        // mark.
        moEdtCardTitle.setError(null);
        moEdtProductDescription.setError(null);
        moEdtRequirement.setError(null);
        moEdtPrice.setError(null);

        if (TextUtils.isEmpty(lsCardTitle)) {
            moEdtCardTitle.setError(getString(R.string.required_field));
            lbFlag = false;
        }
        if (TextUtils.isEmpty(lsProductDescription)) {
            moEdtProductDescription.setError(getString(R.string.required_field));
            lbFlag = false;
        }
        if (TextUtils.isEmpty(lsRequirements)) {
            moEdtRequirement.setError(getString(R.string.required_field));
            lbFlag = false;
        }
        if (TextUtils.isEmpty(lsPrice)) {
            moEdtPrice.setError(getString(R.string.required_field));
            lbFlag = false;
        }

        // An image that is picked but still uploading fails this check, because picimagepath is
        // only set once the transfer completes.
        if (TextUtils.isEmpty(picimagepath)) {
            Toast.makeText(getActivity(), "Please attache image",Toast.LENGTH_LONG).show();
            lbFlag = false;
        }

        return lbFlag;
    }



    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Stores the bitmap as a new gallery image titled "Title" and returns the URI path from
        // MediaStore as a Uri.
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * This method used to creating request card request parameter
     */

    private Map<String, String> createCardRequestParam() {
        String lsCardTitle = moEdtCardTitle.getText().toString().trim();
        String lsProductDescription = moEdtProductDescription.getText().toString().trim();
        String lsRequirements = moEdtRequirement.getText().toString().trim();
        String lsPrice = moEdtPrice.getText().toString().trim();
        String lsCurrency = moBtnCode.getText().toString().trim();
        Map<String, String> stringMap = new HashMap<>();

        SharedPreferenceManager manager = new SharedPreferenceManager(getActivity());

        // The sender id comes from the stored user id, not from the form.
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.TRAVELLER_ID.toString(), String.valueOf(manager.getUserId()));
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.CARD_TITLE.toString(), lsCardTitle);
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.DESCRIPTION.toString(), lsProductDescription);
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.REQUIREMENTS.toString(), lsRequirements);
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.PRICE.toString(), lsPrice);
        // Only the currency value is URL-encoded here; the other text values are put in as typed,
        // after trimming.
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.CURRENCY.toString(), URLEncoder.encode(lsCurrency));
        // This is the public S3 URL from the completed upload, which validate has already required
        // to be non-empty.
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.IMAGE.toString(), picimagepath);
        // The type is always "request" for cards made by this form.
        stringMap.put(Constants.RequestParam.CreateRequestCardParam.TYPE.toString(), "request");

        return stringMap;
    }

    /**
     * This method used to Task for creating a card
     */
    private class createRequestCardTask extends AsyncTask<String, Integer, CommonModel> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // Uses MainActivity's static progress indicator, which onPostExecute hides again.
            MainActivity.showProgress();
        }

        @Override
        protected CommonModel doInBackground(String... params) {
            // Runs off the main thread. It posts the card parameters and image path to the
            // CREATEREQUESTCARD URL, and a null result is handled in onPostExecute.
            return Common.Post_Upload_Card_AWS(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.CREATEREQUESTCARD.toString()), picimagepath, createCardRequestParam());
        }

        @Override
        protected void onPostExecute(CommonModel foResult) {
            // The progress is hidden before the attach check, so it does not stay on screen when
            // the fragment has left.
            MainActivity.hideProgress();
            // After the fragment is detached, getActivity() is null, so the dialogs below are
            // skipped.
            if (!isAdded())
                return;
            if (foResult != null) {
                SharedPreferenceManager manager = new SharedPreferenceManager(getActivity());
                // Success needs both a stored response code of 200 and a model whose isSuccess()
                // is true; other codes show a generic error.
                if (manager.getResponseCode() == 200) {
                    // The stored code is reset to 0 so a later request cannot reuse this 200.
                    manager.setResponseCode(0);
                    if (foResult.isSuccess()) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(foResult.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                        Log.i(TAG, "inCount inCount "+inCount);
                                        // With any entries on the back stack, popping inclusively
                                        // up to the first one clears the whole stack, returning to
                                        // the root screen. With a count of 0, the dialog just
                                        // closes.
                                        if (inCount>0){
                                            ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                }).show();
                        // Runs as soon as the dialog is shown, before Ok is pressed. It clears
                        // only the text fields; picimagepath and the image view keep the old
                        // picture.
                        clearEditText();
                    } else
                        Common.errorExitDialog(getActivity(), foResult.getMessage());
                } else
                    Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                Log.i(TAG, "onPostExecute foResult : " + foResult);
            } else
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
        }
    }

    /**
     * This method used to Clear field's Values
     */
    private void clearEditText() {
        // Setting null text empties each field.
        moEdtCardTitle.setText(null);
        moEdtProductDescription.setText(null);
        moEdtRequirement.setText(null);
        moEdtPrice.setText(null);
    }

    /**
     * This method used to Show Capture and Gallery Option
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.label_popup_takephoto), getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by comparing the option text with the same string
                // resources, not by index.
                if (options[which].equals(getString(R.string.label_popup_takephoto))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri contentUri = Common.hasStorage(true) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    // An empty MediaStore row (external storage when Common.hasStorage(true) is
                    // true, internal otherwise) is created first so the camera has a target URI to
                    // write into.
                    cameraUri = getActivity().getContentResolver().insert(contentUri, new ContentValues());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intent, REQUEST_CAMERA);

                } else if (options[which].equals(getString(R.string.label_popup_choosegal))) {
                    Intent intent = new Intent();
                    //Set the intent to pick image
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
                } else if (options[which].equals(getString(R.string.label_popup_choosecan))) {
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
        // Reset for every result, including cancelled ones and the settings screen.
        imagechanged = false;
        if (resultCode == Activity.RESULT_OK) {
            // Default bitmap; in the camera branch it is replaced by processimage's result.
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            if (requestCode == REQUEST_CAMERA) {
                String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor cursor = getActivity().getContentResolver().query(cameraUri, projection, null, null, null);
                String lsFileName = null;
                // The loop keeps the DATA column of the last row. The query is on the single
                // camera row, so this is that photo's file path, or null if no row came back.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        lsFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                    while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The photo is scaled and rotated before upload. When decoding fails and null
                // comes back, nothing is uploaded.
                bitmap = processimage(lsFileName);
                if (bitmap != null) {
                    fileUri = Common.getImageUri(getActivity(), bitmap);
                    uploadFile();
                }

            } else if (requestCode == CHOOSING_IMAGE_REQUEST) {
                // The gallery image is uploaded straight from its content URI without scaling. bmp
                // is decoded only here, and uploadFile runs even if that decode throws.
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


    private void uploadFile() {
        // A new timestamp on each call gives each upload its own file name and key.
        lsTime = String.valueOf(System.currentTimeMillis());

        if (fileUri != null) {
            // The file sits in the public Pictures directory and is named timestamp plus
            // extension; for example, lsTime "123" with extension "png" gives "123.png".
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + Common.getFileExtension(getActivity(), fileUri));

            Common.createFile(getActivity(), fileUri, file);

            long length = file.length();
            Log.i(TAG, "size A : " + length);
            // Integer division to kilobytes for the log; for example, 2500 bytes logs as 2KB.
            length = length / 1024;
            Log.i(TAG, "size Aa : " + length + "KB");

            try {
                // On success the uncompressed copy is deleted and the compressed file is uploaded
                // instead. On IOException the original file is uploaded.
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }
            long length2 = file.length();
            Log.i(TAG, "size Bb : " + length2);
            length2 = length2 / 1024;
            Log.i(TAG, "size B : " + length2 + "KB");

            TransferUtility transferUtility;
            // A new TransferUtility is built on each call, bound to this fragment's activity and
            // S3 client.
            transferUtility = TransferUtility.builder()
                    .context(getActivity())
                    .s3Client(s3Client)
                    .build();

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("multipart/form-data");

            // The S3 key uses the same timestamp.extension name as the local file. PublicRead lets
            // the URL from getUrl be loaded by Picasso without signing.
            TransferObserver uploadObserver =
                    transferUtility.upload("shoppingair", lsTime + "." + Common.getFileExtension(getActivity(), fileUri), file, metadata, CannedAccessControlList.PublicRead);

            // Final copies for the listener, because the file field may be replaced by a later
            // upload before this one finishes.
            final String lsKey = lsTime + "." + Common.getFileExtension(getActivity(), fileUri);
            final File loFile = file;
            uploadObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only a completed upload while the fragment is still attached updates
                    // picimagepath and the preview; every completed or failed upload deletes its
                    // local file.
                    if (TransferState.COMPLETED == state && isAdded()) {
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();

                        URL lsName = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsName);

                        picimagepath = lsName.toString();
                        // Shows the uploaded picture cropped by CircleTransform, with the launcher
                        // icon as placeholder and as error image.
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
                    ex.printStackTrace();
                    // Only shows a toast; the local file is removed when the state later changes
                    // to FAILED.
                    if (isAdded())
                        Toast.makeText(getActivity(), "Upload failed!", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }


    /**
     * Two-pass decode: the first pass reads only the image bounds, then calculateInSampleSize
     * picks a power-of-two reduction and the second pass decodes at that size.
     */
    protected Bitmap getScaledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        final int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Bounds-only mode must be turned off, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Same two-pass decode from a file path. Any exception is logged and null is returned, which
     * the callers treat as "no image".
     */
    protected Bitmap getScaledBitmap(String filePath, int reqWidth, int reqHeight) {
        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            final int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // inPurgeable is set only below Lollipop, since the flag is ignored from Lollipop on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                options.inPurgeable = true;
            }
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Doubles the sample size until half of each side divided by it is no larger than the
     * requested size. For example, 4000x3000 with 300x300 gives halves 2000x1500; 1, 2 and 4 still
     * leave a side above 300, 8 gives 250x187, so 8 is returned and the decode is 500x375. An
     * image already within bounds gets 1.
     */
    protected int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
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
     * Scales the photo to about 300 pixels per side, then rotates it to match its EXIF orientation
     * so it is uploaded upright.
     */
    private Bitmap processimage(String lsFileName) {

        Bitmap bmp = getScaledBitmap(lsFileName, 300, 300);
        try {
            if (bmp != null) {
                // EXIF is read from the original file path, because the scaled bitmap carries no
                // orientation data.
                ExifInterface ei = new ExifInterface(lsFileName);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int rotatedegree = Common.exifToDegrees(orientation);

                Matrix matrix = new Matrix();
                // Any tag other than 0, including ORIENTATION_NORMAL (1), makes a new bitmap
                // rotated by Common.exifToDegrees' angle; the true flag filters the rotated
                // pixels.
                if (orientation != 0f) {
                    matrix.preRotate(rotatedegree);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Left empty; every click is handled by the anonymous listeners set in initializeComponent.
     */
    @Override
    public void onClick(View view) {

    }
}
