/*
 * Shows the inbox screen as a two-segment switch between a traveler inbox and an activity inbox,
 * each placed as a fragment in the activity's content frame. The view is inflated, and
 * initializeComponent picks the child fragment from miSelectedPosition before wiring the segmented
 * control. Each click on a segment updates miSelectedPosition and swaps the child, so the choice
 * survives a view rebuild of the same instance. Resuming sets the toolbar title, and destroying
 * the view calls MainActivity.hideNoRecord.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.MyLuggageAsBuyerAdapter;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;

public class InboxFragment extends Fragment {
    View moView;
    SegmentedButton moAsTraveler, moAsActivity;
    SegmentedButtonGroup segmentedButtonGroup;
    String TAG = "MyLuggageFragment";
    MyLuggageAsBuyerAdapter moLuggageAdapter;
    /**
     * 0 selects the traveler inbox; 1, set only by the click listener, selects the activity inbox.
     */
    int miSelectedPosition = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferenceManager loPreferenceManger = new SharedPreferenceManager(getActivity());

    }

    @Override
    public void onResume() {

        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.inbox));

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_inbox, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        moAsTraveler = (SegmentedButton) view.findViewById(R.id.asTraveler);
        moAsActivity = (SegmentedButton) view.findViewById(R.id.asActivity);

        // miSelectedPosition is a field, so a view rebuilt for a kept instance shows the
        // previously chosen tab's child, and the segmented control is moved to match below.
        if (miSelectedPosition != 0) {
            startFragment(new ActivityInboxFragment());
        } else {
            startFragment(new TravelerInboxFragment());

        }

        segmentedButtonGroup = (SegmentedButtonGroup) view.findViewById(R.id.sgmentButton);
        // The position is set without animation after the child was started, so the highlighted
        // segment matches the fragment just placed.
        segmentedButtonGroup.setPosition(miSelectedPosition, false);
        Log.i(TAG, "position  adsda " + segmentedButtonGroup.getPosition());

        // Each click replaces the child even when the same segment is tapped again, giving a fresh
        // fragment instance each time.
        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                Log.i(TAG, "position  " + position);
                // Positions other than 0 or 1 fall through both checks and change nothing.
                if (position == 0) {
                    miSelectedPosition = 0;
                    startFragment(new TravelerInboxFragment());
                }
                if (position == 1) {
                    miSelectedPosition = 1;
                    startFragment(new ActivityInboxFragment());

                }
            }
        });
    }

    public void startFragment(Fragment moFragment) {
        // The replacement goes through the activity's fragment manager, so it targets the
        // activity-wide R.id.content_frames container, and commit schedules the swap instead of
        // running it at once.
        FragmentManager loFragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction laFragmentTransaction = loFragmentManager.beginTransaction();
        laFragmentTransaction.replace(R.id.content_frames, moFragment).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any empty-list notice a child inbox may have shown on the shared activity screen.
        MainActivity.hideNoRecord();
        SharedPreferenceManager loPreferenceManger = new SharedPreferenceManager(getActivity());

    }
}
