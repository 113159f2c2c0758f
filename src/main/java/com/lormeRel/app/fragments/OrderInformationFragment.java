/*
 * Shows one order picked by index from a serialized order list passed in the fragment arguments,
 * fills the detail layout from that entry, and lets the user mark the order received, rejected or
 * cancelled. Each action button writes a status into a shared field and starts a background task,
 * which sends the order id and that status to the web service. On a 200 response with success, the
 * action footer is hidden. A received order then opens the feedback screen; any other status
 * clears the back stack to its root. The status field must be set before the task executes,
 * because the worker thread reads it.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.ManageBuyerOrder;
import com.lormeRel.app.model.UpdateOrder;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderInformationFragment extends Fragment {

    private String TAG = "OrderInformationFragment";

    /**
     * Holds the whole response list, not one order; every field shown is read from
     * getData().getData() at index miPositionsOfItem.
     */
    ManageBuyerOrder loManageTravellerOrder;
    View moView;
    ImageView moImgCover;
    TextView moTxtTitle, moTxtOrderNo, moTxtTravellerName, moTxtBuyerName, moTxtDates, moTxtHome, moTxtDestination, moTxtPrice, moTxtDescription, moTxtRequirement;
    Button btnCancelOrder, btnReject, btnReceived;
    /**
     * Written by a button handler, read on the worker thread while the request parameters are
     * built, and cleared to "" in onPostExecute after its value is captured.
     */
    String msOrderStatus;

    /**
     * Copied from the selected entry during setup; sent as the order id and later passed as
     * "orderId" to the feedback screen.
     */
    int miOrderID;
    int miPositionsOfItem;


    @Override
    public void onResume() {
        super.onResume();
        // The host must be MainActivity or this cast throws. The toolbar title and back arrow are
        // set on every resume, and the arrow pops the top back stack entry.
        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_order_information));
        mToolbar.setNavigationIcon(R.drawable.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        moView = inflater.inflate(R.layout.content_order_information, container, false);
        initializeComponent(moView);
        return moView;
    }


    private void initializeComponent(View moView) {
        // Arguments must carry the list under "Response" and the index under "id". The index has
        // to fall inside the list, since every later get(miPositionsOfItem) depends on it.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            loManageTravellerOrder = (ManageBuyerOrder) bundle.getSerializable("Response");
            miPositionsOfItem = bundle.getInt("id");
            Log.i(TAG, loManageTravellerOrder.isSuccess() + "");
        }
        btnCancelOrder = (Button) moView.findViewById(R.id.btnCancelOrder);
        btnReject = (Button) moView.findViewById(R.id.btnReject);
        btnReceived = (Button) moView.findViewById(R.id.btnReceived);
        moTxtTitle = (TextView) moView.findViewById(R.id.txtTitle);
        moImgCover = (ImageView) moView.findViewById(R.id.imgCoverImage);
        moTxtBuyerName = (TextView) moView.findViewById(R.id.txtBuyerUsername);
        moTxtTravellerName = (TextView) moView.findViewById(R.id.txtTravelerUsername);
        moTxtDates = (TextView) moView.findViewById(R.id.txtTravelerDate);
        moTxtHome = (TextView) moView.findViewById(R.id.txtHome);
        moTxtDestination = (TextView) moView.findViewById(R.id.txtDestination);
        moTxtPrice = (TextView) moView.findViewById(R.id.txtPrice);
        moTxtDescription = (TextView) moView.findViewById(R.id.txtDescription);
        moTxtRequirement = (TextView) moView.findViewById(R.id.txtRequirement);
        moTxtOrderNo = (TextView) moView.findViewById(R.id.txtOrderNo);

        miOrderID = loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getId();


        SharedPreferenceManager loSharePrefManager = new SharedPreferenceManager(getActivity());
        moTxtTitle.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getTitle());
        moTxtBuyerName.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getBuyer().getName());
        moTxtTravellerName.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller().getName());
        moTxtOrderNo.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getId() + "");
        moTxtHome.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getHome().getCountry_name());
        moTxtDestination.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getDestination().getCountry_name());
        try {
            // The currency is URL-decoded before the price is appended, so a currency of "%24"
            // with price 25 shows "$ 25". If decoding throws, the price view keeps its layout
            // text.
            moTxtPrice.setText(URLDecoder.decode(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getCurrency(), "UTF-8") + " " + loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getPrice());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        moTxtDescription.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getDescription());
        moTxtRequirement.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getRequirements());
        // The server date is formatted twice, once for the test and once for the value. An empty
        // result becomes "N/A", so a missing start date reads "N/A to <end>".
        String lsStartDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getStart_date())) ? "N/A" :
                Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getStart_date());

        String lsEndtDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getEnd_date())) ? "N/A" :
                Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getEnd_date());
        moTxtDates.setText(lsStartDate + " to " + lsEndtDate);

        // Picasso rejects an empty path with an exception, so an empty image URL is swapped for a
        // non-empty string that fails to load and falls through to the error drawable.
        String lsImageUrl = TextUtils.isEmpty(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getImage()) ?
                "o" : loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getImage();
        Picasso.with(getActivity()).load(lsImageUrl).error(R.drawable.profile_image_place).
                placeholder(R.drawable.profile_image_place).into(moImgCover);

        Log.i(TAG, "loManageTravellerOrder.getData()\n" +
                "                .getData().get(miPositionsOfItem).getStatus()  " + loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getStatus());

        // When the status equals the compare_delevered string resource, ignoring case, the footer
        // with all three action buttons is hidden, so no update can be sent for that order.
        if (loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getStatus().equalsIgnoreCase(getString(R.string.compare_delevered))) {
            LinearLayout loLinearFooter = (LinearLayout) moView.findViewById(R.id.cardFooter);
            loLinearFooter.setVisibility(View.GONE);
        }
        btnReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Received and rejected are sent right away; only cancel asks for confirmation
                // first.
                msOrderStatus = "received";
                // With no connection, only the network error is shown. msOrderStatus keeps
                // "received" until the next button press overwrites it.
                if (Common.isInternetAvailable(getActivity())) {
                    new updateOrderStatusTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No" has a null listener, which just dismisses the dialog without touching the
                // status.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure want to cancel order?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                msOrderStatus = "cancelled";
                                if (Common.isInternetAvailable(getActivity())) {
                                    new updateOrderStatusTask().execute();
                                } else {
                                    Common.networkError(getActivity());
                                }
                            }
                        })
                        .setNegativeButton("No", null);
                builder.show();
            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msOrderStatus = "rejected";
                if (Common.isInternetAvailable(getActivity())) {
                    new updateOrderStatusTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });
    }

    /**
     * Builds exactly two pairs, keyed by the Constants names. For order 57 and the reject button,
     * it produces ORDER_ID=57 and STATUS=rejected.
     */
    private List<NameValuePair> UpdateStatusMapParam() {
        List<NameValuePair> loNameValue = new ArrayList<>();
        loNameValue.add(new BasicNameValuePair(Constants.RequestParam.UpdateOrderStatus.ORDER_ID.toString(), String.valueOf(miOrderID)));
        loNameValue.add(new BasicNameValuePair(Constants.RequestParam.UpdateOrderStatus.STATUS.toString(), msOrderStatus));
        return loNameValue;
    }

    /**
     * Takes no real arguments; every handler calls execute() with none, and the request data comes
     * from the fragment fields.
     */
    private class updateOrderStatusTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // The spinner lives in MainActivity and is hidden again in onPostExecute or in either
            // onCancelled overload.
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
        protected String doInBackground(String... sUrl) {
            // After cancellation AsyncTask calls onCancelled(String) instead of onPostExecute, so
            // this early "" never reaches the result handling.
            if (isCancelled())
                return "";
            // Runs on the worker thread, reading getActivity() and the status field built into the
            // parameters there.
            return Common.callWebservice(getActivity(), WebService.METHODS.UPDATESTATUS.toString(), UpdateStatusMapParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The spinner is hidden before the isAdded check, so it does not stay on screen when
            // the fragment has been detached meanwhile.
            MainActivity.hideProgress();
            if (!isAdded())
                return;
            // The received flag is captured before the field is cleared, because the dialog's
            // click listener runs later and needs the original choice.
            final boolean lbReceived = "received".equals(msOrderStatus);
            msOrderStatus = "";
            // A null or empty body shows the errorExitDialog variant rather than the plain error
            // dialog used for other failures.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
                return;
            }
            SharedPreferenceManager loSharedPref = new SharedPreferenceManager(getActivity());
            Log.i(TAG, "get onPostExecute foResult : " + foResult);
            Gson gson = new Gson();
            UpdateOrder loUpdateOrder = gson.fromJson(foResult, UpdateOrder.class);
            // A null parse result returns without any message and leaves the footer visible.
            if (loUpdateOrder == null) {
                return;
            }
            //---------------- Check Response Code and Hnadle response Code--------------------
            if (loSharedPref.getResponseCode() == 200) {
                loSharedPref.setResponseCode(0);
                if (loUpdateOrder.isSuccess()) {
                    // The dialog shows the server's message. What happens next is decided only
                    // when OK is pressed, using the captured lbReceived.
                    new android.app.AlertDialog.Builder(getActivity())
                            .setMessage(loUpdateOrder.getMessage())
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // A received order goes on to its review of the traveller.
                                    if (lbReceived) {
                                        Bundle loArgs = new Bundle();
                                        loArgs.putInt("receiverId", loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller().getId());
                                        loArgs.putInt("orderId", miOrderID);
                                        loArgs.putBoolean("isFromOrder", true);
                                        LeaveFeedBackFragment loReview = new LeaveFeedBackFragment();
                                        loReview.setArguments(loArgs);
                                        ((MainActivity) getActivity()).startFragment(loReview, true);
                                        return;
                                    }
                                    // Popping entry 0 inclusive removes every back stack entry.
                                    // With three entries all three are popped, returning to the
                                    // root screen; with none, nothing happens.
                                    int inCount = ((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryCount();
                                    Log.i(TAG, "inCount inCount " + inCount);
                                    if (inCount > 0) {
                                        ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                }
                            })
                            .show();
                    // The footer is hidden as soon as the success dialog appears, so the same
                    // order cannot be updated again from this screen.
                    LinearLayout loLinearFooter = (LinearLayout) moView.findViewById(R.id.cardFooter);
                    loLinearFooter.setVisibility(View.GONE);
                } else {
                    // success is false: the server's own message is shown and the footer stays, so
                    // the user can retry.
                    Common.errorDialog(getActivity(), loUpdateOrder.getMessage());
                }
            } else {
                // Any stored code other than 200 gives the generic error, and the stored code is
                // not reset on this path.
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }

    /**
     * Replaces whatever is in content_frame and pushes an unnamed back stack entry, so Back
     * returns to the replaced fragment.
     */
    public void startFragment(Fragment clazz) {
        ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, clazz).addToBackStack(null).commit();
    }

}
