/*
 * Lets the user pick a home and a destination country for a flight search and then opens
 * SelectDateFragment for that route. The two spinners share one adapter over
 * Common.getCountryList, and their listeners keep the chosen country name and code in fields.
 * Position 0 clears both fields. The date button checks that both ends are set and different, then
 * passes the names and codes as arguments. onResume also puts a back arrow on the activity toolbar
 * that pops the fragment back stack.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.util.Common;

import java.io.IOException;
import java.io.InputStream;

public class SearchFlightFragment extends Fragment {

    View moView;

    private static final String TAG = "SearchFlightFragment";

    AppCompatSpinner spnrFromCities, spnrToCities;

    /**
     * These are null until a spinner listener runs and "" after position 0 is chosen; the button
     * treats both as "not selected".
     */
    String msFromCity, msFromCityCode, msToCity, msToCityCode;


    @Override
    public void onResume() {
        super.onResume();
        // setupToolbar returns the toolbar it configured. The icon and listener are set on every
        // resume, so the arrow is in place again after coming back from the date screen.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_search_flight));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to whatever screen added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Sizes the buffer from is.available() and fills it with a single read call. It returns null
     * when an IOException is thrown.
     */
    public String inputStreamToString(InputStream is) {
        String lssResponse;
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer, 0, buffer.length);
            // new String(byte[]) decodes with the platform's default charset.
            lssResponse = new String(buffer);
        } catch (IOException e) {
            return null;
        }
        return lssResponse;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        moView = inflater.inflate(R.layout.activity_search_flight, container, false);

        spnrFromCities = (AppCompatSpinner) moView.findViewById(R.id.spnrFromCities);
        spnrToCities = (AppCompatSpinner) moView.findViewById(R.id.spnrToCities);

        // Both spinners use this one adapter, so a position maps to the same entry of the country
        // list in either spinner.
        ArrayAdapter airportAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Common.getCountryList(getActivity()));
        spnrFromCities.setAdapter(airportAdapter);
        spnrToCities.setAdapter(airportAdapter);
        spnrFromCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position 0 clears the name and code, which makes the date button show "Please
                // select Country".
                if (spnrFromCities.getSelectedItemPosition() == 0) {
                    msFromCity = "";
                    msFromCityCode = "";
                } else {
                    // The name and code are taken at the same index from two lists, so those lists
                    // must line up entry by entry. For example, position 5 gives name 5 and code
                    // 5.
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
                // TextUtils.isEmpty is true for both null and "", so this covers an untouched
                // spinner and a spinner left at position 0.
                if (!TextUtils.isEmpty(msFromCity) && !TextUtils.isEmpty(msToCity)) {

                    // Equal names mean the same country, because both spinners use the same list.
                    if (msFromCity.equals(msToCity)) {
                        Common.errorDialog(getActivity(), "Home and Destination Country should be different");
                        return;
                    } else {

                        // Carries both names and both codes to the date screen.
                        Fragment fragment = new SelectDateFragment();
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
     * The activity is cast to MainActivity and the new fragment replaces content_frame; adding it
     * to the back stack lets back return here.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
}
