/*
 * Shows the signed-in user's offer cards, or, when opened from search details, the offer cards of
 * the user whose id is passed in, as a paged RecyclerView list. getOfferCardTask and
 * TravellerOfferTask fetch one page each on a background thread and append it to moCardArrayList;
 * the scroll listener starts the next page when the last row comes into view. Both tasks and the
 * listener share miPageNumber, mbIsLoading and miTotalPages, so a page number is only rolled back
 * when a fetch cannot be made or fails. Delete and edit, through DeleteCardTask and the edit
 * screen or the chat screen, work only outside search-details mode.
 */
package com.lormeRel.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lormeRel.app.AppGlobal;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ManageOfferCardAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.ManageCard;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class ManageOfferCardFragment extends Fragment implements onItemClickListeners, DeleteCard {

    private String TAG = "ManageOfferCardFragment";
    View moView;

    private RecyclerView recyclerView;
    private RelativeLayout rlProgress;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * miPageNumber is the 1-based page to fetch next; the three counts are copied from the layout
     * manager on each downward scroll, and miTotalPages holds the server's total field.
     */
    int miPageNumber = 1, miVisibleItemCount,
            miTotalItemCount, miPastVisibleItems, miTotalPages;
    /**
     * True only while the last loaded page reported a next page URL and no further fetch has been
     * started; it gates the scroll listener.
     */
    private boolean mbIsLoading = false;
    /**
     * Only downward scrolls are checked, so upward scrolling never triggers a fetch.
     */
    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) //check for scroll down
            {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();
                if (mbIsLoading) {
                    // The end of the list is reached when the first visible position plus the
                    // visible row count covers every item; for example, with 20 items, first
                    // visible 16 and 4 visible, 16 + 4 = 20 starts the next page.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        // Cleared before the fetch so that further scroll events during the
                        // request do not start the same page twice.
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        // No request is made once the incremented page number passes miTotalPages.
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                if (mbIsFromSearchDetails)
                                    new TravellerOfferTask(getArguments().getInt("FromSearchDetailsPosition")).execute();
                                else
                                    new getOfferCardTask().execute();

                            } else {
                                // Undo the increment and re-arm the flag so the same page is tried
                                // again on the next scroll.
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


    private ArrayList<String> mDataSet;

    /**
     * The same list instance is handed to every adapter built below, so pages accumulate in it
     * across fetches.
     */
    ArrayList<ManageCard.DataBeanX.DataBean> moCardArrayList;
    /**
     * Holds this fragment so the task classes can pass it to the adapter as its click and delete
     * callbacks.
     */
    onItemClickListeners onItemClickListeners;
    DeleteCard onDeleteClickListener;
    private ManageOfferCardAdapter mAdapter;
    private boolean mbIsFromChat = false;
    private boolean mbIsFromSearchDetails = false;
    private String msResponseSearchDetails = "";

    /**
     * The list is reloaded from page 1 each time the fragment resumes, including on return from
     * the edit screen; search-details mode instead loads once from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.manage_offer_card));
        if (!mbIsFromSearchDetails) {
            if (Common.isInternetAvailable(getActivity())) {
                miPageNumber = 1;
                new getOfferCardTask().execute();

            } else {
                Common.networkError(getActivity());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        moView = inflater.inflate(R.layout.fragment_manage_request_card, container, false);
        onItemClickListeners = this;
        onDeleteClickListener = this;
        moCardArrayList = new ArrayList<>();
        recyclerView = (RecyclerView) moView.findViewById(R.id.rcvManageRequestCard);
        recyclerView.setHasFixedSize(true);
        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(loLinearLayoutManager);
        recyclerView.addOnScrollListener(moOnScrollListener);
        // With no arguments both flags stay false and the fragment shows the signed-in user's own
        // cards.
        if (getArguments() != null) {
            mbIsFromChat = getArguments().getBoolean("isFromChat");
            mbIsFromSearchDetails = getArguments().getBoolean("isFromSearchDetails");
            msResponseSearchDetails = getArguments().getString("Response");
            // In search-details mode the given id's offer cards are fetched page by page, and
            // delete and edit are ignored.
            if (mbIsFromSearchDetails) {
                if (Common.isInternetAvailable(getActivity())) {
                    new TravellerOfferTask(getArguments().getInt("FromSearchDetailsPosition")).execute();

                } else {
                    Common.networkError(getActivity());
                }
            }
        }
        return moView;
    }

    /**
     * Row clicks are ignored; editing goes through onFavoriteClickListener.
     */
    @Override
    public void onItemClickListener(int pi) {
    }

    /**
     * Deletes one offer card on the server; liId is the card id used in the URL and position is
     * the adapter row to remove once it succeeds.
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
            // The card id is appended as a path segment after the delete endpoint's URL.
            return Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.DELETEOFFERCARD.toString()) + "/" + liId);

        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            // The fragment may be detached by the time the request finishes, in which case
            // getActivity would be null and no dialog can be shown.
            if (!isAdded())
                return;
            // A null or empty response is dropped without any message.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                DeleteCardModel loDeleteCardModel = new Gson().fromJson(foResult, DeleteCardModel.class);
                if (loDeleteCardModel != null) {
                    // The response code is read from shared preferences, not from the parsed body;
                    // anything but 200 gives the generic error dialog.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        if (loDeleteCardModel.isSuccess()) {

                            // The row is removed only after the user confirms the server's
                            // message, and the no-record view is shown when that leaves the list
                            // empty.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(loDeleteCardModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAdapter.removes(position);
                                            if (moCardArrayList.size() <= 0) {
                                                MainActivity.showNoRecord();
                                            }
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

    /**
     * Does nothing in search-details mode; otherwise pi is sent as the card id and position as the
     * row index.
     */
    @Override
    public void onClickDelete(int pi, int position) {
        if (!mbIsFromSearchDetails) {
            if (Common.isInternetAvailable(getActivity())) {
                new DeleteCardTask(pi, position).execute();

            } else {
                Common.networkError(getActivity());
            }
        }
    }

    /**
     * pi is used as an index into moCardArrayList; the second parameter is not read.
     */
    @Override
    public void onFavoriteClickListener(int pi, int TRAVELLER) {
        if (!mbIsFromSearchDetails) {
            Bundle loBundle = new Bundle();
            loBundle.putInt("id", moCardArrayList.get(pi).getId());
            loBundle.putString("title", moCardArrayList.get(pi).getTitle());
            loBundle.putString("image", moCardArrayList.get(pi).getImage());
            loBundle.putString("desc", moCardArrayList.get(pi).getDescription());
            loBundle.putString("requ", moCardArrayList.get(pi).getRequirements());
            loBundle.putString("price", moCardArrayList.get(pi).getPrice());
            loBundle.putString("currency", moCardArrayList.get(pi).getCurrency());
            EditOfferCardFragment editOfferCardFragment;
            miPageNumber = 0;
            // From chat, the card's fields are stored in AppGlobal and the back stack is popped to
            // return to the previous screen; otherwise the edit screen is opened with the same
            // bundle.
            if (mbIsFromChat) {
                AppGlobal.setOfferCardData(loBundle);
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();

            } else {
                editOfferCardFragment = new EditOfferCardFragment();
                editOfferCardFragment.setArguments(loBundle);
                startFragment(editOfferCardFragment);

            }

        }

    }

    /**
     * Replaces the main content frame and adds the change to the back stack, so pressing back
     * returns here and onResume reloads page 1.
     */
    public void startFragment(Fragment moFragment) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                moFragment).addToBackStack("").commit();
    }

    /**
     * Fetches one page of the signed-in user's offer cards, showing the shared progress view while
     * it runs.
     */
    private class getOfferCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();


            Log.i(TAG, "onPreExecute : ");
        }

        @Override
        protected String doInBackground(String... params) {
            // Path and query go into getReqestURL together; for page 2 the method name is followed
            // by "/offer?page=2".
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.GETREQUESTCARD.toString() + "/offer?page=" + String.valueOf(miPageNumber)));

        }

        @Override
        protected void onPostExecute(String foResult) {
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                ManageCard loManageCard = new Gson().fromJson(foResult, ManageCard.class);
                if (loManageCard != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        // Reset after reading so a later request does not see this 200.
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loManageCard.isSuccess()) {
                            // A null next page URL marks the last page and stops the scroll
                            // listener from fetching more.
                            mbIsLoading = loManageCard.getXData().getNext_page_url() != null;
                            miTotalPages = loManageCard.getXData().getTotal();
                            if (loManageCard.getXData().getData().size() > 0) {
                                MainActivity.hideNoRecord();
                                // Page 1 replaces the list, so a reload from onResume does not
                                // duplicate cards; later pages append.
                                if (miPageNumber == 1) moCardArrayList.clear();
                                moCardArrayList.addAll(loManageCard.getXData().getData());
                                Log.i(TAG, "get  foResult : " + loManageCard.getXData().getData().size());
                                if (miPageNumber <= miTotalPages) {
                                    // A new adapter over the whole list is set for every page
                                    // rather than notifying the old one of inserted rows.
                                    mAdapter = new ManageOfferCardAdapter(getActivity(), moCardArrayList, onItemClickListeners, onDeleteClickListener);
                                    recyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    recyclerView.setLayoutManager(loLinearLayoutManager);
                                    recyclerView.setHasFixedSize(true);
                                    // miTotalItemCount still holds the item count from the scroll
                                    // that asked for this page, so the view returns to the first
                                    // new row; with 10 items before and 10 added, it scrolls to
                                    // position 10.
                                    recyclerView.scrollToPosition(miTotalItemCount);

                                }
                            } else {
                                // An empty page shows the no-record view and leaves the current
                                // list unchanged.
                                MainActivity.showNoRecord();
                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loManageCard.getMessage());
                        }
                    } else {
                        // A non-200 code is handled like a failed page: the number is rolled back
                        // and the flag re-armed.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));

                    }
                }
            } else {
                // Unlike a failed delete, an empty response here opens the exit error dialog.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }

        }
    }

    /**
     * The no-record view belongs to MainActivity, so it is hidden here or it would stay visible
     * over the next screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity.hideNoRecord();
    }

    /**
     * Fetches one page of offer cards for the user id given to the constructor; it shows no
     * progress view and never clears the list, so each page is appended.
     */
    private class TravellerOfferTask extends AsyncTask<String, Integer, String> {
        int liTravelerID;

        public TravellerOfferTask(int liTravelerID) {
            this.liTravelerID = liTravelerID;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling before the request runs means onPostExecute is not called, so no dialog
            // appears for this task when offline.
            if (!Common.isInternetAvailable(getActivity()))
                cancel(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // The user id and page number go into the path and query, such as ".../5/offer?page=1"
            // for id 5 and page 1.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(),
                    WebService.METHODS.USERCARDS.toString() + "/" + liTravelerID + "/offer?page=" + String.valueOf(miPageNumber)));
        }

        @Override
        protected void onPostExecute(String foResult) {
            Log.i(TAG, "AddToFavoriteTask onPostExecute foResult : " + foResult);
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                ManageCard loManageCard = new Gson().fromJson(foResult, ManageCard.class);
                if (loManageCard != null) {
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loManageCard.isSuccess()) {
                            mbIsLoading = loManageCard.getXData().getNext_page_url() != null;
                            miTotalPages = loManageCard.getXData().getTotal();
                            if (loManageCard.getXData().getData().size() > 0) {
                                MainActivity.hideNoRecord();
                                // Appended whatever the page number, so the first page of
                                // search-details mode adds to the empty list made in onCreateView.
                                moCardArrayList.addAll(loManageCard.getXData().getData());
                                Log.i(TAG, "get  foResult : " + loManageCard.getXData().getData().size());
                                if (miPageNumber <= miTotalPages) {
                                    mAdapter = new ManageOfferCardAdapter(getActivity(), moCardArrayList, onItemClickListeners, onDeleteClickListener);
                                    recyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    recyclerView.setLayoutManager(loLinearLayoutManager);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.scrollToPosition(miTotalItemCount);

                                }
                            } else {
                                // An empty page shows the no-record view, as in the signed-in
                                // user's list.
                                MainActivity.showNoRecord();
                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), loManageCard.getMessage());
                        }
                    } else {
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));

                    }
                }
            } else {
                // An empty or null response opens the exit error dialog, as in getOfferCardTask.
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }


}
