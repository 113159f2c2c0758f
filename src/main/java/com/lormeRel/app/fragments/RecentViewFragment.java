/*
 * Lists the profiles the user recently viewed, page by page, and lets them open one or delete it
 * from the history. initializeComponent resets the list and page and runs getRecentViewTask. The
 * scroll listener asks for further pages using the same miPageNumber and mbIsLoading steps. Each
 * non-empty page is appended to moRecentViewArrayList, and a new RecentViewAdapter is set over
 * that list. The adapter reports row taps to onItemClickListener and delete taps to onClickDelete.
 * onClickDelete runs DeleteCardTask, which sends a DELETE for the id and removes the row once the
 * user confirms the server message.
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
import com.lormeRel.app.adapters.RecentViewAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentViewFragment extends Fragment implements DeleteCard,onItemClickListeners {

    private RecyclerView moRecyclerView;
    private RecentViewAdapter mAdapter;
    LinearLayoutManager loLinearLayoutManager;
    View moView;
    /**
     * Scroll measurements and page cap; miTotalItemCount is reused by onPostExecute as the
     * position to scroll to.
     */
    int miPastVisibleItems, miVisibleItemCount, miTotalItemCount, miTotalPages;
    GetSearchTravelerProfile moGetSearchTravelerProfile;
    DeleteCard moDeleteCard;
    onItemClickListeners moOnItemClickListeners;
    /**
     * Every fetched page is appended here; adapter positions index this list, and the empty check
     * after a delete reads it.
     */
    private ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moRecentViewArrayList;
    private String TAG = "RecentViewFragment";
    int miPageNumber = 1;
    /**
     * True only while a further page may be requested; the scroll listener clears it before each
     * request.
     */
    private boolean mbIsLoading = false;

    // Loads the next page once the last item becomes visible
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // For example, 4 visible rows starting at position 6 in a 10-row list gives 10
                    // >= 10, which triggers a load.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber = miPageNumber + 1;
                        // Past miTotalPages the page stays incremented and the flag false, so this
                        // view requests no more pages.
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getRecentViewTask().execute();
                            } else {
                                // Offline, the page and the flag are restored so the same page is
                                // tried on the next scroll.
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
     * Restores the title each time the fragment is shown, including after Back from a profile.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_recent_view));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.activity_recent_view, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        moRecentViewArrayList = new ArrayList<>();
        miPageNumber = 1;
        // Starts false so scrolling cannot request page 2 before page 1 has arrived.
        mbIsLoading = false;
        moDeleteCard = this;
        moOnItemClickListeners = this;
        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvRecentView);
        moRecyclerView.addOnScrollListener(moOnScrollListener);
        moRecyclerView.setHasFixedSize(true);
        moRecyclerView.setHasFixedSize(true);
        // The manager is attached to the RecyclerView only in onPostExecute; the scroll listener
        // reads it through this field.
        loLinearLayoutManager = new LinearLayoutManager(getActivity());

        // Offline, no load starts and the list stays empty until the view is recreated.
        if (Common.isInternetAvailable(getActivity())) {
            new getRecentViewTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }


    /**
     * Replaces the content_frame fragment and records it on the back stack, so Back recreates this
     * view.
     */
    public void startFragment(android.support.v4.app.Fragment loFragment) {
        android.support.v4.app.FragmentManager loFragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction loFragmentTransaction = loFragmentManager.beginTransaction();
        loFragmentTransaction.replace(R.id.content_frame, loFragment).addToBackStack(null).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.hideNoRecord();
    }

    @Override
    public void onClickDelete(int id, int position) {

        if (Common.isInternetAvailable(getActivity())) {

            new DeleteCardTask(id, position).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    @Override
    public void onItemClickListener(int liPosition) {
        TravelerProfileFragment loProfileFragment = new TravelerProfileFragment();
        Bundle bundle = new Bundle();
        // The position is looked up in moRecentViewArrayList, the list the adapter shows.
        bundle.putSerializable("Response", (Serializable) moRecentViewArrayList.get(liPosition));
        loProfileFragment.setArguments(bundle);
        startFragment(loProfileFragment);
    }

    @Override
    public void onFavoriteClickListener(int liPostion, int miItemID) {

    }

    /**
     * Deletes one recent-view record on the server and removes its row when the user confirms.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liId = -1;
        Integer position = -1;

        public DeleteCardTask(int id, int position) {
            this.liId = id;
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
            // The id is appended after the base URL, e.g. id 17 gives the DELETEVIEW URL followed
            // by "/17".
            return Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETEVIEW.toString()) + "/" + liId);
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            // A null or empty body ends the task with no message and the row kept.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                DeleteCardModel loFavoriteTraveler = gson.fromJson(foResult, DeleteCardModel.class);

                if (loFavoriteTraveler != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loFavoriteTraveler.isSuccess()) {
                          // The row is removed only when Ok is tapped. The dialog cannot be
                          // closed any other way.
                          new AlertDialog.Builder(getActivity()).setMessage(loFavoriteTraveler.getMessage()).setCancelable(false).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAdapter.removes(position);
                                            // Once the last row is deleted, the no-record view
                                            // appears.
                                            if (moRecentViewArrayList.size() <= 0) {
                                                MainActivity.showNoRecord();
                                            }
                                        }
                                    }).show();
                        } else {
                            Common.errorDialog(getActivity(), loFavoriteTraveler.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }

    /**
     * Fetches one page of recent views for miPageNumber and appends it to moRecentViewArrayList.
     */
    private class getRecentViewTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // The page query is added to the method name before getReqestURL builds the full
            // address.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.RECENTVIEWS.toString() + "?page=" + String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // A detached fragment cannot use getActivity() or getString(), so the result is
            // dropped after the progress indicator is cleared.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                moGetSearchTravelerProfile = gson.fromJson(foResult, GetSearchTravelerProfile.class);

                if (moGetSearchTravelerProfile != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        // Resets the stored code after reading it, so a later check needs a newly
                        // stored 200.
                        loSharedPreferenceManager.setResponseCode(1);
                        if (moGetSearchTravelerProfile.isSuccess()) {
                            // Read before the empty check, so even an empty page updates the cap.
                            miTotalPages = moGetSearchTravelerProfile.getData().getTotal();
                            // An empty page leaves the accumulated list untouched and shows the
                            // no-record view only when that list is empty.
                            if (moGetSearchTravelerProfile.getData().getData().size() > 0) {
                                MainActivity.hideNoRecord();
                                moRecentViewArrayList.addAll(moGetSearchTravelerProfile.getData().getData());
                                // The flag is set only for a non-empty page. After an empty page
                                // it stays false and scroll loads stop.
                                mbIsLoading = moGetSearchTravelerProfile.getData().getNext_page_url() != null;
                                Log.i(TAG, "get  foResult : " + moGetSearchTravelerProfile.getData().getData().size());
                                if (miPageNumber <= miTotalPages) {
                                    mAdapter = new RecentViewAdapter(moRecentViewArrayList, getActivity(), moDeleteCard, moOnItemClickListeners);
                                    moRecyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                    moRecyclerView.setHasFixedSize(true);
                                    // Jumps to the row count seen when the load was triggered,
                                    // which is where the new page begins; 0 on the first load.
                                    moRecyclerView.scrollToPosition(miTotalItemCount);
                                }
                            } else if (moRecentViewArrayList.isEmpty()) {
                                MainActivity.showNoRecord();
                            }

                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), moGetSearchTravelerProfile.getMessage());
                        }
                    } else {
                        // A status other than 200 rolls back the page and shows a generic error.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty body is rolled back silently so the next scroll retries.
                miPageNumber--;
                mbIsLoading = true;
            }
        }
    }
}
