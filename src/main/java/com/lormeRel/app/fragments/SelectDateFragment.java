/*
 * Lets the user pick a date range, then searches using the cities from the arguments and the
 * chosen dates, and opens SearchFlightResultDetailsFragment when results come back.
 * initializeComponent reads the arguments, sets the calendar to run from a year back to ten years
 * ahead, and wires the selection listener that keeps the start and end labels in step with the
 * selected days. The search button starts searchForFlightTask, whose background step builds its
 * request from those labels through searchFlightParam. The post step checks the stored response
 * code and the parsed result before moving on. Results, dates and cities travel to the next screen
 * in a Bundle.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SelectDateFragment extends Fragment
{

    private static final String TAG = SelectDateFragment.class.getSimpleName();
    /**
     * The labels carry the selection as display text; both the search request and the next
     * screen's arguments are read from them.
     */
    TextView moTxtStartDate, moTxtEndDate;
    CalendarPickerView moCalendar;
    View moView;
    /**
     * These stay empty unless the arguments supply them; the codes are what the search request
     * sends, and both names and codes are forwarded.
     */
    String msFromCityCode = "", msFromCity = "", msToCity = "", msToCityCode = "";

    @Override
    public void onResume()
    {
        super.onResume();
        // The toolbar is rebuilt on every resume so its title and back arrow come back after
        // returning from the back stack; the host activity must be MainActivity.
        Toolbar moToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_select_date));
        moToolbar.setNavigationIcon(R.drawable.back);
        moToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    @SuppressLint("ResourceAsColor")
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // moView is assigned before initializeComponent because the calendar lookup there uses
        // this field, not the parameter.
        moView = inflater.inflate(R.layout.fragment_select_date, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view)
    {
        Bundle extras = getArguments();
        if (extras != null)
        {
            msFromCity = extras.getString("fromCity", "");
            msFromCityCode = extras.getString("fromCityCode", "");
            msToCity = extras.getString("toCity", "");
            msToCityCode = extras.getString("toCityCode", "");
        }

        Calendar nextYear = Calendar.getInstance();
        // This is wider than the profile picker: the range runs from one year back to ten years
        // ahead, with today preselected by withSelectedDate below.
        nextYear.add(Calendar.YEAR, 10);

        Calendar lastyear = Calendar.getInstance();
        lastyear.add(Calendar.YEAR, -1);
        moTxtStartDate = (TextView) view.findViewById(R.id.txtStartDate);
        moTxtEndDate = (TextView) view.findViewById(R.id.txtEndDate);
        moCalendar = (CalendarPickerView) moView.findViewById(R.id.calendar_view);
        moCalendar.init(lastyear.getTime(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDate(new Date());
        // Both labels start at the current date, matching the preselected day, so a search works
        // even before any tap.
        moTxtStartDate.setText(Common.getCurrentDateString());
        moTxtEndDate.setText(Common.getCurrentDateString());

        ArrayList<Integer> dayCount = new ArrayList<>();
        dayCount.add(0);
        moCalendar.deactivateDates(dayCount);

        Log.i("list", moCalendar.getSelectedDates().toString());
        moCalendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(Date date)
            {
                Log.i("list ds ", moCalendar.getSelectedDates().toString());
                Log.i("datedatedate  ", "" + date);
                // In RANGE mode the selection lists every day of the range. One entry means only
                // the start is set, and the end label then shows the same day as the start.
                if (moCalendar.getSelectedDates().size() == 1)
                {
                    moTxtStartDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                    moTxtEndDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                    Log.i("SelectDateFragment", "datedatedate datedatedate datedatedate " + Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                }
                else
                {
                    // With, say, three selected days, index 0 fills the start label and index 2
                    // fills the end label; index 1 only logs.
                    for (int liCount = 0; liCount < moCalendar.getSelectedDates().size(); liCount++)
                    {
                        if (liCount == 0)
                        {
                            Log.i("liCount 1st ", "" + liCount);
                            moTxtStartDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(liCount).toString()));
                        }
                        Log.i("moCalendar.getSelectedDates().size()  ", "" + moCalendar.getSelectedDates().size());
                        Log.i("liCount  ", "" + liCount);
                        if (moCalendar.getSelectedDates().size() - 1 == liCount)
                        {
                            moTxtEndDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(liCount).toString()));
                        }
                    }
                }
            }

            @Override
            public void onDateUnselected(Date date)
            {
            }
        });

        Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
        btnSearch.setText(R.string.search);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String fromDate = moTxtStartDate.getText().toString();
                String toDate = moTxtEndDate.getText().toString();
                // Empty label text gets an error dialog. With both labels filled, the task runs
                // only when Common reports a connection; otherwise Common.networkError is shown.
                if (!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDate))
                {
                    if (Common.isInternetAvailable(getActivity()))
                        new searchForFlightTask().execute();
                    else
                        Common.networkError(getActivity());
                }
                else
                {
                    Common.errorDialog(getActivity(), "Please select Dates");
                }
            }
        });
    }

    public void startFragment(Fragment loCurrentFragment)
    {
        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        // The transaction is added to the back stack so the toolbar's back arrow, which pops it,
        // returns to this picker from the results.
        fragmentManager.beginTransaction().replace(R.id.content_frame, loCurrentFragment).addToBackStack(null).commit();
    }

    private List<NameValuePair> searchFlightParam()
    {
        // The city codes, not the names, are sent as FROM_CITY and TO_CITY. The label texts are
        // converted by Common.getDateTimeStringCreateTraveler for FROM_DATE and TO_DATE, and the
        // list grows past its initial capacity of two to hold all four.
        String startDate = msFromCityCode;
        String endDate = msToCityCode;
        String fromDate = moTxtStartDate.getText().toString();
        String toDate = moTxtEndDate.getText().toString();

        List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
        SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());
        Integer loUserID = loPreferenceManager.getUserId();

        loParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_CITY.toString(), startDate));
        loParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_CITY.toString(), endDate));
        loParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_DATE.toString(), Common.getDateTimeStringCreateTraveler(fromDate)));
        loParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_DATE.toString(), Common.getDateTimeStringCreateTraveler(toDate)));
        return loParams;
    }


    /**
     * Runs the search off the main thread: onPreExecute shows the progress indicator,
     * doInBackground returns the raw response text, and onPostExecute hides the indicator and
     * decides where to go.
     */
    private class searchForFlightTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            MainActivity.showProgress();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params)
        {
            String lsUrl;
            // The stored login flag picks which web method name the URL is built from; both
            // branches append "1" and send the same parameters from searchFlightParam.
            if (new SharedPreferenceManager(getActivity()).isLoggged())
            {
                lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.SEARCHFLIGHTWITHOUTLOGIN.toString());
                return Common.getResponse(getActivity(), lsUrl + "1", searchFlightParam());
            }
            else
            {
                lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.SEARCHFLIGHT.toString());
                return Common.getResponse(getActivity(), lsUrl + "1", searchFlightParam());
            }

        }

        @Override
        protected void onPostExecute(String foResult)
        {
            MainActivity.hideProgress();
            // The indicator is hidden first so it clears even if the user has left. Once the
            // fragment is detached, getActivity would return null and getString would throw, so
            // nothing else runs.
            if (!isAdded())
                return;
            SharedPreferenceManager loSharedPreferences = new SharedPreferenceManager(getActivity());
            // Success is judged by a response code kept in shared preferences, not by the returned
            // text; after a 200 it is reset to 1, so that stored value is not read as 200 again.
            if (loSharedPreferences.getResponseCode() == 200)
            {
                loSharedPreferences.setResponseCode(1);
                Gson loGson = new Gson();
                GetSearchTravelerProfile loSearchFlightModel = loGson.fromJson(foResult, GetSearchTravelerProfile.class);

                // There are three outcomes. A successful reply with at least one entry in
                // getData().getData() opens the result screen. A successful but empty reply shows
                // the server message, or a default text when that message is empty. A failed reply
                // shows the server message.
                if (loSearchFlightModel.isSuccess())
                {
                    if (loSearchFlightModel.getData().getData().size() > 0)
                    {
                        String startDate = moTxtStartDate.getText().toString();
                        String endDate = moTxtEndDate.getText().toString();
                        Log.i(TAG, "onPostExecute foResult : " + foResult);
                        Fragment loFragment = new SearchFlightResultDetailsFragment();
                        Bundle loBundle = new Bundle();
                        // The raw JSON is passed on unparsed under "Response", alongside the
                        // display-format dates and the city names and codes.
                        loBundle.putString("Response", foResult);
                        loBundle.putString("fromDate", startDate);
                        loBundle.putString("toDate", endDate);
                        loBundle.putString("fromCity", msFromCity);
                        loBundle.putString("fromCityCode", msFromCityCode);
                        loBundle.putString("toCity", msToCity);
                        loBundle.putString("toCityCode", msToCityCode);
                        loFragment.setArguments(loBundle);
                        startFragment(loFragment);
                    }
                    else
                    {
                        Common.errorDialog(getActivity(), TextUtils.isEmpty(loSearchFlightModel.getMessage()) ? "No result found for selected criteria." : loSearchFlightModel.getMessage());
                    }
                }
                else
                {
                    Common.errorDialog(getActivity(), loSearchFlightModel.getMessage());
                }
            }
            else
            {
                // Any stored code other than 200 gives the generic error string.
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

}
