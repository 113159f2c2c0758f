/*
 * Hosts a two-segment switch that shows either the profile favorites or the activity favorites
 * list in the activity's content frame. miSelectedPosition records the last segment chosen, so a
 * rebuilt view for the same instance shows that segment and its child fragment again. The toolbar
 * title is set on each resume, and MainActivity.hideNoRecord runs when the view is torn down.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.util.Log;

public class FavoritesFragment extends Fragment {
    private static final String TAG = "FavoriteFragment";
    View moView;
    /**
     * Segment index shared by the initial load and the click listener: 0 shows profile favorites
     * and any other value shows activity favorites.
     */
    int miSelectedPosition = 0;
    SegmentedButtonGroup segmentedButtonGroup;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any empty-list notice a child fragment may have left on the shared activity
        // screen.
        MainActivity.hideNoRecord();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_favorites));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.activity_favorites, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        // The child is chosen before the segmented control is found, so the control's position is
        // set afterwards to agree with the fragment already placed.
        if (miSelectedPosition != 0) {
            startFragment(new ActivityFavoritesFragment());
        } else {
            startFragment(new ProfileFavoritesFragment());

        }
        segmentedButtonGroup = (SegmentedButtonGroup) view.findViewById(R.id.sgmentButton);
        // Passing false sets the position without animating, so a restored view shows the saved
        // segment at once.
        segmentedButtonGroup.setPosition(miSelectedPosition, false);
        Log.i(TAG, "initializeComponent  ");
        Log.i(TAG, "miSelectedPosition  " + miSelectedPosition);
        Handler loHandler = new Handler();
        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {
                Log.i(TAG, "position  " + position);
                // Only positions 0 and 1 are handled; any other index leaves both the field and
                // the shown fragment unchanged.
                if (position == 0) {
                    miSelectedPosition = 0;
                    startFragment(new ProfileFavoritesFragment());
                }
                if (position == 1) {
                    miSelectedPosition = 1;
                    startFragment(new ActivityFavoritesFragment());
                }
            }
        });
    }

    public void startFragment(Fragment moFragment) {
        // Uses the activity's fragment manager rather than a child manager, so the replaced child
        // lives in the activity's R.id.content_frames container, and the transaction is committed
        // asynchronously.
        FragmentManager loFragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction laFragmentTransaction = loFragmentManager.beginTransaction();
        laFragmentTransaction.replace(R.id.content_frames, moFragment).commit();
    }

}
