/*
 * Stand-in for the range date picker's CalendarPickerView (com.savvi.rangedatepicker), written from the
 * app's call sites: a month calendar (one month shown at a time, with previous/next arrows) where the user
 * picks one date, or in RANGE mode a start and an end date, between the bounds given to init (min
 * inclusive, max exclusive, days at midnight). In RANGE mode a tap on or after a lone start date ends the
 * range; any other tap starts a new one. getSelectedDates() returns each day of the selection, in order.
 * Days of the weeks given to deactivateDates (Calendar.DAY_OF_WEEK numbers) can't be picked.
 * Each day cell carries its Date (midnight) as its tag.
 */
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CalendarPickerView extends LinearLayout {

    public enum SelectionMode { SINGLE, RANGE }

    /** Told of each date the user picks, and of the dates a new pick drops. */
    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
        void onDateUnselected(Date date);
    }

    /** Returned by init: sets the mode and the first selection. */
    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            moMode = mode;
            return this;
        }

        /** Selects the given day; it must lie between the bounds. The calendar shows its month. */
        public FluentInitializer withSelectedDate(Date date) {
            Date loDay = midnight(date);
            if (!isInBounds(loDay)) {
                throw new IllegalArgumentException("Selected date must be between " + moMinDate + " and " + moMaxDate + ": " + date);
            }
            moStart = loDay;
            moEnd = null;
            moMonth.setTime(loDay);
            moMonth.set(Calendar.DAY_OF_MONTH, 1);
            showMonth();
            return this;
        }
    }

    private static final int SELECTED_BACKGROUND = 0xFF1565C0;
    private static final int IN_RANGE_BACKGROUND = 0xFFBBDEFB;
    private static final int DAY_TEXT = 0xFF212121;
    private static final int INACTIVE_TEXT = 0xFFBDBDBD;

    private Date moMinDate;
    private Date moMaxDate;
    private SelectionMode moMode = SelectionMode.SINGLE;
    private Date moStart;
    private Date moEnd;
    private final Set<Integer> moDeactivatedDays = new HashSet<Integer>();
    private OnDateSelectedListener moListener;
    private final Calendar moMonth = Calendar.getInstance();

    private final Button moPrevious;
    private final Button moNext;
    private final TextView moTitle;
    private final LinearLayout moWeeks;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout loHeader = new LinearLayout(context);
        loHeader.setGravity(Gravity.CENTER_VERTICAL);
        moPrevious = new Button(context);
        moPrevious.setText("<");
        moNext = new Button(context);
        moNext.setText(">");
        moTitle = new TextView(context);
        moTitle.setGravity(Gravity.CENTER);
        moTitle.setTextColor(DAY_TEXT);
        moTitle.setTypeface(Typeface.DEFAULT_BOLD);
        loHeader.addView(moPrevious, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loHeader.addView(moTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        loHeader.addView(moNext, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(loHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        moPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moMonth.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        moNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moMonth.add(Calendar.MONTH, 1);
                showMonth();
            }
        });

        moWeeks = new LinearLayout(context);
        moWeeks.setOrientation(VERTICAL);
        addView(moWeeks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the months from minDate up to maxDate (exclusive); the selection is cleared, the mode is SINGLE. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + ", " + maxDate);
        }
        moMinDate = midnight(minDate);
        moMaxDate = midnight(maxDate);
        moMode = SelectionMode.SINGLE;
        moStart = null;
        moEnd = null;
        moMonth.setTime(moMinDate);
        moMonth.set(Calendar.DAY_OF_MONTH, 1);
        showMonth();
        return new FluentInitializer();
    }

    /** Days of these weeks (Calendar.DAY_OF_WEEK numbers, 1 = Sunday) can't be picked. */
    public void deactivateDates(ArrayList<Integer> daysOfWeek) {
        moDeactivatedDays.clear();
        moDeactivatedDays.addAll(daysOfWeek);
        showMonth();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        moListener = listener;
    }

    /** Each selected day at midnight, in order: for a range every day from its start to its end. */
    public List<Date> getSelectedDates() {
        List<Date> loDates = new ArrayList<Date>();
        if (moStart == null) {
            return loDates;
        }
        if (moEnd == null) {
            loDates.add(moStart);
            return loDates;
        }
        Calendar loDay = Calendar.getInstance();
        loDay.setTime(moStart);
        while (!loDay.getTime().after(moEnd)) {
            if (!moDeactivatedDays.contains(loDay.get(Calendar.DAY_OF_WEEK))) {
                loDates.add(loDay.getTime());
            }
            loDay.add(Calendar.DATE, 1);
        }
        return loDates;
    }

    private void onDayTapped(Date day) {
        if (!isSelectable(day)) {
            return;
        }
        if (moMode == SelectionMode.RANGE && moStart != null && moEnd == null && !day.before(moStart)) {
            moEnd = day;
        } else {
            Date loOldStart = moStart;
            Date loOldEnd = moEnd;
            moStart = day;
            moEnd = null;
            if (moListener != null) {
                if (loOldStart != null) {
                    moListener.onDateUnselected(loOldStart);
                }
                if (loOldEnd != null && !loOldEnd.equals(loOldStart)) {
                    moListener.onDateUnselected(loOldEnd);
                }
            }
        }
        showMonth();
        if (moListener != null) {
            moListener.onDateSelected(day);
        }
    }

    /** Draws the month in moMonth: a row of weekday names, then one row per week. */
    private void showMonth() {
        moWeeks.removeAllViews();
        if (moMinDate == null) {
            return;
        }
        Context loContext = getContext();
        moTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(moMonth.getTime()));
        Calendar loFirstShown = Calendar.getInstance();
        loFirstShown.setTime(moMinDate);
        loFirstShown.set(Calendar.DAY_OF_MONTH, 1);
        Calendar loLastShown = Calendar.getInstance();
        loLastShown.setTime(new Date(moMaxDate.getTime() - 1));
        loLastShown.set(Calendar.DAY_OF_MONTH, 1);
        moPrevious.setEnabled(moMonth.after(loFirstShown));
        moNext.setEnabled(moMonth.before(midnight(loLastShown.getTime())));

        int liFirstDayOfWeek = moMonth.getFirstDayOfWeek();
        String[] laDayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout loRow = new LinearLayout(loContext);
        for (int i = 0; i < 7; i++) {
            loRow.addView(cell(laDayNames[(liFirstDayOfWeek - 1 + i) % 7 + 1], INACTIVE_TEXT, Color.TRANSPARENT),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        moWeeks.addView(loRow);

        Calendar loDay = (Calendar) moMonth.clone();
        int liBlank = (loDay.get(Calendar.DAY_OF_WEEK) - liFirstDayOfWeek + 7) % 7;
        loDay.add(Calendar.DATE, -liBlank);
        int liMonth = moMonth.get(Calendar.MONTH);
        List<Date> loSelected = getSelectedDates();
        for (int liWeek = 0; liWeek < 6; liWeek++) {
            loRow = new LinearLayout(loContext);
            for (int i = 0; i < 7; i++) {
                TextView loCell;
                if (loDay.get(Calendar.MONTH) != liMonth) {
                    loCell = cell("", DAY_TEXT, Color.TRANSPARENT);
                } else {
                    final Date loDate = loDay.getTime();
                    boolean lbEnd = loDate.equals(moStart) || loDate.equals(moEnd);
                    int liBackground = lbEnd ? SELECTED_BACKGROUND
                            : loSelected.contains(loDate) ? IN_RANGE_BACKGROUND : Color.TRANSPARENT;
                    int liText = lbEnd ? Color.WHITE : isSelectable(loDate) ? DAY_TEXT : INACTIVE_TEXT;
                    loCell = cell(String.valueOf(loDay.get(Calendar.DAY_OF_MONTH)), liText, liBackground);
                    loCell.setTag(loDate);
                    loCell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDayTapped(loDate);
                        }
                    });
                }
                loRow.addView(loCell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                loDay.add(Calendar.DATE, 1);
            }
            moWeeks.addView(loRow);
        }
    }

    private TextView cell(String text, int textColor, int background) {
        TextView loCell = new TextView(getContext());
        loCell.setText(text);
        loCell.setTextColor(textColor);
        loCell.setBackgroundColor(background);
        loCell.setGravity(Gravity.CENTER);
        loCell.setPadding(0, 12, 0, 12);
        return loCell;
    }

    private boolean isInBounds(Date day) {
        return moMinDate != null && !day.before(moMinDate) && day.before(moMaxDate);
    }

    private boolean isSelectable(Date day) {
        Calendar loDay = Calendar.getInstance();
        loDay.setTime(day);
        return isInBounds(day) && !moDeactivatedDays.contains(loDay.get(Calendar.DAY_OF_WEEK));
    }

    private static Date midnight(Date date) {
        Calendar loDay = Calendar.getInstance();
        loDay.setTime(date);
        loDay.set(Calendar.HOUR_OF_DAY, 0);
        loDay.set(Calendar.MINUTE, 0);
        loDay.set(Calendar.SECOND, 0);
        loDay.set(Calendar.MILLISECOND, 0);
        return loDay.getTime();
    }
}
