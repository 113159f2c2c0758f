/*
 * Shows a paged list of search results for the route and dates passed in as arguments, loading
 * pages in the background with searchForFlightTask. The scroll listener and the task share
 * miPageNumber, mbIsLoading, miTotalPages and moArrayList. The listener asks for the next page
 * when the last row is visible; the task appends the rows or rolls the page number back when
 * something fails. The task decides success from a response code stored in
 * SharedPreferenceManager, not from the returned text. Tapping a row opens TravelerProfileFragment
 * with that row, and a favorite tap sends an ADDTOFAVORITE request that does not change the list.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.SearchFlightResultAdapter;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.GetSearchTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchFlightResultFragment extends Fragment implements onItemClickListeners {

    View moView;

    private RecyclerView moRecyclerView;

    ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean> moArrayList;

    /**
     * Holds this fragment, and is handed to each new adapter so row and favorite taps come back
     * here.
     */
    onItemClickListeners onItemClickListeners;

    private LinearLayoutManager layoutManager;
    private SearchFlightResultAdapter mAdapter;

    /**
     * The first request appends 2 to the URL. miTotalPages stays at 5 only until the first
     * successful response replaces it with getTotal().
     */
    int miVisibleItemCount, miPageNumber = 2, miTotalPages = 5;
    int miTotalItemCount, miPastVisibleItems;

    /**
     * When true, the scroll listener may request another page. It is cleared as a request starts
     * and set again after a page arrives or a request fails, so only one request runs at a time.
     */
    private boolean mbIsLoading = false;
    private static final String TAG = "SearchFlightResultFragment";

    /**
     * These stay null when the fragment has no arguments bundle.
     */
    String msFromDate, msToDate, msFromCity, msToCity, msFromCityCode, msToCityCode;

    GetSearchTravelerProfile loGetSearchTravelerProfile;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_search_result));
    }

    @SuppressLint("ResourceAsColor")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        moView = inflater.inflate(R.layout.fragment_search_flight_result, container, false);
        initializeComponent(moView);

        return moView;
    }

    public void initializeComponent(View view) {
        onItemClickListeners = this;

        // Resetting here means a view rebuilt after returning from the back stack starts from an
        // empty list and page 2 again, rather than keeping old rows.
        moArrayList = new ArrayList<GetSearchTravelerProfile.DataBeanX.DataBean>();
        miPageNumber = 2;
        mbIsLoading = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            msFromDate = bundle.getString("fromDate", "");
            msToDate = bundle.getString("toDate", "");
            msFromCity = bundle.getString("fromCity", "");
            msFromCityCode = bundle.getString("fromCityCode", "");
            msToCity = bundle.getString("toCity", "");
            msToCityCode = bundle.getString("toCityCode", "");
        }
        Log.i(TAG, msFromDate);
        Log.i(TAG, msToDate);
        Log.i(TAG, msFromCity);
        Log.i(TAG, msToCity);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int px = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;

        TextView tvHome = (TextView) view.findViewById(R.id.txtHome);
        TextView tvDestination = (TextView) view.findViewById(R.id.txtDestination);
        TextView tvFromDate = (TextView) view.findViewById(R.id.txtFromDate);
        TextView tvToDate = (TextView) view.findViewById(R.id.txtToDate);

        tvHome.setText(msFromCity);
        tvDestination.setText(msToCity);
        tvFromDate.setText(msFromDate);
        tvToDate.setText(msToDate);

        moRecyclerView = (RecyclerView) view.findViewById(R.id.rlvSearchResult);
        // The layout manager is made now but attached only when the first page arrives. The scroll
        // listener cannot fire before there is an adapter.
        moRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        moRecyclerView.addOnScrollListener(moOnScrollListener);

        // When offline, no page is requested and mbIsLoading stays false, so scrolling cannot
        // start loading either.
        if (Common.isInternetAvailable(getActivity())) {
            new searchForFlightTask().execute();
        } else {
            Common.networkError(getActivity());
        }

    }

    public void startFragment(Fragment fragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Only downward scrolls are checked. Example: 4 visible rows, first visible at 6, 10 rows in
     * all gives 4+6 >= 10, so the next page is asked for. If the incremented page is above
     * miTotalPages, nothing is sent and mbIsLoading stays false, so paging stops.
     */
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //check for scroll down
            if (dy > 0) {
                miVisibleItemCount = layoutManager.getChildCount();
                miTotalItemCount = layoutManager.getItemCount();
                miPastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber = miPageNumber + 1;

                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new searchForFlightTask().execute();
                            } else {
                                // Undoes the increment and re-arms the flag, so the same page is
                                // tried on the next scroll once online.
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
     * The position indexes moArrayList, the same list the adapter shows. Country names are passed,
     * not codes, together with the tapped row as a Serializable.
     */
    @Override
    public void onItemClickListener(int position) {
        Fragment fragment = new TravelerProfileFragment();
        Bundle args = new Bundle();
        args.putString("fromDate", msFromDate);
        args.putString("toDate", msToDate);
        args.putString("fromCity", msFromCity);
        args.putString("toCity", msToCity);
        args.putSerializable("Response", moArrayList.get(position));
        fragment.setArguments(args);
        startFragment(fragment);
    }

    /**
     * The first value goes into AddToFavoriteTask's liPosition and is sent as the IS_FAVORITE
     * parameter.
     */
    @Override
    public void onFavoriteClickListener(int isFavorite, int travelerId) {
        new AddToFavoriteTask(isFavorite, travelerId).execute();
    }

    private class searchForFlightTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // The activity's progress indicator stays up while a page loads.
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... arg0) {

            // The page number is read on the background thread and appended straight to the
            // SEARCHFLIGHT URL; the route and dates come from searchFlightParam.
            String foResult = Common.getResponse(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.SEARCHFLIGHT.toString()) + miPageNumber, searchFlightParam());

            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the isAdded check, so it is not left showing
            // if the fragment is gone.
            MainActivity.hideProgress();
            // After detaching, getActivity and the views cannot be used, so the result is dropped.
            if (!isAdded())
                return;
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
            Log.i(TAG, "foResult : " + foResult);

            // The stored code is reset to 1 at once, so a later read does not see this request's
            // 200.
            if (loSharedPreferenceManager.getResponseCode() == 200) {
                loSharedPreferenceManager.setResponseCode(1);
                Gson gson = new Gson();
                loGetSearchTravelerProfile = gson.fromJson(foResult, GetSearchTravelerProfile.class);
                if (loGetSearchTravelerProfile.isSuccess()) {

                    // The server's page is adopted only when above 2. For example, a current_page
                    // of 4 sets miPageNumber to 4.
                    if (loGetSearchTravelerProfile.getData().getCurrent_page() > 2) {
                        miPageNumber = loGetSearchTravelerProfile.getData().getCurrent_page();
                    }
                    miTotalPages = loGetSearchTravelerProfile.getData().getTotal();

                    // An empty page leaves mbIsLoading false, which ends paging.
                    if (loGetSearchTravelerProfile.getData().getData().size() > 0) {
                        mbIsLoading = true;

                        moArrayList.addAll(loGetSearchTravelerProfile.getData().getData());
                        // A fresh adapter is built each time over the whole growing list, which
                        // shows the list from the top. scrollToPosition then jumps to
                        // miTotalItemCount, the old item count saved by the scroll listener. With
                        // 10 old rows this is position 10, the first new row; on the first load it
                        // is 0.
                        mAdapter = new SearchFlightResultAdapter(moArrayList, onItemClickListeners);
                        moRecyclerView.setAdapter(mAdapter);
                        moRecyclerView.setLayoutManager(layoutManager);
                        moRecyclerView.setHasFixedSize(true);

                        moRecyclerView.scrollToPosition(miTotalItemCount);
                    } else {
                        // A blank server message falls back to a fixed text.
                        Common.errorDialog(getActivity(), (TextUtils.isEmpty(loGetSearchTravelerProfile.getMessage())) ? "No result found for selected criteria." : loGetSearchTravelerProfile.getMessage());
                    }

                } else {
                    // The page is asked for again on the next scroll, as when offline.
                    miPageNumber--;
                    mbIsLoading = true;
                    Common.errorDialog(getActivity(), loGetSearchTravelerProfile.getMessage());
                }
            } else {
                // A stored code other than 200 is handled like a failed page: the page number is
                // rolled back and the flag re-armed for a retry.
                miPageNumber--;
                mbIsLoading = true;
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    /**
     * Builds the favorite request from the traveler id and the favorite flag, both sent as decimal
     * strings.
     */
    private List<NameValuePair> loginRequestParam(int isFavorite, int travelerId) {
        List<NameValuePair> loRequestParams = new ArrayList<>();

        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteParam.TRAVELLER_ID.toString(), String.valueOf(travelerId)));
        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteParam.IS_FAVORITE.toString(), String.valueOf(isFavorite)));

        return loRequestParams;
    }

    /**
     * Sends the country codes rather than the names. Both dates go through
     * Common.getDateTimeStringCreateTraveler before being sent.
     */
    private List<NameValuePair> searchFlightParam() {

        String lsFromCity = msFromCityCode;
        String lsToCity = msToCityCode;
        String lsFromDate = msFromDate;
        String lsToDate = msToDate;

        // The 2 is only an initial capacity; the list grows to hold four pairs.
        List<NameValuePair> loRequestParams = new ArrayList<NameValuePair>(2);

        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

        Integer loUserId = loSharedPreferenceManager.getUserId();

        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_CITY.toString(), lsFromCity));
        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_CITY.toString(), lsToCity));
        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.FROM_DATE.toString(), Common.getDateTimeStringCreateTraveler(lsFromDate)));
        loRequestParams.add(new BasicNameValuePair(Constants.RequestParam.SearchFlightParam.TO_DATE.toString(), Common.getDateTimeStringCreateTraveler(lsToDate)));

        return loRequestParams;
    }

    /**
     * Sends a favorite change and ignores the outcome in the UI. Cancelling in onPreExecute when
     * offline stops doInBackground from running, and onPostExecute is not called for a cancelled
     * task.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, String> {

        int liPosition, liTravelerID;

        public AddToFavoriteTask(int position, int travelerId) {
            liPosition = position;
            liTravelerID = travelerId;
        }

        @Override
        protected void onPreExecute() {
            if (!Common.isInternetAvailable(getActivity())) {
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {

            // Passes the method name to Common.callWebservice rather than a full URL.
            return Common.callWebservice(getActivity(), WebService.METHODS.ADDTOFAVORITE.toString(), loginRequestParam(liPosition, liTravelerID));
        }

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            Log.i(TAG, "AddToFavoriteTask onPostExecute foResult : " + foResult);

            // The stored code is reset to 0 only when a non-empty result came back with a 200.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                }
            }

        }
    }
}
