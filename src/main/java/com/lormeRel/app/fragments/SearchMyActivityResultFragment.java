/*
 * Loads a paged list of activities for a category and country code passed in its arguments and
 * shows them in a RecyclerView with a text filter. A row click opens a detail screen, and a
 * favorite click sends a request. getSearchActivityTask posts the request for page miPageNumber
 * and, on success, appends that page's rows to moTravelerArrayList and rebuilds the adapter over
 * it. The scroll listener and the task share miPageNumber, miTotalPages and mbIsLoading: the task
 * sets mbIsLoading when the server reports a next page, and the listener clears it and asks for
 * the next page once the last row is in view. A failed load steps the page number back and sets
 * mbIsLoading again, so the same page is tried on a later scroll.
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.SearchActivitiesResultAdapter;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.SearchMyActivity;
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

public class SearchMyActivityResultFragment extends Fragment implements onItemClickListeners {


    private String TAG = "SearchMyActivityResultFragment";

    SearchActivitiesResultAdapter moSearchActivitiesResultAdapter;
    SearchMyActivity moSearchMyActivity;
    /**
     * Holds every row loaded so far across pages; each new adapter and its filter work over this
     * list.
     */
    ArrayList<SearchMyActivity.DataBeanX.DataBean> moTravelerArrayList;


    RecyclerView moRlcvSearchActivity;
    EditText moEdtSearch;

    onItemClickListeners moOnItemClickListeners;

    private LinearLayoutManager loLinearLayoutManager;

    /**
     * These are filled by the scroll listener from the layout manager; miTotalItemCount is also
     * used after a load to scroll to where the list used to end.
     */
    int miVisibleItemCount;
    int miTotalItemCount;
    int miPastVisibleItems;
    /**
     * Set from the server's getTotal() on each successful load and used as the last page number
     * that may be requested.
     */
    int miTotalPages;

    /**
     * This is the 1-based page number sent as the page query parameter.
     */
    int miPageNumber = 1;

    String msCountry;
    String msCategory;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the no-record view the result task may have shown, so it does not stay on screen
        // over the next fragment.
        MainActivity.hideNoRecord();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");
        Toolbar loToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.things_search_activity));
        loToolbar.setNavigationIcon(R.drawable.back);
        loToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private View moView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_search_activity_result, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View moView) {
        // The arguments come from the search form under the keys it wrote; without them, both
        // fields stay null and go into the request as null.
        if (getArguments() != null) {
            msCategory = getArguments().getString("category");
            msCountry = getArguments().getString("CountryCode");
        }
        // The fragment is its own row-click listener and is handed to each new adapter.
        moOnItemClickListeners = this;
        // Every page is appended to this list; a new view starts again from the first page.
        moTravelerArrayList = new ArrayList<>();
        miPageNumber = 1;
        moRlcvSearchActivity = (RecyclerView) moView.findViewById(R.id.rlcvSearchActivity);
        moEdtSearch = (EditText) moView.findViewById(R.id.edtSearch);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());

        // The scroll listener drives paging, but the layout manager it reads is attached to the
        // RecyclerView only after the first successful load.
        moRlcvSearchActivity.addOnScrollListener(moOnScrollListener);
        // The first page loads at once when online; when offline, only an error is shown, and
        // nothing here tries the load again.
        if (Common.isInternetAvailable(getActivity())) {
            new getSearchActivityTask().execute();
        } else {
            Common.networkError(getActivity());
        }

        moEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "ssssssssssss : " + s.toString());
                // The adapter only exists once the first result page has loaded
                if (moSearchActivitiesResultAdapter != null) {
                    moSearchActivitiesResultAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * True while the server has reported a next page, or after a failure so the page can be
     * retried; the listener clears it before starting a load, so one burst of scrolling starts
     * only one request.
     */
    private boolean mbIsLoading = false;

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only a downward scroll can reach the end of the list.
            if (dy > 0) //check for scroll down
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // This fires when the last row is in view: for example, 4 visible rows
                    // starting at position 16 give 20, which meets a total of 20 rows.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        // The page number is advanced before the check; past miTotalPages no
                        // request is made and mbIsLoading stays false, so paging stops there.
                        miPageNumber = miPageNumber + 1;
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getSearchActivityTask().execute();
                            } else {
                                // Undoes the advance and sets the flag again, so the next downward
                                // scroll at the end asks for the same page.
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
    public void onItemClickListener(int liPosition) {
        ViewSearchActivityDetailsFragment loViewSearchActivityDetailsFragment = new ViewSearchActivityDetailsFragment();
        Bundle loBundle = new Bundle();
        // The detail screen gets the tapped row (of the list as filtered) under "Response" and the
        // tapped position under "ItemID".
        loBundle.putSerializable("Response", (Serializable) moSearchActivitiesResultAdapter.getItem(liPosition));
        Log.i(TAG, moSearchActivitiesResultAdapter.getItem(liPosition).getTitle());
        loBundle.putInt("ItemID", liPosition);

        loViewSearchActivityDetailsFragment.setArguments(loBundle);
        startFragment(loViewSearchActivityDetailsFragment);
    }


    /**
     * Uses the same replace-and-back-stack transaction as the search form, here with an empty back
     * stack name.
     */
    public void startFragment(Fragment loFragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, loFragment).addToBackStack("").commit();
    }

    @Override
    public void onFavoriteClickListener(int liPosition, int liTravelerID) {
        // Each favorite click starts its own AddToFavoriteTask; nothing here updates the row
        // afterwards.
        if (Common.isInternetAvailable(getActivity())) {
            new AddToFavoriteTask(liPosition, liTravelerID).execute();
        } else {
            Common.networkError(getActivity());
        }
    }

    /**
     * Runs one page request; the page number is read from miPageNumber when doInBackground builds
     * the URL on the worker thread.
     */
    private class getSearchActivityTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... strings) {
            // The page goes into the URL as ?page=N, while the category, the country and an empty
            // keyword go as name/value parameters.
            return Common.getResponse(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.SEARCHACTIVITY.toString() + "?page=" + miPageNumber),
                    SearchActivityRequestParam());
        } // End of doInBackground

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the isAdded check, so it is cleared even
            // when the fragment has been detached, and no view work follows in that case.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                Gson loGson = new Gson();
                moSearchMyActivity = loGson.fromJson(foResult, SearchMyActivity.class);
                if (moSearchMyActivity != null) {
                    // The status code comes from SharedPreferenceManager, not from the parsed
                    // body; any value other than 200 takes the failure branch.
                    if (loPreferenceManager.getResponseCode() == 200) {
                        if (moSearchMyActivity.isSuccess()) {
                            // A non-null next_page_url is what turns paging on; a page without one
                            // leaves mbIsLoading false.
                            mbIsLoading = moSearchMyActivity.getData().getNext_page_url() == null ? false : true;
                            miTotalPages = moSearchMyActivity.getData().getTotal();
                            // An empty page adds no rows but still goes on to rebuild the adapter
                            // below.
                            if (moSearchMyActivity.getData().getData().size() > 0) {
                                moTravelerArrayList.addAll(moSearchMyActivity.getData().getData());
                            }
                            // For example, page 2 with a total of 5 shows the list, while a page
                            // number above miTotalPages, such as page 1 with a total of 0, shows
                            // the no-record view instead.
                            if (miPageNumber <= miTotalPages) {
                                MainActivity.hideNoRecord();
                                // Each loaded page builds a new adapter over moTravelerArrayList,
                                // which holds every page loaded so far. The search box filter
                                // works on this adapter.
                                moSearchActivitiesResultAdapter = new SearchActivitiesResultAdapter(getActivity(), moTravelerArrayList, moOnItemClickListeners);
                                moRlcvSearchActivity.setAdapter(moSearchActivitiesResultAdapter);
                                moSearchActivitiesResultAdapter.notifyDataSetChanged();
                                // The adapter is replaced on every load, so the list then scrolls
                                // to the old item count, which is the index of the first row of
                                // the new page, or 0 on the first load.
                                moRlcvSearchActivity.setLayoutManager(loLinearLayoutManager);
                                moRlcvSearchActivity.setHasFixedSize(true);
                                moRlcvSearchActivity.scrollToPosition(miTotalItemCount);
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
                        // A status other than 200 gets the same roll-back and retry setting as an
                        // unsuccessful body, with a generic message.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }

            } else {
                // A null or empty response is rolled back the same way, with no dialog.
                miPageNumber--;
                mbIsLoading = true;
            }

        } // End of onPostExecute


    }

    /**
     * Category and country are sent as received from the arguments, and the keyword is always
     * empty, so narrowing by text happens in the adapter filter over the loaded rows.
     */
    private List<NameValuePair> SearchActivityRequestParam() {

        List<NameValuePair> loRequestParam = new ArrayList<NameValuePair>();
        loRequestParam.add(new BasicNameValuePair(Constants.RequestParam.SearchActivity.CATEGORY.toString(), msCategory));
        loRequestParam.add(new BasicNameValuePair(Constants.RequestParam.SearchActivity.COUNTRY.toString(), msCountry));
        loRequestParam.add(new BasicNameValuePair(Constants.RequestParam.SearchActivity.KEYWORD.toString(), ""));
        return loRequestParam;
    }

    /**
     * Sends one add-to-favorite request for a row; the result is not shown to the user, and on a
     * 200 only the stored response code is reset.
     */
    private class AddToFavoriteTask extends AsyncTask<String, Integer, String> {
        int liPosition;
        int liTravelerID;

        public AddToFavoriteTask(int liPosition, int liTravelerID) {
            this.liPosition = liPosition;
            this.liTravelerID = liTravelerID;
        }

        @Override
        protected void onPreExecute() {
            // The connection is checked again as the task starts; cancel(true) here means
            // onPostExecute is not called for this task.
            if (!Common.isInternetAvailable(getActivity())) {
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return Common.callWebservice(getActivity(), WebService.METHODS.ADDTOFAVORITEACTIVITY.toString(), addToFavoriteParam(liPosition, liTravelerID));
        } // End of doInBackground

        @Override
        protected void onPostExecute(String foResult) {
            if (!isAdded())
                return;
            Log.i(TAG, "AddToFavoriteTask onPostExecute foResult : " + foResult);
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());
                if (loPreferenceManager.getResponseCode() == 200) {
                    // Resets the shared response code to 0 after reading a 200.
                    loPreferenceManager.setResponseCode(0);
                }
            }
        } // End of onPostExecute
    }


    /**
     * The request carries the activity id from the clicked row and, under the IS_FAVORITE key, the
     * liPosition value as text.
     */
    private List<NameValuePair> addToFavoriteParam(int liPosition, int liTravelerID) {
        List<NameValuePair> loRequestParam = new ArrayList<NameValuePair>();
        SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());

        loRequestParam.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteSearchActivityParam.ACTIVITY_ID.toString(), String.valueOf(liTravelerID)));
        loRequestParam.add(new BasicNameValuePair(Constants.RequestParam.AddFavoriteParam.IS_FAVORITE.toString(), String.valueOf(liPosition)));

        return loRequestParam;
    }
}
