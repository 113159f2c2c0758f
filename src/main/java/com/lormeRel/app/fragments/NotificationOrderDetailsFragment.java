/*
 * Shows the details of one order, chosen by the OrderID argument, fetched once when the view is
 * created. initializeComponent reads the argument and finds every view before it starts
 * getOrdersTask, because onPostExecute writes into those views. The result fills in the title,
 * order number, route, price, description, requirements, dates and cover image. The running task
 * is kept in moOrdersTask so that onDestroyView can cancel it, and a cancelled task hides the
 * spinner in onCancelled.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.NotificationOrderDetails;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;
import com.squareup.picasso.Picasso;

public class NotificationOrderDetailsFragment extends Fragment {

    View moView;
    private String TAG = "OrderInformationFragment";
    TextView moTxtTitle, moTxtBuyerName, moTxtTravellerName, moTxtDates, moTxtHome, moTxtDestination, moTxtPrice, moTxtDescription, moTxtRequirement, moTxtOrderNo;
    ImageView moImgCover;

    int miPositionsOfItem;
    /**
     * Only ever set, to an empty string, each time a result arrives.
     */
    String msOrderStatus;

    int miOrderID;
    NotificationOrderDetails loNotificationOrderDetails;
    getOrdersTask moOrdersTask;

    @Override
    public void onDestroyView() {
        // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so no result is
        // written into views that are being destroyed.
        if (moOrdersTask != null) {
            moOrdersTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Toolbar mToolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_order_information));
        // The back arrow pops the back stack, returning to the screen that opened this one.
        mToolbar.setNavigationIcon(R.drawable.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        moView = inflater.inflate(R.layout.fragment_notifcation_order_information, container, false);
        initializeComponent(moView);
        return moView;
    }

    private void initializeComponent(View view) {


        // With no arguments or no OrderID key, miOrderID is 0 and order 0 is requested.
        Bundle bundle = getArguments();
        if (bundle != null) {
            miOrderID = bundle.getInt("OrderID");
        }

        moTxtTitle = (TextView) view.findViewById(R.id.txtTitle);
        moImgCover = (ImageView) view.findViewById(R.id.imgCoverImage);
        moTxtBuyerName = (TextView) view.findViewById(R.id.txtBuyerUsername);
        moTxtTravellerName = (TextView) view.findViewById(R.id.txtTravelerUsername);
        moTxtDates = (TextView) view.findViewById(R.id.txtTravelerDate);
        moTxtHome = (TextView) view.findViewById(R.id.txtHome);
        moTxtDestination = (TextView) view.findViewById(R.id.txtDestination);
        moTxtPrice = (TextView) view.findViewById(R.id.txtPrice);
        moTxtDescription = (TextView) view.findViewById(R.id.txtDescription);
        moTxtRequirement = (TextView) view.findViewById(R.id.txtRequirement);
        moTxtOrderNo = (TextView) view.findViewById(R.id.txtOrderNo);

        // When offline, no request is made and no error is shown, so the views keep the values
        // from the layout.
        if (Common.isInternetAvailable(getActivity()))
            moOrdersTask = (getOrdersTask) new getOrdersTask().execute();

    }

    private class getOrdersTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;


        @Override
        protected void onPreExecute() {

            MainActivity.showProgress();
            Log.i(TAG, "onPreExecute : ");

        }

        /**
         * Both cancel callbacks hide the spinner that onPreExecute showed, because onPostExecute
         * will not run.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "onCancelled : ");
            MainActivity.hideProgress();
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            Log.i(TAG, "onCancelled String : ");
            MainActivity.hideProgress();
        }

        @Override
        protected String doInBackground(String... strings) {

            // A task that is already cancelled returns an empty string without making the request.
            if (isCancelled()) {
                return "";
            }

            // The order id is added as a path segment. For example, id 7 gives ORDERDETAILS +
            // "/7".
            String lsUrl = WebService.getReqestURL(getActivity(), WebService.METHODS.ORDERDETAILS.toString() + "/" + String.valueOf(miOrderID));
            String lsResult = Common.GET(getActivity(), lsUrl);
            return lsResult;
        }

        @Override
        protected void onPostExecute(String foResult) {

            MainActivity.hideProgress();
            if (!isAdded())
                return;
            msOrderStatus = "";


            if (foResult != null && !TextUtils.isEmpty(foResult)) {

                SharedPreferenceManager loPreferenceManager = new SharedPreferenceManager(getActivity());

                com.lormeRel.app.util.Log.i(TAG, "get onPostExecute foResult : " + foResult);

                Gson loGson = new Gson();

                loNotificationOrderDetails = loGson.fromJson(foResult, NotificationOrderDetails.class);

                if (loNotificationOrderDetails != null) {

                    if (loPreferenceManager.getResponseCode() == 200) {
                        // A stored code of 200 is reset to 0 here, whereas NotificationFragment
                        // resets it to 1.
                        loPreferenceManager.setResponseCode(0);

                        if (loNotificationOrderDetails.isSuccess()) {

                            moTxtTitle.setText(loNotificationOrderDetails.getData().getCard().getTitle());

                            // The buyer name is the signed-in user's name from preferences, and
                            // the field is left unset when that name is empty.
                            if (!TextUtils.isEmpty(loPreferenceManager.getUserName()))
                                moTxtBuyerName.setText(loPreferenceManager.getUserName());


                            // Concatenating with "" turns the value into text before setText.
                            moTxtOrderNo.setText("" + loNotificationOrderDetails.getData().getId());
                            moTxtHome.setText(loNotificationOrderDetails.getData().getTraveller_profile().getHome().getCountry_name());
                            moTxtDestination.setText(loNotificationOrderDetails.getData().getTraveller_profile().getDestination().getCountry_name());
                            moTxtPrice.setText("" + loNotificationOrderDetails.getData().getCard().getPrice());


                            String msLocal = loNotificationOrderDetails.getData().getCard().getDescription();
                            moTxtDescription.setText(msLocal);


                            String msRequirements = loNotificationOrderDetails.getData().getCard().getRequirements();
                            moTxtRequirement.setText(msRequirements);


                            // Each date goes through the server-date helper and shows N/A when the
                            // result is empty. A missing end date gives "<start> to N/A".
                            String msDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loNotificationOrderDetails.getData().getTraveller_profile().getStart_date())) ? "N/A" : Common.getDateTimeStringServer(loNotificationOrderDetails.getData().getTraveller_profile().getStart_date());
                            String meDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loNotificationOrderDetails.getData().getTraveller_profile().getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(loNotificationOrderDetails.getData().getTraveller_profile().getEnd_date());
                            moTxtDates.setText(msDate + " to " + meDate);


                            String msCoverPic = loNotificationOrderDetails.getData().getCard().getImage();
                            // Picasso shows user_placeholder while the image loads and
                            // flight_footer if loading fails.
                            Picasso.with(getActivity())
                                    .load(msCoverPic)
                                    .error(R.drawable.flight_footer)
                                    .placeholder(R.drawable.user_placeholder)
                                    .into(moImgCover);

                        } else {
                            Common.errorDialog(getActivity(), loNotificationOrderDetails.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }

                }
            } else {
                // A null or empty body shows the generic error, whereas NotificationFragment's
                // page fetch rolls back silently in that case.
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }
    }
}
