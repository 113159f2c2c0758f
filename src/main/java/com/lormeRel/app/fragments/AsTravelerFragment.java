/*
 * Shows a paged list of luggage records from the LUGGAGE "/received" endpoint and lets the user
 * delete one. initializeComponent, run from onCreateView, sets up the RecyclerView and starts
 * getOrdersTask for page 1. When the last row comes into view, the scroll listener starts the task
 * for the next page, and each reply is appended to moAsBuyerArrayList. The listener and the task
 * share mbIsLoading, miPageNumber and miTotalPages: the task sets them from each reply and rolls
 * the page back on failure, so the same page is asked for on the next scroll. Deletes come in
 * through onClickDelete and run DeleteCardTask, which removes the row once the user confirms the
 * server's message.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.MyLuggageAsReceiverAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.MyLuggageAsReceiver;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class AsTravelerFragment extends Fragment implements DeleteCard {
    private View moView;
    private String TAG = "BuyerPassportFragment";
    private RecyclerView moRecyclerView;
    private MyLuggageAsReceiverAdapter mAdapter;
    /**
     * Rows of every page loaded so far, in load order; each new adapter is built over this same
     * list.
     */
    private ArrayList<MyLuggageAsReceiver.DataBeanX.DataBean> moAsBuyerArrayList;
    private LinearLayoutManager layoutManager;
    /**
     * This fragment itself, set in initializeComponent and handed to each adapter as its
     * DeleteCard callback.
     */
    DeleteCard moDeleteCard;
    getOrdersTask moGetOrdersTask;
    /**
     * Page last asked for, starting at 1; it is raised before a load and lowered again when that
     * load fails.
     */
    int miPageNumber = 1;
    /**
     * True when the last reply had a next page URL and no load is running; the listener clears it
     * before starting a load, so one scroll burst starts at most one request.
     */
    private boolean mbIsLoading = false;
    LinearLayoutManager loLinearLayoutManager;
    int miVisibleItemCount;
    int miTotalItemCount;
    int miPastVisibleItems;
    /**
     * Set from the reply's getTotal(); the listener asks for nothing once miPageNumber passes it,
     * and it stays 0 until the first successful reply.
     */
    int miTotalPages;

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only a downward scroll can reach the end, so upward scrolls are ignored.
            if (dy > 0) {
                //check for scroll down
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // The last row is on screen when the first visible position plus the visible
                    // count reaches the total: with 5 rows shown from position 15 of 20, 15 + 5 =
                    // 20 triggers the next page.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                moGetOrdersTask = new getOrdersTask();
                                moGetOrdersTask.execute();
                            } else {
                                // Offline, the page number is put back and loading re-armed, so a
                                // later scroll retries the same page.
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

    /**
     * Gets the row's server id and its adapter position; the id goes into the DELETE URL, and the
     * position is kept so the row can be removed after success.
     */
    @Override
    public void onClickDelete(int id, int position) {
        if (Common.isInternetAvailable(getActivity())) {
            new DeleteCardTask(id, position).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * Fetches page miPageNumber on a background thread and merges it into the list on the main
     * thread; MainActivity's progress view is shown first and hidden on each way out, cancellation
     * included.
     */
    private class getOrdersTask extends AsyncTask<String, Integer, String> {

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
        protected void onCancelled(String s) {
            super.onCancelled(s);
            android.util.Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            String foResult = "";
            // A task cancelled before its request returns at once; AsyncTask then runs onCancelled
            // instead of onPostExecute, so this empty result is never treated as an error.
            if (isCancelled())
                return foResult;

            foResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.LUGGAGE.toString() + "/received?page=" + String.valueOf(miPageNumber)));

            return foResult;
        }

        @Override
        protected void onPostExecute(String s) {
            // Progress is hidden before the isAdded check so it does not stay up after the
            // fragment is detached; the UI calls below need an attached fragment.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (s != null && !TextUtils.isEmpty(s)) {
                SharedPreferenceManager spm = new SharedPreferenceManager(getActivity());
                android.util.Log.i(TAG, "get onPostExecute foResult : " + s);
                MyLuggageAsReceiver moResponseMyLuggageAsReceiver = new Gson().fromJson(s, MyLuggageAsReceiver.class);
                if (moResponseMyLuggageAsReceiver != null) {
                    // The call's status is read from SharedPreferenceManager and reset to 0 once
                    // it is 200, so a later read does not see this reply's status.
                    if (spm.getResponseCode() == 200) {
                        spm.setResponseCode(0);
                        if (moResponseMyLuggageAsReceiver.isSuccess()) {
                            // A next page URL re-arms the scroll listener; on the last page it
                            // stays false, and scrolling loads nothing more.
                            mbIsLoading = moResponseMyLuggageAsReceiver.getData().getNext_page_url() != null;
                            miTotalPages = moResponseMyLuggageAsReceiver.getData().getTotal();
                            // An empty page shows the no-record view only while no rows are shown;
                            // the rows already shown stay.
                            if (moResponseMyLuggageAsReceiver.getData().getData().size() > 0) {
                                moAsBuyerArrayList.addAll(moResponseMyLuggageAsReceiver.getData().getData());
                                // The adapter is rebuilt over the whole list. The view then jumps
                                // to miTotalItemCount, the count seen at the scroll that asked for
                                // this page: with 20 rows and 10 new ones it lands on position 20,
                                // the first new row, and on page 1 it is 0, the top.
                                if (miPageNumber <= miTotalPages) {
                                    mAdapter = new MyLuggageAsReceiverAdapter(getActivity(), moAsBuyerArrayList, moDeleteCard);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }
                            } else if (moAsBuyerArrayList.isEmpty()) {
                                MainActivity.showNoRecord();
                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), moResponseMyLuggageAsReceiver.getMessage());
                        }
                    } else {
                        // A status other than 200 is handled like a failed reply: the page is put
                        // back for a retry and a generic error is shown.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty reply goes to Common.errorExitDialog; mbIsLoading stays false,
                // so scrolling asks for nothing more.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    /**
     * Sends a DELETE for one row's id; position is the adapter position taken at the tap and is
     * used only after the server confirms.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liId = -1;
        Integer position = -1;

        public DeleteCardTask(int id, int position) {
            super();
            liId = id;
            this.position = position;
            Log.i(TAG, "onPreExecute liId : " + liId);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {
            // The id is appended as a path segment after the DELETELUGGAGE URL, so id 42 ends the
            // URL with /42.
            String foResult = Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETELUGGAGE.toString()) + "/" + liId);

            return foResult;
        }

        @Override
        protected void onPostExecute(String s) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            // A null or empty reply, an unparsable one, a non-200 status or an unsuccessful result
            // all leave the row in place; only the last two show an error.
            if (s != null && !TextUtils.isEmpty(s)) {
                SharedPreferenceManager spm = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + s);
                DeleteCardModel moDeleteCardModel = new Gson().fromJson(s, DeleteCardModel.class);
                if (moDeleteCardModel != null) {
                    if (spm.getResponseCode() == 200) {
                        if (moDeleteCardModel.isSuccess()) {
                            // The row stays until the user taps Ok on the server's message; the
                            // dialog cannot be closed any other way. Then it is removed, and if
                            // nothing is left the no-record view is shown.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(moDeleteCardModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            mAdapter.removes(position);
                                            if (moAsBuyerArrayList.size() <= 0) {
                                                MainActivity.showNoRecord();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            Common.errorDialog(getActivity(), moDeleteCardModel.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_as_buyer, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * Must run before any load, because the scroll listener and the task use the list, layout
     * manager and listener set up here; the first request is for page 1.
     */
    public void initializeComponent(View toView) {
        moAsBuyerArrayList = new ArrayList<>();
        moDeleteCard = this;
        moRecyclerView = (RecyclerView) toView.findViewById(R.id.rlvAsBuyer);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        if (Common.isInternetAvailable(getActivity())) {
            moGetOrdersTask = new getOrdersTask();
            moGetOrdersTask.execute();
        } else {
            Common.networkError(getActivity());
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(false) lets a running request finish but stops onPostExecute from touching the
        // destroyed view; only the latest list task is held here, and a running DeleteCardTask is
        // not cancelled.
        if (moGetOrdersTask != null) {
            moGetOrdersTask.cancel(false);
        }
        // The no-record view belongs to MainActivity, so it is hidden here and not left showing
        // once this view is gone.
        MainActivity.hideNoRecord();
    }


}
