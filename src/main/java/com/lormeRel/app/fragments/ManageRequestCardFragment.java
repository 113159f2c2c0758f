/*
 * Lists the user's request cards page by page from the server, deletes a card on request, and on a
 * favorite tap either hands the chosen card back to the screen below or opens an editor for it.
 * onResume starts getRequestCardTask at page 1. The scroll listener asks for later pages while
 * mbIsLoading is true. Each reply sets mbIsLoading from whether the server sent a next-page URL.
 * DeleteCardTask removes a row through the adapter only after the user confirms the server's
 * message. Both tasks accept a parsed reply only when the response code stored in
 * SharedPreferenceManager is 200.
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
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lormeRel.app.AppGlobal;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.adapters.ManageRequestCardAdapter;
import com.lormeRel.app.interfaces.DeleteCard;
import com.lormeRel.app.interfaces.onItemClickListeners;
import com.lormeRel.app.model.DeleteCardModel;
import com.lormeRel.app.model.ManageCard;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ManageRequestCardFragment extends Fragment implements onItemClickListeners, DeleteCard {

    private String TAG = ManageRequestCardFragment.class.getSimpleName();
    View moView;
    onItemClickListeners onItemClickListeners;
    DeleteCard onDeleteClickListener;
    /**
     * Rows of every page loaded so far, in server order. The adapter is built over this list, and
     * onFavoriteClickListener indexes it by position.
     */
    ArrayList<ManageCard.DataBeanX.DataBean> moCardArrayList;
    private ArrayList<String> mDataSet;
    private RecyclerView recyclerView;
    private ManageRequestCardAdapter mAdapter;
    LinearLayoutManager loLinearLayoutManager;
    /**
     * Upper bound for miPageNumber, taken from the reply's total field. It stays 0 until the first
     * successful reply, so no scroll paging can start before then.
     */
    int miTotalPages;
    /**
     * Page the next list request asks for. The scroll listener increments it before a request, and
     * failures decrement it so the same page is asked for again.
     */
    int miPageNumber = 1;
    private RelativeLayout rlProgress;
    int miVisibleItemCount;
    int miTotalItemCount;
    int miPastVisibleItems;
    /**
     * True means reaching the bottom may fetch another page. The listener clears it as soon as it
     * fires, so further scroll events do not start a second request for the same page.
     */
    private boolean mbIsLoading = false;
    /**
     * Taken from the "isFromChat" argument. It decides whether a tapped card is returned to the
     * previous screen or opened for editing.
     */
    private boolean mbIsFromChat = false;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.manage_request_card));
        // Each online resume restarts at page 1. The page-1 reply clears moCardArrayList before
        // adding, so rows are replaced rather than appended. Offline, the page number is left as
        // it was.
        if (Common.isInternetAvailable(getActivity())) {
            miPageNumber = 1;
            new getRequestCardTask().execute();

        } else {
            Common.networkError(getActivity());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        moView = inflater.inflate(R.layout.fragment_manage_request_card, container, false);
        // These fields point at this fragment. The adapter built in onPostExecute receives them as
        // its click and delete callbacks.
        onItemClickListeners = this;
        onDeleteClickListener = this;
        moCardArrayList = new ArrayList<>();
        recyclerView = (RecyclerView) moView
                .findViewById(R.id.rcvManageRequestCard);
        recyclerView.setHasFixedSize(true);

        loLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(loLinearLayoutManager);
        recyclerView.addOnScrollListener(moOnScrollListener);

        // Without arguments, mbIsFromChat stays false, so a tapped card opens the editor.
        if (getArguments() != null)
            mbIsFromChat = getArguments().getBoolean("isFromChat");

        return moView;
    }

    @Override
    public void onClickDelete(int id, int position) {
        if (Common.isInternetAvailable(getActivity())) {
            // The position travels with the id so the matching adapter row can be removed after
            // the server confirms.
            new DeleteCardTask(id, position).execute();

        } else {
            Common.networkError(getActivity());

        }
    }

    /**
     * Plain row taps do nothing on this screen; only the favorite and delete callbacks act.
     */
    @Override
    public void onItemClickListener(int position) {

    }

    @Override
    public void onFavoriteClickListener(int position, int adpPosition) {
        Bundle loBundle = new Bundle();
        // The position indexes moCardArrayList directly, so it must be a position in the list the
        // adapter was built on.
        loBundle.putInt("id", moCardArrayList.get(position).getId());
        loBundle.putString("title", moCardArrayList.get(position).getTitle());
        loBundle.putString("image", moCardArrayList.get(position).getImage());
        loBundle.putString("desc", moCardArrayList.get(position).getDescription());
        loBundle.putString("requ", moCardArrayList.get(position).getRequirements());
        loBundle.putString("price", moCardArrayList.get(position).getPrice());
        loBundle.putString("currency", moCardArrayList.get(position).getCurrency());
        // The page is set to 0 on leaving. onResume puts it back to 1 if the device is online when
        // this list is shown again.
        miPageNumber = 0;
        if (mbIsFromChat) {
            // From chat, the card's fields are parked in AppGlobal and the back stack is popped,
            // returning to the screen that opened this list.
            AppGlobal.setRequestCardData(loBundle);
            ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
        } else {
            EditRequestCardFragment EditCard = new EditRequestCardFragment();
            EditCard.setArguments(loBundle);
            startFragment(EditCard);
        }

    }

    /**
     * Replaces content_frame and adds the transaction to the back stack. Back then returns here,
     * and onResume reloads page 1.
     */
    public void startFragment(Fragment fragment) {

        FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private Map<String, String> createTravelerProfileMapParam() {
        Map<String, String> params = new HashMap<String, String>();
        return params;
    }


    RecyclerView.OnScrollListener moOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls check for the end of the list.
            if (dy > 0) {
                miVisibleItemCount = loLinearLayoutManager.getChildCount();
                miTotalItemCount = loLinearLayoutManager.getItemCount();
                miPastVisibleItems = loLinearLayoutManager.findFirstVisibleItemPosition();

                if (mbIsLoading) {
                    // The bottom is reached when first visible plus visible count covers every
                    // item. Example: 10 items, first visible 6, 4 children gives 6 + 4 >= 10, so
                    // the next page is wanted.
                    if ((miVisibleItemCount + miPastVisibleItems) >= miTotalItemCount) {
                        mbIsLoading = false;
                        Log.i(TAG, "Last Item Wow !");
                        miPageNumber++;
                        //Do pagination.. i.e. fetch new data
                        if (miPageNumber <= miTotalPages) {
                            if (Common.isInternetAvailable(getActivity())) {
                                new getRequestCardTask().execute();
                            } else {
                                // Offline, the increment is undone and the flag re-armed, so the
                                // next downward scroll at the bottom retries the same page.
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

    private class getRequestCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;


        public getRequestCardTask() {


        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");

        }

        @Override
        protected String doInBackground(String... params) {

            // The request path is the GETREQUESTCARD method name plus "/request?page=N".
            // miPageNumber is read when the background work runs.
            return Common.GET(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.GETREQUESTCARD.toString() + "/request?page=" + String.valueOf(miPageNumber)));

        }

        @Override
        protected void onPostExecute(String foResult) {
            super.onPostExecute(foResult);
            MainActivity.hideProgress();
            // If the fragment was detached while the request ran, no view, list or dialog work is
            // done.
            if (!isAdded())
                return;
            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                Gson gson = new Gson();
                ManageCard manageCard = gson.fromJson(foResult, ManageCard.class);
                if (manageCard != null) {
                    // After a 200, the stored code is reset to 0, so the next reply's check does
                    // not see this 200.
                    if (loSharedPref.getResponseCode() == 200) {
                        loSharedPref.setResponseCode(0);
                        if (manageCard.isSuccess()) {
                            // Only a reply carrying next_page_url re-arms scrolling, so the last
                            // page stops further requests.
                            mbIsLoading = manageCard.getXData().getNext_page_url() != null;
                            miTotalPages = manageCard.getXData().getTotal();
                            if (manageCard.getXData().getData().size() > 0) {
                                // Page 1 replaces the rows; any later page is appended.
                                if (miPageNumber == 1) moCardArrayList.clear();
                                moCardArrayList.addAll(manageCard.getXData().getData());
                                Log.i(TAG, "get  foResult : " + manageCard.getXData().getData().size());
                                if (miPageNumber <= miTotalPages) {
                                    // The adapter is rebuilt over the whole list for every page.
                                    // It then scrolls to miTotalItemCount, the item count the
                                    // listener saw before this page arrived. Example: 10 rows,
                                    // page 2 adds 10, view jumps to row 10. On the first load that
                                    // count is 0.
                                    mAdapter = new ManageRequestCardAdapter(getActivity(), moCardArrayList, onItemClickListeners, onDeleteClickListener);
                                    recyclerView.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                    recyclerView.setLayoutManager(loLinearLayoutManager);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.scrollToPosition(miTotalItemCount);

                                }

                            } else {
                                // Any page with zero rows shows the no-record view and leaves the
                                // rows already listed untouched.
                                MainActivity.showNoRecord();

                            }
                        } else {
                            // The page is asked for again on the next scroll, as when offline.
                            miPageNumber--;
                            mbIsLoading = true;
                            Common.errorDialog(getActivity(), manageCard.getMessage());
                        }

                    } else {
                        // A non-200 code is handled like a failed reply: the page is rolled back
                        // and scrolling is re-armed.
                        miPageNumber--;
                        mbIsLoading = true;
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            } else Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
        }
    }


    /**
     * Deletes one card by server id. The stored position is the adapter row to drop once the user
     * confirms.
     */
    private class DeleteCardTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        Integer liId = -1;
        int liPosition;

        public DeleteCardTask(int id, int position) {
            liId = id;
            liPosition = position;
            Log.i(TAG, "onPreExecute liId : " + liId);

        }

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");

        }

        @Override
        protected String doInBackground(String... params) {

            // The id is appended as a path segment to the DELETECARD endpoint.
            return Common.DELETE(getActivity(), WebService.getReqestURL(getActivity(), WebService.METHODS.DELETECARD.toString()) + "/" + liId);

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
                DeleteCardModel oDeleteCardModel = gson.fromJson(foResult, DeleteCardModel.class);
                if (oDeleteCardModel != null) {
                    // Unlike the list task, the stored response code is not reset here.
                    if (loSharedPref.getResponseCode() == 200) {
                        if (oDeleteCardModel.isSuccess()) {
                            // Item is removed from the list once the user confirms
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(oDeleteCardModel.getMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The adapter removes the row. The empty check then
                                            // reads moCardArrayList, and showing the no-record
                                            // view depends on that list being empty after the
                                            // removal.
                                            mAdapter.removes(liPosition);
                                            if (moCardArrayList.size() <= 0) {
                                                MainActivity.showNoRecord();

                                            }
                                        }
                                    }).show();
                        } else Common.errorDialog(getActivity(), oDeleteCardModel.getMessage());


                    } else Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }

            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The no-record view belongs to MainActivity, so it is hidden when this list's view is
        // destroyed.
        MainActivity.hideNoRecord();
    }
}
