/*
 * Loads a paged list of traveler profile entries from the web service into a RecyclerView and
 * fetches the next page when the user scrolls to the bottom. An AsyncTask requests the page held
 * in miPageNumber, parses the JSON with Gson and appends the items to one list that backs the
 * adapter. The scroll listener and the task share miPageNumber, miTotalPages and mbIsLoading. The
 * flag is true when a new request may start and false while one is pending, and each failure rolls
 * the page number back so that page is asked for again.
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
import com.lormeRel.app.adapters.AsTravelerPassportAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.model.ManageTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class TravelerPassportFragment extends Fragment implements DeleteCard {

    private View moView;
    private String TAG = TravelerPassportFragment.class.getSimpleName();
    /**
     * Holds the items of every loaded page in order, and each new adapter is built over this whole
     * list.
     */
    private ArrayList<ManageTravelerProfile.DataBeanX.DataBean> moAsBuyerArrayList;
    private RecyclerView moRecyclerView;
    private LinearLayoutManager layoutManager;
    private AsTravelerPassportAdapter mAdapter;
    DeleteCard moDeleteCard;
    getOrdersTask moGetOrdersTask;
    /**
     * Page to request next, starting at 1; the scroll listener raises it, and it is lowered again
     * when a request cannot be made or fails.
     */
    int miPageNumber = 1;
    /**
     * Stays false until the first page loads, so scrolling before then, or after an offline start,
     * never starts a request.
     */
    private boolean mbIsLoading = false;
    int miTotalPages;
    LinearLayoutManager loLinearLayoutManager;

    public TravelerPassportFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.content_as_buyer, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View loView) {
        moAsBuyerArrayList = new ArrayList<>();
        moDeleteCard = this;
        moRecyclerView = (RecyclerView) loView.findViewById(R.id.rlvAsBuyer);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);
        // Only the first page is requested here; later pages come from the scroll listener.
        if (Common.isInternetAvailable(getActivity())) {
            moGetOrdersTask = new getOrdersTask();
            moGetOrdersTask.execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    @Override
    public void onClickDelete(int miPosition, int miSubPosition) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late result from touching a destroyed view; AsyncTask then calls
        // onCancelled instead of onPostExecute, which hides the progress indicator.
        if (moGetOrdersTask != null) {
            moGetOrdersTask.cancel(true);
        }
        // The no-record indicator lives on the activity and would otherwise stay visible after
        // this view is gone.
        MainActivity.hideNoRecord();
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
        protected String doInBackground(String... params) {
            // A task cancelled before it runs skips the request, and its result goes to
            // onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return "";
            }
            // The request path joins the profile details method name and the current page, so page
            // 3 ends in ?page=3.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.MANAGEPROFILEDETAILS.toString() + "?page=" + String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The fragment may have been detached while the request ran, and the dialogs below
            // need its activity.
            if (!isAdded())
                return;
            // A null or empty body ends in an exit dialog, not a retry.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                return;
            }

            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
            android.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);

            ManageTravelerProfile loManageTravelerProfile = new Gson().fromJson(foResult, ManageTravelerProfile.class);
            if (loManageTravelerProfile != null) {
                // The body is used only when the stored response code is 200, and that code is
                // then overwritten with 1 before the body is handled.
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(1);
                    if (loManageTravelerProfile.isSuccess()) {
                        // The data's total becomes miTotalPages, and miPageNumber is checked
                        // against it here and in the scroll listener.
                        miTotalPages = loManageTravelerProfile.getData().getTotal();
                        if (loManageTravelerProfile.getData().getData().size() > 0) {
                            MainActivity.hideNoRecord();
                            moAsBuyerArrayList.addAll(loManageTravelerProfile.getData().getData());
                            // A loaded page lets the scroll listener ask for the next one.
                            mbIsLoading = true;
                            Log.i(TAG, "get  foResult : " + loManageTravelerProfile.getData().getData().size());
                            if (miPageNumber <= miTotalPages) {
                                // The adapter is rebuilt over the whole list for each page, so the
                                // view is scrolled to miTotalItemCount, the count the listener saw
                                // before this load; with 10 items shown it jumps to position 10,
                                // the first new item, while on the first page the count is 0.
                                mAdapter = new AsTravelerPassportAdapter(getActivity(), moAsBuyerArrayList, moDeleteCard);
                                moRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                moRecyclerView.setHasFixedSize(true);
                                moRecyclerView.scrollToPosition(miTotalItemCount);
                            }
                        } else if (moAsBuyerArrayList.isEmpty()) {
                            // An empty page shows the no-record indicator only when no earlier page
                            // loaded items.
                            MainActivity.showNoRecord();
                        }
                    } else {
                        // The page is asked for again on the next scroll, as when offline.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), loManageTravelerProfile.getMessage());
                    }
                } else {
                    // A response code other than 200 is treated as a failed page: the number rolls
                    // back and loading is re-enabled so the next scroll retries it.
                    miPageNumber--;
                    mbIsLoading = true;
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }

    }

    /**
     * Measurements from the latest downward scroll, and miTotalItemCount is read again after a
     * load to restore the position.
     */
    int miVisibleItemCount, miTotalItemCount, miPastVisibleItems;
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView moRecyclerView, int dx, int dy) {
            if (dy > 0) // check for scroll down
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // The bottom is reached when the visible children plus the first visible
                    // position cover the item count; 5 children shown from position 15 of 20 items
                    // gives 20 >= 20.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Clearing the flag first keeps later scroll events from starting a second
                        // request for the same page.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        // The page number advances even when no request follows past the total.
                        // Offline, it is restored below so the page can be asked for again.
                        miPageNumber++;
                        // fetch the next page while more pages remain
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                moGetOrdersTask = new getOrdersTask();
                                moGetOrdersTask.execute();
                            } else {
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
}
