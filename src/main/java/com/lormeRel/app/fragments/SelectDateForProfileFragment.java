/*
 * Lets the user pick a date range on a calendar and passes it to CreateTravelerProfileFragment,
 * along with the city names and codes received in the arguments. onCreateView inflates the layout
 * and calls initializeComponent. That method reads the arguments, limits the calendar to today
 * through two years ahead, and wires up the selection listener and the button. The selection
 * listener keeps two TextViews in step with the first and last selected days, and the button sends
 * on exactly that label text. startFragment swaps the next screen into the activity's content
 * frame and keeps this one on the back stack.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.savvi.rangedatepicker.CalendarPickerView;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SelectDateForProfileFragment extends Fragment
{
    private static final String TAG = SelectDateForProfileFragment.class.getSimpleName();
    /**
     * The two labels hold the chosen start and end dates as display text; the button reads them
     * back, so they are the only record of the selection that gets passed on.
     */
    TextView moTxtStartDate, moTxtEndDate;
    CalendarPickerView moCalendar;
    View moView;
    /**
     * These stay empty until initializeComponent copies them from the arguments. Missing keys also
     * leave them empty, and they are forwarded unchanged.
     */
    String msFromCityCode = "", msFromCity = "", msToCity = "", msToCityCode = "";

    @Override
    public void onResume()
    {
        super.onResume();
        // The toolbar is rebuilt on every resume, so coming back from the back stack restores this
        // screen's title and back arrow; the cast needs the host activity to be MainActivity.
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
        // moView must be set before initializeComponent runs, because the calendar lookup there
        // goes through this field rather than through the view parameter.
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
        // The calendar range runs from now (adding 0 days leaves today) to two years ahead.
        nextYear.add(Calendar.YEAR, 2);

        Calendar lastyear = Calendar.getInstance();
        lastyear.add(Calendar.DATE, 0);
        moTxtStartDate = (TextView) view.findViewById(R.id.txtStartDate);
        moTxtEndDate = (TextView) view.findViewById(R.id.txtEndDate);
        moCalendar = (CalendarPickerView) moView.findViewById(R.id.calendar_view);
        // RANGE mode with today preselected; the labels below are set to the current date so they
        // match that preselection before any tap.
        moCalendar.init(lastyear.getTime(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDate(new Date());
        moTxtStartDate.setText(Common.getCurrentDateString());
        moTxtEndDate.setText(Common.getCurrentDateString());

        ArrayList<Integer> dayCount = new ArrayList<>();
        dayCount.add(0);
        moCalendar.deactivateDates(dayCount);

        Log.i("list", moCalendar.getSelectedDates().toString());
        moCalendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(Date dateDate)
            {
                Log.i("list ds ", moCalendar.getSelectedDates().toString());
                Log.i("datedatedate  ", "" + dateDate);

                // getSelectedDates holds every day of the range in order, so a single entry means
                // only a start is chosen. The end label then shows the same day as the start.
                if (moCalendar.getSelectedDates().size() == 1)
                {
                    moTxtStartDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                    moTxtEndDate.setText(Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                    Log.i("SelectDateForProfileFragment", "datedatedate datedatedate datedatedate " + Common.getDateTimeString(moCalendar.getSelectedDates().get(0).toString()));
                    Log.i("SelectDateForProfileFragment", "datedatedate datedatedate " + moCalendar.getSelectedDates().get(0).toString());
                }
                else
                {
                    // For a five-day range the list has five entries: index 0 sets the start
                    // label, index 4 sets the end label, and the middle entries change nothing.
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
        btnSearch.setText(R.string.create_your_profile);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is checked here; the label texts, still in display format, and the city
                // fields go to the profile screen as they are.
                Fragment loFragment = new CreateTravelerProfileFragment();
                Bundle loBundle = new Bundle();
                loBundle.putString("fromDate", moTxtStartDate.getText().toString());
                loBundle.putString("toDate", moTxtEndDate.getText().toString());
                loBundle.putString("fromCity", msFromCity);
                loBundle.putString("fromCityCode", msFromCityCode);
                loBundle.putString("toCity", msToCity);
                loBundle.putString("toCityCode", msToCityCode);
                loFragment.setArguments(loBundle);
                startFragment(loFragment);

            }
        });
    }

    public void startFragment(Fragment loCurrentFragment)
    {
        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        // This replaces whatever fills content_frame and adds the transaction to the back stack,
        // so the toolbar's back arrow, which pops the stack, returns here.
        fragmentManager.beginTransaction().replace(R.id.content_frame, loCurrentFragment).addToBackStack(null).commit();
    }
}
