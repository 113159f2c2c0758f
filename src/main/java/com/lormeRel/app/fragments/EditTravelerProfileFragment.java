package com.lormeRel.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.EditTravelerProfile;
import com.lormeRel.app.model.GetTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @ClassName : EditTravelerProfileFragment.java
 * @Description : First step of editing a traveller profile. It is the create screen, prefilled
 * from the profile that TRAVELERPROFILEDETAILS returns for the "TravelerItemID" argument. New
 * banner and stories are uploaded as on the create screen; Continue then leads to
 * EditTravelerProfileContFragment with the same arguments plus the profile, its id and the
 * country codes. The stories already on the profile stay as they are.
 */
public class EditTravelerProfileFragment extends CreateTravelerProfileFragment {

    private static final String TAG = "EditTravelerProfileFragment";
    int miTravelerItemID;
    GetTravelerProfile moGetTravelerProfile;
    EditTravelerProfile moEditTravelerProfile;

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.edit_traveler_fragment));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void initializeComponent(View view) {
        super.initializeComponent(view);
        if (getArguments() != null)
            miTravelerItemID = getArguments().getInt("TravelerItemID");
        // The profile exists: the story upload buttons send to it instead of creating another.
        miProfileID = miTravelerItemID;

        // Back from the next step the view is built again; the profile is loaded once.
        if (moGetTravelerProfile != null) {
            setProfileData();
        } else if (Common.isInternetAvailable(getActivity())) {
            new getTravelerProfileTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * @MethodName : setProfileData.
     * @Description : Fills the create form with the loaded profile: countries (with their codes,
     * read at the same index of Common.getCountryList and getCountryCodeList), dates in the
     * display format the date labels use, language, intro and the current banner.
     */
    private void setProfileData() {
        GetTravelerProfile.DataBean loData = moGetTravelerProfile.getData();

        msFromCity = loData.getHome().getCountry_name();
        msToCity = loData.getDestination().getCountry_name();
        int liFrom = Common.getCountryList(getActivity()).indexOf(msFromCity);
        int liTo = Common.getCountryList(getActivity()).indexOf(msToCity);
        if (liFrom >= 0) {
            msFromCountryCode = Common.getCountryCodeList(getActivity()).get(liFrom);
            spnrFromCities.setSelection(liFrom);
        }
        if (liTo >= 0) {
            msToCountryCode = Common.getCountryCodeList(getActivity()).get(liTo);
            spnrToCities.setSelection(liTo);
        }
        moEdtHomeCountry.setText(msFromCity);
        moEdtDestination.setText(msToCity);

        // The server sends yyyy-MM-dd; the next step expects the label format that
        // Common.getDateTimeString gives for a picked day.
        SimpleDateFormat loServerFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            msFromDate = Common.getDateTimeString(loServerFormat.parse(loData.getStart_date()).toString());
            msToDate = Common.getDateTimeString(loServerFormat.parse(loData.getEnd_date()).toString());
        } catch (Exception e) {
            Log.logException(TAG, e);
        }
        moEdtDate.setText(msFromDate);
        moEdtToDate.setText(msToDate);

        msLanguage = loData.getPreferred_language();
        moEdtLanguage.setText(msLanguage);
        moEdtIntro.setText(loData.getAbout_me());

        if (!TextUtils.isEmpty(loData.getCover_image())) {
            Picasso.with(getActivity()).load(loData.getCover_image())
                    .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(moImgBannerUpload);
        }
    }

    /**
     * @MethodName : startFragment.
     * @Description : The create screen's Continue ends here once its uploads are done. The edit
     * goes on to EditTravelerProfileContFragment with those arguments plus the country codes, the
     * profile id and the loaded profile, and keeps the current cover when no new banner was
     * picked.
     */
    @Override
    public void startFragment(Fragment loFragment) {
        if (moEditTravelerProfile == null)
            return;
        Bundle loBundle = loFragment.getArguments();
        if (TextUtils.isEmpty(loBundle.getString("bannerImage")))
            loBundle.putString("bannerImage", moGetTravelerProfile.getData().getCover_image());
        loBundle.putString("FromCountryCode", msFromCountryCode);
        loBundle.putString("ToCountryCode", msToCountryCode);
        loBundle.putInt("itemID", miTravelerItemID);
        loBundle.putSerializable("EditTravelerProfile", moEditTravelerProfile);

        Fragment loEditFragment = new EditTravelerProfileContFragment();
        loEditFragment.setArguments(loBundle);
        super.startFragment(loEditFragment);
    }

    /**
     * @ClassName : getTravelerProfileTask extends AsyncTask
     * @Description : Loads the profile; the same body is read as GetTravelerProfile for this form
     * and as EditTravelerProfile for the next step.
     */
    private class getTravelerProfileTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... arg0) {
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.TRAVELERPROFILEDETAILS.toString() + "/" + String.valueOf(miTravelerItemID)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            // Without the profile there is nothing to edit, so the error also leaves the screen.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            } else {
                SharedPreferenceManager loSession = new SharedPreferenceManager(getActivity());
                if (loSession.getResponseCode() == 200) {
                    loSession.setResponseCode(0);
                    Gson loGson = new Gson();
                    GetTravelerProfile loGetTravelerProfile = loGson.fromJson(foResult, GetTravelerProfile.class);
                    if (loGetTravelerProfile != null && loGetTravelerProfile.getData() != null) {
                        moGetTravelerProfile = loGetTravelerProfile;
                        moEditTravelerProfile = loGson.fromJson(foResult, EditTravelerProfile.class);
                        setProfileData();
                    } else {
                        Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                    }
                } else {
                    Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }
}
