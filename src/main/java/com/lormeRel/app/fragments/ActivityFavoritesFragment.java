/*
 * Shows the user's favorite activities as a paged list: each page is fetched from the server,
 * parsed with Gson and appended to moResponse. The scroll listener and getFavoriteActivityTask
 * share miPageNumber, miTotalPages and mbIsLoading. A successful response sets mbIsLoading when
 * the server reports a next page. Reaching the last row clears the flag, advances the page and
 * starts the next fetch, and a failed fetch steps the page back and sets the flag again. Tapping a
 * row opens its details, while tapping its favorite control runs RemoveFavoriteTask, which drops
 * the row from the adapter on success.
 */
package com.lormeRel.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.FavoriteActivitiesAdapter;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.AddRemoveFavorite;
import com.lormeRel.app.model.SearchMyActivity;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fragment listing the user's favorite activities.
 */
public class ActivityFavoritesFragment extends Fragment implements onItemClickListeners {

    private static final String TAG = ActivityFavoritesFragment.class.getSimpleName();
    private RecyclerView moRecyclerView;
    private FavoriteActivitiesAdapter mAdapter;
    /**
     * Holds the most recently parsed page response; it is overwritten by every fetch.
     */
    SearchMyActivity moSearchMyActivity;
    // Every page is appended to this list, which the adapter shows.
    ArrayList<SearchMyActivity.DataBeanX.DataBean> moResponse;
    private RelativeLayout rlProgress;
    /**
     * The first three are filled from the layout manager on each downward scroll. miTotalItemCount
     * is read again after a page arrives to choose where to scroll.
     */
    int miPastVisibleItems, miVisibleItemCount, miTotalItemCount, miTotalPages, miPageNumber = 1;
    /**
     * Set to this fragment and handed to each adapter built here, so row and favorite taps come
     * back to the two listener methods below.
     */
    onItemClickListeners moOnItemClickListeners;
    View moView;
    private boolean mbIsLoading = false;
    LinearLayoutManager loLinearLayoutManager;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The no-record view belongs to MainActivity and can be shown from onPostExecute, so it is
        // hidden here to keep it from lingering over the next screen.
        MainActivity.hideNoRecord();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_favorites));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View loView = inflater.inflate(R.layout.fragment_activity_favorites, container, false);
        moView = loView;
        initializeComponent(loView);
        return loView;
    }

    /**
     * Sets up the list and loads the first page of favorites.
     */
    public void initializeComponent(View loView) {
        moOnItemClickListeners = ActivityFavoritesFragment.this;
        // A new view starts again from the first page.
        moResponse = new ArrayList<>();
        miPageNumber = 1;

        moRecyclerView = (RecyclerView) loView.findViewById(R.id.rlvActivity);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        // The first page loads with miPageNumber at 1.
        if (Common.isInternetAvailable(getActivity())) {
            new getFavoriteActivityTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) //check for scroll down
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // Loads only when the last row is on screen. For example, if the first visible
                    // position is 5, 6 rows are visible and there are 11 items, then 11 >= 11
                    // triggers the next page.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Cleared before the request so further scroll events cannot start a
                        // second load. The next response, or being offline, sets it again.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        // Past the last page no request is made, and mbIsLoading stays false, so
                        // later scrolls load nothing more.
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getFavoriteActivityTask().execute();
                            } else {
                                // Undoes the increment and sets the flag again, so the same page
                                // is retried on a later scroll.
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
    public void onItemClickListener(int position) {

        Fragment fragment = new ViewSearchActivityDetailsFragment();

        Bundle lobundle = new Bundle();
        // initializeComponent resets this to 1 when the view is created again on return to this
        // list.
        miPageNumber = 0;
        lobundle.putBoolean("isFromFavorite", true);
        // The position indexes the rows the adapter shows.
        lobundle.putSerializable("Response", moResponse.get(position));
        Log.i(TAG, moResponse.get(position).getTitle());

        fragment.setArguments(lobundle);
        startFragment(fragment);
    }

    /**
     * replace destroys this fragment's view, and addToBackStack lets Back return to it.
     * onCreateView then runs again and the list reloads from page 1.
     */
    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Fetches page miPageNumber. The field is read in doInBackground when the task runs, not when
     * the task is created.
     */
    private class getFavoriteActivityTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();

            Log.i(TAG, "onPreExecute : ");
        }

        protected String doInBackground(String... params) {
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.FAVORITEACTIVITIES.toString() + "?page=" + miPageNumber));
        }

        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The fragment may have left its activity while the request ran, and getActivity and
            // getString below need it attached.
            if (!isAdded())
                return;

            // On an empty result the page is stepped back and the flag set again. If the first
            // page fails, miPageNumber becomes 0, and the next qualifying scroll increments it
            // back to 1.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                miPageNumber--;
                mbIsLoading = true;
                return;
            }

            SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());

            Log.i(TAG, "onPostExecute foResult : " + foResult);

            Gson loGson = new Gson();
            moSearchMyActivity = loGson.fromJson(foResult, SearchMyActivity.class);
            if (moSearchMyActivity != null) {
                // The HTTP status is read back from SharedPreferenceManager rather than taken from
                // the task's result string.
                if (loSharedPref.getResponseCode() == 200) {
                    if (moSearchMyActivity.isSuccess()) {
                        // more pages are available while the server reports a next page
                        mbIsLoading = moSearchMyActivity.getData().getNext_page_url() != null;
                        miTotalPages = moSearchMyActivity.getData().getTotal();

                        if (moSearchMyActivity.getData().getData().size() > 0) {
                            moResponse.addAll(moSearchMyActivity.getData().getData());
                        }
                        // If the server reports a total of 0, page 1 > 0 selects the no-record
                        // view instead of a list.
                        if (miPageNumber <= miTotalPages) {
                            MainActivity.hideNoRecord();
                            // A new adapter is built over every page fetched so far.
                            mAdapter = new FavoriteActivitiesAdapter(getActivity(), moResponse,moOnItemClickListeners);
                            moRecyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            moRecyclerView.setLayoutManager(loLinearLayoutManager);
                            moRecyclerView.setHasFixedSize(true);
                            // miTotalItemCount was captured at the scroll that requested this
                            // page, so this lands on the first newly added row. For example, with
                            // 10 rows shown before and 10 more appended, it scrolls to position
                            // 10. On the first load the value is 0.
                            moRecyclerView.scrollToPosition(miTotalItemCount);
                        } else {
                            MainActivity.showNoRecord();
                        }
                    } else {
                        // The page is asked for again on the next scroll, as when offline.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), moSearchMyActivity.getMessage());
                    }
                } else {
                    miPageNumber--;
                    mbIsLoading = true;
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    @Override
    public void onFavoriteClickListener(int position, int id) {
        if (Common.isInternetAvailable(getActivity())) {
            new RemoveFavoriteTask(position, id).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    private class RemoveFavoriteTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        /**
         * The -1 defaults are always replaced by the constructor's arguments.
         */
        Integer liPosition = -1, liItemID = -1;

        public RemoveFavoriteTask(int liPosition, int liItemID) {
            this.liPosition = liPosition;
            this.liItemID = liItemID;
            Log.i(TAG, "onPreExecute liPosition : " + liPosition);
            Log.i(TAG, "onPreExecute miItemID : " + liItemID);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();

            Log.i(TAG, "onPreExecute : ");
        }

        protected String doInBackground(String... params) {
            // Posts to the add-to-favorite endpoint. The flag built in createCardRequestParam
            // makes this request a removal.
            return Common.getResponse(getActivity(),
                    WebService.getReqestURL(getActivity(),
                            WebService.METHODS.ADDTOFAVORITEACTIVITY.toString()),
                    createCardRequestParam(liItemID));
        }

        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;

            // Unlike the list task, a failure here just reports an error. The row stays in the
            // list.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                return;
            }

            SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());
            Log.i(TAG, "onPostExecute foResult : " + foResult);
            Gson loGson = new Gson();
            AddRemoveFavorite loAddRemoveFavorite = loGson.fromJson(foResult, AddRemoveFavorite.class);
            if (loAddRemoveFavorite != null) {
                if (loSharedPref.getResponseCode() == 200) {
                    // Replaces the stored 200, so a later read sees 1 unless another request
                    // stores a new code.
                    loSharedPref.setResponseCode(1);
                    if (loAddRemoveFavorite.isSuccess()) {
                        // liPosition was captured when the request started, so the row removed is
                        // the one clicked then. The adapter drops it from moResponse.
                        mAdapter.remove(liPosition);
                        new AlertDialog.Builder(getActivity())
                                .setMessage(loAddRemoveFavorite.getMessage())
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int position) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    } else {
                        Common.errorDialog(getActivity(), loAddRemoveFavorite.getMessage());
                    }
                } else {
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * Builds the form fields for RemoveFavoriteTask: the activity id as a string and the favorite
     * flag fixed at "0". For example, id 42 gives the values "42" and "0".
     */
    private List<NameValuePair> createCardRequestParam(int liItemID) {
        List<NameValuePair> params = null;

        params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteSearchActivityParam.ACTIVITY_ID.toString(), String.valueOf(liItemID)));
        params.add(new BasicNameValuePair(Constants.RequestParam.AddRemoveFavoriteTravelerParam.IS_FAVORITE.toString(), String.valueOf(0)));

        return params;
    }
}
