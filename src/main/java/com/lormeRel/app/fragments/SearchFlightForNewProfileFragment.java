/*
 * Lets the user pick a home and a destination country from two spinners and then opens
 * SelectDateForProfileFragment for that route. Both spinners share one adapter over
 * Common.getCountryList, and each spinner's listener stores the chosen name and its code in
 * fields, clearing both for position 0. The button handler reads only those fields, checks that
 * both ends are set and differ, and passes the four values as arguments. The next screen replaces
 * the content frame and goes on the back stack, so back returns here.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.CountryDetails;
import com.lormeRel.app.util.Log;

public class SearchFlightForNewProfileFragment extends Fragment {

    View moView;

    private static final String TAG = "SearchFlightForNewProfileFragment";

    AppCompatSpinner spnrFromCities, spnrToCities;

    /**
     * These stay null until a spinner listener fires; the button check treats null and "" the same
     * through TextUtils.isEmpty.
     */
    String msFromCity, msFromCityCode, msToCity, msToCityCode;

    /**
     * Runs on every resume, including a return from the date screen via back, so the title is set
     * again each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_Create_Traveler_city));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        moView = inflater.inflate(R.layout.fragment_select_country, container, false);

        spnrFromCities = (AppCompatSpinner) moView.findViewById(R.id.spnrFromCities);
        spnrToCities = (AppCompatSpinner) moView.findViewById(R.id.spnrToCities);

        Log.i(TAG, new CountryDetails().getCountry().toString());

        // One adapter serves both spinners, so a position means the same country in either one and
        // can index Common.getCountryList directly.
        ArrayAdapter airportAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Common.getCountryList(getActivity()));
        spnrFromCities.setAdapter(airportAdapter);
        spnrToCities.setAdapter(airportAdapter);
        spnrFromCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position 0 is treated as no choice: both strings become "", and the button then
                // shows "Please select Country".
                if (spnrFromCities.getSelectedItemPosition() == 0) {
                    msFromCity = "";
                    msFromCityCode = "";
                } else {
                    // Name and code come from two lists at the same index, so the two lists must
                    // stay in the same order. For example, choosing position 3 stores entry 3 of
                    // each list.
                    msFromCity = Common.getCountryList(getActivity()).get(position);
                    msFromCityCode = Common.getCountryCodeList(getActivity()).get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spnrToCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                if (spnrToCities.getSelectedItemPosition() == 0) {
                    msToCity = "";
                    msToCityCode = "";
                } else {
                    msToCity = Common.getCountryList(getActivity()).get(position);
                    msToCityCode = Common.getCountryCodeList(getActivity()).get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        moView.findViewById(R.id.btnChooseDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first check fails both when a spinner was never touched (null) and when it
                // sits on position 0 ("").
                if (!TextUtils.isEmpty(msFromCity) && !TextUtils.isEmpty(msToCity)) {

                    // Compares the country names, not the codes.
                    if (msFromCity.equals(msToCity)) {
                        Common.errorDialog(getActivity(), "Home and Destination Country should be different");
                        return;
                    } else {

                        // The name and code for each end of the route go to the date screen under
                        // these four keys.
                        Fragment fragment = new SelectDateForProfileFragment();
                        Bundle args = new Bundle();
                        args.putString("fromCity", msFromCity);
                        args.putString("fromCityCode", msFromCityCode);
                        args.putString("toCity", msToCity);
                        args.putString("toCityCode", msToCityCode);
                        fragment.setArguments(args);
                        startFragment(fragment);
                    }
                } else {
                    Common.errorDialog(getActivity(), "Please select Country");
                }
            }
        });

        return moView;
    }

    /**
     * The cast means this fragment only works inside MainActivity; addToBackStack(null) lets back
     * pop the new screen and show this one again.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
}
