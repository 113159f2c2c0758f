/*
 * Shows the message history between one receiver and one traveler, fetched one page at a time from
 * the chat history web service. initializeComponent empties the list, sets the page back to 1 and
 * starts getChatHistoryTask. When the user scrolls up to the first row, the scroll listener asks
 * for the next page if the last reply reported one. Each reply is merged into
 * moChatHistoryArrayList, sorted by id and shown through a new NotificationChatAdapter. The
 * listener and the task share miPageNumber and mbIsLoading: the listener moves the page forward
 * before a request, and wherever the task shows an error it steps the page back.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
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

import com.google.gson.Gson;
import com.lormeRel.app.AppGlobal;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.MyFirebaseMessagingService;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.NotificationChatAdapter;
import com.lormeRel.app.model.ChatHistory;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationChatDetailsFragment extends Fragment {
    private static final String TAG = "NotificationChatDetailsFragment";
    private View moView;
    /**
     * Static, so it is shared by every instance of this fragment, and each new view overwrites it.
     */
    public static RecyclerView moRclChatRoomDetails;
    public LinearLayoutManager loLinearLayoutManager;
    /**
     * Static like the list view; every page that is shown replaces it with a new adapter.
     */
    public static NotificationChatAdapter moNotificationChatAdapter;
    ChatHistory loChatHistory;
    /**
     * Holds the merged pages in ascending id order; each page reply adds to it and then sorts it
     * again.
     */
    public ArrayList<ChatHistory.DataBeanX.DataBean> moChatHistoryArrayList;
    /**
     * Id is the receiver and TravelrProfileId the traveler, both 0 without arguments. miPageNumber
     * is the page the next request asks for. The three item counters are filled on each upward
     * scroll, but only miPastVisibleItems is used in a decision.
     */
    int Id = 0,TravelrProfileId=0,miPageNumber=1,miTotalPages,miVisibleItemCount,miTotalItemCount,miPastVisibleItems;
    /**
     * True only while the last reply had a next page URL, or after an error rolled the page back.
     * It gates the scroll listener, so at most one page request is started per time it is set.
     */
    private boolean mbIsLoading = false;

    @Override
    public void onResume() {
        super.onResume();
        // Clears shown notifications and marks the screen as in front while this chat is visible;
        // onDestroy clears the flag again.
        MyFirebaseMessagingService.removeNotification(getActivity());
        AppGlobal.isActivityOnFront = true;
        // Assumes the host is MainActivity; the back arrow pops the activity's back stack.
        Toolbar lotToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.message));
        lotToolbar.setNavigationIcon(R.drawable.back);
        lotToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppGlobal.isActivityOnFront = false;

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.moView = inflater.inflate(R.layout.fragment_notification_chat_room, container,
                false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        // A new view lists again from the newest page.
        moChatHistoryArrayList=new ArrayList<>();
        miPageNumber = 1;
        mbIsLoading = false;
        if (getArguments() != null) {
            // Bundle.getInt gives 0 for a missing key, so an absent id is sent to the server as 0.
            TravelrProfileId = getArguments().getInt("TravelerID");
            Id = getArguments().getInt("ReceiverID");
        }
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRclChatRoomDetails = (RecyclerView) view.findViewById(R.id.rclChatDetails);
        // Added to each newly found RecyclerView; the listener reads loLinearLayoutManager, which
        // is only attached to the list once the first page arrives.
        moRclChatRoomDetails.addOnScrollListener(moOnScrollListener);
        if (Common.isInternetAvailable(getActivity())) {
            // Page 1 with isFromNotification false simply appends to the list that was just
            // emptied.
            new getChatHistoryTask(getActivity(), Id, TravelrProfileId,false).execute();
        } else {
            Common.networkError(getActivity());
        }
    }
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                fragment).addToBackStack(null).commit();
    }
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener(){
        //Scrolling Backward Wow
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            Log.i(TAG, "Last Item Wow dy !" + dy);
            // A negative dy means the content moved down, so the user is scrolling toward older,
            // lower-id rows.
            if (dy < 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                Log.i(TAG, "Last Item Wow miVisibleItemCount !" + miVisibleItemCount);
                Log.i(TAG, "Last Item Wow miTotalItemCount !" + miTotalItemCount);
                Log.i(TAG, "Last Item Wow miPastVisibleItems !" + miPastVisibleItems);
                // Example: a reply with a next page URL set mbIsLoading to true. Scrolling up
                // until the first visible position is 0 then requests page 2.
                if (mbIsLoading && miPastVisibleItems <= 0) {
                    // Cleared before the request so that further scroll events during the request
                    // don't start a second one.
                    mbIsLoading = false;
                    Log.i(TAG, "Last Item Wow !");
                    miPageNumber++;
                    // When the page passes miTotalPages, no request is made and mbIsLoading stays
                    // false, so later scrolls do nothing.
                    if (miPageNumber<=miTotalPages) {
                        if (Common.isInternetAvailable(getActivity())) {
                            new getChatHistoryTask(getActivity(), Id, TravelrProfileId, false).execute();
                        } else {
                            // Undoes the increment and re-arms the flag so that the same page is
                            // tried on the next upward scroll.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.networkError(getActivity());
                        }
                    }
                }
            }
        }
    };
    /*Get Chat History*/
    public class getChatHistoryTask extends AsyncTask<String, Integer, String> {

        Context loContext;
        ProgressDialog loProgress;
        int Id, liTravelrProfileId;
        boolean isFromNotification;
        /**
         * isFromNotification true makes the reply replace the list instead of adding to it.
         */
        public getChatHistoryTask(Context context,int Id,int liTravelrProfileId,boolean isFromNotification) {
            this.loContext = context;
            this.Id = Id;
            this.liTravelrProfileId = liTravelrProfileId;
            this.isFromNotification = isFromNotification;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // The page number is read from the fragment when the task runs. Example: receiver 12,
            // traveler 34 and page 2 give GETCHATHISTORY/12/34?page=2.
            String lsResponse = Common.GET(loContext, WebService.getReqestURL(loContext, WebService.METHODS.GETCHATHISTORY.toString()
                    + "/" + Id + "/" + liTravelrProfileId+"?page="+String.valueOf(miPageNumber)));
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            // Stops here if the fragment has been detached, because the code below uses getString
            // and the list view.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSpm = new SharedPreferenceManager(loContext);
                Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Gson gson = new Gson();
                loChatHistory = gson.fromJson(foResult , ChatHistory.class);

                if (loChatHistory != null) {
                    // The response code stored in SharedPreferenceManager is checked and then
                    // reset to 0, so a later check sees 0 unless it is stored again.
                    if (loSpm.getResponseCode() == 200) {
                        loSpm.setResponseCode(0);
                        if (loChatHistory.isSuccess()) {
                            // Example: a next_page_url of null makes this false, and the scroll
                            // listener will ask for no further page.
                            mbIsLoading=loChatHistory.getData().getNext_page_url()!=null;
                            miTotalPages=loChatHistory.getData().getTotal();
                            // An empty page leaves the list and the view unchanged, but the flag
                            // and the total above are already updated.
                            if (loChatHistory.getData().getData().size() > 0) {
                               for (int i=0;i<loChatHistory.getData().getData().size();i++)
                                    Log.i(TAG, "get  foResult befor revers: " + loChatHistory.getData().getData().get(i).getId());
                                ArrayList<ChatHistory.DataBeanX.DataBean> loReverseData=loChatHistory.getData().getData();
                                 // Reverses the parsed page in place before it is merged.
                                 Collections.reverse(loReverseData);
                                for (int i=0;i<loReverseData.size();i++)
                                    Log.i(TAG, "get  foResult after reverse: " + loReverseData.get(i).getId());

                                if (isFromNotification)
                                    moChatHistoryArrayList=new ArrayList<>();

                                // Example: the list holds ids 28, 29 and 30, and page 2 arrives as
                                // 27, 26, 25. Reversing gives 25, 26, 27, and after adding and
                                // sorting the list is 25 through 30.
                                moChatHistoryArrayList.addAll(loReverseData);
                                //Sorting ArrayList
                                Collections.sort(moChatHistoryArrayList, new Comparator<ChatHistory.DataBeanX.DataBean>() {
                                    @Override
                                    public int compare(ChatHistory.DataBeanX.DataBean o1, ChatHistory.DataBeanX.DataBean o2) {
                                        // Both ids are compared as Integer values, giving
                                        // ascending order.
                                        Integer dateId2 = Integer.valueOf(o2.getId());
                                        Integer dateId1 = Integer.valueOf(o1.getId());
                                        return dateId1.compareTo(dateId2);
                                    }
                                });

                                for (int i=0;i<moChatHistoryArrayList.size();i++)
                                    Log.i(TAG, "get  foResult final array: " + moChatHistoryArrayList.get(i).getId());
                                // Rebuilds the adapter over the whole merged list, then scrolls to
                                // its last row, the highest id.
                                if (miPageNumber<=miTotalPages){
                                    moNotificationChatAdapter=new NotificationChatAdapter(getActivity(),moChatHistoryArrayList,null,null);
                                    moRclChatRoomDetails.setAdapter(moNotificationChatAdapter);
                                    moNotificationChatAdapter.notifyDataSetChanged();
                                    moRclChatRoomDetails.setLayoutManager(loLinearLayoutManager);
                                    moRclChatRoomDetails.setHasFixedSize(true);
                                    moRclChatRoomDetails.smoothScrollToPosition(moChatHistoryArrayList.size() - 1);
                                }
                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(loContext, loChatHistory.getMessage());
                        }
                    } else {
                        // A stored code other than 200 is handled like a failed request: the page
                        // is stepped back and retried on the next scroll.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(loContext, getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty body also steps the page back, so the same page is requested
                // again.
                miPageNumber--;
                mbIsLoading = true;
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }
}
