/*
 * Shows the user's chat conversations as a paged list and lets rows be deleted or opened.
 * initializeComponent starts getInboxListTask for page 1. Each finished task appends its rows to
 * moInboxArrayList, rebuilds the adapter over that list, and sets mbIsLoading from the server's
 * next-page URL. The scroll listener reads mbIsLoading and miPageNumber to request the next page
 * once the last row is on screen, and failed or offline loads step miPageNumber back so the same
 * page is asked for again. The adapter calls back into onClickDelete and onItemClickListener,
 * which run DeleteCardTask or open a chat room fragment.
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

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ActivityInboxAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.Inbox;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

/**
 * Passes itself as both adapter callbacks, so delete and row taps arrive back here.
 */
public class ActivityInboxFragment extends Fragment implements DeleteCard, onItemClickListeners {
    private String TAG = "ActivityInboxFragment";
    View moView;
    private RecyclerView moRecyclerView;
    private ActivityInboxAdapter mAdapter;
    /**
     * Held so onDestroy can cancel a load that is still running.
     */
    getInboxListTask moGetInboxListTask;
    /**
     * Holds the rows from every loaded page, in load order; positions passed by the adapter index
     * into this list.
     */
    ArrayList<Inbox.DataBeanX.DataBean> moInboxArrayList;

    DeleteCard loDeleteCard;
    onItemClickListeners loOnItemClickListeners;
    LinearLayoutManager loLinearLayoutManager;
    int miVisibleItemCount;
    /**
     * Filled by the scroll listener from the layout manager. miTotalItemCount is also the row that
     * onPostExecute scrolls to after a new page is shown.
     */
    int miTotalItemCount;
    /**
     * One-based page number sent as the "page" query parameter. It grows by one per load and
     * starts again at 1 for a new view.
     */
    int miPageNumber = 1;
    /**
     * Page limit read from the response's total field on each successful load; the scroll listener
     * requests no page beyond it.
     */
    int miTotalPages;
    int miPastVisibleItems;
    /**
     * True while the server reports another page and no request for it is in flight; scrolling
     * starts a load only then.
     */
    private boolean mbIsLoading = false;

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // only react to scrolling down
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                // Fires when the last row is visible. For example, with 10 rows, 5 on screen and
                // the first visible at position 5, 5 + 5 >= 10 starts the next page.
                if (mbIsLoading && (miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                    // Cleared before the request starts, so further scroll events cannot start a
                    // second load of the same page. It is set again from the server's next-page
                    // URL, or when the page did not load.
                    mbIsLoading = false;
                    Log.i(TAG, "Last Item Wow !");
                    // fetch the next page
                    miPageNumber = miPageNumber + 1;
                    // Once the page number passes miTotalPages nothing is requested and
                    // mbIsLoading stays false, so paging stops.
                    if (miPageNumber <= miTotalPages) {
                        if (Common.isInternetAvailable(getActivity())) {
                            moGetInboxListTask = new getInboxListTask();
                            moGetInboxListTask.execute();
                        } else {
                            // Offline: the page is asked for again on the next scroll down.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.networkError(getActivity());
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The no-record view lives in MainActivity, so it is hidden here or it would stay over the
        // next screen.
        MainActivity.hideNoRecord();
        android.util.Log.i(TAG, "onDestroy : ");
        if (moGetInboxListTask != null) {
            android.util.Log.i(TAG, "moGetInboxListTask not null : ");
            // Cancelling with interruption makes AsyncTask call onCancelled instead of
            // onPostExecute, and onCancelled hides the progress shown in onPreExecute.
            moGetInboxListTask.cancel(true);
            moGetInboxListTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retitles the shared activity toolbar each time the fragment comes back, for example on
        // return from a chat room.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_inbox));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops this fragment off the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_profile_inbox, container, false);
        initializeComponent(moView);


        return moView;
    }

    public void initializeComponent(View moView) {

        // A new view lists again from the first page.
        moInboxArrayList = new ArrayList<>();
        miPageNumber = 1;
        mbIsLoading = false;
        // Self references handed to each new adapter as its delete and click callbacks.
        loDeleteCard = this;
        loOnItemClickListeners = this;

        moRecyclerView = (RecyclerView) moView.findViewById(R.id.rlvInbox);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        // The listener is attached before the first load, so paging works as soon as rows arrive.
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        if (Common.isInternetAvailable(getActivity())) {
            moGetInboxListTask = new getInboxListTask();
            moGetInboxListTask.execute();
        } else
            Common.networkError(getActivity());
    }


    /**
     * Loads the page numbered miPageNumber and merges it into the list on the UI thread.
     */
    private class getInboxListTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            android.util.Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            android.util.Log.i(TAG, "onCancelled : ");
            MainActivity.hideProgress();
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            android.util.Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before it runs skips the request; onCancelled then runs instead of
            // onPostExecute.
            if (isCancelled())
                return "";
            String lsResponse = "";
            // miPageNumber is read when the task runs, so callers set it before execute.
            lsResponse = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.GETACTIVITYCHATWINDOWS.toString() + "?page=" + String.valueOf(miPageNumber)));
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // A detached fragment has no activity for dialogs or the adapter, so the result is
            // dropped.
            if (!isAdded())
                return;

            // An empty or null body ends in an exit dialog; a body that parses to null does
            // nothing.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

                android.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Inbox loInbox = new Gson().fromJson(foResult, Inbox.class);

                if (loInbox != null) {
                    // The HTTP status is read from shared preferences rather than from the body,
                    // and it is reset to 0 once read as 200.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {

                        loSharedPreferenceManager.setResponseCode(0);

                        if (loInbox.isSuccess()) {
                            // A null next-page URL marks the last page and stops further scroll
                            // loads.
                            mbIsLoading = loInbox.getData().getNext_page_url() != null;
                            miTotalPages = loInbox.getData().getTotal();

                            // Here an empty data array shows the no-record view whatever rows are
                            // already listed.
                            if (loInbox.getData().getData().size() > 0) {
                                moInboxArrayList.addAll(loInbox.getData().getData());

                                if (miPageNumber <= miTotalPages) {
                                    // The adapter is rebuilt over the whole list rather than told
                                    // of inserts. The list then scrolls to miTotalItemCount, the
                                    // row count from before this page (0 on the first load), which
                                    // brings the first new row into view.
                                    mAdapter = new ActivityInboxAdapter(getActivity(), moInboxArrayList, loDeleteCard, loOnItemClickListeners);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }

                            } else
                                MainActivity.showNoRecord();
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loInbox.getMessage());
                        }
                    } else {
                        // Same retry as above when the stored status is not 200.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
        }
    }

    @Override
    public void onClickDelete(int id, int position) {
        // The id goes into the delete URL; the position is the row removed once the delete
        // succeeds.
        if (Common.isInternetAvailable(getActivity()))
            new DeleteCardTask(id, position).execute();
        else
            Common.networkError(getActivity());
    }

    /**
     * Deletes one conversation on the server, then removes its row once the user confirms the
     * server's message.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;
        Integer liId = -1;
        Integer position = -1;

        public DeleteCardTask(int liId, int position) {
            this.liId = liId;
            this.position = position;
            Log.i(TAG, "onPreExecute liId : " + liId);
        }


        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            String lsResponse = "";
            // The id is appended as a path segment after the method URL.
            lsResponse = Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETECHATCONVERSATION.toString()) + "/" + liId);
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            // Unlike the list load, an empty body here shows nothing.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

                Log.i(TAG, "onPostExecute foResult : " + foResult);

                DeleteCardModel loDeleteCardModel = new Gson().fromJson(foResult, DeleteCardModel.class);

                if (loDeleteCardModel != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loDeleteCardModel.isSuccess()) {

                            new AlertDialog.Builder(getActivity())
                                    .setMessage(loDeleteCardModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row leaves the list only after Ok is tapped, so
                                            // a failed delete keeps it shown.
                                            mAdapter.removes(position);

                                            // Checked after removal, so the no-record view appears
                                            // once the last row is gone.
                                            if(moInboxArrayList.size() <=0)
                                                MainActivity.showNoRecord();

                                        }
                                    })
                                    .show();
                        } else {
                            Common.errorDialog(getActivity(), loDeleteCardModel.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }


    @Override
    public void onItemClickListener(int position) {

        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        Bundle bundle = new Bundle();
        // The position indexes moInboxArrayList, so it must come from the adapter built over this
        // list.
        bundle.putString("Name", moInboxArrayList.get(position).getSender().getName());
        bundle.putString("profilePic", moInboxArrayList.get(position).getSender().getImage());
        bundle.putInt("TravelerProfileId", moInboxArrayList.get(position).getTraveller_profile_id());
        android.util.Log.i(TAG, "loSharedPreferenceManager.getUserId() : " + loSharedPreferenceManager.getUserId());
        // Picks the other party. If the current user is the receiver, the sender id is passed; for
        // example, with user 7, receiver 7 and sender 12, receiverId is 12.
        bundle.putInt("receiverId", moInboxArrayList.get(position).getReceiver_id() == loSharedPreferenceManager.getUserId() ? moInboxArrayList.get(position).getSender_id() : moInboxArrayList.get(position).getReceiver_id());
        bundle.putBoolean("isFromInbox", true);

        Fragment activityChatRoomFragment = new ActivityChatRoomFragment();
        activityChatRoomFragment.setArguments(bundle);

        startFragment(activityChatRoomFragment);

    }

    @Override
    public void onFavoriteClickListener(int position, int id) {

    }

    /**
     * Replaces whatever fills content_frame and adds the change to the back stack, so Back returns
     * to this fragment.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also hidden when the view goes, so the no-record view does not outlive it.
        MainActivity.hideNoRecord();
    }
}
