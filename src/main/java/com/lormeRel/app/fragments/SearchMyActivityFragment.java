/*
 * Shows a search form with a country spinner and a category spinner and, on the search button,
 * opens the result screen. Each spinner's selection listener copies the chosen entry into a field,
 * and picking the first row stores an empty string instead. The button handler checks those fields
 * and either shows an error dialog or passes the country code and category as arguments to
 * SearchMyActivityResultFragment. That screen is opened through a replace transaction added to the
 * back stack. The toolbar title and back arrow are set again on every resume.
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
import com.lormeRel.app.util.Log;

public class SearchMyActivityFragment extends Fragment {
    private static final String TAG = "SearchMyActivityFragment";
    private View moView;
    AppCompatSpinner spnrCountry;
    AppCompatSpinner spnrCategory;

    String msCountryName;
    String msCountryID;
    private String msCategory;

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");
        // The host activity must be a MainActivity, or the cast throws; the back arrow pops this
        // screen off the back stack.
        Toolbar loToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.things_search_activity));
        loToolbar.setNavigationIcon(R.drawable.back);
        loToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_search_activity, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * The search values are set only by the spinner listeners, so before any selection event they
     * are null, which TextUtils.isEmpty treats the same as an empty string.
     */
    public void initializeComponent(View moView) {
        spnrCountry = (AppCompatSpinner) moView.findViewById(R.id.spnrCountry);
        spnrCategory = (AppCompatSpinner) moView.findViewById(R.id.spnrCategory);

        // The country listener reads the name and the code at the same position from two lists in
        // Common, so both must line up with this adapter's rows.
        ArrayAdapter<String> loCountryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Common.getCountryList(getActivity()));
        ArrayAdapter<String> loCategoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.category));
        spnrCountry.setAdapter(loCountryAdapter);
        spnrCategory.setAdapter(loCategoryAdapter);

        spnrCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 counts as no choice: the name is cleared but msCountryID keeps any earlier
                // code, and it is never sent, because the button needs a non-empty name to search.
                if (spnrCountry.getSelectedItemPosition() == 0) {
                    msCountryName = "";
                } else {
                    // Example: picking position 3 takes entry 3 of both the name list and the code
                    // list, so the code sent matches the shown name.
                    msCountryName = Common.getCountryList(getActivity()).get(position);
                    msCountryID = Common.getCountryCodeList(getActivity()).get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnrCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 of the category array is treated as no choice and maps to an empty string.
                if (spnrCategory.getSelectedItemPosition() == 0) {
                    msCategory = "";
                } else {
                    String[] categoryList = getResources().getStringArray(R.array.category);
                    msCategory = categoryList[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        moView.findViewById(R.id.btnSearchActivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four branches cover every empty/non-empty pair: only a category asks for a
                // country, only a country asks for a category, both open the results, and neither
                // asks for options.
                if (TextUtils.isEmpty(msCountryName) && !TextUtils.isEmpty(msCategory)) {
                    Common.errorDialog(getActivity(), "Please select Country");
                } else if (TextUtils.isEmpty(msCategory) && !TextUtils.isEmpty(msCountryName)) {
                    Common.errorDialog(getActivity(), "Please select Category");
                } else if (!TextUtils.isEmpty(msCategory) && !TextUtils.isEmpty(msCountryName)) {
                    SearchMyActivityResultFragment loSearchMyActivityResultFragment = new SearchMyActivityResultFragment();
                    Bundle loBundle = new Bundle();
                    // The result screen reads these same keys, "CountryCode" and "category"; the
                    // code is sent, not the country name.
                    loBundle.putString("CountryCode", msCountryID);
                    loBundle.putString("category", msCategory);
                    loSearchMyActivityResultFragment.setArguments(loBundle);
                    startFragment(loSearchMyActivityResultFragment);
                } else if (TextUtils.isEmpty(msCategory) && TextUtils.isEmpty(msCountryName)) {
                    Common.errorDialog(getActivity(), "Please select Options");
                }
            }
        });
    }

    /**
     * The transaction replaces whatever is in content_frame and is kept on the back stack, so the
     * toolbar back arrow's popBackStack returns here.
     */
    public void startFragment(Fragment loFragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, loFragment).addToBackStack(null).commit();
    }
}
