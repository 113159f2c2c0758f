package com.lormeRel.app.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.lormeRel.app.R;
import com.lormeRel.app.model.CreateTravelerProfile;
import com.lormeRel.app.model.UploadStory;
import com.lormeRel.app.util.CircleTransform;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.CountryDetails;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.MultiSelectSpinner;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateTravelerProfileFragment extends Fragment {
    private static final String TAG = "CreateTravelerProfileFragment";
    View moView;
    ImageView moImgBannerUpload, moImgUploadTravelStory, moImgUploadTravelStoryVideo, moImgUploadShoppingStory, moImgUploadShoppingStoryVideo, moBtnContinue;
    EditText moEdtTitleCaptionTraveler, moEdtTitleCaptionShopping, moEdtUserName, moEdtHomeCountry, moEdtDestination, moEdtDate, moEdtToDate, moEdtLanguage, moEdtIntro;
    LinearLayout moLlShoppingsItems, moLlTagItems, moLlShoppingsItemsVideo, moLlTagItemsVideo;
    String msFromDate = "", msToDate = "", msFromCountryCode = "", msFromCity = "", msToCity = "", msToCountryCode = "";
    private boolean isClickedBanner, isClickedTraveler, isClickedShopping, isClickedShoppingVideo, isClickedTravelerVideo;
    private Bitmap bmp;
    private Uri cameraUri;
    ArrayList<String> loTravelerStoryImgArray, loShoppingStoryImgArray;
    private boolean imagechanged = false;
    private ProcessImageKitkat asyncprocesskitkat;
    private SimpleDateFormat inputDateFormat, dateFormatter;
    private boolean taskcancelled;
    AppCompatSpinner spnrFromCities, spnrToCities;
    private boolean isTravelerAddedButNotUpload = false, isShoppingAddedButNotUpload = false;
    private String picimagepath = "", bannerpicimagepath = "";
    String msLanguage = "English";
    SharedPreferenceManager loSharedPreferenceManager;
    /**
     * Request codes must be distinct and fit in the lower 16 bits for support-library fragments.
     * Codes 101 to 103 serve the banner picker, and 1011 to 1033 serve the story pickers.
     */
    private static final int REQUEST_GALLERY_KITKAT = 101;
    private static final int REQUEST_GALLERY = 102;
    private static final int REQUEST_CAMERA = 103;
    private static final int REQUEST_GALLERY_KITKAT_AV = 1011;
    private static final int REQUEST_GALLERY_AV = 1022;
    private static final int REQUEST_CAMERA_AV = 1033;
    private static final int REQUEST_PERMISSION_CODE = 111, REQUEST_APP_SETTINGS = 115;
    ArrayAdapter<String> adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Common.hideSoftKeyboard(getActivity());
        // picimagepath outlives the view through AppGlobal.lsImage; initializeComponent only logs
        // it.
        AppGlobal.lsImage = picimagepath;
        Log.i(TAG, "Temp - " + picimagepath);
    }

    @Override
    public void onResume() {
        super.onResume();

        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.create_traveler_fragment));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Log.i(TAG, "onResume called");
        // The toolbar is set even when the view is gone; only the key handling below needs the
        // view.
        if (getView() == null) {
            return;
        }

        // The view must be focusable and focused to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Both paths return false, so back is never consumed here and normal back handling
                // runs.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    Log.i(TAG, "Backpressed called");

                    return false;
                }

                return false;
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart called");
        // The request repeats on every onStart while either permission is missing.
        if (Common.isAboveAPI6()) {
            if (!checkPermission())
                requestPermission();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermission() {
        // The order of this array fixes the grantResults indices read in
        // onRequestPermissionsResult: 0 is camera and 1 is storage.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean loCameraPermission, loSDCardPermission;
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0) {
                    loCameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    loSDCardPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    Log.i(TAG, "" + loCameraPermission);
                    Log.i(TAG, "" + loSDCardPermission);
                    // The settings dialog appears when either permission is denied.
                    if (!loCameraPermission || !loSDCardPermission) {
                        showPermissionDialog();
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showPermissionDialog() {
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
        // Opens this app's system settings page. No branch in onActivityResult matches
        // REQUEST_APP_SETTINGS, so the return is ignored.
        Intent loIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
        loIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(loIntent, REQUEST_APP_SETTINGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_create_traveler_profile, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        Log.i(TAG, "onCreateView called");
        loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        Bundle loBundle = getArguments();
        if (loBundle != null) {
            msFromDate = loBundle.getString("fromDate", "");
            msToDate = loBundle.getString("toDate", "");
            msFromCity = loBundle.getString("fromCity", "");
            msFromCountryCode = loBundle.getString("fromCityCode", "");
            msToCity = loBundle.getString("toCity", "");
            msToCountryCode = loBundle.getString("toCityCode", "");
        }

        Log.i(TAG, "Temp oncreate - " + AppGlobal.lsImage);
        Log.i(TAG, msFromDate);
        Log.i(TAG, msToDate);
        Log.i(TAG, msFromCity);
        Log.i(TAG, msToCity);

        loTravelerStoryImgArray = new ArrayList<>();
        loShoppingStoryImgArray = new ArrayList<>();
        moEdtTitleCaptionTraveler = (EditText) view.findViewById(R.id.edtTitleCaptionTraveler);
        moEdtTitleCaptionShopping = (EditText) view.findViewById(R.id.edtTitleCaptionShopping);
        moEdtUserName = (EditText) view.findViewById(R.id.edtUserName);
        moEdtHomeCountry = (EditText) view.findViewById(R.id.edtHomeCountry);
        moEdtDestination = (EditText) view.findViewById(R.id.edtDestination);
        moEdtDate = (EditText) view.findViewById(R.id.edtDate);
        moEdtToDate = (EditText) view.findViewById(R.id.edtToDate);
        moEdtLanguage = (EditText) view.findViewById(R.id.edtLanguage);
        moEdtIntro = (EditText) view.findViewById(R.id.edtIntro);
        moImgBannerUpload = (ImageView) view.findViewById(R.id.imgBannerUpload);
        moImgUploadTravelStory = (ImageView) view.findViewById(R.id.imgUploadTravelStory);
        moImgUploadTravelStoryVideo = (ImageView) view.findViewById(R.id.imgUploadTravelStoryVideo);
        moImgUploadShoppingStory = (ImageView) view.findViewById(R.id.imgUploadShoppingStory);
        moImgUploadTravelStoryVideo = (ImageView) view.findViewById(R.id.imgUploadTravelStoryVideo);
        moImgUploadShoppingStoryVideo = (ImageView) view.findViewById(R.id.imgUploadShoppingStoryVideo);

        final ScrollView scrl = (ScrollView) view.findViewById(R.id.scrl);
        View btnTopScroll = view.findViewById(R.id.btnTopScroll);

        btnTopScroll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrl.fullScroll(ScrollView.FOCUS_UP);
                moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
            }
        });

        // y1 holds the previous MOVE position and y0 the current one. A finger moving up, say from
        // 400 to 380 (difference 20), shows the back-to-top button, and moving down hides it. y1
        // is not reset between gestures, and returning false leaves scrolling to the ScrollView.
        scrl.setOnTouchListener(new View.OnTouchListener() {
            float y0 = 0.0f, y1 = 0.0f;

            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        y0 = event.getY();

                        if (y1 - y0 > 0)
                        {
                            Log.i("Y", "+");
                            moView.findViewById(R.id.btnTopScroll).setVisibility(View.VISIBLE);
                        }
                        else if (y1 - y0 < 0)
                        {
                            Log.i("Y", "-");
                            moView.findViewById(R.id.btnTopScroll).setVisibility(View.GONE);
                        }
                        y1 = event.getY();
                }

                return false;
            }
        });

        ImageView imgTravelerStoryEdit = (ImageView) view.findViewById(R.id.imgTravelerStoryEdit);
        ImageView imgShoppingStoryEdit = (ImageView) view.findViewById(R.id.imgShoppingStoryEdit);
        ImageView imgAddTravelStory = (ImageView) view.findViewById(R.id.imgAddTravelStory);
        ImageView imgAddTravelStoryVideo = (ImageView) view.findViewById(R.id.imgAddTravelStoryVideo);
        ImageView imgAddShoppingStory = (ImageView) view.findViewById(R.id.imgAddShoppingStory);
        ImageView imgAddShoppingStoryVideo = (ImageView) view.findViewById(R.id.imgAddShoppingStoryVideo);
        moBtnContinue = (ImageView) view.findViewById(R.id.btnContinue);
        moLlTagItems = (LinearLayout) view.findViewById(R.id.llTagItems);
        moLlShoppingsItems = (LinearLayout) view.findViewById(R.id.llShoppingsItems);
        moLlTagItemsVideo = (LinearLayout) view.findViewById(R.id.llTagItemsVideo);
        moLlShoppingsItemsVideo = (LinearLayout) view.findViewById(R.id.llTagItemsShoppingVideo);
        spnrFromCities = (AppCompatSpinner) moView.findViewById(R.id.spnrFromCities);
        spnrToCities = (AppCompatSpinner) moView.findViewById(R.id.spnrToCities);

        moEdtUserName.setText(loSharedPreferenceManager.getUserName());
        moEdtDate.setText(msFromDate);
        moEdtToDate.setText(msToDate);
        moEdtLanguage.setText(msLanguage);

        moEdtHomeCountry.setText(msFromCity);
        moEdtDestination.setText(msToCity);

        disableEdittexts();

        moBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validation()) {
                    Fragment loFragment = new CreateTravelerProfileContFragment();
                    Bundle loBundle = new Bundle();
                    loBundle.putStringArrayList("travelerStoryArray", loTravelerStoryImgArray);
                    loBundle.putStringArrayList("shoppingStoryArray", loShoppingStoryImgArray);
                    // Still 0 if no upload has created a profile yet.
                    loBundle.putInt("ProfileID", miProfileID);
                    loBundle.putString("bannerImage", bannerpicimagepath);
                    loBundle.putString("TravelerCaption", moEdtTitleCaptionTraveler.getText().toString());
                    loBundle.putString("ShoppingCaption", moEdtTitleCaptionShopping.getText().toString());
                    loBundle.putString("username", moEdtUserName.getText().toString());
                    loBundle.putString("home", msFromCountryCode);
                    loBundle.putString("destination", msToCountryCode);
                    loBundle.putString("startDate", moEdtDate.getText().toString());
                    loBundle.putString("endDate", moEdtToDate.getText().toString());
                    loBundle.putString("intro", moEdtIntro.getText().toString());
                    loBundle.putString("language", moEdtLanguage.getText().toString());
                    byte[] byteArray = null;

                    // bmp holds the last image decoded by any pick path, banner or story. Without
                    // one, "bmp" is stored as null.
                    if (bmp != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

                        byteArray = stream.toByteArray();
                    }

                    loBundle.putByteArray("bmp", byteArray);

                    loFragment.setArguments(loBundle);
                    uploadStoriesToS3(loFragment);
                }
            }
        });

        view.findViewById(R.id.imgBannerUploadAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a tap exactly one isClicked* flag is true. onActivityResult,
                // ProcessImageKitkat and the delayed chip views all read these flags to decide
                // where a result goes. When a permission is missing only the request is made, and
                // the user has to tap again after granting.
                isClickedBanner = true;
                isClickedTraveler = false;
                isClickedTravelerVideo = false;
                isClickedShopping = false;
                isClickedShoppingVideo = false;
                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectImage();
                } else {
                    selectImage();
                }
            }
        });

        moImgUploadTravelStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A profile is created only once. While miProfileID is 0,
                // createTravelerProfileTask creates it and then chains uploadStoryTask; later taps
                // upload straight to the stored id.
                if (loTravelerStoryImgArray.size() > 0) {
                    if (Common.isInternetAvailable(getActivity())) {
                        if (miProfileID != 0)
                            new uploadStoryTask(true, miProfileID).execute();
                        else
                            new createTravelerProfileTask(true).execute();
                    } else {
                        Common.networkError(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), "You must add atleast one story", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Sends the same traveler list as the image button.
        moImgUploadTravelStoryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loTravelerStoryImgArray.size() > 0) {
                    if (Common.isInternetAvailable(getActivity())) {
                        if (miProfileID != 0)
                            new uploadStoryTask(true, miProfileID).execute();
                        else
                            new createTravelerProfileTask(true).execute();
                    } else {
                        Common.networkError(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), "You must add atleast one story", Toast.LENGTH_LONG).show();
                }
            }
        });

        moImgUploadShoppingStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loShoppingStoryImgArray.size() > 0) {
                    if (Common.isInternetAvailable(getActivity())) {
                        if (miProfileID != 0)
                            new uploadStoryTask(false, miProfileID).execute();
                        else
                            new createTravelerProfileTask(false).execute();
                    } else {
                        Common.networkError(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), "You must add atleast one story", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Sends the same shopping list as the shopping image button.
        moImgUploadShoppingStoryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loShoppingStoryImgArray.size() > 0) {
                    if (Common.isInternetAvailable(getActivity())) {
                        if (miProfileID != 0)
                            new uploadStoryTask(false, miProfileID).execute();
                        else
                            new createTravelerProfileTask(false).execute();
                    } else {
                        Common.networkError(getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), "You must add atleast one story", Toast.LENGTH_LONG).show();
                }
            }
        });

        imgAddTravelStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClickedTraveler = true;
                isClickedTravelerVideo = false;
                isClickedShopping = false;
                isClickedShoppingVideo = false;
                isClickedBanner = false;

                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectStoryImage();
                } else {
                    selectStoryImage();
                }
            }
        });

        imgAddTravelStoryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClickedTraveler = false;
                isClickedTravelerVideo = true;
                isClickedShopping = false;
                isClickedShoppingVideo = false;
                isClickedBanner = false;

                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectStoryVideo();
                } else {
                    selectStoryVideo();
                }
            }
        });

        imgAddShoppingStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClickedShopping = true;
                isClickedShoppingVideo = false;
                isClickedTraveler = false;
                isClickedTravelerVideo = false;
                isClickedBanner = false;

                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectStoryImage();
                } else {
                    selectStoryImage();
                }
            }
        });

        imgAddShoppingStoryVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClickedShopping = false;
                isClickedShoppingVideo = true;
                isClickedTraveler = false;
                isClickedTravelerVideo = false;
                isClickedBanner = false;

                if (Common.isAboveAPI6()) {
                    if (!checkPermission())
                        requestPermission();
                    else
                        selectStoryVideo();
                } else {
                    selectStoryVideo();
                }
            }
        });

        ArrayList<String> loLanguage = Common.getAllLanguages();

        for (int i = 0; i < loLanguage.size(); i++) {
            if (loLanguage.contains("English"))
                loLanguage.remove(i);
        }

        CountryDetails locountry = new CountryDetails();

        Log.i(TAG, locountry.getCountry().toString());

        // Both spinners share one adapter. Common.getCountryList and Common.getCountryCodeList are
        // read at the same index, so they must stay in the same order.
        ArrayAdapter loAdapterFromFromCity = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, Common.getCountryList(getActivity()));
        spnrFromCities.setAdapter(loAdapterFromFromCity);
        spnrToCities.setAdapter(loAdapterFromFromCity);

        if (spnrFromCities.getAdapter() != null) {
            for (int i = 0; i < spnrFromCities.getAdapter().getCount(); i++) {
                // The country whose name is the argument text is selected (a name such as
                // "China" is also part of others), and msFromCountryCode gets its code.
                if (spnrFromCities.getAdapter().getItem(i).toString().equals(msFromCity)) {
                    spnrFromCities.setSelection(i);
                    msFromCity = Common.getCountryList(getActivity()).get(i);
                    msFromCountryCode = Common.getCountryCodeList(getActivity()).get(i);
                }
            }
        }

        if (spnrToCities.getAdapter() != null) {
            for (int i = 0; i < spnrToCities.getAdapter().getCount(); i++) {
                if (spnrToCities.getAdapter().getItem(i).toString().equals(msToCity)) {
                    spnrToCities.setSelection(i);
                    msToCity = Common.getCountryList(getActivity()).get(i);
                    msToCountryCode = Common.getCountryCodeList(getActivity()).get(i);
                }
            }
        }

        // Locale.US keeps month abbreviations in English whatever the device language. The pattern
        // gives day, three-letter month and four-digit year.
        dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Joins the selected names with a trailing space, so English and French become "English French
     * ". Index i must match the adapter positions.
     */
    private MultiSelectSpinner.MultiSpinnerListener onSelectedListener = new MultiSelectSpinner.MultiSpinnerListener() {
        @Override
        public void onItemsSelected(boolean[] selected) {
            StringBuilder foBuilder = new StringBuilder();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    foBuilder.append(adapter.getItem(i)).append(" ");
                }
            }
            msLanguage = foBuilder.toString();
            Toast.makeText(getActivity(), foBuilder.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * These fields only show values from the arguments and preferences; without focus the keyboard
     * never opens on them.
     */
    private void disableEdittexts() {
        moEdtHomeCountry.setFocusable(false);
        moEdtHomeCountry.setFocusableInTouchMode(false);
        moEdtDestination.setFocusable(false);
        moEdtDestination.setFocusableInTouchMode(false);
        moEdtDate.setFocusable(false);
        moEdtDate.setFocusableInTouchMode(false);
        moEdtToDate.setFocusable(false);
        moEdtToDate.setFocusableInTouchMode(false);
        moEdtUserName.setFocusable(false);
        moEdtUserName.setFocusableInTouchMode(false);
    }

    /**
     * flag true writes the start date field, false the end date field.
     */
    public void openPicker(final boolean flag) {
        final Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                Common.hideSoftKeyboard(getActivity());
                Calendar newDate = Calendar.getInstance();
                // Only year, month and day are set; the current time of day stays, but the
                // formatter drops it.
                newDate.set(selectedYear, selectedMonth, selectedDay);

                if (flag) {
                    moEdtDate.setText(dateFormatter.format(newDate.getTime()));
                } else {
                    moEdtToDate.setText(dateFormatter.format(newDate.getTime()));
                }
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));

        // Past days cannot be picked; the minimum sits one second before now.
        datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePicker.show();

        // setShowSoftInputOnFocus exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            moEdtDate.setShowSoftInputOnFocus(false);
            moEdtToDate.setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Every check runs even after a failure, so each bad field gets its error. Focus ends on the
     * last failing field in check order: end date, then start date, language, user name. Text
     * fields must be non-empty and at most 250 characters. Captions and intro are not checked.
     */
    public boolean validation() {
        boolean validFlag = true;
        moEdtUserName.setError(null);
        moEdtLanguage.setError(null);

        if (TextUtils.isEmpty(moEdtUserName.getText().toString())) {
            moEdtUserName.setError(getString(R.string.required_field));
            moEdtUserName.requestFocus();
            validFlag = false;
        } else {
            if (moEdtUserName.getText().toString().length() > 250) {
                moEdtUserName.setError(getString(R.string.required_maximum_field));
                moEdtUserName.requestFocus();
                validFlag = false;
            }
        }

        if (TextUtils.isEmpty(moEdtLanguage.getText().toString())) {
            moEdtLanguage.setError(getString(R.string.required_field));
            moEdtLanguage.requestFocus();
            validFlag = false;
        } else {
            if (moEdtLanguage.getText().toString().length() > 250) {
                moEdtLanguage.setError(getString(R.string.required_maximum_field));
                moEdtLanguage.requestFocus();
                validFlag = false;
            }
        }

        if (TextUtils.isEmpty(moEdtDate.getText().toString())) {
            moEdtDate.setError(getString(R.string.required_field));
            moEdtDate.requestFocus();
            validFlag = false;
        }

        if (TextUtils.isEmpty(moEdtToDate.getText().toString())) {
            moEdtToDate.setError(getString(R.string.required_field));
            moEdtToDate.requestFocus();
            validFlag = false;
        }

        // Both city checks show the same toast without naming the field.
        if (TextUtils.isEmpty(msFromCity)) {
            Toast.makeText(getActivity(), getString(R.string.required_field), Toast.LENGTH_LONG).show();
            validFlag = false;
        }

        if (TextUtils.isEmpty(msToCity)) {
            Toast.makeText(getActivity(), getString(R.string.required_field), Toast.LENGTH_LONG).show();
            validFlag = false;
        }
        return validFlag;
    }

    public void startFragment(Fragment loFragment) {
        FragmentTransaction loTransaction = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        // Adds to the back stack so back returns here. The replace destroys this view, which runs
        // onDestroyView.
        loTransaction.replace(R.id.content_frame, loFragment).addToBackStack("");
        loTransaction.commit();
    }

    private AmazonS3Client s3Client;
    /**
     * Uploads still running, plus one while they are being started, so the last one to end opens
     * the next step.
     */
    private int miPendingUploads;
    private boolean mbUploadFailed;
    private String msBannerUrl = "";
    private String[] msStoryUrls, msThumbUrls;

    /**
     * @MethodName : uploadStoriesToS3.
     * @Description : The next step sends URLs only (banner_images, stories[i], thumb[i],
     * caption[i]), so the banner and every traveller story picked here, with a thumbnail for a
     * video, are first uploaded to S3. Once all have ended the arguments get the banner URL, the
     * story URLs, their thumbnails ("" for an image) and one caption per story (the traveller
     * caption), and the next step opens. A failed upload shows an error and stays here.
     */
    private void uploadStoriesToS3(Fragment loFragment) {
        if (!Common.isInternetAvailable(getActivity())) {
            Common.networkError(getActivity());
            return;
        }
        s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY"));
        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));

        ArrayList<String> loPaths = loFragment.getArguments().getStringArrayList("travelerStoryArray");
        String lsTime = String.valueOf(System.currentTimeMillis());
        msStoryUrls = new String[loPaths.size()];
        msThumbUrls = new String[loPaths.size()];
        msBannerUrl = "";
        mbUploadFailed = false;
        miPendingUploads = 1;
        MainActivity.showProgress();

        if (!TextUtils.isEmpty(bannerpicimagepath))
            uploadToS3(new File(bannerpicimagepath), lsTime + "_banner", -1, false, loFragment);

        for (int i = 0; i < loPaths.size(); i++) {
            msThumbUrls[i] = "";
            uploadToS3(new File(loPaths.get(i)), lsTime + "_" + i, i, false, loFragment);

            // processimage decodes images only, so a null result means the story is a video.
            if (processimage(loPaths.get(i)) == null) {
                Bitmap loThumb = ThumbnailUtils.createVideoThumbnail(loPaths.get(i), MediaStore.Video.Thumbnails.MICRO_KIND);
                if (loThumb != null) {
                    File loThumbFile = new File(getActivity().getCacheDir(), lsTime + "_" + i + "_thumb.jpg");
                    try {
                        FileOutputStream loStream = new FileOutputStream(loThumbFile);
                        loThumb.compress(Bitmap.CompressFormat.JPEG, 90, loStream);
                        loStream.close();
                        uploadToS3(loThumbFile, lsTime + "_" + i + "_thumb", i, true, loFragment);
                    } catch (IOException e) {
                        Log.logException(TAG, e);
                    }
                }
            }
        }
        onUploadEnded(loFragment);
    }

    /**
     * @MethodName : uploadToS3.
     * @Description : Uploads one file as the key lsName plus the file's extension; liIndex -1 is
     * the banner, otherwise the story (or, with isThumb, its thumbnail) at that index. A file
     * that no longer exists is left out.
     */
    private void uploadToS3(File foFile, String lsName, final int liIndex, final boolean isThumb, final Fragment loFragment) {
        if (!foFile.exists()) {
            Log.i(TAG, "missing story file " + foFile);
            return;
        }
        int liDot = foFile.getName().lastIndexOf('.');
        final String lsKey = liDot > 0 ? lsName + foFile.getName().substring(liDot) : lsName;
        miPendingUploads++;

        TransferUtility loTransferUtility = TransferUtility.builder().context(getActivity()).s3Client(s3Client).build();
        ObjectMetadata loObjectMetadata = new ObjectMetadata();
        loObjectMetadata.setContentType("multipart/form-data");
        TransferObserver loObserver = loTransferUtility.upload("shoppingair", lsKey, foFile, loObjectMetadata, CannedAccessControlList.PublicRead);
        loObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int i, TransferState transferState) {
                if (TransferState.COMPLETED == transferState) {
                    String lsUrl = s3Client.getUrl("shoppingair", lsKey).toString();
                    Log.i(TAG, "uploaded : " + lsUrl);
                    if (liIndex < 0)
                        msBannerUrl = lsUrl;
                    else if (isThumb)
                        msThumbUrls[liIndex] = lsUrl;
                    else
                        msStoryUrls[liIndex] = lsUrl;
                    onUploadEnded(loFragment);
                } else if (TransferState.FAILED == transferState) {
                    mbUploadFailed = true;
                    onUploadEnded(loFragment);
                }
            }

            @Override
            public void onProgressChanged(int i, long l, long l1) {
            }

            @Override
            public void onError(int i, Exception e) {
                Log.logException(TAG, e);
            }
        });
    }

    /**
     * @MethodName : onUploadEnded.
     * @Description : Counts one upload as ended; after the last one hands the URLs on and opens
     * the next step.
     */
    private void onUploadEnded(Fragment loFragment) {
        if (--miPendingUploads > 0 || !isAdded())
            return;
        MainActivity.hideProgress();
        if (mbUploadFailed) {
            Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            return;
        }
        ArrayList<String> loStories = new ArrayList<>(), loThumbs = new ArrayList<>(), loCaptions = new ArrayList<>();
        for (int i = 0; i < msStoryUrls.length; i++) {
            if (msStoryUrls[i] != null) {
                loStories.add(msStoryUrls[i]);
                loThumbs.add(msThumbUrls[i]);
                loCaptions.add(moEdtTitleCaptionTraveler.getText().toString());
            }
        }
        Bundle loBundle = loFragment.getArguments();
        loBundle.putString("bannerImage", msBannerUrl);
        loBundle.putStringArrayList("travelerStoryArray", loStories);
        loBundle.putStringArrayList("travelerStoryThumbArray", loThumbs);
        loBundle.putStringArrayList("travelerStoryTxtArray", loCaptions);
        startFragment(loFragment);
    }

    private void selectImage() {

        final CharSequence[] options = { getString(R.string.label_popup_takephoto),
                getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Options are matched by label text, not position, so the three labels must
                // differ.
                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent loIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // An empty MediaStore row is inserted before the camera starts: on external
                    // storage when Common.hasStorage(true), otherwise on internal storage.
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    loIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(loIntent, REQUEST_CAMERA);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new
                                Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_GALLERY);
                    } else { // KitKat and above
                        Intent intent = new
                                Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");

                        startActivityForResult(intent, REQUEST_GALLERY_KITKAT);
                    }
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    imagechanged = false;
                    dialog.dismiss();
                }
            }

        });
        builder.show();

    }

    private void selectStoryImage() {
        final CharSequence[] options = {getString(R.string.label_popup_takephoto),
                getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals(getString(R.string.label_popup_takephoto))) {
                    Intent loIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    loIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(loIntent, REQUEST_CAMERA_AV);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new
                                Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        intent.setType("image/*");
                        // setAction turns this ACTION_PICK into ACTION_GET_CONTENT while keeping
                        // the images Uri.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, REQUEST_GALLERY_AV);
                    } else { // KitKat and above
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // A multiple selection arrives as ClipData and is handled item by item
                        // under REQUEST_GALLERY_KITKAT_AV.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(intent, REQUEST_GALLERY_KITKAT_AV);
                    }
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    imagechanged = false;
                    dialog.dismiss();
                }
            }

        });
        builder.show();

    }

    private void selectStoryVideo() {
        final CharSequence[] options = {getString(R.string.label_popup_take_video),
                getString(R.string.label_popup_choosegal), getString(R.string.label_popup_choosecan)};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.label_popup_title));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals(getString(R.string.label_popup_take_video))) {
                    Intent loIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    cameraUri = Common.hasStorage(true) ? getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues()) : getActivity().getContentResolver().insert(MediaStore.Video.Media.INTERNAL_CONTENT_URI, new ContentValues());
                    loIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    // Video capture shares REQUEST_CAMERA_AV with photo capture.
                    startActivityForResult(loIntent, REQUEST_CAMERA_AV);
                } else if (options[item].equals(getString(R.string.label_popup_choosegal))) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new
                                Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        intent.setType("video/*");
                        startActivityForResult(intent, REQUEST_GALLERY_AV);
                    } else { // KitKat and above
                        Intent intent = new
                                Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("video/*");

                        startActivityForResult(intent, REQUEST_GALLERY_KITKAT_AV);
                    }
                } else if (options[item].equals(getString(R.string.label_popup_choosecan))) {
                    imagechanged = false;
                    dialog.dismiss();
                }
            }

        });
        builder.show();

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent loData) {
        super.onActivityResult(requestCode, resultCode, loData);
        // Cleared on every result, as the cancel option also does.
        imagechanged = false;

        if (resultCode == Activity.RESULT_OK) {
            BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.avtar_red);
            String path = null;

            if (requestCode == REQUEST_CAMERA) {
                Cursor cursor;
                final String[] imageColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};

                // The row inserted for EXTRA_OUTPUT holds the photo's path.
                cursor = getActivity().getContentResolver().query(cameraUri, imageColumns, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();

                Bitmap bitmap1 = processimage(path);
                if (bitmap1 != null) {
                    picimagepath = path;
                    bmp = bitmap1;

                    if (isClickedBanner) {
                        bannerpicimagepath = path;
                        setUserImage(bitmap1);
                    }
                }
            }

            if (requestCode == REQUEST_GALLERY) {
                Uri urImage = loData.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(urImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
                cursor.close();

                Bitmap bitmap1 = processimage(path);
                if (bitmap1 != null) {
                    picimagepath = path;
                    bmp = bitmap1;

                    if (isClickedBanner) {
                        bannerpicimagepath = path;
                        setUserImage(bitmap1);
                    }
                }
            }

            if (requestCode == REQUEST_GALLERY_KITKAT) {
                if (loData != null) {
                    if (isClickedBanner) {
                        Uri uri = loData.getData();
                        // Banner picks on KitKat and above are resolved off the main thread and
                        // finish in ProcessImageKitkat.onPostExecute.
                        asyncprocesskitkat = new ProcessImageKitkat(getActivity().getApplicationContext());
                        asyncprocesskitkat.execute(uri);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (loData.getClipData() != null) {
                                int count = loData.getClipData().getItemCount();
                                int currentItem = 0;
                                while (currentItem < count) {
                                    Uri imageUri = loData.getClipData().getItemAt(currentItem).getUri();
                                    Log.i(TAG, "count countcount : " + count);
                                    Log.i(TAG, "imageUri imageUri : " + imageUri);

                                    currentItem = currentItem + 1;
                                }
                            }
                        } else {
                            if (loData.getData() != null) {
                                loData.getData().getPath();
                            }
                        }
                    }
                }
            }

            // REQUEST_CAMERA_AV is shared by photo capture in selectStoryImage and video capture
            // in selectStoryVideo. A returned Uri whose text contains "video" takes the video
            // branch; anything else reads the image row inserted for the capture.
            if (requestCode == REQUEST_CAMERA_AV) {
                if (loData != null && loData.getData() != null && loData.getData().toString().contains("video")) {
                    Log.i(TAG, "getted result : " + loData.getData());

                    Cursor cursor;
                    final String[] imageColumns = {MediaStore.Video.Media.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};

                    cursor = getActivity().getContentResolver().query(cameraUri, imageColumns, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                    Log.i(TAG, "getted result imagePath : " + path);

                    if (!TextUtils.isEmpty(path)) {
                        if (isClickedTraveler || isClickedTravelerVideo)
                        {
                            long duration = Common.getVideoDuration(getActivity(), new File(path));
                            // The integer division on the long happens before widening, so the
                            // fraction is dropped. 104857599 bytes gives 99 and passes, while
                            // 104857600 bytes gives 100 and is rejected.
                            double fileSize = (new File(path).length() / 1024) / 1024;
                            Log.i(TAG, "inMB : " + fileSize);

                            // A duration of 3 or less, or 90 or more, is rejected, so 4 to 89 are
                            // accepted in the unit Common.getVideoDuration returns; the messages
                            // call it seconds.
                            if (duration <= 3)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Minimum 3 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (duration >= 90)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Maximum 90 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (fileSize >= 100)
                                Toast.makeText(getActivity(), "Video size in MB = " + fileSize + " Maximum 100 MB allowed", Toast.LENGTH_LONG).show();
                            else {
                                loTravelerStoryImgArray.add(path);
                                addChipsView(path, true);
                                Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                            }
                        }

                        if (isClickedShopping || isClickedShoppingVideo)
                        {
                            long duration = Common.getVideoDuration(getActivity(), new File(path));
                            double fileSize = (new File(path).length() / 1024) / 1024;
                            Log.i(TAG, "inMB : " + fileSize);

                            if (duration <= 3)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Minimum 3 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (duration >= 90)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Maximum 90 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (fileSize >= 100)
                                Toast.makeText(getActivity(), "Video size in MB = " + fileSize + " Maximum 100 MB allowed", Toast.LENGTH_LONG).show();
                            else {
                                loShoppingStoryImgArray.add(path);
                                addShoppingView(path, true);
                                Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Cursor cursor;
                    final String[] imageColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};

                    cursor = getActivity().getContentResolver().query(cameraUri, imageColumns, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                    Log.i(TAG, "getted result real imagePath : " + path);

                    if (!TextUtils.isEmpty(path)) {
                        if (isClickedTraveler || isClickedTravelerVideo)
                        {
                            loTravelerStoryImgArray.add(path);
                            addChipsView(path, false);
                            Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                        }

                        if (isClickedShopping || isClickedShoppingVideo)
                        {
                            loShoppingStoryImgArray.add(path);
                            addShoppingView(path, false);
                            Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // This runs after either branch, but processimage returns null for a video path,
                // so the extra toast follows only a photo.
                Bitmap bitmap1 = processimage(path);
                if (bitmap1 != null)
                    Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
            }

            if (requestCode == REQUEST_GALLERY_AV) {
                // Pre-KitKat picks from both selectStoryImage and selectStoryVideo land here, and
                // the DATA column gives a file path for either.
                Uri urImage = loData.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(urImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
                cursor.close();

                if (!TextUtils.isEmpty(path)) {
                    if (isClickedTraveler || isClickedTravelerVideo)
                    {
                        loTravelerStoryImgArray.add(path);
                        addChipsView(path, false);
                        Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                    }

                    if (isClickedShopping || isClickedShoppingVideo)
                    {
                        loShoppingStoryImgArray.add(path);
                        addShoppingView(path, false);
                        Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
                    }
                }

                // processimage returns null for videos, so this toast follows only image picks.
                if (processimage(path) != null)
                    Toast.makeText(getActivity(), "Story image added", Toast.LENGTH_LONG).show();
            }

            if (requestCode == REQUEST_GALLERY_KITKAT_AV) {
                if (loData != null) {
                    if (loData.getClipData() != null) {
                        ClipData loClipData = loData.getClipData();

                        // Each picked item gets its own ProcessImageKitkat, and asyncprocesskitkat
                        // keeps only the last one. AsyncTask.execute runs tasks one after another
                        // from API 11, so items are added in pick order.
                        for (int i = 0; i < loClipData.getItemCount(); i++) {
                            Uri uri = loClipData.getItemAt(i).getUri();

                            asyncprocesskitkat = new ProcessImageKitkat(getActivity().getApplicationContext());
                            asyncprocesskitkat.execute(uri);
                        }
                    } else {
                        Uri uri = loData.getData();

                        asyncprocesskitkat = new ProcessImageKitkat(getActivity().getApplicationContext());
                        asyncprocesskitkat.execute(uri);
                    }
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row and throws IllegalArgumentException if the provider
     * has no such column. The cursor is closed either way.
     */
    @SuppressWarnings({"deprecation", "resource"})
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows loImage in the banner and hides the add button. Load failures go to the empty listener
     * and show the launcher icon.
     */
    void setUserImage(Bitmap loImage) {

        Picasso.Builder loPicassoBuilder = new Picasso.Builder(getActivity());
        loPicassoBuilder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
            }
        });

        moView.findViewById(R.id.imgBannerUploadAdd).setVisibility(View.GONE);
        loPicassoBuilder.build()
                .load(Common.getImageUri(getActivity(), loImage))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(moImgBannerUpload);
    }

    /**
     * Adds a thumbnail chip for a traveler story after 500 ms. The container comes from
     * isClickedTraveler and isClickedTravelerVideo as they stand when the delayed run fires, not
     * when this is called. istype true means a video, shown as a thumbnail with the mask; false
     * means an image.
     */
    private void addChipsView(final String picimagepath, final boolean istype) {
        // Handler() binds to the calling thread's looper; every caller here runs on the main
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(picimagepath)) {
                    // Inflated with a null parent, so layout params on the item's root element are
                    // not applied.
                    final View newView = LayoutInflater.from(getActivity()).inflate(R.layout.traveler_dynamic_image, null);
                    final ImageView ivAdded = (ImageView) newView.findViewById(R.id.imgAdded);
                    ImageView imgRemove = (ImageView) newView.findViewById(R.id.imgRemove);
                    ImageView imgMask = (ImageView) newView.findViewById(R.id.imgMask);

                    Log.i(TAG, "picimagepath " + picimagepath);

                    imgRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The container to remove from is chosen by the flags at tap time,
                            // which can differ from the flags when the chip was added.
                            if (isClickedTraveler)
                                moLlTagItems.removeView(newView);

                            if (isClickedTravelerVideo)
                                moLlTagItemsVideo.removeView(newView);

                            for (int i = 0; i < loTravelerStoryImgArray.size(); i++) {
                                Uri path = (Uri) ivAdded.getTag();
                                Log.i(TAG, "path " + path);
                                if (loTravelerStoryImgArray.get(i).equals(path.toString().replace("file://", "")))
                                {
                                    Log.i(TAG, "newView " + loTravelerStoryImgArray.get(i));
                                    loTravelerStoryImgArray.remove(i);
                                }
                            }
                        }
                    });
                    Uri urImage = Uri.fromFile(new File(picimagepath));
                    if (istype) {
                        Bitmap originalImage = ThumbnailUtils.createVideoThumbnail(picimagepath, MediaStore.Video.Thumbnails.MICRO_KIND);

                        Picasso.Builder loPicassoBuilder = new Picasso.Builder(getActivity());
                        loPicassoBuilder.listener(new Picasso.Listener() {
                            @Override
                            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                            }
                        });

                        loPicassoBuilder.build()
                                .load(Common.getImageUri(getActivity(), originalImage))
                                .transform(new CircleTransform())
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .into(ivAdded);
                        imgMask.setVisibility(View.VISIBLE);
                        // The remove handler reads this tag, so both branches must set it.
                        ivAdded.setTag(urImage);
                        ivAdded.setImageURI(urImage);
                    } else {
                        Log.i(TAG, "picimagepath URI" + urImage);
                        Picasso.with(getActivity()).load(urImage).transform(new CircleTransform()).error(R.drawable.avtar_red).into(ivAdded);
                        imgMask.setVisibility(View.GONE);
                        ivAdded.setTag(urImage);
                        ivAdded.setImageURI(urImage);
                    }

                    if (isClickedTraveler)
                        moLlTagItems.addView(newView);

                    if (isClickedTravelerVideo)
                        moLlTagItemsVideo.addView(newView);
                }
            }
        }, 500);
    }

    /**
     * Shopping counterpart of addChipsView. It uses the shopping flags, containers and list, with
     * the same 500 ms delay and tag rule.
     */
    private void addShoppingView(final String picimagepath, final boolean istype) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(picimagepath)) {
                    final View newView = LayoutInflater.from(getActivity()).inflate(R.layout.traveler_dynamic_image, null);
                    final ImageView ivAdded = (ImageView) newView.findViewById(R.id.imgAdded);
                    ImageView imgMask = (ImageView) newView.findViewById(R.id.imgMask);
                    ImageView imgRemove = (ImageView) newView.findViewById(R.id.imgRemove);

                    Log.i(TAG, "picimagepath " + picimagepath);

                    imgRemove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isClickedShopping)
                                moLlShoppingsItems.removeView(newView);

                            if (isClickedShoppingVideo)
                                moLlShoppingsItemsVideo.removeView(newView);

                            for (int i = 0; i < loShoppingStoryImgArray.size(); i++) {
                                Uri path = (Uri) ivAdded.getTag();
                                Log.i(TAG, "path " + path);
                                if (loShoppingStoryImgArray.get(i).equals(path.toString().replace("file://", "")))
                                {
                                    Log.i(TAG, "newView " + loShoppingStoryImgArray.get(i));
                                    loShoppingStoryImgArray.remove(i);
                                }
                            }
                        }
                    });

                    Log.i(TAG, "picimagepath " + picimagepath);
                    Uri urImage = Uri.fromFile(new File(picimagepath));
                    if (istype) {
                        Bitmap originalImage = ThumbnailUtils.createVideoThumbnail(picimagepath, MediaStore.Video.Thumbnails.MICRO_KIND);

                        Picasso.Builder loPicassoBuilder = new Picasso.Builder(getActivity());
                        loPicassoBuilder.listener(new Picasso.Listener() {
                            @Override
                            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                            }
                        });

                        loPicassoBuilder.build()
                                .load(Common.getImageUri(getActivity(), originalImage))
                                .transform(new CircleTransform())
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher)
                                .into(ivAdded);
                        imgMask.setVisibility(View.VISIBLE);
                        ivAdded.setTag(urImage);
                        ivAdded.setImageURI(urImage);
                    } else {
                        Picasso.with(getActivity()).load(urImage).transform(new CircleTransform()).error(R.drawable.avtar_red).into(ivAdded);
                        imgMask.setVisibility(View.GONE);
                        ivAdded.setTag(urImage);
                        ivAdded.setImageURI(urImage);
                    }

                    if (isClickedShopping)
                        moLlShoppingsItems.addView(newView);

                    if (isClickedShoppingVideo)
                        moLlShoppingsItemsVideo.addView(newView);
                }
            }
        }, 500);
    }

    /**
     * Reads the same descriptor twice, once for bounds and once for pixels. It is used for
     * document URIs that give no file path.
     */
    protected Bitmap getScaledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {

        BitmapFactory.Options loOptions = new BitmapFactory.Options();

        // The first pass reads only the dimensions, with no pixel memory, so the sample size is
        // known before the real decode. inJustDecodeBounds must be switched back off or the second
        // call returns no bitmap.
        loOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, loOptions);
        int inSampleSize = calculateInSampleSize(loOptions, reqWidth, reqHeight);
        loOptions.inJustDecodeBounds = false;
        loOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeFileDescriptor(fd, null, loOptions);
    }

    /**
     * Returns null on any failure, including a file that is not an image.
     */
    protected Bitmap getScaledBitmap(String imageFilePath, int reqWidth, final int reqHeight) {
        try {
            Bitmap bitmap = null;
            BitmapFactory.Options loOptions = new BitmapFactory.Options();

            loOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, loOptions);
            int inSampleSize = calculateInSampleSize(loOptions, reqWidth, reqHeight);
            loOptions.inJustDecodeBounds = false;
            loOptions.inSampleSize = inSampleSize;

            // inPurgeable is set only below Lollipop; later releases ignore the flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                loOptions.inPurgeable = true;
            }

            bitmap = BitmapFactory.decodeFile(imageFilePath, loOptions);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a power of two. The loop starts from half the image and keeps doubling while either
     * half-side still exceeds the request, so at least one decoded side stays above the requested
     * size. Example: 4000x3000 with 300x300 gives halves of 2000x1500. The value goes from 1 to 2,
     * 4 and 8 while 2000, 1000 and 500 are still above 300; at 8 both 250 and 187 fit, so 8 is
     * returned and the decode comes out near 500x375. An image already within 300x300 keeps 1.
     */
    protected int calculateInSampleSize(BitmapFactory.Options loOptions, int reqWidth, int reqHeight) {
        final int height = loOptions.outHeight;
        final int width = loOptions.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double the sample size until half the image fits within the requested size
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes toward a 300x300 target and applies the EXIF rotation. It returns null for a null
     * path or a file BitmapFactory cannot decode, and callers take that null to mean the file is
     * not an image.
     */
    private Bitmap processimage(String path) {
        Bitmap bitmap;
        int orientation;

        if (path != null) {
            bitmap = getScaledBitmap(path, 300, 300);

            if (bitmap != null) {
                try {
                    ExifInterface loExifInterface = new ExifInterface(path);
                    orientation = loExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationInDegrees = Common.exifToDegrees(orientation);
                    Matrix matrix = new Matrix();
                    // This tests the raw EXIF tag value, not the degrees. The default is
                    // ORIENTATION_NORMAL (1), so nearly every image, even one without the tag, is
                    // copied through createBitmap with whatever Common.exifToDegrees returns.
                    if (orientation != 0f) {
                        matrix.preRotate(rotationInDegrees);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (IOException io) {
                    io.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return bitmap;
            }
        }
        return null;
    }

    /**
     * 0 means no profile yet. It is set only by a successful createTravelerProfileTask and reused
     * by every later upload.
     */
    int miProfileID = 0;

    /**
     * The banner parameter uses picimagepath, which REQUEST_CAMERA and REQUEST_GALLERY set, not
     * bannerpicimagepath. Start and end dates come from the fragment arguments, not the date
     * fields. Fields this screen does not collect are sent as "" or "0".
     */
    private List<NameValuePair> createTravelerProfileMapParam() {
        List<NameValuePair> loTravelerProfileParam = new ArrayList<>();
        String lsIntro = moEdtIntro.getText().toString();

        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.BANNER_IMAGES.toString(), picimagepath));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.HOME.toString(), msFromCountryCode));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.DESTINATION.toString(), msToCountryCode));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.START_DATE.toString(), Common.getDateTimeStringCreateTraveler(msFromDate)));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.END_DATE.toString(), Common.getDateTimeStringCreateTraveler(msToDate)));
        // msLanguage stays "English" unless the multi-select listener runs; the language text
        // field is not read here.
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.PREFERRED_LANGUAGE.toString(), msLanguage));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.INTRO.toString(), TextUtils.isEmpty(lsIntro) ? "" : lsIntro));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.MUST_GO.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.MUST_BUY.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.COMMODITIESBUY.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.SHAREHERE.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.SHAREITEM.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.HASHITEM.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.ORIGINRECEIPT.toString(), String.valueOf(0)));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.HOWDELIVERPRODUCT.toString(), ""));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.MAGICBOX.toString(), String.valueOf(0)));
        loTravelerProfileParam.add(new BasicNameValuePair(Constants.RequestParam.CreateTravelerProfileParam.GETREFUND.toString(), String.valueOf(0)));

        return loTravelerProfileParam;
    }

    /**
     * STORY is ArrayList.toString, for example "[/a.jpg, /b.mp4]"; the files themselves go
     * separately to Common.Post_Story_Traveler_Profile. TYPE is "traveller" for traveler stories.
     */
    private Map<String, String> uploadStoryTravelerProfileMapParam(boolean isTraveler, int id) {
        Map<String, String> loTravelerProfileParam = new HashMap<>();

        loTravelerProfileParam.put(Constants.RequestParam.CreateTravelerProfileParam.PROFILE_ID.toString(), String.valueOf(id));
        if (isTraveler) {
            loTravelerProfileParam.put(Constants.RequestParam.CreateTravelerProfileParam.STORY.toString(), loTravelerStoryImgArray.toString());
            loTravelerProfileParam.put(Constants.RequestParam.CreateTravelerProfileParam.TYPE.toString(), "traveller");
        } else {
            loTravelerProfileParam.put(Constants.RequestParam.CreateTravelerProfileParam.STORY.toString(), loShoppingStoryImgArray.toString());
            loTravelerProfileParam.put(Constants.RequestParam.CreateTravelerProfileParam.TYPE.toString(), "shopping");
        }

        return loTravelerProfileParam;
    }

    private class createTravelerProfileTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        boolean loIsTravelerStory = false;

        public createTravelerProfileTask(boolean isTraveler) {
            loIsTravelerStory = isTraveler;
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread. The HTTP status is not returned here; it is read
            // afterwards from SharedPreferenceManager.getResponseCode.
            String foResult = Common.callWebservice(getActivity(), WebService.METHODS.CREATETRAVELERPROFILE.toString(), createTravelerProfileMapParam());

            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute foResult : " + foResult);
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(getActivity());

                Gson gson = new Gson();
                CreateTravelerProfile loCreateTravelerProfile = gson.fromJson(foResult, CreateTravelerProfile.class);

                // A 200 with isSuccess stores the id and chains the story upload, while 404 and
                // 400 show the server message. The status is reset to 0 in those cases but left
                // unchanged in the fallback branch.
                if (sharedPreferenceManager.getResponseCode() == 200) {
                    sharedPreferenceManager.setResponseCode(0);

                    if (loCreateTravelerProfile.isSuccess()) {
                        miProfileID = loCreateTravelerProfile.getData().getId();
                        new uploadStoryTask(loIsTravelerStory, loCreateTravelerProfile.getData().getId()).execute();
                    }
                    else
                        Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                } else if (sharedPreferenceManager.getResponseCode() == 404) {
                    sharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                } else if (sharedPreferenceManager.getResponseCode() == 400) {
                    sharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loCreateTravelerProfile.getMessage());
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
            else
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
        }
    }

    private class uploadStoryTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        boolean loIsTravelerStory = false;
        int inProfileid;

        public uploadStoryTask(boolean isTraveler, int profileid) {
            loIsTravelerStory = isTraveler;
            inProfileid = profileid;
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            String foResult;

            if (loIsTravelerStory)
                foResult = Common.Post_Story_Traveler_Profile(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.UPLOADPROFILESTORIES.toString()), uploadStoryTravelerProfileMapParam(loIsTravelerStory, inProfileid), loTravelerStoryImgArray);
            else
                foResult = Common.Post_Story_Traveler_Profile(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.UPLOADPROFILESTORIES.toString()), uploadStoryTravelerProfileMapParam(loIsTravelerStory, inProfileid), loShoppingStoryImgArray);

            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute foResult : " + foResult);
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(getActivity());

                Gson gson = new Gson();
                UploadStory loUploadStory = gson.fromJson(foResult, UploadStory.class);

                // Same scheme as profile creation, except only 200 and 404 are told apart; 400
                // falls through to the generic message.
                if (sharedPreferenceManager.getResponseCode() == 200) {
                    sharedPreferenceManager.setResponseCode(0);
                    if (loUploadStory.isSuccess()) {
                        // Set only after the server confirms the upload.
                        if (loIsTravelerStory)
                            isTravelerAddedButNotUpload = true;
                        else
                            isShoppingAddedButNotUpload = true;

                        new android.app.AlertDialog.Builder(getActivity())
                                .setMessage(loUploadStory.getMessage())
                                .setPositiveButton("Ok", null)
                                .show();
                    }
                    else
                        Common.errorDialog(getActivity(), loUploadStory.getMessage());
                } else if (sharedPreferenceManager.getResponseCode() == 404) {
                    sharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(getActivity(), loUploadStory.getMessage());
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
            else
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
        }
    }

    // Resolves a picked uri into a bitmap and a file path in the background
    public class ProcessImageKitkat extends AsyncTask<Uri, Void, ArrayList<Object>> {

        /**
         * Callers pass the application context, which is used only for content queries in
         * doInBackground.
         */
        Context mycontext;

        protected ProcessImageKitkat(Context con) {
            mycontext = con;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // taskcancelled is one field shared by every ProcessImageKitkat, and nothing in this
            // class sets it back to false. After one cancellation every later task returns an
            // empty list and skips its result handling.
            taskcancelled = true;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute " + result.toString());
            Log.i(TAG, "onPostExecute " + result.size());
            if (!taskcancelled) {
                asyncprocesskitkat = null;
                Bitmap bm = (Bitmap) result.get(0);
                String path = (String) result.get(1);
                // bmp takes this bitmap, or null for a video, and Continue later compresses
                // whatever bmp holds.
                bmp = bm;

                if (!TextUtils.isEmpty(path))
                {
                    if (isClickedTraveler || isClickedTravelerVideo)
                    {
                        // no bitmap means the picked file is a video
                        if (bm == null)
                        {
                            // Same limits and size rounding as the camera video path.
                            long duration = Common.getVideoDuration(getActivity(), new File(path));
                            double fileSize = (new File(path).length() / 1024) / 1024;
                            Log.i(TAG, "inMB : " + fileSize);

                            if (duration <= 3)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Minimum 3 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (duration >= 90)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Maximum 90 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (fileSize >= 100)
                                Toast.makeText(getActivity(), "Video size in MB = " + fileSize + " Maximum 100 MB allowed", Toast.LENGTH_LONG).show();
                            else {
                                loTravelerStoryImgArray.add(path);
                                addChipsView(path, true);

                                Toast.makeText(getActivity(), "Story added", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            loTravelerStoryImgArray.add(path);
                            addChipsView(path, false);
                            Toast.makeText(getActivity(), "Story added", Toast.LENGTH_LONG).show();
                        }
                    }

                    if (isClickedShopping || isClickedShoppingVideo)
                    {
                        if (bm == null) {
                            Log.i(TAG, " video size " + Common.getVideoDuration(getActivity(), new File(path)));
                            long duration = Common.getVideoDuration(getActivity(), new File(path));
                            double fileSize = (new File(path).length() / 1024) / 1024;
                            Log.i(TAG, "inMB : " + fileSize);

                            if (duration <= 3)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Minimum 3 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (duration >= 90)
                                Toast.makeText(getActivity(), "Video duration = " + duration + " Maximum 90 seconds allowed", Toast.LENGTH_LONG).show();
                            else if (fileSize >= 100)
                                Toast.makeText(getActivity(), "Video size in MB = " + fileSize + " Maximum 100 MB allowed", Toast.LENGTH_LONG).show();
                            else {
                                loShoppingStoryImgArray.add(path);
                                addShoppingView(path, true);
                                Toast.makeText(getActivity(), "Story added", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            loShoppingStoryImgArray.add(path);
                            addShoppingView(path, false);
                            Toast.makeText(getActivity(), "Story added", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // The banner only takes decodable images; a video picked for the banner changes
                // nothing.
                if (bm != null) {

                    if (isClickedBanner) {
                        bannerpicimagepath = path;
                        setUserImage(bm);
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected ArrayList<Object> doInBackground(Uri... params) {
            // Result shape: element 0 is the bitmap or null, and element 1 is the resolved file
            // path or the marker "hasimage" when only a descriptor could be read. The list stays
            // empty if the task was cancelled or anything threw, for example a downloads id that
            // Long.valueOf cannot parse.
            ArrayList<Object> imageObject = new ArrayList<Object>();
            try {
                if (taskcancelled == false) {
                    Uri mainuri = params[0];
                    String path = "";
                    boolean isDocument = DocumentsContract.isDocumentUri(mycontext, mainuri);
                    String docId = isDocument ? DocumentsContract.getDocumentId(mainuri) : "";
                    // Document ids have the form "type:rest". "primary:DCIM/a.jpg" gives type
                    // "primary" and split[1] "DCIM/a.jpg", and "image:42" gives type "image" and
                    // row id "42". A non-document URI uses an empty id.
                    String[] split = docId.split(":");
                    String type = split[0];

                    Bitmap mybitmap = null;
                    Uri contentUri = null;


                    if (isDocument) {
                        // DocumentProvider

                        if (Common.isExternalStorageDocument(mainuri)) {

                            if ("primary".equalsIgnoreCase(type)) {
                                // Only the primary volume is mapped. Any other volume leaves path
                                // empty and ends in the "hasimage" branch with no bitmap.
                                path = Environment.getExternalStorageDirectory() + "/" + split[1];
                            }
                        } else if (Common.isDownloadsDocument(mainuri)) {

                            contentUri =
                                    ContentUris.withAppendedId(
                                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                            path = Common.getDataColumn(mycontext, contentUri, null, null);
                        } else if (Common.isMediaDocument(mainuri)) {

                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }

                            // split[1] is the row id inside the media table chosen by type. A type
                            // other than image, video or audio leaves contentUri null.
                            String selection = "_id=?";
                            String[] selectionArgs = new String[]{
                                    split[1]
                            };

                            path = Common.getDataColumn(mycontext, contentUri, selection, selectionArgs);
                        } else {
                            ParcelFileDescriptor parcelFileDescriptor;
                            try {
                                parcelFileDescriptor = mycontext.getContentResolver().openFileDescriptor(mainuri, "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                                // Providers outside the three recognised kinds give no file path,
                                // so the picture is decoded straight from the descriptor with a
                                // 500x500 target. For a video this decode yields null.
                                mybitmap = getScaledBitmap(fileDescriptor, 500, 500);

                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                // unreadable descriptor: no bitmap
                            }
                        }
                    } else if ("content".equalsIgnoreCase(mainuri.getScheme())) {
                        path = Common.getDataColumn(mycontext, mainuri, null, null);
                    } else if ("file".equalsIgnoreCase(mainuri.getScheme())) {
                        path = mainuri.getPath();
                    }
                    // A resolved path is decoded again through processimage at 300x300, which
                    // yields null for videos. onPostExecute relies on that null to treat the pick
                    // as a video.
                    if (path.length() > 0) {
                        Bitmap btmp = processimage(path);
                        imageObject.add(btmp);
                        imageObject.add(path);
                    } else {
                        imageObject.add(mybitmap);
                        // onPostExecute checks only whether the path is empty, so this marker goes
                        // through the same branches as a real path.
                        imageObject.add("hasimage");
                    }
                    this.isCancelled();
                }
            } catch (Exception e) {
            }


            return imageObject;
        }

    }
}
