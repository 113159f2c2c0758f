/*
 * Lists the user's traveler profiles page by page from the server, opens one for viewing or
 * editing, and deletes profiles. onResume always resets to page 1 and starts
 * getMangeTravelerProfileTask. The scroll listener fetches the next page while mbIsLoading is true
 * and miPageNumber stays within miTotalPages. mbIsLoading is re-armed by every page that returns
 * rows, so paging stops at the page limit rather than at a missing next-page link. DeleteCardTask
 * drops the row from the adapter as soon as the server reports success, then shows the server's
 * message.
 */
package com.lormeRel.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ManageTravelerProfileAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteTravelerProfileModel;
import com.lormeRel.app.model.ManageTravelerProfile;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;

public class ManageTravelerProfileFragment extends Fragment implements onItemClickListeners, DeleteCard {

    private static final String TAG = "ManageTravelerProfileFragment";
    View moView;
    onItemClickListeners onItemClickListeners;
    DeleteCard onDeleteClickListener;
    /**
     * Rows of every page loaded so far. It is cleared only when page 1 returns rows, and the
     * adapter is built over it.
     */
    private ArrayList<ManageTravelerProfile.DataBeanX.DataBean> moProfileArrayList;
    private RecyclerView recyclerView;
    private ManageTravelerProfileAdapter mAdapter;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * Page limit from the reply's total field. It is 0 until the first successful reply, which
     * blocks scroll paging.
     */
    int miTotalPages;
    int miPageNumber = 1;
    int miVisibleItemCount;
    int miTotalItemCount;
    int miPastVisibleItems;
    /**
     * True means reaching the bottom may fetch another page. The listener clears it on firing so
     * one scroll does not request the same page twice.
     */
    private boolean mbIsLoading = false;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.Manage_traveler_profile));
        // Every resume lists again from the first page; its reply replaces the rows shown.
        miPageNumber = 1;
        if (Common.isInternetAvailable(getActivity())) {
            new getMangeTravelerProfileTask().execute();

        } else {
            // Offline, the page is already reset to 1, but nothing is fetched or shown.
            Common.networkError(getActivity());

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        moView = inflater.inflate(R.layout.fragment_manage_traveler_profile, container, false);
        initialiseComponent(moView);
        return moView;
    }

    /**
     * Each view creation starts with an empty list, page 1 and paging disarmed, and attaches the
     * scroll listener to the new RecyclerView.
     */
    private void initialiseComponent(View moView) {
        moProfileArrayList = new ArrayList<ManageTravelerProfile.DataBeanX.DataBean>();
        miPageNumber = 1;
        mbIsLoading = false;
        onItemClickListeners = this;
        onDeleteClickListener = this;
        recyclerView = (RecyclerView) moView
                .findViewById(R.id.crdManageTravelerProfile);
        recyclerView.setHasFixedSize(true);

        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(loLinearLayoutManager);
        recyclerView.addOnScrollListener(moOnScrollListener);
    }

    /**
     * Replaces content_frame and pushes the transaction on the back stack, so Back returns here
     * and onResume reloads page 1.
     */
    public void startFragment(Fragment fragment) {

        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment
        );
        fragmentTransaction.addToBackStack("");
        fragmentTransaction.commit();

    }

    @Override
    public void onClickDelete(int itemID, int position) {
        if (Common.isInternetAvailable(getActivity())) {
            // The position is carried so the matching adapter row can be removed once the server
            // confirms.
            new DeleteCardTask(itemID, position).execute();

        } else {
            Common.networkError(getActivity());

        }

    }

    /**
     * The adapter passes a profile id here, not a list position. The viewer is told to load the
     * profile itself and to hide its contact button.
     */
    @Override
    public void onItemClickListener(int itemID) {
        Bundle bundle = new Bundle();
        TravelerProfileFragment mAddTravelerProfileFragment = new TravelerProfileFragment();
        bundle.putInt("ItemID", itemID);
        bundle.putBoolean("isCallAPI", true);
        bundle.putBoolean("isShowContactButton", false);
        mAddTravelerProfileFragment.setArguments(bundle);
        startFragment(mAddTravelerProfileFragment);
    }

    /**
     * Only the profile id goes to the editor; the position argument is not used.
     */
    @Override
    public void onFavoriteClickListener(int itemID, int position) {
        Bundle bundle = new Bundle();
        EditTravelerProfileFragment mEditTravelerProfileFragment = new EditTravelerProfileFragment();
        bundle.putInt("TravelerItemID", itemID);
        mEditTravelerProfileFragment.setArguments(bundle);
        startFragment(mEditTravelerProfileFragment);
    }

    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // Bottom test. Example: 20 items, first visible 15, 5 visible gives 15 + 5 >=
                    // 20, so the next page is fetched.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        //Do pagination.. i.e. fetch new data
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getMangeTravelerProfileTask().execute();
                            } else {
                                // Offline, the increment is undone and the flag re-armed, so the
                                // next downward scroll at the bottom retries this page.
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

    private class getMangeTravelerProfileTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;


        public getMangeTravelerProfileTask() {


        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");

        }

        @Override
        protected String doInBackground(String... params) {

            // The page number is appended as a query parameter to the MANAGEPROFILEDETAILS
            // endpoint.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.MANAGEPROFILEDETAILS.toString() + "?page=" + String.valueOf(miPageNumber)));

        }

        @Override
        protected void onPostExecute(String foResult) {
            super.onPostExecute(foResult);
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                ManageTravelerProfile manageprofile = gson.fromJson(foResult, ManageTravelerProfile.class);
                if (manageprofile != null) {
                    if (loSharedPref.getResponseCode() == 200) {
                        // After a 200, the stored code is set to 1, so the next reply's check does
                        // not see this 200.
                        loSharedPref.setResponseCode(1);
                        if (manageprofile.isSuccess()) {

                            miTotalPages = manageprofile.getData().getTotal();
                            if (manageprofile.getData().getData().size() > 0) {
                                // A page with rows hides the no-record view that an earlier empty
                                // reply may have shown.
                                MainActivity.hideNoRecord();
                                if (miPageNumber == 1) moProfileArrayList.clear();
                                moProfileArrayList.addAll(manageprofile.getData().getData());
                                // A loaded page lets the scroll listener ask for the next one.
                                mbIsLoading = true;
                                Log.i(TAG, "get  foResult : " + manageprofile.getData().getData().size());
                                // The adapter is rebuilt over all rows, then scrolls to
                                // miTotalItemCount, the count before this page was added. That is
                                // 0 on the first load.
                                if (miPageNumber <= miTotalPages) {
                                    mAdapter = new ManageTravelerProfileAdapter(getActivity(), moProfileArrayList, onItemClickListeners, onDeleteClickListener);
                                    recyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    recyclerView.setLayoutManager(loLinearLayoutManager);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.scrollToPosition(miTotalItemCount);
                                }

                            } else {
                                // A page with no rows shows the no-record view while no profile
                                // is listed.
                                if (moProfileArrayList.isEmpty()) {
                                    MainActivity.showNoRecord();
                                }

                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), manageprofile.getMessage());
                        }
                    } else {
                        // A non-200 code rolls back the page and re-arms scrolling, with a generic
                        // error dialog.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else {
                // A null or empty reply is rolled back with no dialog. After a failed first load,
                // miPageNumber is 0 and miTotalPages is still 0, so scrolling fetches nothing
                // until the next onResume.
                miPageNumber--;
                mbIsLoading = true;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the list also closes the soft keyboard and hides MainActivity's no-record view.
        Common.hideSoftKeyboard(getActivity());
        MainActivity.hideNoRecord();
    }


    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        /**
         * Both start at -1 and are replaced by the constructor before the task runs.
         */
        Integer liPosition = -1, liItemID = -1;

        public DeleteCardTask(int liItemID, int position) {
            this.liPosition = position;
            this.liItemID = liItemID;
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

            // The profile id is appended as a path segment to the DELETETRAVELERPROFILE endpoint.
            return Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETETRAVELERPROFILE.toString()) + "/" + liItemID);

        }

        @Override
        protected void onPostExecute(String foResult) {
            super.onPostExecute(foResult);
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                DeleteTravelerProfileModel oDeleteCardModel = gson.fromJson(foResult, DeleteTravelerProfileModel.class);
                if (oDeleteCardModel != null) {
                    if (loSharedPref.getResponseCode() == 200) {
                        // After a 200, the stored code is set to 1 before the success flag is
                        // read.
                        loSharedPref.setResponseCode(1);
                        if (oDeleteCardModel.isSuccess()) {
                            // The row is removed at once, before the message is shown. Dismissing
                            // the dialog changes nothing else.
                            mAdapter.remove(liPosition);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(oDeleteCardModel.getMessage())
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else Common.errorDialog(getActivity(), oDeleteCardModel.getMessage());


                    } else Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }

            }
        }
    }
}
