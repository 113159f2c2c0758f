/*
 * Collects an activity listing (title, description, price, category, country, dates, contact
 * details) together with one cover image and any number of captioned story images, then posts it
 * to the backend in two requests. Picked or captured images go through onActivityResult into a
 * two-step Next/Post panel, where the image is copied to a local file, compressed and uploaded
 * with TransferUtility to an S3 bucket. The resulting public URLs are kept in msCoverImageURL or
 * in the parallel lists loActivityImgArray and loActivityTxtArray. Submit runs validate and then
 * createMyActivityTask, which on a 200 stores the new activity id in shared preferences and, if
 * any image URL exists, chains uploadCoverImageTask to send those URLs. Each web call's HTTP
 * status is read back from SharedPreferenceManager and reset to 0 afterwards. If the fragment is
 * destroyed before Submit, the uploaded objects are deleted from the bucket again.
 */
package com.lormeRel.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.amazonaws.util.IOUtils;
import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.CreateTravelerProfile;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateMyActivityFragment extends Fragment {

    private static final String TAG = "CreateMyActivityFragment";
    /**
     * Request codes route results back to this fragment: REQUEST_PERMISSION_CODE to
     * onRequestPermissionsResult, REQUEST_CAMERA and CHOOSING_IMAGE_REQUEST to onActivityResult,
     * and REQUEST_APP_SETTINGS is passed by goToSetting, which has no matching branch in
     * onActivityResult.
     */
    private static final int REQUEST_PERMISSION_CODE = 3212;
    private static final int REQUEST_CAMERA = 321;
    private static final int CHOOSING_IMAGE_REQUEST = 1234;
    private static final int REQUEST_APP_SETTINGS = 12121;
    AppCompatSpinner spnrCategory, spnrCountry;
    ImageView moImgCovor, moImgLogo, moImgAddTravelStory;
    LinearLayout moLlTagItems;
    private View moView;
    /**
     * Set by the category spinner listener; it is an empty string while the placeholder row 0 is
     * selected and is sent as-is in the create request, because validate does not check it.
     */
    private String msCategory;
    /**
     * Parallel lists: the caption at index i belongs to the image URL at index i. addChipsView
     * appends to both together, and every removal removes the same index from both, which
     * uploadCoverImageTask relies on when it numbers images[i] and description[i].
     */
    ArrayList<String> loActivityImgArray, loActivityTxtArray;
    private SimpleDateFormat dateFormatter;
    /**
     * Starts empty, so validate rejects the form until a country other than row 0 is picked;
     * msFromCity holds the matching display name, which only the preview receives.
     */
    String msFromCityCode = "";
    String msFromCity;
    /**
     * Set by whichever image view was tapped; it decides whether an uploaded URL becomes the cover
     * or a new story chip, and whether the caption field is shown in the compress panel.
     */
    boolean isCoverImage = false;
    /**
     * Empty means no cover has been uploaded; the preview then gets "0", and a non-empty value
     * both triggers the second request and is deleted from the bucket in onDestroy.
     */
    String msCoverImageURL = "";
    private BasicAWSCredentials credentials;
    /**
     * One S3 client shared by uploads, public URL lookup and every delete; it is built in
     * initializeComponent with the AP_SOUTHEAST_1 region.
     */
    private AmazonS3Client s3Client;
    /**
     * Content URI of the image being processed: the gallery URI directly, or for camera shots the
     * URI that Common.getImageUri returns for the processed bitmap; uploadStoryImage and
     * uploadFile do nothing while it is null.
     */
    private Uri fileUri;
    /**
     * MediaStore row inserted before launching the camera; the camera writes the photo there and
     * onActivityResult queries it for the file path.
     */
    private Uri cameraUri;
    /**
     * Local copy of the picked image; uploadStoryImage replaces it with the compressed file, and
     * uploadFile captures it before the upload so a later pick cannot change which file the
     * callback deletes.
     */
    File file;
    private String lsImageKeyword;
    /**
     * Milliseconds captured at the tap, used as the base name of both the local file and the S3
     * key, e.g. 1234567890123 with extension jpg gives "1234567890123.jpg".
     */
    String lsTime;
    /**
     * Bitmap shown in the compress panel; onActivityResult recycles the previous one before
     * handling any new result.
     */
    private Bitmap bitmap;
    EditText moTxtTitle, moTxtDescription, moTxtPrice, moTxtName, moTxtWebsite, moTxtEmail, moTxtTelephone, moTxtLocation,
            moTxtStartDate, moTxtEndDate;
    /**
     * Overlay holding the compress/upload panel; while it is visible the toolbar back arrow closes
     * it instead of leaving the fragment.
     */
    RelativeLayout moRlCompressImage;
    /**
     * Becomes true once Submit passes validation and is never reset; after that onDestroy keeps
     * the uploaded images in the bucket.
     */
    boolean isPressedSubmit = false;

    /**
     * The toolbar belongs to MainActivity, so it is set up again on every resume; the cast means
     * this fragment only works hosted in MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");
        Toolbar loToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.things_create_activity));
        loToolbar.setNavigationIcon(R.drawable.back);
        loToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onResume popBackStack called");

                // Back closes the compress panel first if it is open; only a second press, or a
                // press with the panel hidden, pops this fragment.
                if (moRlCompressImage != null) {
                    if (moRlCompressImage.getVisibility() == View.VISIBLE) {
                        moRlCompressImage.setVisibility(View.GONE);
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_create_activity, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * Finds all views, creates the S3 client, prefills contact fields from the saved profile and
     * attaches every listener; it must run once per inflated view, since the lists it creates are
     * the ones the listeners and tasks share.
     */
    public void initializeComponent(View view) {
        loActivityImgArray = new ArrayList<>();
        loActivityTxtArray = new ArrayList<>();
        moImgCovor = (ImageView) view.findViewById(R.id.imgCovor);
        moLlTagItems = (LinearLayout) view.findViewById(R.id.llTagItems);
        moImgAddTravelStory = (ImageView) view.findViewById(R.id.imgAddTravelStory);
        moRlCompressImage = (RelativeLayout) view.findViewById(R.id.rlCompressImage);

        credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY");
        s3Client = new AmazonS3Client(credentials);
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        spnrCategory = (AppCompatSpinner) moView.findViewById(R.id.spnrCategory);
        moTxtTitle = (EditText) view.findViewById(R.id.txtTitle);
        moTxtDescription = (EditText) view.findViewById(R.id.txtDescription);
        moTxtPrice = (EditText) view.findViewById(R.id.txtPrice);
        moTxtName = (EditText) view.findViewById(R.id.txtName);
        moTxtWebsite = (EditText) view.findViewById(R.id.txtWebsite);
        moTxtEmail = (EditText) view.findViewById(R.id.txtEmail);
        moTxtTelephone = (EditText) view.findViewById(R.id.txtTelephone);
        moTxtLocation = (EditText) view.findViewById(R.id.txtLocation);
        moTxtStartDate = (EditText) view.findViewById(R.id.txtStartDate);
        moTxtEndDate = (EditText) view.findViewById(R.id.txtEndDate);
        moImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        spnrCountry = (AppCompatSpinner) moView.findViewById(R.id.spnrFromCities);

        // Final so the preview listener below can still read the stored user name and image.
        final SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        Log.i(TAG, "loSharedPreferenceManager.getUserEmail() " + loSharedPreferenceManager.getUserEmail());

        // Email, name and telephone start with the saved profile values but stay editable;
        // validate checks what the user leaves there.
        moTxtEmail.setText(loSharedPreferenceManager.getUserEmail());
        moTxtName.setText(loSharedPreferenceManager.getUserName());
        moTxtTelephone.setText(loSharedPreferenceManager.getUserPhone());

        // Picasso throws on an empty path string, so "0" is passed in its place when no profile
        // image is saved; the placeholder and error drawables cover the missing image.
        Picasso.with(getActivity()).load((TextUtils.isEmpty(loSharedPreferenceManager.getUserImage()) ? "0" : loSharedPreferenceManager.getUserImage())).placeholder(R.mipmap.ic_launcher)
                .transform(new CircleTransform()).error(R.mipmap.ic_launcher).into(moImgLogo);

        setCountryAdapter();

        // A tap needs a connection first. When Common.isAboveAPI6() is true the runtime
        // permissions are checked, and if they are missing the tap only requests them, so the user
        // must tap again after granting; otherwise the cover mode and a fresh lsTime are set
        // before the picker opens.
        moImgCovor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isInternetAvailable(getActivity())) {
                    if (Common.isAboveAPI6()) {
                        if (!checkPermission()) {
                            requestPermission();
                        } else {
                            isCoverImage = true;
                            lsTime = String.valueOf(System.currentTimeMillis());
                            selectImage();
                        }
                    } else {
                        isCoverImage = true;
                        lsTime = String.valueOf(System.currentTimeMillis());
                        selectImage();
                    }
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        // Same flow as the cover tap, but with isCoverImage false so the uploaded URL becomes a
        // captioned story chip.
        moImgAddTravelStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isInternetAvailable(getActivity())) {
                    if (Common.isAboveAPI6()) {
                        if (!checkPermission()) {
                            requestPermission();
                        } else {
                            isCoverImage = false;
                            lsTime = String.valueOf(System.currentTimeMillis());
                            selectImage();
                        }
                    } else {
                        isCoverImage = false;
                        lsTime = String.valueOf(System.currentTimeMillis());
                        selectImage();
                    }
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        // Both date fields open a DatePickerDialog instead of accepting typed text; true targets
        // the start date field, false the end date field.
        moTxtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker(true);
            }
        });

        moTxtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker(false);
            }
        });

        // isPressedSubmit is set before the task starts, so if the fragment is destroyed while the
        // request runs, the uploaded images are still kept.
        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Common.isInternetAvailable(getActivity())) {
                    if (validate()) {
                        isPressedSubmit = true;
                        new createMyActivityTask().execute();
                    }
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        // Category names come from the same string array used in the listener, so a spinner
        // position indexes the array directly.
        ArrayAdapter<String> loCategoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.category));
        spnrCategory.setAdapter(loCategoryAdapter);
        spnrCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 is treated as "nothing chosen" and clears the category; any other row
                // stores that row's text.
                if (spnrCategory.getSelectedItemPosition() == 0) {
                    msCategory = "";
                } else {
                    String[] mCategory = getResources().getStringArray(R.array.category);
                    msCategory = mCategory[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hands the current, unsaved form state to MyActivityPreviewFragment through a Bundle; the
        // preview is added on top, so this fragment and its uploads stay alive underneath.
        view.findViewById(R.id.btnPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyActivityPreviewFragment loMyActPreviewFragment = new MyActivityPreviewFragment();
                Bundle loBundle = new Bundle();
                // "0" replaces an empty cover URL, matching the substitution used for the profile
                // image.
                loBundle.putString("BannerImage", TextUtils.isEmpty(msCoverImageURL) ? "0" : msCoverImageURL);
                loBundle.putStringArrayList("ActivityImage", loActivityImgArray);
                loBundle.putStringArrayList("ActivityTexts", loActivityTxtArray);
                loBundle.putString("Title", moTxtTitle.getText().toString());
                loBundle.putString("Country", msFromCity);
                loBundle.putString("Category", msCategory);
                loBundle.putString("Description", moTxtDescription.getText().toString());
                loBundle.putString("Price", moTxtPrice.getText().toString());
                loBundle.putString("UserProfile", (TextUtils.isEmpty(loSharedPreferenceManager.getUserImage()) ? "0" : loSharedPreferenceManager.getUserImage()));
                loBundle.putString("UserName", loSharedPreferenceManager.getUserName());
                loBundle.putString("Website", moTxtWebsite.getText().toString());
                loBundle.putString("Email", moTxtEmail.getText().toString());
                loBundle.putString("Telephone", moTxtTelephone.getText().toString());
                loBundle.putString("Location", moTxtLocation.getText().toString());
                loBundle.putString("Startdate", moTxtStartDate.getText().toString());
                loBundle.putString("Enddate", moTxtEndDate.getText().toString());
                loMyActPreviewFragment.setArguments(loBundle);
                startFragment(loMyActPreviewFragment);
            }
        });

    }

    /**
     * Uses add rather than replace, so this fragment's views and fields survive underneath; the
     * back stack entry lets Back return here.
     */
    public void startFragment(Fragment startFragment) {
        FragmentTransaction transaction = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.content_frame, startFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * When the user leaves without submitting, every uploaded story image and the cover are
     * deleted from the bucket. Each delete runs on its own thread because Android forbids network
     * calls on the main thread; the lists are cleared at the same time so no entry is handled
     * twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isPressedSubmit) {
            if (loActivityImgArray != null && loActivityImgArray.size() > 0) {
                // Iterate backwards so removing entries does not skip any
                for (int i = loActivityImgArray.size() - 1; i >= 0; i--) {
                    final String imageUrl = loActivityImgArray.get(i);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The key is the text after the last "/", e.g. a URL ending
                            // "/1234567890123.jpg" yields "1234567890123.jpg", the same key
                            // uploadFile used.
                            String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                            Log.i(TAG, "filename : " + filename);
                            s3Client.deleteObject("shoppingair", filename);
                        }
                    }).start();

                    Log.i(TAG, "newView " + loActivityImgArray.get(i));
                    loActivityImgArray.remove(i);
                    loActivityTxtArray.remove(i);
                }
            }
            if (!TextUtils.isEmpty(msCoverImageURL)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String filename = msCoverImageURL.substring(msCoverImageURL.lastIndexOf("/") + 1);
                        Log.i(TAG, "filename : " + filename);
                        s3Client.deleteObject("shoppingair", filename);
                    }
                }).start();
            }
        }
    }

    /**
     * Offers camera, gallery or cancel, telling the choices apart by comparing against the same
     * localized strings used to build the list.
     */
    private void selectImage() {
        final CharSequence[] options = {getString(R.string.label_popup_takephoto), getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options[which].equals(getString(R.string.label_popup_takephoto))) {
                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // An empty MediaStore row is inserted on the external volume when
                    // Common.hasStorage(true) is true, otherwise on the internal one; passing its
                    // URI as EXTRA_OUTPUT makes the camera write the full-size photo into that
                    // row.
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(takePicture, REQUEST_CAMERA);
                } else if (options[which].equals(getString(R.string.label_popup_choosegal))) {
                    showChoosingFile();
                } else if (options[which].equals(getString(R.string.label_popup_choosecan))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Country names and codes come from two Common lists indexed by the same spinner position, so
     * the lists must stay in the same order; row 0 clears both values.
     */
    private void setCountryAdapter() {

        ArrayAdapter<String> loCountryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Common.getCountryList(getActivity()));
        spnrCountry.setAdapter(loCountryAdapter);

        spnrCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (spnrCountry.getSelectedItemPosition() == 0) {
                    msFromCity = "";
                    msFromCityCode = "";
                } else {
                    msFromCity = (String) Common.getCountryList(getActivity()).get(position);
                    msFromCityCode = (String) Common.getCountryCodeList(getActivity()).get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * ACTION_GET_CONTENT wrapped in a chooser returns a content URI in data.getData(), which
     * onActivityResult handles under CHOOSING_IMAGE_REQUEST.
     */
    private void showChoosingFile() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), CHOOSING_IMAGE_REQUEST);
    }


    /**
     * First stage of the two-stage panel button. It shows the chosen bitmap, hides the caption
     * field for a cover, and labels the button Next; pressing Next shows the progress indicator
     * and calls uploadStoryImage, which rebinds the same button as Post.
     */
    public void setStoryImageForCompress() {

        ((ImageView) moView.findViewById(R.id.imgForCompress)).setImageBitmap(bitmap);
        final EditText loEditText = (EditText) moView.findViewById(R.id.edtImageText);
        if (isCoverImage) {
            loEditText.setVisibility(View.GONE);
        } else {
            loEditText.setVisibility(View.VISIBLE);
        }
        final Button loPost = (Button) moView.findViewById(R.id.btnPostCompress);
        loPost.setText("Next");
        loPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) moView.findViewById(R.id.txtIndicator)).setText("Preparing Picture");
                moView.findViewById(R.id.simpleProgressBar).setVisibility(View.VISIBLE);
                // uploadStoryImage runs 2000 ms later on the main thread, so the indicator text
                // and spinner are drawn before the blocking copy and compression begin.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadStoryImage();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Copies the picked content into Pictures/<lsTime>.<extension>, compresses it with Compressor,
     * deletes the uncompressed copy and switches the button to Post. If compression throws, the
     * uncompressed file stays in place and is the one uploaded.
     */
    public void uploadStoryImage() {
        moRlCompressImage.setVisibility(View.VISIBLE);
        if (fileUri != null) {

            // The extension comes from the content's MIME type, e.g. image/jpeg maps to "jpg",
            // giving a name such as "1234567890123.jpg".
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/" + lsTime + "." + getFileExtension(fileUri));

            createFile(getActivity(), fileUri, file);

            long length = file.length();

            Log.i(TAG, "size A : " + length);
            // Sizes are logged in bytes and then in whole kilobytes by integer division, e.g.
            // 2457600 bytes gives 2400 KB.
            length = length / 1024;
            Log.i(TAG, "size Aa : " + length + "KB");
            try {
                File loCompressed = new Compressor(getActivity()).compressToFile(file);
                // The uncompressed copy is removed before the field switches to the compressed
                // file, leaving only one local file to delete after the upload.
                file.delete();
                file = loCompressed;
            } catch (IOException e) {
                e.printStackTrace();
            }
            length = file.length();
            Log.i(TAG, "size Bb : " + length);
            length = length / 1024;
            Log.i(TAG, "size B : " + length + "KB");

            ((TextView) moView.findViewById(R.id.txtIndicator)).setText("Picture has been prepared. Press POST to upload it.");
            moView.findViewById(R.id.simpleProgressBar).setVisibility(View.GONE);

            final EditText loEditText = (EditText) moView.findViewById(R.id.edtImageText);
            final Button loPost = (Button) moView.findViewById(R.id.btnPostCompress);
            loPost.setText("Post");
            loPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caption is read when Post is pressed and is stored in lsImageKeyword,
                    // which addChipsView appends once the upload completes.
                    lsImageKeyword = TextUtils.isEmpty(loEditText.getText().toString()) ? "" : loEditText.getText().toString();
                    ((TextView) moView.findViewById(R.id.txtIndicator)).setText("Uploading..");
                    moView.findViewById(R.id.simpleProgressBar).setVisibility(View.VISIBLE);
                    uploadFile();
                }
            });
        }
    }

    /**
     * Uploads the prepared file under the key lsTime.extension with a public-read ACL. On
     * completion it resolves the object's URL and routes it to the cover or a new story chip; on
     * failure it shows an error. In every terminal state the local file is deleted.
     */
    private void uploadFile() {
        if (fileUri != null) {

            final TransferUtility transferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();

            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("multipart/form-data");

            Log.i(TAG, "zxcccccccccccccccccccc : " + lsTime + "." + getFileExtension(fileUri));
            Log.i(TAG, "file : " + file);
            TransferObserver observer = transferUtility.upload("shoppingair", lsTime + "." + getFileExtension(fileUri), file, meta, CannedAccessControlList.PublicRead);
            // The key is rebuilt exactly as in the upload call, so getUrl points at the uploaded
            // object.
            final String lsKey = lsTime + "." + getFileExtension(fileUri);
            final File loFile = file;
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // UI updates happen only while the fragment is attached; the last branch still
                    // deletes the local file when the fragment has gone.
                    if (TransferState.COMPLETED == state && isAdded()) {
                        Toast.makeText(getActivity(), "Upload Completed!", Toast.LENGTH_SHORT).show();
                        URL lsName = s3Client.getUrl("shoppingair", lsKey);
                        Log.i(TAG, "lsName : " + lsName);
                        moView.findViewById(R.id.imgBannerUploadAdd).setVisibility(View.GONE);
                        moRlCompressImage.setVisibility(View.GONE);
                        ((TextView) moView.findViewById(R.id.txtIndicator)).setText("");
                        if (isCoverImage) {
                            // Uploading a second cover overwrites this URL without deleting the
                            // earlier object, so only the latest cover is sent or cleaned up.
                            msCoverImageURL = lsName.toString();
                            Picasso.with(getActivity()).load(lsName.toString()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(moImgCovor);
                        } else {
                            addChipsView(lsName.toString());
                        }
                        loFile.delete();

                    } else if (TransferState.FAILED == state && isAdded()) {
                        loFile.delete();
                        moView.findViewById(R.id.simpleProgressBar).setVisibility(View.GONE);
                        ((TextView) moView.findViewById(R.id.txtIndicator)).setText("Upload failed.");
                        Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_SHORT).show();
                    } else if (TransferState.COMPLETED == state || TransferState.FAILED == state) {
                        loFile.delete();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                // Errors only reset the progress UI; the local file is deleted through the FAILED
                // state branch.
                @Override
                public void onError(int id, Exception ex) {
                    ex.printStackTrace();
                    moView.findViewById(R.id.simpleProgressBar).setVisibility(View.GONE);
                    ((TextView) moView.findViewById(R.id.txtIndicator)).setText("Upload failed.");
                }

            });
        }
    }


    private void downloadFile() {
        if (fileUri != null) {
            try {
                final File localFile = File.createTempFile("images", getFileExtension(fileUri));
                TransferUtility transferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();
                TransferObserver observer = transferUtility.download("shoppingair", lsTime + getFileExtension(fileUri), file);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (TransferState.COMPLETED == state) {
                            Toast.makeText(getActivity(), "Download Completed!", Toast.LENGTH_SHORT).show();
                            BitmapFactory.decodeFile(localFile.getAbsolutePath());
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
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Upload file before downloading", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the MIME type reported by the content resolver to a file extension; it returns null
     * when no extension is known for that type.
     */
    private String getFileExtension(Uri uri) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
    }

    /**
     * Handles both image sources only on RESULT_OK. A gallery result loads the bitmap straight
     * from the URI; a camera result reads the file path from the cameraUri row, processes it with
     * Common.processimage and turns the processed bitmap into a new fileUri. Both paths then open
     * the compress panel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bitmap != null)
            bitmap.recycle();
        Log.i(TAG, "RESULT_OK " + Activity.RESULT_OK);

        if (resultCode == Activity.RESULT_OK) {
            ((EditText) moView.findViewById(R.id.edtImageText)).setText("");
            Log.i(TAG, "requestCode " + requestCode);
            if (requestCode == CHOOSING_IMAGE_REQUEST && data != null && data.getData() != null) {
                moView.findViewById(R.id.imgBannerUploadAdd).setVisibility(View.GONE);
                fileUri = data.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed decode leaves bitmap null; the panel still opens and the copy and
                    // upload still work from fileUri.
                    bitmap = null;
                }
                moRlCompressImage.setVisibility(View.VISIBLE);
                setStoryImageForCompress();
            } else if (requestCode == REQUEST_CAMERA) {
                moView.findViewById(R.id.imgBannerUploadAdd).setVisibility(View.GONE);
                String selectedImagePath = null;

                Cursor cursor = getActivity().getContentResolver().query(cameraUri,
                        new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION},
                        null, null, null);

                // The row the camera wrote the photo to
                if (cursor != null && cursor.moveToFirst()) {
                    // The loop keeps the DATA path of the last row returned, and the query is made
                    // against the single row the camera wrote.
                    do {
                        selectedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    } while (cursor.moveToNext());
                }
                if (cursor != null) cursor.close();
                Log.i(TAG, "imagePath " + selectedImagePath);
                Bitmap loBitmap = Common.processimage(selectedImagePath);
                // The panel is shown only if processing produced a bitmap; otherwise the result is
                // dropped and fileUri keeps its previous value.
                if (loBitmap != null) {
                    fileUri = Common.getImageUri(getActivity(), loBitmap);
                    bitmap = loBitmap;
                    moRlCompressImage.setVisibility(View.VISIBLE);
                    setStoryImageForCompress();
                }
            }
        }
    }

    /**
     * Streams the content at srcUri into dstFile. If the resolver returns no stream, the method
     * returns before the destination is created; both streams are closed in finally whichever way
     * the copy ends.
     */
    private void createFile(final Context context, final Uri srcUri, final File dstFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(srcUri);
            if (inputStream == null) return;
            outputStream = new FileOutputStream(dstFile);
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Closes a stream, ignoring null, and logs instead of throwing, so a failed close of one
     * stream cannot prevent closing the other.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The formatter writes a two-digit day, an English three-letter month abbreviation and a
     * four-digit year, fixed to Locale.US so the text does not vary with device language.
     * Common.getDateTimeStringCreateTraveler converts this text before it is sent.
     */
    public void openPicker(final boolean isStartDate) {
        dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTimeInMillis(System.currentTimeMillis());
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Common.hideSoftKeyboard(getActivity());
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so monthOfYear can be passed
                // straight to Calendar.set.
                newDate.set(year, monthOfYear, dayOfMonth);
                if (isStartDate) {
                    moTxtStartDate.setText(dateFormatter.format(newDate.getTime()));
                } else {
                    moTxtEndDate.setText(dateFormatter.format(newDate.getTime()));
                }
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // Subtracting 1000 ms keeps today selectable while disabling every earlier day.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
        // setShowSoftInputOnFocus exists only from API 21, so on older devices the keyboard can
        // still appear on focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moTxtStartDate.setShowSoftInputOnFocus(false);
            moTxtEndDate.setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Runs every check without returning early, so all field errors show at once; each failing
     * field also takes focus, leaving focus on the last failing field in check order. Country uses
     * a Toast since the spinner shows no error, and website is optional but must match the WEB_URL
     * pattern when filled.
     */
    public boolean validate() {

        String lsTxtWebsite = moTxtWebsite.getText().toString();
        String lsTxtEmail = moTxtEmail.getText().toString();
        String lsTxtTelephone = moTxtTelephone.getText().toString();
        String lsTxtTitle = moTxtTitle.getText().toString();
        String lsTxtDescription = moTxtDescription.getText().toString();
        String lsPrice = moTxtPrice.getText().toString();
        String lsTxtName = moTxtName.getText().toString();
        String lsTxtLocation = moTxtLocation.getText().toString();
        String lsTxtStartDate = moTxtStartDate.getText().toString();
        String lsTxtEndDate = moTxtEndDate.getText().toString();

        boolean isValid = true;

        // Errors from an earlier attempt are cleared first so only current failures remain marked.
        moTxtWebsite.setError(null);
        moTxtEmail.setError(null);
        moTxtTelephone.setError(null);
        moTxtTitle.setError(null);
        moTxtDescription.setError(null);
        moTxtPrice.setError(null);
        moTxtName.setError(null);
        moTxtLocation.setError(null);
        moTxtStartDate.setError(null);
        moTxtEndDate.setError(null);

        if (TextUtils.isEmpty(lsTxtTitle)) {
            moTxtTitle.setError(getString(R.string.required_field));
            moTxtTitle.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsTxtDescription)) {
            moTxtDescription.setError(getString(R.string.required_field));
            moTxtDescription.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsPrice)) {
            moTxtPrice.setError(getString(R.string.required_field));
            moTxtPrice.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsTxtName)) {
            moTxtName.setError(getString(R.string.required_field));
            moTxtName.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsTxtLocation)) {
            moTxtLocation.setError(getString(R.string.required_field));
            moTxtLocation.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsTxtStartDate)) {
            moTxtStartDate.setError(getString(R.string.required_field));
            moTxtStartDate.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(lsTxtEndDate)) {
            moTxtEndDate.setError(getString(R.string.required_field));
            moTxtEndDate.requestFocus();
            isValid = false;
        }
        if (TextUtils.isEmpty(msFromCityCode)) {
            Toast.makeText(getActivity(), "Please select country", Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        if (!TextUtils.isEmpty(lsTxtWebsite)) {
            // String.matches requires the whole text to match the pattern, not just a part of it.
            if (!lsTxtWebsite.matches(Patterns.WEB_URL.pattern())) {
                moTxtWebsite.setError("Please enter valid URL");
                moTxtWebsite.requestFocus();
                isValid = false;
            }
        }
        if (TextUtils.isEmpty(lsTxtEmail)) {
            moTxtEmail.setError(getString(R.string.required_field));
            moTxtEmail.requestFocus();
            isValid = false;
        } else if (!Common.isValidEmail(lsTxtEmail)) {
            moTxtEmail.setError("Please enter valid Email");
            moTxtEmail.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(lsTxtTelephone)) {
            moTxtTelephone.setError(getString(R.string.required_field));
            moTxtTelephone.requestFocus();
            isValid = false;
        } else if (!Common.isValidPhoneNumber(lsTxtTelephone)) {
            moTxtTelephone.setError("Please enter valid Telephone number");
            moTxtTelephone.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Builds the create request from the current field values under the AddActivity parameter
     * names. Dates are converted from the picker's text format, an empty website is sent as "-",
     * and the category may be empty because validate does not check it.
     */
    private List<NameValuePair> createMyActivityMapParam() {

        List<NameValuePair> loMapParam = new ArrayList<NameValuePair>();

        String lsCategory = msCategory;
        String lsTxtTitle = moTxtTitle.getText().toString();
        String lsTxtDescription = moTxtDescription.getText().toString();
        String lsTxtPrice = moTxtPrice.getText().toString();
        String lsTxtWebsite = moTxtWebsite.getText().toString();
        String lsTxtLocation = moTxtLocation.getText().toString();
        String lsTxtTelephone = moTxtTelephone.getText().toString();
        String lsTxtStartDate = moTxtStartDate.getText().toString();
        String lsTxtEndDate = moTxtEndDate.getText().toString();

        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.TITLE.toString(), lsTxtTitle));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.DESCRIPTION.toString(), lsTxtDescription));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.PRICE.toString(), lsTxtPrice));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.START_DATE.toString(), Common.getDateTimeStringCreateTraveler(lsTxtStartDate)));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.END_DATE.toString(), Common.getDateTimeStringCreateTraveler(lsTxtEndDate)));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.CATEGORY.toString(), lsCategory));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.LOCATION.toString(), lsTxtLocation));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.WEBSITE.toString(), TextUtils.isEmpty(lsTxtWebsite) ? "-" : lsTxtWebsite));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.CONTACT_NUMBER.toString(), lsTxtTelephone));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.AddActivity.COUNTRY_ID.toString(), msFromCityCode));

        return loMapParam;
    }

    /**
     * Builds the second request: the activity id saved by createMyActivityTask, the cover URL,
     * then images[i] and description[i] pairs numbered from zero, e.g. two story images give
     * images[0], images[1], description[0] and description[1]. An empty cover URL is still sent as
     * an empty value.
     */
    private List<NameValuePair> uploadCoverImageMapParam() {

        List<NameValuePair> loMapParam = new ArrayList<NameValuePair>();

        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        int liActivityId = loSharedPreferenceManager.getMyActivityID();

        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.UploadActivityImage.ACTIVITY_ID.toString(), String.valueOf(liActivityId)));
        loMapParam.add(new BasicNameValuePair(Constants.RequestParam.UploadActivityImage.COVER_IMAGE.toString(), msCoverImageURL));
        for (int i = 0; i < loActivityImgArray.size(); i++) {
            loMapParam.add(new BasicNameValuePair("images[" + i + "]", loActivityImgArray.get(i)));
        }
        for (int i = 0; i < loActivityTxtArray.size(); i++) {
            loMapParam.add(new BasicNameValuePair("description[" + i + "]", loActivityTxtArray.get(i)));
        }

        return loMapParam;
    }

    /**
     * Adds a chip for one uploaded story image and records its URL and caption in the parallel
     * lists. The URL is also stored as the image view's tag, which is how the remove button finds
     * its list entries later; an empty path adds nothing.
     */
    private void addChipsView(String picturePath) {
        if (!TextUtils.isEmpty(picturePath)) {
            final View newView = LayoutInflater.from(getActivity()).inflate(R.layout.traveler_dynamic_image, null);
            final ImageView ivAdded = (ImageView) newView.findViewById(R.id.imgAdded);
            ImageView ivRemove = (ImageView) newView.findViewById(R.id.imgRemove);
            ImageView ivMask = (ImageView) newView.findViewById(R.id.imgMask);

            Log.i(TAG, "picimagepath " + picturePath);

            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chip leaves the layout at once; matching list entries are found by
                    // comparing each URL with the tag, and each match is deleted from the bucket
                    // on a background thread and removed from both lists at the same index.
                    moLlTagItems.removeView(newView);
                    if (loActivityImgArray.size() > 0) {
                        for (int i = 0; i < loActivityImgArray.size(); i++) {
                            String path = (String) ivAdded.getTag();
                            Log.i(TAG, "path " + path);
                            if (loActivityImgArray.get(i).equals(path)) {

                                final String imageUrl = loActivityImgArray.get(i);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                                        Log.i(TAG, "filename : " + filename);
                                        s3Client.deleteObject("shoppingair", filename);
                                    }
                                }).start();

                                Log.i(TAG, "newView " + loActivityImgArray.get(i));
                                loActivityImgArray.remove(i);
                                loActivityTxtArray.remove(i);
                            }
                        }

                    }
                }
            });

            Picasso.with(getActivity()).load(picturePath).transform(new CircleTransform()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(ivAdded);
            ivMask.setVisibility(View.GONE);
            ivAdded.setTag(picturePath);
            loActivityImgArray.add(picturePath);
            loActivityTxtArray.add(lsImageKeyword);
            moLlTagItems.addView(newView);
        }
    }

    /**
     * Both permissions go in one request, so the results arrive with camera at index 0 and storage
     * at index 1, the order onRequestPermissionsResult reads.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    /**
     * Image picking is allowed only when both camera and storage write permission are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * When either permission is refused, the user is sent toward the settings screen; when both
     * are granted nothing more happens and the user taps the image again to pick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0) {
                    boolean CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean StoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, CameraPermission + "");
                    Log.i(TAG, StoragePermission + "");
                    if (!CameraPermission || !StoragePermission) {
                        showPermissionDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is the button that opens the settings
     * screen.
     */
    public void showPermissionDialog() {
        new android.support.v7.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.error_permission)).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToSetting();
                    }
                }).setCancelable(false).show();
    }

    // Opens the app details settings screen so the user can grant the permissions
    void goToSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getActivity().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    /**
     * Sends a DELETE to the DELETEACTIVITY endpoint and only logs the response; progress is hidden
     * before the isAdded check so the indicator never stays up.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {
            String lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.DELETEACTIVITY.toString());

            lsUrl = lsUrl + "/" + "46";

            return Common.DELETE(getActivity(), lsUrl);
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                Log.i(TAG, "onPostExecute foResult : " + foResult);
            }
        }
    }

    /**
     * Second request, sending the image URLs for the activity created first. It keeps the first
     * response so that response's message is shown on success, and it hides the progress indicator
     * that createMyActivityTask left showing.
     */
    private class uploadCoverImageTask extends AsyncTask<String, Integer, String> {

        CreateTravelerProfile loCreateTravelerProfile;

        public uploadCoverImageTask(CreateTravelerProfile loCreateTravelerProfile) {
            this.loCreateTravelerProfile = loCreateTravelerProfile;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // uploadCoverImageMapParam reads the activity id from preferences, so this task must
            // run after createMyActivityTask has saved it.
            return Common.callWebservice(getActivity(), WebService.METHODS.UPLOADACTIVITYIMAGE.toString(), uploadCoverImageMapParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            // The status is checked before the reset block below clears it; swapping the order
            // would always show the error dialog.
            if (foResult != null && !TextUtils.isEmpty(foResult) && new SharedPreferenceManager(getActivity()).getResponseCode() == 200) {
                new android.app.AlertDialog.Builder(getActivity()).setMessage(loCreateTravelerProfile.getMessage()).setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                Log.i(TAG, "inCount inCount " + inCount);
                                // Popping to the id of entry 0 with POP_BACK_STACK_INCLUSIVE
                                // removes every back stack entry, closing this fragment and
                                // anything added before it.
                                if (inCount > 0) {
                                    ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager()
                                            .getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            }
                        }).show();
            } else {
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager mSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Gson loGson = new Gson();
                // Clears the stored status for 200, 404 and 400 so the next request starts from 0;
                // other codes are left as they are.
                if (mSharedPreferenceManager.getResponseCode() == 200) {
                    mSharedPreferenceManager.setResponseCode(0);

                } else if (mSharedPreferenceManager.getResponseCode() == 404) {
                    mSharedPreferenceManager.setResponseCode(0);

                } else if (mSharedPreferenceManager.getResponseCode() == 400) {
                    mSharedPreferenceManager.setResponseCode(0);

                }

            }
        }
    }

    /**
     * First request, creating the activity from the form fields. The JSON response is parsed into
     * CreateTravelerProfile and the HTTP status is read from preferences; the progress indicator
     * is hidden on every ending branch except the one that hands over to uploadCoverImageTask.
     */
    private class createMyActivityTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            return Common.callWebservice(getActivity(), WebService.METHODS.ADDACTIVITY.toString(), createMyActivityMapParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            // MainActivity owns the progress indicator, so it is hidden even when this fragment
            // has been detached.
            if (!isAdded()) {
                MainActivity.hideProgress();
                return;
            }
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager mSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Gson loGson = new Gson();
                CreateTravelerProfile loCreateTravelerProfile = loGson.fromJson(foResult, CreateTravelerProfile.class);

                if (mSharedPreferenceManager.getResponseCode() == 200) {
                    mSharedPreferenceManager.setResponseCode(0);

                    if (loCreateTravelerProfile.getData() != null) {
                        // The new id is saved where uploadCoverImageMapParam reads it.
                        mSharedPreferenceManager.setMyActivityID(loCreateTravelerProfile.getData().getId());
                        // The second request runs only when at least one story image or a cover
                        // URL exists; with no images the success dialog is shown straight away.
                        if (loActivityImgArray.size() > 0 || !TextUtils.isEmpty(msCoverImageURL)) {
                            new uploadCoverImageTask(loCreateTravelerProfile).execute();
                        } else {
                            MainActivity.hideProgress();
                            new android.app.AlertDialog.Builder(getActivity()).setMessage(loCreateTravelerProfile.getMessage()).setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                            Log.i(TAG, "inCount inCount " + inCount);
                                            if (inCount > 0) {
                                                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager()
                                                        .getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                            }
                                        }
                                    }).show();
                        }
                    } else {
                        MainActivity.hideProgress();
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                } else if (mSharedPreferenceManager.getResponseCode() == 404) {
                    MainActivity.hideProgress();
                    mSharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                } else if (mSharedPreferenceManager.getResponseCode() == 400) {
                    MainActivity.hideProgress();
                    mSharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                } else {
                    MainActivity.hideProgress();
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }

            } else {
                MainActivity.hideProgress();
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }


}
