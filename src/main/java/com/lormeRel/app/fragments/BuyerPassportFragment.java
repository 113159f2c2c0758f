/*
 * Shows a paged list of placed orders from the ORDERS "/placed" endpoint, loading the next page
 * when the user scrolls to the last row. initializeComponent, run from onCreateView, prepares the
 * list and layout manager and starts getOrdersTask for page 1. The scroll listener and the task
 * share miPageNumber, mbIsLoading and miTotalPages to decide when the next page is fetched and to
 * roll a failed page back for a retry. The fragment passes itself to each adapter as the
 * DeleteCard callback, but onClickDelete does nothing, so no row is removed here.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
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
import com.lormeRel.app.adapters.AsBuyerPassportAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class BuyerPassportFragment extends Fragment implements DeleteCard {
    private View moView;
    private String TAG = "BuyerPassportFragment";
    private RecyclerView moRecyclerView;
    private AsBuyerPassportAdapter mAdapter;
    private ArrayList<ManageBuyerOrder.DataBeanX.DataBean> moAsBuyerArrayList;
    private LinearLayoutManager layoutManager;
    DeleteCard moDeleteCard;
    getOrdersTask moGetOrdersTask;
    int miPageNumber = 1;
    /**
     * True only while the last reply had a next page URL and no load is running; it is cleared
     * before each load so one scroll burst starts a single request.
     */
    private boolean mbIsLoading = false;
    LinearLayoutManager loLinearLayoutManager;
    int miVisibleItemCount;
    int miTotalItemCount;
    int miPastVisibleItems;
    /**
     * Taken from the reply's getTotal() and 0 until the first successful reply; no page above it
     * is asked for.
     */
    int miTotalPages;

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                //check for scroll down
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // Reaching the end means first visible position plus visible count is at least
                    // the total: 12 + 8 = 20 of 20 loads the next page.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                moGetOrdersTask = new getOrdersTask();
                                moGetOrdersTask.execute();
                            } else {
                                // Without a network the page number and flag are put back, so the
                                // next downward scroll tries the same page again.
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


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_as_buyer, container, false);
        initializeComponent(moView);
        return moView;
    }

    /**
     * Must run before any load, because the listener and the task use the list and layout manager
     * set up here.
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
        // cancel(false) lets the request finish, but AsyncTask then calls onCancelled instead of
        // onPostExecute, so the destroyed view is not touched.
        if (moGetOrdersTask != null) {
            moGetOrdersTask.cancel(false);
        }
        MainActivity.hideNoRecord();
    }

    /**
     * Empty: delete taps from the adapter are ignored on this screen.
     */
    @Override
    public void onClickDelete(int id, int position) {
    }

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
            // Returning early on cancellation leads to onCancelled, which hides the progress view.
            if (isCancelled())
                return foResult;

            foResult = Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.ORDERS.toString() + "/placed?page=" + String.valueOf(miPageNumber)));

            return foResult;
        }

        @Override
        protected void onPostExecute(String s) {
            // Hidden before the isAdded check so the progress view never stays up after the
            // fragment leaves.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (s != null && !TextUtils.isEmpty(s)) {
                SharedPreferenceManager spm = new SharedPreferenceManager(getActivity());
                android.util.Log.i(TAG, "get onPostExecute foResult : " + s);
                ManageBuyerOrder moResponseManageBuyerOrder = new Gson().fromJson(s, ManageBuyerOrder.class);
                if (moResponseManageBuyerOrder != null) {
                    // The status kept in SharedPreferenceManager must be 200; it is reset to 0 so
                    // a later reply cannot reuse it.
                    if (spm.getResponseCode() == 200) {
                        spm.setResponseCode(0);
                        if (moResponseManageBuyerOrder.isSuccess()) {
                            // Without a next page URL the listener is never re-armed, so the last
                            // page ends loading.
                            mbIsLoading = moResponseManageBuyerOrder.getData().getNext_page_url() != null;
                            miTotalPages = moResponseManageBuyerOrder.getData().getTotal();
                            // An empty page shows the no-record view only while no rows are shown;
                            // rows already shown stay.
                            if (moResponseManageBuyerOrder.getData().getData().size() > 0) {
                                moAsBuyerArrayList.addAll(moResponseManageBuyerOrder.getData().getData());
                                // The adapter is rebuilt over the whole list, and the view jumps
                                // to miTotalItemCount, the count at the triggering scroll: 20 old
                                // rows put it at position 20, the first new row.
                                if (miPageNumber <= miTotalPages) {
                                    mAdapter = new AsBuyerPassportAdapter(getActivity(), moAsBuyerArrayList, moDeleteCard);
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
                            Common.errorDialog(getActivity(), moResponseManageBuyerOrder.getMessage());
                        }
                    } else {
                        // A status other than 200 rolls the page back just like an unsuccessful
                        // reply.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty reply goes to the exit error dialog and leaves mbIsLoading
                // false, so no further page is requested.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }
}
