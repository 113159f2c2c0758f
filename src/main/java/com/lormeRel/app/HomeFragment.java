package com.lormeRel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lormeRel.app.fragments.InboxFragment;
import com.lormeRel.app.fragments.MyLuggageFragment;
import com.lormeRel.app.fragments.MyPassportFragment;
import com.lormeRel.app.fragments.RecentViewFragment;
import com.lormeRel.app.fragments.SearchFlightFragment;
import com.lormeRel.app.model.ResetNotificationCount;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

/**
 * @ClassName : HomeFragment.java
 * @Description : MainActivity's start screen. Its buttons open the traveller search (guests
 * too) and, after login, My Passport, My Luggage, Recently Viewed and the Inbox. It keeps the
 * toolbar's unread badge up to date: on every resume and on each "getUnreadCount" broadcast
 * that MyFirebaseMessagingService sends when a push arrives.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment";
    View moView;
    SharedPreferenceManager moSharedPreferenceManager;

    /**
     * Registered for the whole life of this fragment, so the badge also follows pushes while
     * another screen is shown over it.
     */
    BroadcastReceiver moGetUnreadCount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent.getAction() : " + intent.getAction());
            getUnreadCount();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter loIntentFilter = new IntentFilter();
        loIntentFilter.addAction("getUnreadCount");
        getActivity().registerReceiver(moGetUnreadCount, loIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(moGetUnreadCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from another screen the toolbar still shows that screen's title.
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.home));
        getUnreadCount();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_home, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        moSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        view.findViewById(R.id.btnSearchTravelers).setOnClickListener(this);
        view.findViewById(R.id.btnMyPassport).setOnClickListener(this);
        view.findViewById(R.id.btnMyLuggage).setOnClickListener(this);
        view.findViewById(R.id.btnRecentView).setOnClickListener(this);
        view.findViewById(R.id.btnInbox).setOnClickListener(this);
    }

    /**
     * @MethodName : onClick.
     * @Description : Opens the chosen screen through MainActivity.startFragment, which asks a
     * guest to sign in first; only the traveller search is open to guests.
     */
    @Override
    public void onClick(View view) {
        Fragment loFragment = null;
        boolean isLoginRequire = true;
        if (view.getId() == R.id.btnSearchTravelers) {
            loFragment = new SearchFlightFragment();
            isLoginRequire = false;
        } else if (view.getId() == R.id.btnMyPassport) {
            loFragment = new MyPassportFragment();
        } else if (view.getId() == R.id.btnMyLuggage) {
            loFragment = new MyLuggageFragment();
        } else if (view.getId() == R.id.btnRecentView) {
            loFragment = new RecentViewFragment();
        } else if (view.getId() == R.id.btnInbox) {
            loFragment = new InboxFragment();
        }
        ((MainActivity) getActivity()).startFragment(loFragment, isLoginRequire);
    }

    /**
     * @MethodName : getUnreadCount.
     * @Description : Asks the server for the unread notifications of a logged-in user. A guest
     * has none, so the badge is hidden without a call.
     */
    public void getUnreadCount() {
        if (moSharedPreferenceManager == null)
            moSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        if (!moSharedPreferenceManager.isLoggged()) {
            showUnreadCount(0);
        } else if (Common.isInternetAvailable(getActivity())) {
            new getUnreadCountTask().execute();
        }
    }

    /**
     * Shows the count on the toolbar badge, or hides the badge when there is nothing unread.
     */
    private void showUnreadCount(int liCount) {
        if (MainActivity.moTxtUnreadCount == null)
            return;
        MainActivity.moTxtUnreadCount.setText(String.valueOf(liCount));
        MainActivity.moTxtUnreadCount.setVisibility(liCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * @ClassName : getUnreadCountTask extends AsyncTask
     * @Description : UNREADCOUNT answers like MARKASREAD, with the list of unread notifications
     * as data; its size is the count.
     */
    private class getUnreadCountTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.UNREADCOUNT.toString()));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The user may have left the activity while the call ran.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());
                if (loPreferenceManager.getResponseCode() == 200) {
                    loPreferenceManager.setResponseCode(0);
                    ResetNotificationCount loUnread = new Gson().fromJson(foResult, ResetNotificationCount.class);
                    if (loUnread != null && loUnread.isSuccess() && loUnread.getData() != null) {
                        showUnreadCount(loUnread.getData().size());
                    }
                }
            }
        }
    }
}
