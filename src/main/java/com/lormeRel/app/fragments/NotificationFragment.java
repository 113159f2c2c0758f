/*
 * Shows the user's notifications as a list that grows one page at a time as the user scrolls down,
 * and lets each item be opened or deleted. initializeComponent builds the list and starts
 * getNotificationTask for page 1. The scroll listener raises miPageNumber and starts the next
 * fetch once the last item is in view. Each fetch appends its items to moNotificationArrayList and
 * rebuilds the adapter over the whole list. mbIsLoading is shared by the listener and the fetch
 * task: the task sets it after a page or a failure, and the listener clears it before each
 * request.
 */
package com.lormeRel.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.NotificationAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.NotificationChat;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.Notifications;
import com.lormeRel.app.model.ResetNotificationCount;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.RecyclerItemClickListener;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements NotificationChat, DeleteCard {

    private String TAG = "NotificationFragment";
    View moView;
    /**
     * miPageNumber starts at 1 for each view. miTotalPages holds the response's getTotal() value,
     * and later pages are requested only while miPageNumber <= miTotalPages.
     */
    int miPageNumber = 1, miTotalPages;
    /**
     * Filled from the layout manager on each downward scroll. After a page loads, miTotalItemCount
     * is reused as the position to scroll to, so for the first page it is still 0, the top.
     */
    int miPastVisibleItems, miVisibleItemCount, miTotalItemCount;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * True means the next page may be requested once the end of the list is reached. It starts
     * false, so nothing more is fetched until page 1 arrives.
     */
    private boolean mbIsLoading = false;

    /**
     * Both refer to this fragment and are passed to every new NotificationAdapter, so item actions
     * come back to passID, ChatWindow, TravelerProfile and onClickDelete.
     */
    NotificationChat moNotificationChat;
    DeleteCard moDeleteCard;

    private RecyclerView moRecyclerView;
    private NotificationAdapter mAdapter;
    /**
     * Holds the items of every page fetched so far. It is recreated in initializeComponent, so a
     * rebuilt view starts again from page 1.
     */
    private ArrayList<Notifications.DataBeanX.DataBean> moNotificationArrayList;
    TextView moTxtUnreadCount;

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity sets up the toolbar on each resume, so the badge view is looked up again
        // here before the mark-as-read task updates it.
        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_notification));
        moTxtUnreadCount = (TextView) mToolbar.findViewById(R.id.txtUnreadCount);

        // When offline, the badge keeps its current state and no error is shown.
        if (Common.isInternetAvailable(getActivity()))
            new getRemoveUnreadNotificationCountTask().execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        moView = inflater.inflate(R.layout.fragment_notification, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {

        moDeleteCard = this;
        moNotificationChat = this;
        moNotificationArrayList = new ArrayList<>();
        miPageNumber = 1;
        mbIsLoading = false;


        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvNotification);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());

        moRecyclerView.addOnScrollListener(moOnScrollListener);
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.setHasFixedSize(true);
        // Taps reported by this listener do nothing.
        moRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {


            }
        }));

        // Loads the first page when the view is created. When offline, a network error is shown
        // instead.
        if (Common.isInternetAvailable(getActivity())) {
            new getNotificationTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Only downward scrolls can trigger the next page; upward scrolls and horizontal
            // scrolls are ignored.
            if (dy > 0) //check for scroll down
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // The last item is in view when the first visible position plus the visible
                    // child count reaches the item count. For example, first visible 15 with 5
                    // children shown and 20 items gives 20 >= 20.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Cleared before fetching, so later scroll events do not request the same
                        // page again while it is loading.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        //Do pagination.. i.e. fetch new data
                        miPageNumber++;


                        // Past the last page nothing is fetched and mbIsLoading stays false, so
                        // further scrolling triggers no more requests.
                        if (miPageNumber <= miTotalPages) {


                            if (Common.isInternetAvailable(getActivity()))
                                new getNotificationTask().execute();
                            else {
                                // Undoes the increment and sets the flag again, so the same page
                                // is tried on the next downward scroll.
                                miPageNumber--;
                                mbIsLoading = true;
                                Common.networkError(getActivity());
                            }
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onClickDelete(int liIdOfItem, int liPosition) {


        // When offline, the delete request is not sent and only the network error is shown.
        if (Common.isInternetAvailable(getActivity()))
            new NotificationFragment.DeleteNotificationTask(liIdOfItem, liPosition).execute();

        else
            Common.networkError(getActivity());

    }


    /**
     * Replaces the content of content_frame and adds the change to the back stack. Back then
     * returns to this list, whose view is rebuilt through onCreateView and reloads from page 1.
     */
    public void startFragment(Fragment fragment) {

        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void passID(int itemID, int FirebaseId, int ReceiverId) {
        Log.i(TAG, "akdv, " + itemID);
        Log.i(TAG, "akdv, fiTravelerId " + FirebaseId);

        // The Firebase id is passed under the TravelerID key, next to the order id and the
        // receiver id.
        Fragment fragment = new NotificationDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("OrderID", itemID);
        args.putInt("TravelerID", FirebaseId);
        args.putInt("ReceiverID", ReceiverId);
        fragment.setArguments(args);
        startFragment(fragment);

    }


    @Override
    public void ChatWindow(int itemID, int SenderId, String name, String ProfilePic) {
        Fragment fragment = new TravelerChatRoomFragment();
        Bundle args = new Bundle();
        // The item id goes under TravelerProfileId and the sender id under receiverId.
        args.putInt("TravelerProfileId", itemID);
        args.putInt("receiverId", SenderId);
        args.putString("Name", name);
        args.putString("profilePic", ProfilePic);
        fragment.setArguments(args);
        startFragment(fragment);
    }

    @Override
    public void TravelerProfile(int itemID) {
        Fragment fragment = new TravelerProfileFragment();
        Bundle args = new Bundle();
        args.putInt("ItemID", itemID);
        args.putBoolean("isCallAPI", true);
        fragment.setArguments(args);
        startFragment(fragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the no-record view that an empty first page may have shown, so it does not stay
        // visible over the next screen.
        MainActivity.hideNoRecord();
    }


    /**
     * Posts the mark-as-read request on every resume. It then shows the unread badge only if the
     * response's data list has items.
     */
    private class getRemoveUnreadNotificationCountTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;


        @Override
        protected void onPreExecute() {

            Log.i(TAG, "onPreExecute : ");
        }


        @Override
        protected String doInBackground(String... strings) {

            String lsResult = Common.POST(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.MARKASREAD.toString()));
            return lsResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            // Skips the UI update if the fragment was detached while the request ran, because
            // getActivity is then null.
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());

                Log.i(TAG, "onPostExecute foResult : " + foResult);

                ResetNotificationCount loNotification = new Gson().fromJson(foResult, ResetNotificationCount.class);
                if (loNotification != null) {

                    // A stored response code of 200 counts as success and is replaced with 1
                    // before the body is used. Any other code leaves the badge unchanged and shows
                    // no error.
                    if (loPreferenceManager.getResponseCode() == 200) {
                        loPreferenceManager.setResponseCode(1);

                        if (loNotification.isSuccess()) {

                            // An empty data list hides the badge; one or more items show it.
                            if(loNotification.getData().size() <= 0){
                                moTxtUnreadCount.setVisibility(View.GONE);
                            }else{
                                moTxtUnreadCount.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }


        }
    }


    /**
     * Fetches page miPageNumber and appends its items. On any failure it steps miPageNumber back
     * and sets mbIsLoading, so the next downward scroll retries that page.
     */
    private class getNotificationTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;


        @Override
        protected void onPreExecute() {

            MainActivity.showProgress();

            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {

            // The page number is read when the request is built. For example, page 3 gives
            // MYNOTIFICATIONS + "?page=3".
            String lsMethod = WebService.METHODS.MYNOTIFICATIONS.toString() + "?page=" + String.valueOf(miPageNumber);
            String lsResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), lsMethod));
            return lsResult;
        }

        @Override
        protected void onPostExecute(String foResult) {

            // The spinner is hidden before the isAdded check, so it does not stay on screen after
            // the fragment is gone.
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());

                Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Notifications loNotification = new Gson().fromJson(foResult, Notifications.class);
                if (loNotification != null) {

                    //Success
                    if (loPreferenceManager.getResponseCode() == 200) {
                        loPreferenceManager.setResponseCode(1);

                        if (loNotification.isSuccess()) {

                            miTotalPages = loNotification.getData().getTotal();

                            if (loNotification.getData().getData().size() > 0) {

                                MainActivity.hideNoRecord();

                                moNotificationArrayList.addAll(loNotification.getData().getData());

                                Log.i(TAG, "get  foResult : " + loNotification.getData().getData().size());

                                if (miPageNumber <= miTotalPages) {
                                    mbIsLoading = true;
                                    // A new adapter over the whole list replaces the old one.
                                    // Scrolling to miTotalItemCount, the item count before this
                                    // page as recorded by the last scroll, brings the first new
                                    // item into view; for page 1 that count is 0.
                                    mAdapter = new NotificationAdapter(moNotificationArrayList, getActivity(), moDeleteCard, moNotificationChat);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }

                            } else {
                                //No record
                                Log.i(TAG, "ohhhh miTotalPages " + miTotalPages);
                                // The no-record view is shown only when the server reports a total
                                // of 0. An empty later page leaves the current list on screen.
                                if (miTotalPages == 0) {
                                    MainActivity.showNoRecord();
                                }
                            }

                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loNotification.getMessage());
                        }
                    } else {
                        // A response code other than 200 also rolls back the page so it can be
                        // retried.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }

                }
            } else {
                // A null or empty body is rolled back with no dialog.
                miPageNumber--;
                mbIsLoading = true;
            }
        }
    }

    /**
     * Deletes one notification on the server by its id. The item at the captured adapter position
     * is removed only after the user taps Ok on the success dialog.
     */
    private class DeleteNotificationTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liId = -1;
        int liPosition;

        public DeleteNotificationTask(int liId, int liPosition) {
            this.liId = liId;
            this.liPosition = liPosition;

            Log.i(TAG, "onPreExecute liId : " + this.liId);

        }

        @Override
        protected void onPreExecute() {

            MainActivity.showProgress();

            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {
            // The id is added as a path segment. For example, id 42 gives the DELETENOTIFICATION
            // URL + "/42".
            String lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.DELETENOTIFICATION.toString()) + "/" + liId;
            String lsResult = Common.DELETE(getActivity(), lsUrl);
            return lsResult;
        }

        @Override
        protected void onPostExecute(String foResult) {

            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());

                Log.i(TAG, "onPostExecute foResult : " + foResult);

                DeleteCardModel loDeleteCard = new Gson().fromJson(foResult, DeleteCardModel.class);
                if (loDeleteCard != null) {
                    // Unlike the other tasks, this one does not reset the stored response code
                    // after a 200.
                    if (loPreferenceManager.getResponseCode() == 200) {
                        //Success
                        if (loDeleteCard.isSuccess()) {

                            new AlertDialog.Builder(getActivity()).setMessage(loDeleteCard.getMessage()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    mAdapter.removes(liPosition);

                                    // The empty check reads moNotificationArrayList, the same list
                                    // that was passed to the adapter's constructor.
                                    if (moNotificationArrayList.size() <= 0)
                                       MainActivity.showNoRecord();

                                }
                            }).show();

                        } else {
                            Common.errorDialog(getActivity(), loDeleteCard.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }

                }
            }
        }
    }

}
