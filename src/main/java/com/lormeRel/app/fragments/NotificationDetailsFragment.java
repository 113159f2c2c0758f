/*
 * Hosts a two-segment switch for one notification. Segment 0 shows
 * NotificationOrderDetailsFragment for the order, and segment 1 shows
 * NotificationChatDetailsFragment for the traveler and receiver. The ids come from this fragment's
 * arguments and are handed on in new bundles under the same keys. Order details appear as soon as
 * the view is built, and each switch replaces the content of R.id.content_frames through the
 * activity's fragment manager.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ceryle.segmentedbutton.SegmentedButton;
import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.util.Log;

/**
 * Notification Details and Chat with third person for notification Order wise
 */
public class NotificationDetailsFragment extends Fragment {

    SegmentedButtonGroup segmentedButtonGroup;
    SegmentedButton moNotificationDetails, moChatWithUser;
    String TAG = "NotificationDetailsFragment";
    View moView;
    /**
     * Each id stays 0 when the arguments lack it, since Bundle.getInt defaults to 0.
     */
    int liOrderID = 0, liTravelerID = 0, liReceiverID = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The back arrow pops the activity's back stack.
        Toolbar lotToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_notification));
        lotToolbar.setNavigationIcon(R.drawable.back);
        lotToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_my_notification_details, container,
                false);
        initializeComponent(moView);
        return moView;
    }


    public void initializeComponent(View view) {

        if (getArguments() != null) {
            liOrderID = getArguments().getInt("OrderID");
            liTravelerID = getArguments().getInt("TravelerID");
            liReceiverID = getArguments().getInt("ReceiverID");
        }

        Log.i(TAG, "akdv,liOrderID  " + liOrderID);
        Log.i(TAG, "akdv, liTravelerId " + liTravelerID);
        NotificationOrderDetailsFragment loFragment = new NotificationOrderDetailsFragment();
        Bundle loArgument = new Bundle();
        loArgument.putInt("OrderID", liOrderID);
        loFragment.setArguments(loArgument);
        // Shows the order details before any segment is clicked, so the first segment has content
        // from the start.
        startFragment(loFragment);

        moNotificationDetails = (SegmentedButton) view.findViewById(R.id.asBuyer);
        moChatWithUser = (SegmentedButton) view.findViewById(R.id.asTraveler);
        segmentedButtonGroup = (SegmentedButtonGroup) view.findViewById(R.id.sgmentButton);

        segmentedButtonGroup.setOnClickedButtonListener(new SegmentedButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(int position) {

                Log.i(TAG, "position  " + position);

                // Position 0 builds a new order details fragment on each click, so its state is
                // not kept between switches.
                if (position == 0) {
                    NotificationOrderDetailsFragment fragment = new NotificationOrderDetailsFragment();
                    Bundle bundle =  new Bundle();
                    bundle.putInt("OrderID", liOrderID);
                    fragment.setArguments(bundle);
                    startFragment(fragment);
                }
                if (position == 1) {
                    // Position 1 passes only the traveler and receiver ids; the chat fragment
                    // reads them under the same keys.
                    NotificationChatDetailsFragment fragment = new NotificationChatDetailsFragment();
                    Bundle bundle =  new Bundle();
                    bundle.putInt("TravelerID",liTravelerID);
                    bundle.putInt("ReceiverID",liReceiverID);
                    fragment.setArguments(bundle);
                    startFragment(fragment);
                    startFragment(fragment);
                }
            }
        });
    }

    /**
     * Unlike the chat fragment's version, this one adds no back stack entry, so switching segments
     * adds nothing to the back stack.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frames,
                fragment).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls MainActivity.hideNoRecord when this view is torn down.
        MainActivity.hideNoRecord();
    }
}
