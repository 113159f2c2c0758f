/*
 * Shows the orders received from the server as a list that loads more pages as the user scrolls,
 * and lets each order be deleted or opened. getOrdersTask fetches the page numbered miPageNumber
 * and appends its rows to moManageOrderArrayList. The scroll listener then moves on to the next
 * page once the bottom is reached while mbIsLoading allows it. DeleteCardTask deletes one order
 * and removes its row after the user confirms. A click hands the gathered rows to
 * TravelerOrderInformationFragment. The first fetch starts from onCreateView, and onDestroyView
 * cancels both tasks.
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
import com.lormeRel.app.adapters.ManageTravellerOrderAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.ManageTravellerOrder;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class ManageOrderTravelerFragment extends Fragment implements onItemClickListeners,DeleteCard {

    private String TAG = "ManageOrderTravelerFragment";
    onItemClickListeners moOnItemClickListeners;
    DeleteCard moDeleteCard;
    ManageTravellerOrder loManageTravellerOrder;
    View moView;
    private RecyclerView moRecyclerView;
    private ManageTravellerOrderAdapter mAdapter;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * The three counts below are copied from the layout manager on each downward scroll;
     * miTotalItemCount is reused afterwards to restore the scroll position.
     */
    int miTotalItemCount;
    int miPageNumber = 1; // set Default page is 1
    int miTotalPages;
    /**
     * Holds the rows of every page fetched so far; this same list object is handed to each new
     * adapter.
     */
    ArrayList<ManageTravellerOrder.DataBeanX.DataBean> moManageOrderArrayList;
    int miVisibleItemCount, miPastVisibleItems;
    /**
     * True means another page may be requested: it is set when the response has a next page URL,
     * cleared when a request starts, and set again when a request fails.
     */
    private boolean mbIsLoading = false;
    /**
     * Both task references are kept so onDestroyView can cancel them.
     */
    getOrdersTask moGetOrdersTask;
    DeleteCardTask moDeleteCardTask;

    // loads the next page once the last item is reached while scrolling down
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Upward scrolls never start a fetch.
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                // Example: 10 children shown with the first visible at position 40 of 50 items
                // gives 10 + 40 >= 50, so the end is reached.
                if (mbIsLoading && (miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                    // Cleared before the request so later scroll events during the fetch do not
                    // start a second one.
                    mbIsLoading = false;
                    Log.i(TAG, "Last Item Wow !");
                    miPageNumber++;
                    if (miPageNumber <= miTotalPages) {
                        if (Common.isInternetAvailable(getActivity())) {
                            moGetOrdersTask = new getOrdersTask();
                            moGetOrdersTask.execute();
                        } else {
                            // Undoes the increment and re-arms the flag so the next scroll asks
                            // for the same page again.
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
    public void onResume() {
        // The cast means this fragment must be hosted by MainActivity; the title is set again on
        // each resume.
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

    public void initializeComponent(View view) {
        // The fragment itself serves as both callbacks passed to the adapter.
        moOnItemClickListeners = (onItemClickListeners) this;
        moDeleteCard = (DeleteCard) this;

        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvManageTravelerOrder);
        moManageOrderArrayList = new ArrayList<>();
        // Back from an order the view is made again with an empty list: it starts at page 1.
        miPageNumber = 1;

        moRecyclerView.setHasFixedSize(true);

        loLinearLayoutManager = new LinearLayoutManager(ManageOrderTravelerFragment.this.getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        // If offline here, mbIsLoading stays false, so scrolling cannot trigger a fetch until the
        // view is made again.
        if (Common.isInternetAvailable(getActivity())) {

            moGetOrdersTask = new getOrdersTask();
            moGetOrdersTask.execute();
        } else {
            Common.networkError(getActivity());
        }

    }

    @Override
    public void onClickDelete(int liId, int position) {
        // The delete request needs the network; otherwise only the network error is shown.
        if (Common.isInternetAvailable(getActivity())) {
            moDeleteCardTask = new DeleteCardTask(liId, position);
            moDeleteCardTask.execute();
        } else {
            Common.networkError(getActivity());
        }

    }

    @Override
    public void onItemClickListener(int position) {
        Fragment loTravelerFragemnt = new TravelerOrderInformationFragment();

        Bundle args = new Bundle();
        // Passes the response of the most recently fetched page, holding the rows shown (every
        // page loaded, less the deleted rows), together with the clicked position.
        loManageTravellerOrder.getData().getData().clear();
        loManageTravellerOrder.getData().getData().addAll(moManageOrderArrayList);
        args.putSerializable("Response", loManageTravellerOrder);
        // "id" holds the clicked list position, not the order's server id.
        args.putInt("id", position);
        loTravelerFragemnt.setArguments(args);
        startFragment(loTravelerFragemnt);

    }

    /**
     * Deletes one order on the server by its id; position is kept only to remove the matching row
     * afterwards.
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
            super.onPreExecute();
            // The progress indicator is a static one owned by MainActivity, shared with
            // getOrdersTask.
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... params) {
            String lsResponse = null;
            // The order id is appended as a path segment; for id 57 the URL is the DELETEORDER
            // request URL followed by "/57".
            lsResponse = Common.DELETE(ManageOrderTravelerFragment.this.getActivity(), WebService.getReqestURL(ManageOrderTravelerFragment.this.getActivity(), WebService.METHODS.DELETEORDER.toString()) + "/" + liId);
            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            super.onPostExecute(foResult);
            MainActivity.hideProgress();
            // The view may be gone by the time the result arrives; without this check
            // getActivity() and getString() could fail on a detached fragment.
            if (!isAdded())
                return;


            // A null or empty delete response is dropped with no message.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(ManageOrderTravelerFragment.this.getActivity());

                Log.i(TAG, "onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();
                final DeleteCardModel loDeleteCardModel = loGson.fromJson(foResult, DeleteCardModel.class);
                if (loDeleteCardModel != null) {
                    // The status code is read from the shared preference manager, not from the
                    // response body.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loDeleteCardModel.isSuccess()) {

                            new AlertDialog.Builder(ManageOrderTravelerFragment.this.getActivity())
                                    .setMessage(loDeleteCardModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The row is removed only after the user confirms the
                                            // success dialog, which cannot be closed any other
                                            // way. position is the adapter position captured when
                                            // delete was clicked.
                                            mAdapter.removes(position);
                                            if (moManageOrderArrayList.size() <= 0) {
                                                MainActivity.showNoRecord();
                                            }
                                        }
                                    })
                                    .show();

                        } else {

                            Common.errorDialog(ManageOrderTravelerFragment.this.getActivity(), loDeleteCardModel.getMessage());
                        }
                    } else {

                        Common.errorDialog(ManageOrderTravelerFragment.this.getActivity(), getString(R.string.something_wrong));
                    }
                }

            }
        }

    }

    @Override
    public void onFavoriteClickListener(int position, int isFav) {

    }

    /**
     * Fetches the page numbered miPageNumber and either adds its rows to the list or rolls the
     * page number back on failure.
     */
    private class getOrdersTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
            // The AsyncTask base version of this method calls the no-argument onCancelled above,
            // so both log lines run on cancel.
            super.onCancelled(s);
            android.util.Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }


        @Override
        protected String doInBackground(String... params) {

            // A task cancelled before it runs returns without a network call; onPostExecute is not
            // called for a cancelled task.
            if (isCancelled()) {
                return "";
            }
            String lsResponse = null;

            // For page 3 the path is the ORDERS value followed by "/received?page=3".
            lsResponse = Common.GET(ManageOrderTravelerFragment.this.getActivity(), WebService.getReqestURL(ManageOrderTravelerFragment.this.getActivity(), (WebService.METHODS.ORDERS.toString() + "/received?" + "page=" + String.valueOf(miPageNumber))));

            return lsResponse;
        }

        @Override
        protected void onPostExecute(String foResult) {
            super.onPostExecute(foResult);
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            // Unlike a delete, an empty or null list response shows the exit error dialog.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(ManageOrderTravelerFragment.this.getActivity());

                android.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();
                loManageTravellerOrder = loGson.fromJson(foResult, ManageTravellerOrder.class);

                if (loManageTravellerOrder != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        // Reset to 0 so a later response cannot read this stale 200.
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loManageTravellerOrder.isSuccess()) {
                            // The flag now depends only on whether the server reports a next page
                            // URL.
                            mbIsLoading = loManageTravellerOrder.getData().getNext_page_url() != null;

                            // miTotalPages takes the response's total field, which bounds
                            // miPageNumber in the scroll listener and below.
                            miTotalPages = loManageTravellerOrder.getData().getTotal();
                            if (loManageTravellerOrder.getData().getData().size() > 0) {
                                moManageOrderArrayList.addAll(loManageTravellerOrder.getData().getData());
                                if (miPageNumber <= miTotalPages) {

                                    // A new adapter is built over the whole list for each page.
                                    // scrollToPosition then uses the item count the scroll
                                    // listener recorded before the fetch, which puts the user back
                                    // where they were; on the first page that count is 0.
                                    mAdapter = new ManageTravellerOrderAdapter(ManageOrderTravelerFragment.this.getActivity(), moManageOrderArrayList, moDeleteCard, moOnItemClickListeners);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);
                                    moRecyclerView.scrollToPosition(miTotalItemCount);


                                }
                            } else {
                                // An empty page shows the activity-wide no-record view while no
                                // rows are shown.
                                if (moManageOrderArrayList.isEmpty()) {
                                    MainActivity.showNoRecord();
                                }

                            }
                        } else {

                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(ManageOrderTravelerFragment.this.getActivity(), loManageTravellerOrder.getMessage());
                        }
                    } else {

                        // A non-200 status is handled like a failed page: roll back and allow a
                        // retry on scroll.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(ManageOrderTravelerFragment.this.getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                Common.errorExitDialog(ManageOrderTravelerFragment.this.getActivity(), getString(R.string.something_wrong));

            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onPostExecute from running for a result that would arrive after the
        // view is gone; the tasks' onCancelled hides the progress indicator instead.
        if (moGetOrdersTask != null) {
            moGetOrdersTask.cancel(true);
        }
        if (moDeleteCardTask != null) {
            moDeleteCardTask.cancel(true);
        }
        // The no-record view belongs to MainActivity, so it must be hidden when this list goes
        // away.
        MainActivity.hideNoRecord();
    }

    /**
     * Replaces the content frame and adds the change to the back stack, so going back makes this
     * fragment's view again and reloads from page 1.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null)
                .commit();
    }
}
