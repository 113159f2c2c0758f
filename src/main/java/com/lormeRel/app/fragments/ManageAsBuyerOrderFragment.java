/*
 * Lists the orders fetched from the placed-orders endpoint one page at a time in a RecyclerView,
 * lets a row be deleted on the server, and opens OrderInformationFragment for a clicked row.
 * initializeComponent resets the list to page 1 and starts getOrdersTask. The scroll listener
 * starts the next page when the last row shows and the more-pages flag is set. onPostExecute
 * appends each page to moManageOrderArrayList and rebuilds the adapter over it. The fragment hands
 * itself to the adapter as both click and delete listener, so row taps reach onItemClickListener
 * and onClickDelete, which runs DeleteCardTask. The page number, the flag and the last parsed
 * response are state shared by the scroll listener and both tasks.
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
import com.lormeRel.app.adapters.ManageBuyerOrderAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class ManageAsBuyerOrderFragment extends Fragment implements onItemClickListeners, DeleteCard {
    View moView;
    private String TAG = "ManageOrderTravelerFragment";

    private RecyclerView moRecyclerView;
    private ManageBuyerOrderAdapter mAdapter;
    ArrayList<ManageBuyerOrder.DataBeanX.DataBean> moManageOrderArrayList;


    LinearLayoutManager loLinearLayoutManager;

    /**
     * miPageNumber is the page getOrdersTask asks for next, starting at 1. The three count fields
     * are filled by the scroll listener, and miTotalItemCount is later reused to scroll to the
     * first row of a new page.
     */
    int miVisibleItemCount, miTotalItemCount, miPastVisibleItems, miPageNumber = 1;

    /**
     * Despite the name, true means another page can be fetched. It is set from next_page_url after
     * each successful page and cleared as soon as a fetch starts, so one scroll to the end starts
     * only one request.
     */
    private boolean mbIsLoading = false;

    /**
     * Last response parsed in getOrdersTask; every successful fetch replaces it.
     */
    ManageBuyerOrder loManageTravellerOrder;

    getOrdersTask moGetOrdersTask;
    onItemClickListeners moOnItemClickListeners;
    DeleteCard moDeleteCard;
    /**
     * Upper bound for miPageNumber, taken from the response's getTotal() value.
     */
    int miTotalPages;

    /**
     * Sets the toolbar title on every resume, including the return from OrderInformationFragment
     * through the back stack.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_manage_order));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_traveler_manage_order, container, false);

        initializeComponent(moView);

        return moView;
    }

    public void initializeComponent(View mView) {
        // The fragment itself is later passed to the adapter as the row-click and delete listener.
        moOnItemClickListeners = this;
        moDeleteCard = this;

        moRecyclerView = (RecyclerView) mView.findViewById(R.id.rlvManageTravelerOrder);
        moManageOrderArrayList = new ArrayList<>();
        // Back from an order the view is made again with an empty list: it starts at page 1.
        miPageNumber = 1;
        moRecyclerView.setHasFixedSize(true);

        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        // With no connection no request is made, and the list stays empty until the view is
        // created again.
        if (Common.isInternetAvailable(getActivity())) {
            moGetOrdersTask = new getOrdersTask();
            moGetOrdersTask.execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls can trigger a fetch.
            if (dy > 0) { //check for scroll down
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // True once the last row is on screen. For example, with 10 rows, 4 visible
                    // and the first visible at index 6, 4 + 6 >= 10.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Cleared before the request so further scroll events cannot start a
                        // second one; onPostExecute sets it again from next_page_url.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        //Do pagination.. i.e. fetch new data
                        miPageNumber++;

                        // Past the bound no request is made; the flag stays false and the
                        // incremented page number is kept.
                        if (miPageNumber <= miTotalPages) {

                            if (Common.isInternetAvailable(getActivity())) {
                                moGetOrdersTask = new getOrdersTask();
                                moGetOrdersTask.execute();
                            } else {
                                // Offline: the page number and flag are restored, so the same page
                                // is asked for on the next scroll to the end.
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
    public void onClickDelete(int liId, int liPosition) {
        if (Common.isInternetAvailable(getActivity())) {
            // The position is captured now and used only when the user confirms the server's
            // reply.
            new DeleteCardTask(liId, liPosition).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    @Override
    public void onItemClickListener(int liOrderId) {

        Fragment loFragment = new OrderInformationFragment();
        Bundle loBundle = new Bundle();
        // loManageTravellerOrder is replaced on every fetch: it is handed on holding the rows
        // shown (every page loaded, less the deleted rows), which the position indexes.
        loManageTravellerOrder.getData().getData().clear();
        loManageTravellerOrder.getData().getData().addAll(moManageOrderArrayList);
        loBundle.putSerializable("Response", loManageTravellerOrder);
        // OrderInformationFragment receives the response under "Response" and the clicked order id
        // under "id".
        loBundle.putInt("id", liOrderId);
        loFragment.setArguments(loBundle);
        startFragment(loFragment);
    }

    @Override
    public void onFavoriteClickListener(int position, int isFavourite) {
    }

    /**
     * Replaces the content frame and adds the transaction to the back stack, so Back returns here
     * and rebuilds this view.
     */
    public void startFragment(Fragment moFragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, moFragment).addToBackStack(null).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes onCancelled run instead of onPostExecute, and onCancelled hides the
        // shared progress indicator.
        if (moGetOrdersTask != null) {
            moGetOrdersTask.cancel(true);
        }
        // The no-record indicator belongs to MainActivity, so it is hidden when this list goes
        // away.
        MainActivity.hideNoRecord();
    }

    /**
     * Fetches the page in miPageNumber and appends it to the list on success. On a failed reply it
     * restores the page number and flag for a retry.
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
        protected String doInBackground(String... params) {
            // If cancelled before the request starts, an empty string is returned and no network
            // call is made.
            if (isCancelled()) {
                return "";
            }
            // The URL is the ORDERS method name plus /placed?page=N, for example page=2 for the
            // second page.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.ORDERS.toString() + "/placed" + "?page=" + String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the isAdded check, so it does not stay up
            // after the fragment detaches.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            // A null or empty body goes to errorExitDialog rather than the retryable error path.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                android.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Gson gson = new Gson();
                loManageTravellerOrder = gson.fromJson(foResult, ManageBuyerOrder.class);

                if (loManageTravellerOrder != null) {

                    // Success needs both a stored status code of 200 and the success flag in the
                    // body. The stored code is reset to 0 once it has been read as 200.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        loSharedPreferenceManager.setResponseCode(0);

                        if (loManageTravellerOrder.isSuccess()) {

                            mbIsLoading = loManageTravellerOrder.getData().getNext_page_url() != null;
                            miTotalPages = loManageTravellerOrder.getData().getTotal();

                            // An empty page adds nothing, and the no-record view is shown only if
                            // no earlier page added rows.
                            if (loManageTravellerOrder.getData().getData().size() > 0) {
                                moManageOrderArrayList.addAll(loManageTravellerOrder.getData().getData());

                                if (miPageNumber <= miTotalPages) {

                                    // specify an adapter
                                    mAdapter = new ManageBuyerOrderAdapter(getActivity(), moManageOrderArrayList, moDeleteCard, moOnItemClickListeners);
                                    // The adapter is built again over the whole list for each page
                                    // rather than being notified of the added range.
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);

                                    // miTotalItemCount still holds the count seen when the last
                                    // scroll hit the end, so this jumps to the first new row.
                                    // After 10 rows, page 2 brings 10 more and the list shows from
                                    // index 10. On the first page the value is 0.
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }
                            } else {
                                if (moManageOrderArrayList.isEmpty()) {
                                    MainActivity.showNoRecord();
                                }
                            }

                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loManageTravellerOrder.getMessage());
                        }
                    } else {
                        // A status code other than 200 gets a generic message and the same page
                        // rollback.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    /**
     * Deletes one order on the server by id. Once the user confirms the reply, it removes that row
     * from the adapter.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        /**
         * Both fields are boxed, default to -1 and are set by the constructor.
         */
        Integer liId = -1;
        Integer position = -1;

        public DeleteCardTask(int liId, int liPosition) {
            this.liId = liId;
            this.position = liPosition;
            Log.i(TAG, "onPreExecute liId : " + liId);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // The URL is the DELETEORDER method URL followed by /id, for example /42 for order 42.
            return Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETEORDER.toString()) + "/" + liId);
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                final DeleteCardModel loDeleteCardModel = new Gson().fromJson(foResult, DeleteCardModel.class);
                if (loDeleteCardModel != null) {
                    // Each failure path shows a dialog and leaves the list unchanged.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loDeleteCardModel.isSuccess()) {
                            new AlertDialog.Builder(getActivity()).setMessage(loDeleteCardModel.getMessage()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row is removed only after the user taps Ok, at the
                                    // position captured when delete was clicked; the dialog
                                    // cannot be closed any other way. The emptiness check
                                    // reads the list that was handed to the adapter.
                                    mAdapter.removes(position);
                                    if (moManageOrderArrayList.size() <= 0) {
                                        MainActivity.showNoRecord();
                                    }
                                }
                            }).show();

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
