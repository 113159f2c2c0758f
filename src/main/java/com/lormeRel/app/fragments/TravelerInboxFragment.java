/*
 * Lists the user's inbox conversations one page at a time from the web service, and lets the user
 * open a chat or delete a conversation. initializeComponent sets up the RecyclerView and starts
 * getInboxListTask for page 1. The scroll listener starts the same task for later pages.
 * miPageNumber and mbIsLoading are shared between them: the page to fetch, and whether another
 * fetch may start. Each page's rows are appended to moInboxArrayList, which backs the adapter. A
 * delete goes through DeleteCardTask, and a row tap swaps in TravelerChatRoomFragment on the back
 * stack.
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
import com.lormeRel.app.adapters.InboxAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.Inbox;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.RecyclerItemClickListener;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class TravelerInboxFragment extends Fragment implements DeleteCard, onItemClickListeners {

    private String TAG = "TravelerInboxFragment";
    View moView;
    private RecyclerView moRecyclerView;
    private InboxAdapter mAdapter;
    /**
     * Rows from every page loaded so far, in load order; adapter positions index into it.
     */
    ArrayList<Inbox.DataBeanX.DataBean> moInboxArrayList;
    getInboxListTask moGetInboxListTask;
    /**
     * Hold this fragment as its own callbacks so the inner task classes can hand them to each new
     * adapter.
     */
    DeleteCard loDeleteCard;
    onItemClickListeners loOnItemClickListeners;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * miPageNumber starts at 1 and is the page the next task requests; miTotalPages is set from
     * the response's total after each load.
     */
    int miTotalPages, miPageNumber = 1;
    /**
     * True only after a load reported a next page URL, or after a failed load so it can retry. The
     * scroll listener clears it before requesting, so one scroll burst starts at most one request.
     */
    private boolean mbIsLoading = false;
    /**
     * Scroll metrics from the layout manager; miTotalItemCount is reused after a load as the
     * position to scroll to.
     */
    int miVisibleItemCount, miTotalItemCount, miPastVisibleItems;

    // loads the next page once the list is scrolled down to its end
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls can reach the end of the list.
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                // The end is reached when the first visible position plus the visible child count
                // covers the item count, e.g. first visible 15, 5 shown, 20 items gives 20 >= 20.
                if (mbIsLoading && miVisibleItemCount + miPastVisibleItems >= miTotalItemCount) {
                    mbIsLoading = false;
                    Log.i(TAG, "Last Item Wow !");
                    // Advanced before the task runs because doInBackground reads miPageNumber to
                    // build the ?page= query.
                    miPageNumber++;
                    // Past the last page the number stays advanced and mbIsLoading stays false, so
                    // no further requests start.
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
        // Cancelling the running list task lets its onCancelled hide the progress indicator, which
        // onPostExecute would otherwise have hidden.
        super.onDestroy();
        MainActivity.hideNoRecord();
        android.util.Log.i(TAG, "onDestroy : ");
        if (moGetInboxListTask != null) {
            android.util.Log.i(TAG, "moGetInboxListTask not null : ");
            moGetInboxListTask.cancel(true);
            moGetInboxListTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back icon and its handler are set again on each resume; pressing it pops this
        // fragment off the back stack.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_inbox));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    public void initializeComponent(View view) {

        // A new view lists again from the first page.
        moInboxArrayList = new ArrayList<>();
        miPageNumber = 1;
        mbIsLoading = false;
        // Saved so the list task's callbacks, which run in an inner class, can pass this fragment
        // to the adapter as delete and click listener.
        loDeleteCard = this;
        loOnItemClickListeners = this;
        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvInbox);


        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        moRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);
        // The handler of this touch listener is empty; row taps reach onItemClickListener through
        // the callback given to the adapter.
        moRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }
                })
        );


        // Only the first page is fetched here; later pages come from the scroll listener.
        if (Common.isInternetAvailable(getActivity())) {
            moGetInboxListTask = new getInboxListTask();
            moGetInboxListTask.execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * DeleteCard callback with the conversation id and its row position; the position is kept
     * until the server result is acknowledged.
     */
    @Override
    public void onClickDelete(int id, int position) {
        if (Common.isInternetAvailable(getActivity())) {
            new DeleteCardTask(id, position).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    @Override
    public void onFavoriteClickListener(int position, int Item) {

    }

    /**
     * Picks the other participant. If the current user is the receiver, the sender's name, picture
     * and id are passed, else the receiver's. E.g. receiver_id 7 with user id 7 gives the sender's
     * details.
     */
    @Override
    public void onItemClickListener(int position) {
        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
        Bundle args = new Bundle();
        args.putString("Name", moInboxArrayList.get(position).getReceiver_id() ==
                loSharedPreferenceManager.getUserId() ?
                moInboxArrayList.get(position).getSender().getName() :
                moInboxArrayList.get(position).getReceiver().getName());
        args.putString("profilePic", moInboxArrayList.get(position).getReceiver_id() ==
                loSharedPreferenceManager.getUserId() ?
                moInboxArrayList.get(position).getSender().getImage() :
                moInboxArrayList.get(position).getReceiver().getImage());
        args.putInt("TravelerProfileId", moInboxArrayList.get(position).getTraveller_profile_id());
        android.util.Log.i(TAG, "loSharedPreferenceManager.getUserId() : " + loSharedPreferenceManager.getUserId());
        args.putInt("receiverId",
                (moInboxArrayList.get(position).getReceiver_id() ==
                        loSharedPreferenceManager.getUserId() ? moInboxArrayList.get(position).getSender_id() :
                        moInboxArrayList.get(position).getReceiver_id()));
        args.putBoolean("isFromInbox", true);
        Fragment fragment = new TravelerChatRoomFragment();
        fragment.setArguments(args);

        startFragment(fragment);
    }

    /**
     * Replaces the content frame and adds to the back stack. Back then returns here, rebuilding
     * the view and reloading from page 1.
     */
    public void startFragment(Fragment fragment) {


        ((MainActivity) getActivity())
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hidden here too, since being replaced by the chat screen destroys only this view, not
        // the fragment.
        MainActivity.hideNoRecord();
    }

    /**
     * Deletes one conversation on the server, then removes its row once the user acknowledges the
     * result dialog.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liId = -1;
        Integer position = -1;

        public DeleteCardTask(int id, int pos) {
            liId = id;
            position = pos;
            Log.i(TAG, "onPreExecute liId : " + liId);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // The conversation id is appended as a path segment to the DELETECONVERSATION endpoint
            // URL.
            String foResult = Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETECONVERSATION.toString()) + "/"
                    + liId);

            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The fragment may have been detached while the request ran; getActivity and getString
            // below need it attached.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                final SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);


                DeleteCardModel loTodayModel = new Gson().fromJson(foResult, DeleteCardModel.class);
                if (loTodayModel != null) {
                    // Success needs the stored response code to be 200 as well as the body's
                    // success flag.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loTodayModel.isSuccess()) {

                            new AlertDialog.Builder(getActivity())
                                    .setMessage(loTodayModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row is removed only when Ok is pressed, using
                                            // the position captured when delete was tapped.
                                            mAdapter.removes(position);
                                            if (moInboxArrayList.size() <= 0)
                                                MainActivity.showNoRecord();
                                        }
                                    }).show();
                        } else
                            Common.errorDialog(getActivity(), loTodayModel.getMessage());
                    } else
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }

            }

        }

    }

    /**
     * Fetches the page in miPageNumber and appends its rows; on a failed response it steps the
     * page back so the scroll listener can retry.
     */
    private class getInboxListTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        public getInboxListTask() {

        }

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
        protected void onCancelled(String s) {
            super.onCancelled(s);
            android.util.Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before the request skips it; its result goes to onCancelled, not
            // onPostExecute.
            if (isCancelled()) {
                return "";
            }

            // The page number is read from the field when the task runs, so it must be set before
            // execute.
            String foResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.GETWINDOWS.toString() + "?page=" + String.valueOf(miPageNumber)));
            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                final SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                android.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);


                Inbox loTodayModel = new Gson().fromJson(foResult, Inbox.class);
                if (loTodayModel != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        // Reset so the next request's check does not see this 200.
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loTodayModel.isSuccess()) {


                            // A next page URL means more pages exist, which arms the scroll
                            // listener.
                            if (loTodayModel.getData().getNext_page_url() != null)
                                mbIsLoading = true;
                            else
                                mbIsLoading = false;

                            // This total bounds the page number both in the scroll listener and in
                            // the check below.
                            miTotalPages = loTodayModel.getData().getTotal();
                            // A page with no rows shows the no-record state, even if earlier pages
                            // were loaded.
                            if (loTodayModel.getData().getData().size() > 0) {

                                moInboxArrayList.addAll(loTodayModel.getData().getData());
                                if (miPageNumber <= miTotalPages) {
                                    // A new adapter is built over the whole list for each page.
                                    // The list is then scrolled to the last recorded item count so
                                    // it stays near the old end. After page 1 that count is 0;
                                    // after a scroll that ended at 20 items it is 20.
                                    mAdapter = new InboxAdapter(getActivity(), moInboxArrayList, loDeleteCard, loOnItemClickListeners);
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
                            Common.errorDialog(getActivity(), loTodayModel.getMessage());
                        }
                    } else {
                        // A non-200 status is handled like an unsuccessful response: the page is
                        // stepped back and retry is armed.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }

            } else {
                // A null or empty body shows the exit error dialog and arms no retry.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }

        }

    }

}
