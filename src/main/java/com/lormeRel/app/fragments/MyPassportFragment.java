/*
 * Hosts a two-segment switch between buyer and traveler passport screens, opening on
 * BuyerPassportFragment. The segment listener swaps in a new BuyerPassportFragment for position 0
 * or a new TravelerPassportFragment for position 1. Each swap replaces the content of
 * content_frames without a back stack entry, so the back button leaves this screen instead of
 * undoing a segment change.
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
import com.lormeRel.app.util.Log;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyPassportFragment extends Fragment {
    View moView;
    String TAG = "MyPassportFragment";
    SegmentedButton moAsBuyer, moAsTraveler;
    SegmentedButtonGroup segmentedButtonGroup;

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = ((MainActivity) getActivity());
        // Resets the shared toolbar title each time this screen returns to the front.
        activity.setupToolbar(getString(R.string.title_activity_my_passport));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_my_passport, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View v) {
        // The buyer passport is shown before the user touches the switch.
        startFragment(new BuyerPassportFragment());

        moAsBuyer = (SegmentedButton) v.findViewById(R.id.asBuyer);
        moAsTraveler = (SegmentedButton) v.findViewById(R.id.asTraveler);

        segmentedButtonGroup = (SegmentedButtonGroup) v.findViewById(R.id.sgmentButton);
        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                Log.i(TAG, "position  " + position);

                // Positions other than 0 and 1 are ignored.
                if (position == 0) {
                    startFragment(new BuyerPassportFragment());
                }
                if (position == 1) {
                    startFragment(new TravelerPassportFragment());
                }
            }
        });

    }

    /**
     * Goes through the activity's fragment manager, replacing whatever content_frames holds.
     * Nothing is added to the back stack.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frames, fragment).commit();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Called on every view teardown, so it also runs when the fragment is only taken off
        // screen.
        MainActivity.hideNoRecord();
    }
}
