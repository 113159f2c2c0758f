/*
 * Hosts a two-segment switch between buyer and traveler views of luggage, starting with
 * AsBuyerFragment. initializeComponent loads that default child and wires the segment listener.
 * The listener maps position 0 to a new AsBuyerFragment and position 1 to a new
 * AsTravelerFragment. Each switch replaces the content of content_frames with a fresh instance and
 * adds no back stack entry, so back does not step through earlier segments.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.MyLuggageAsBuyerAdapter;
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.util.Log;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyLuggageFragment extends Fragment {
    View moView;
    MyLuggageAsBuyerAdapter moLuggageAdapter;
    String TAG = "MyLuggageFragment";
    SegmentedButton moAsBuyer, moAsTraveler;
    SegmentedButtonGroup segmentedButtonGroup;
    private ArrayList<ManageBuyerOrder.DataBeanX.DataBean> moMyLuggageArrayList;

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = ((MainActivity) getActivity());
        // The title is set on every resume, since the fragments here share the activity's toolbar.
        activity.setupToolbar(getString(R.string.title_activity_my_luggage));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_my_luggage, container, false);

        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View v) {
        moMyLuggageArrayList = new ArrayList<>();
        // Loaded before any click, so the child area is filled as soon as the screen opens.
        startFragment(new AsBuyerFragment());

        moAsBuyer = (SegmentedButton) v.findViewById(R.id.asBuyer);
        moAsTraveler = (SegmentedButton) v.findViewById(R.id.asTraveler);

        segmentedButtonGroup = (SegmentedButtonGroup) v.findViewById(R.id.sgmentButton);
        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                Log.i(TAG, "position  " + position);

                // Any position other than 0 or 1 leaves the current child in place.
                if (position == 0) {
                    startFragment(new AsBuyerFragment());
                }
                if (position == 1) {
                    startFragment(new AsTravelerFragment());
                }
            }
        });

    }

    /**
     * Uses the activity's fragment manager, so content_frames is resolved in the activity's view
     * hierarchy. commit() only schedules the change.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frames, fragment).commit();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs each time this screen's view is torn down, through a static MainActivity method.
        MainActivity.hideNoRecord();
    }
}
