/*
 * Shows the user's favourite travellers as a paged list and lets them open one or take it off
 * their favourites. initializeComponent starts getFavoriteTravelerTask for page 1. The scroll
 * listener asks for the next page when the last row shows and mbIsLoading is true. Each successful
 * page is appended to moLoadMore, and a new FavoriteAdapter is set over that list. A row tap opens
 * TravelerProfileFragment with that item. The favourite button runs RemoveFavoriteTask, which
 * posts the profile id with a favourite flag of 0 and drops the row on success.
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
import com.lormeRel.app.adapters.FavoriteAdapter;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.AddRemoveFavorite;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileFavoritesFragment extends Fragment implements onItemClickListeners {

    private static final String TAG = "ProfileFavoritesFragment";
    /**
     * Holds the most recent parsed page response; each load overwrites it.
     */
    GetSearchTravelerProfile loFavoriteTraveler;
    ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moLoadMore;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * Page sent in the next request. The scroll listener increments it before the task reads it on
     * the background thread, and failed loads step it back.
     */
    int miPageNumber = 1;
    private RecyclerView moRecyclerView;
    private FavoriteAdapter mAdapter;
    private RelativeLayout rlProgress;
    /**
     * True only while another page may be requested: set from next_page_url after a load, and
     * cleared by the scroll listener when it starts one.
     */
    private boolean mbIsLoading = false;
    /**
     * The first three are refreshed on every downward scroll; miTotalItemCount is read again in
     * onPostExecute to pick the scroll position. miTotalPages comes from the response's getTotal()
     * and caps the page number.
     */
    int miPastVisibleItems, miVisibleItemCount, miTotalItemCount, miTotalPages;
    View moView;
    onItemClickListeners moOnItemClickListeners;

    /**
     * The no-record indicator lives on MainActivity, so it is hidden here or it would stay over
     * the next screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.hideNoRecord();
    }

    /**
     * Runs again when the user comes back from the back stack, so the title is restored each time.
     * The host must be a MainActivity for the cast.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_favorites));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.activity_profile_favorites, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        // Handed to each adapter so row taps and favourite taps call back into this fragment.
        moOnItemClickListeners = this;
        // Every page is appended to this list, which the adapter shows; a new view starts again
        // from the first page.
        moLoadMore = new ArrayList<>();
        miPageNumber = 1;
        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvFavorite);
        moRecyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.setLayoutManager(loLinearLayoutManager);
        moRecyclerView.addOnScrollListener(moOnScrollListener);
        // Offline, no task starts, the list stays empty and nothing is retried until the view is
        // created again.
        if (Common.isInternetAvailable(getActivity())) {
            new getFavoriteTravelerTask().execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    @Override
    public void onItemClickListener(int liPosition) {
        TravelerProfileFragment loProfileFragment = new TravelerProfileFragment();
        Bundle bundle = new Bundle();
        miPageNumber = 0;
        bundle.putBoolean("isFromFavorite", true);
        // The position indexes the rows shown. The item must be Serializable for the cast to
        // succeed.
        bundle.putSerializable("Response", (Serializable) moLoadMore.get(liPosition));
        loProfileFragment.setArguments(bundle);
        startFragment(loProfileFragment);
    }

    /**
     * Replaces whatever is in content_frame and adds the change to the back stack, so Back returns
     * here and recreates this view.
     */
    public void startFragment(android.support.v4.app.Fragment loFragment) {
        android.support.v4.app.FragmentManager loFragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction loFragmentTransaction = loFragmentManager.beginTransaction();
        loFragmentTransaction.replace(R.id.content_frame, loFragment).addToBackStack(null).commit();
    }

    @Override
    public void onFavoriteClickListener(int liPostion, int miItemID) {

        if (Common.isInternetAvailable(getActivity())) {
            new RemoveFavoriteTask(liPostion, miItemID).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * Builds the form body for the add/remove endpoint with the favourite flag fixed at 0. For
     * profile id 42 it yields TRAVELLER_PROFILE_ID=42 and IS_FAVORITE=0.
     */
    private List<NameValuePair> createCardRequestParam(int liTravellerProfileID) {
        List<NameValuePair> loNameValuePairs = new ArrayList<>();

        loNameValuePairs.add(new BasicNameValuePair(Constants.RequestParam.AddRemoveFavoriteTravelerParam.TRAVELLER_PROFILE_ID.toString(), String.valueOf(liTravellerProfileID)));
        loNameValuePairs.add(new BasicNameValuePair(Constants.RequestParam.AddRemoveFavoriteTravelerParam.IS_FAVORITE.toString(), String.valueOf(0)));
        return loNameValuePairs;
    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls are checked, so scrolling up never triggers a load.
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // The last row is visible when the first visible position plus the visible
                    // count reaches the item count: 15 + 5 >= 20 for a 20-row list.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Cleared before the request is started so further scroll events cannot
                        // start a second task for the same page. onPostExecute sets it true again,
                        // or the offline branch below.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        //Do pagination.. i.e. fetch new data
                        miPageNumber = miPageNumber + 1;
                        // Past the cap no request is made; the increment stays and mbIsLoading
                        // remains false, so this view makes no further page requests.
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getFavoriteTravelerTask().execute();
                            } else {
                                // Offline, the increment and the flag are undone so the next
                                // scroll retries the same page.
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
     * Fetches one page of favourites for miPageNumber and merges it into moLoadMore on the UI
     * thread.
     */
    private class getFavoriteTravelerTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // The page number goes into the path given to getReqestURL, e.g. page 3 becomes the
            // favourites method name followed by "?page=3".
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.FAVORITETRAVELLERS.toString() + "?page=" + miPageNumber));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The request may finish after the fragment is detached, when getActivity() and
            // getString() cannot be used. The progress indicator is hidden first so it never stays
            // on screen.
            if (!isAdded())
                return;

            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                // The HTTP status is read from SharedPreferenceManager, not from foResult.
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                loFavoriteTraveler = gson.fromJson(foResult, GetSearchTravelerProfile.class);

                if (loFavoriteTraveler != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loFavoriteTraveler.isSuccess()) {
                            // The last page has no next_page_url, which leaves the flag false and
                            // stops scroll loads.
                            mbIsLoading = loFavoriteTraveler.getData().getNext_page_url() != null;
                            miTotalPages = loFavoriteTraveler.getData().getTotal();
                            if (loFavoriteTraveler.getData().getData().size() > 0) {
                                moLoadMore.addAll(loFavoriteTraveler.getData().getData());
                            }

                            // Within the page cap the list is redrawn; otherwise the no-record
                            // view appears only if nothing has been loaded at all.
                            if (miPageNumber <= miTotalPages) {
                                MainActivity.hideNoRecord();
                                // A new adapter is built over every page fetched so far. A removal
                                // drops the row from that same list, so row positions keep indexing it.
                                mAdapter = new FavoriteAdapter(getActivity(), moLoadMore, moOnItemClickListeners);
                                moRecyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                                moRecyclerView.setLayoutManager(loLinearLayoutManager);
                                moRecyclerView.setHasFixedSize(true);
                                // miTotalItemCount is the row count seen at the scroll that
                                // started this load, which is also the index of the first new row.
                                // On the first load it is still 0.
                                moRecyclerView.scrollToPosition(miTotalItemCount);
                            } else if (moLoadMore.isEmpty()) {
                                MainActivity.showNoRecord();
                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loFavoriteTraveler.getMessage());
                        }
                    } else {
                        // A status other than 200 is rolled back the same way, with a generic
                        // message.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty body rolls back silently, with no dialog.
                miPageNumber--;
                mbIsLoading = true;
            }
        }
    }

    /**
     * Carries the tapped row position and profile id from onFavoriteClickListener into the
     * callbacks.
     */
    private class RemoveFavoriteTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liPosition = -1;
        Integer liItemID = -1;

        public RemoveFavoriteTask(int liPosition, int miItemID) {
            this.liPosition = liPosition;
            this.liItemID = miItemID;
            Log.i(TAG, "onPreExecute liPosition : " + liPosition);
            Log.i(TAG, "onPreExecute miItemID : " + liItemID);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts the pairs from createCardRequestParam to the ADDTOFAVORITE URL.
            return Common.getResponse(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.ADDTOFAVORITE.toString()), createCardRequestParam(liItemID));
        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                AddRemoveFavorite loFavoriteTraveler = gson.fromJson(foResult, AddRemoveFavorite.class);

                if (loFavoriteTraveler != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        // Resets the stored code after it is read, so a later check sees 200 only
                        // if a newer response stores it.
                        loSharedPreferenceManager.setResponseCode(1);
                        if (loFavoriteTraveler.isSuccess()) {
                            // The row is dropped before the server message is shown, so it
                            // disappears whatever the user does with the dialog.
                            mAdapter.remove(liPosition);

                            new AlertDialog.Builder(getActivity()).setMessage(loFavoriteTraveler.getMessage()).
                                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            Common.errorDialog(getActivity(), loFavoriteTraveler.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // An empty or null body counts as a failure; the row is kept.
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }
}
