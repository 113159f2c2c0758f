/*
 * Shows the luggage the user has placed as a buyer in a paged list and lets entries be deleted.
 * initializeComponent starts getOrdersTask for page 1. Each finished task appends its rows to
 * moAsBuyerArrayList, rebuilds the adapter over that list, and sets mbIsLoading from the server's
 * next-page URL. The scroll listener uses mbIsLoading and miPageNumber to request the next page
 * when the last row is visible, and failed or offline loads step the page number back so the same
 * page is asked for again on the next scroll. The adapter reports delete taps through
 * onClickDelete, which runs DeleteCardTask.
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
import com.lormeRel.app.adapters.MyLuggageAsBuyerAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.MyLuggageAsBuyer;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

/**
 * Registers itself as the adapter's delete callback.
 */
public class AsBuyerFragment extends Fragment implements DeleteCard {
    private String TAG = "AsBuyerFragment";
    private View moView;

    private RecyclerView moRecyclerView;
    private LinearLayoutManager layoutManager;
    private MyLuggageAsBuyerAdapter mAdapter;
    /**
     * Holds the rows of all loaded pages; adapter positions index into it.
     */
    private ArrayList<MyLuggageAsBuyer.DataBeanX.DataBean> moAsBuyerArrayList;
    DeleteCard moDeleteCard;
    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    getOrdersTask moGetOrdersTask;

    LinearLayoutManager loLinearLayoutManager;
    int miVisibleItemCount;
    int miTotalItemCount;
    /**
     * One-based page sent as the page query parameter. It is raised before each scroll load and
     * lowered again if that load cannot run.
     */
    int miPageNumber = 1;
    /**
     * Read from the response's total field; no page beyond it is requested.
     */
    int miTotalPages;
    int miPastVisibleItems;
    /**
     * True only when the server named a next page and none is being fetched; scroll loads start
     * only then.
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

                // Example: with 10 rows, 6 on screen and the first visible at position 4, 6 + 4 >=
                // 10, so the next page is requested.
                if (mbIsLoading && (miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                    // Cleared first so further scroll events cannot start a second request for the
                    // same page.
                    mbIsLoading = false;
                    Log.i(TAG, "Last Item Wow !");
                    // fetch the next page
                    miPageNumber = miPageNumber + 1;
                    // Past miTotalPages nothing is fetched and mbIsLoading stays false, which ends
                    // paging.
                    if (miPageNumber <= miTotalPages) {
                        if (Common.isInternetAvailable(getActivity())) {
                            moGetOrdersTask = new getOrdersTask();
                            moGetOrdersTask.execute();
                        } else {
                            // Offline: the increment is undone and the next scroll down tries the
                            // same page again.
                            miPageNumber = miPageNumber - 1;
                            mbIsLoading = true;
                            Common.networkError(getActivity());
                        }
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_as_buyer, container, false);

        initializeComponent(moView);

        return moView;
    }

    public void initializeComponent(View moView) {


        // Each new view starts with an empty list.
        moAsBuyerArrayList = new ArrayList<>();

        moDeleteCard = this;

        moRecyclerView = (RecyclerView) moView.findViewById(R.id.rlvAsBuyer);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        // The listener is attached before the first load, so paging works once rows arrive.
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        if (Common.isInternetAvailable(getActivity())) {
            moGetOrdersTask = new getOrdersTask();
            moGetOrdersTask.execute();
        } else
            Common.networkError(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, " OnPause");
        // The no-record view belongs to MainActivity, so it is hidden when this screen pauses.
        MainActivity.hideNoRecord();
    }

    @Override
    public void onDestroyView() {
        if (moGetOrdersTask != null)
            moGetOrdersTask.cancel(false);
        super.onDestroyView();
    }

    private class getOrdersTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            // Hides a no-record view left from an earlier empty result before the new page loads.
            MainActivity.hideNoRecord();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "onCancelled : ");
            MainActivity.hideProgress();
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before it starts skips the request.
            if (isCancelled())
                return "";
            String lsResponse = "";
            // Fetches the placed list under the luggage method for the current miPageNumber.
            lsResponse = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.LUGGAGE.toString() + "/placed?page=" + String.valueOf(miPageNumber)));
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // Dropped once the fragment is detached, because dialogs and the adapter need its
            // activity.
            if (!isAdded())
                return;

            // An empty or null body ends in an exit dialog; a body that parses to null does
            // nothing.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                MyLuggageAsBuyer loMyLuggageAsBuyer = new Gson().fromJson(foResult, MyLuggageAsBuyer.class);

                if (loMyLuggageAsBuyer != null) {
                    // The HTTP status is read from shared preferences and reset to 0 once seen as
                    // 200.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {

                        loSharedPreferenceManager.setResponseCode(0);

                        if (loMyLuggageAsBuyer.isSuccess()) {
                            // A null next-page URL marks the last page.
                            mbIsLoading = loMyLuggageAsBuyer.getData().getNext_page_url() != null;
                            miTotalPages = loMyLuggageAsBuyer.getData().getTotal();

                            // An empty data array shows the "no record" view only while no rows
                            // are shown.
                            if (loMyLuggageAsBuyer.getData().getData().size() > 0) {
                                moAsBuyerArrayList.addAll(loMyLuggageAsBuyer.getData().getData());

                                if (miPageNumber <= miTotalPages) {
                                    // The adapter is rebuilt over the whole list. scrollToPosition
                                    // uses the row count from before this page (0 on the first
                                    // load), which brings the first new row into view.
                                    mAdapter = new MyLuggageAsBuyerAdapter(getActivity(), moAsBuyerArrayList, moDeleteCard);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }

                            } else if (moAsBuyerArrayList.isEmpty())
                                MainActivity.showNoRecord();
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loMyLuggageAsBuyer.getMessage());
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
        // The id goes into the delete URL; the position is the row removed afterwards.
        if (Common.isInternetAvailable(getActivity()))
            new DeleteCardTask(id, position).execute();
        else
            Common.networkError(getActivity());
    }

    /**
     * Deletes one luggage entry on the server and removes its row after the user taps Ok.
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
            lsResponse = Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETELUGGAGE.toString()) + "/" + liId);
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            // An empty body shows nothing here.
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
                                            // The row is removed only after confirmation, so a
                                            // failed delete leaves it in place.
                                            mAdapter.removes(position);

                                            // After removal, an empty list brings back the
                                            // no-record view.
                                            if (moAsBuyerArrayList.size() <= 0)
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


}
