/*
 * Shows one traveller order and lets the traveller change that order's status on the server. The
 * order is picked by list position from a serialized response passed in the fragment arguments.
 * initializeComponent reads the arguments, binds the views, fills them from that order and wires
 * the buttons; the status button opens a bottom sheet built by openDialog. Each status choice sets
 * the shared msOrderStatus field and then starts a new getOrdersTask, which posts the order id and
 * that status through UpdateStatusMapParam and shows the server's message. The field must be set
 * before the task starts, because the request parameters are built from it on the background
 * thread.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.ManageTravellerOrder;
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

public class TravelerOrderInformationFragment extends Fragment {
    View moView;
    private String TAG = "TravelerOrderInformationFragment";
    /**
     * Id of the displayed order, copied from the list entry in initializeComponent and sent as the
     * order id parameter of every status update.
     */
    int miOrderID;
    /**
     * Whole response taken from the arguments under the key "Response"; only the entry at
     * miPositionsOfItem is displayed.
     */
    ManageTravellerOrder loManageTravellerOrder;
    TextView moTxtTitle, moTxtOrderNo, moTxtBuyerName, moTxtTravellerName, moTxtDates, moTxtHome, moTxtDestination, moTxtPrice, moTxtDescription, moTxtRequirement;
    Button btnOrderStatus, btnDelivered, btnCancelOrder;
    ImageView moImgCover;

    /**
     * Position in loManageTravellerOrder.getData().getData(), read from the argument "id"; it is a
     * list index, not the order id, and Bundle.getInt gives 0 when the key is absent.
     */
    int miPositionsOfItem;
    BottomSheetDialog bottomSheetDialog;
    boolean isPressedForAPI;
    public TravelerOrderInformationFragment() {
        // Required empty public constructor
    }

    /**
     * Runs on every resume, so the title and back arrow are re-applied whenever this fragment
     * becomes visible again, for example after a fragment above it is popped.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be MainActivity; any other host activity throws
        // ClassCastException here.
        Toolbar toolbar = ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_order_information));
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back pops the fragment back stack instead of finishing the activity, returning
                // to the previous screen.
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
        moView   = inflater.inflate(R.layout.fragment_traveler_order_information, container, false);
        initializeComponent(moView);
        return moView;
    }
    /**
     * Expects arguments holding a ManageTravellerOrder under "Response" and a position under "id";
     * everything after the null check reads that order without checking it again.
     */
    private void initializeComponent(View fragmentView) {
        Bundle loBundle = getArguments();
        if (loBundle != null) {
            loManageTravellerOrder = (ManageTravellerOrder) loBundle.getSerializable("Response");
            miPositionsOfItem = loBundle.getInt("id");

            Log.i(TAG, loManageTravellerOrder.isSuccess() + "");
        }

        fragmentView.findViewById(R.id.btnOrderStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog();
            }
        });

        moTxtTitle = (TextView) fragmentView.findViewById(R.id.txtTitle);
        moImgCover = (ImageView) fragmentView.findViewById(R.id.imgCoverImage);
        moTxtBuyerName= (TextView) fragmentView.findViewById(R.id.txtBuyerUsername);
        moTxtTravellerName= (TextView) fragmentView.findViewById(R.id.txtTravelerUsername);
        moTxtDates= (TextView) fragmentView.findViewById(R.id.txtTravelerDate);
        moTxtHome= (TextView) fragmentView.findViewById(R.id.txtHome);
        moTxtDestination= (TextView) fragmentView.findViewById(R.id.txtDestination);
        moTxtPrice= (TextView) fragmentView.findViewById(R.id.txtPrice);
        moTxtDescription= (TextView) fragmentView.findViewById(R.id.txtDescription);
        moTxtRequirement= (TextView) fragmentView.findViewById(R.id.txtRequirement);
        moTxtOrderNo  = (TextView) fragmentView.findViewById(R.id.txtOrderNo);
        btnCancelOrder = (Button) fragmentView.findViewById(R.id.btnCancelOrder);
        btnOrderStatus = (Button) fragmentView.findViewById(R.id.btnOrderStatus);
        btnDelivered = (Button) fragmentView.findViewById(R.id.btnDelivered);


        // miPositionsOfItem must be a valid index into the order list, otherwise this get throws
        // IndexOutOfBoundsException before any view is filled.
        miOrderID = loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getId();

        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());

        moTxtTitle.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getTitle());
        moTxtBuyerName.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getBuyer().getName());
        moTxtTravellerName.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller().getName());
        // The numeric id is turned into text by concatenating an empty string, so the order number
        // shown equals the id sent to the server.
        moTxtOrderNo.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getId()+"");
        moTxtHome.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getHome().getCountry_name());
        moTxtDestination.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getDestination().getCountry_name());
        // URLDecoder cannot fail for "UTF-8", but if it did, the price view would keep its layout
        // text.
        try {
            // The currency arrives URL-encoded and is decoded before display; for example,
            // currency "%24" and price 20 give "$ 20".
            moTxtPrice.setText(URLDecoder.decode(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getCurrency() , "UTF-8") + " " + loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getPrice());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        moTxtDescription.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getDescription());
        moTxtRequirement.setText(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getRequirements());

        // Each date is formatted by Common.getDateTimeStringServer, and an empty result is
        // replaced by "N/A", so with no start date the line reads "N/A to <end>".
        String strStartDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getStart_date())) ? "N/A" : Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getStart_date());
        String strEndDate = TextUtils.isEmpty(Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getEnd_date())) ? "N/A" : Common.getDateTimeStringServer(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getTraveller_profile().getEnd_date());
        moTxtDates.setText(strStartDate + " to " + strEndDate);
        // An empty image path is swapped for a non-empty one because Picasso rejects empty paths;
        // a path that fails to load shows the error drawable, as does the image while loading.
        String profileImg = TextUtils.isEmpty(loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getImage()) ? "o" : loManageTravellerOrder.getData().getData().get(miPositionsOfItem).getCard().getImage();
        Picasso.with(getActivity()).load(profileImg).error(R.drawable.profile_image_place).placeholder(R.drawable.profile_image_place).into(moImgCover);


        // Marking as delivered sends the update at once, with no confirmation, unlike cancelling.
        btnDelivered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the task starts because UpdateStatusMapParam reads this field inside
                // doInBackground.
                msOrderStatus = "delivered";
                // Offline, only the network error is shown and no request is made, while
                // msOrderStatus keeps the value just set.
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });
        // Cancelling asks for confirmation first; the status is set only on "Yes", so "No" leaves
        // the field and the order unchanged.
        btnCancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setMessage("Are you sure want to cancel order?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        msOrderStatus = "cancelled";
                                        if (Common.isInternetAvailable(getActivity())) {
                                            new TravelerOrderInformationFragment.getOrdersTask().execute();
                                        } else {
                                            Common.networkError(getActivity());
                                        }
                                    }
                                })
                        .setNegativeButton("No", null)
                        .show();
            }
        });
    }
    /**
     * Status string shared between the click handlers and getOrdersTask: written on the UI thread,
     * read on the worker thread, and reset to "" in onPostExecute once a reply arrives.
     */
    String msOrderStatus;
    /**
     * Builds a new bottom sheet on every call and keeps it in a field so each option's listener
     * can dismiss it before starting the request.
     */
    private void openDialog() {

        View sheetView = getLayoutInflater().inflate(R.layout.order_status_update, null);

        bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(sheetView);

        TextView txtProcessing = (TextView) sheetView.findViewById(R.id.txtProcessing);
        TextView txtGotYourLovely = (TextView) sheetView.findViewById(R.id.txtGotYourLovely);
        TextView txtCommingHome = (TextView) sheetView.findViewById(R.id.txtCommingHome);
        TextView txtArrivedHome = (TextView) sheetView.findViewById(R.id.txtArrivedHome);
        TextView txtOutOfDevilvery = (TextView) sheetView.findViewById(R.id.txtOutOfDevilvery);
        TextView txtCancel = (TextView) sheetView.findViewById(R.id.txtCancel);


        // Each status option first dismisses the sheet, then sets its status value and starts the
        // update if the network is available.
        txtProcessing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                isPressedForAPI = true;
                msOrderStatus = "processing";
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        txtGotYourLovely.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                msOrderStatus = "product_purchased";
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        txtCommingHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                isPressedForAPI = true;
                msOrderStatus = "coming_home";
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });


        txtArrivedHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPressedForAPI = true;

                bottomSheetDialog.dismiss();
                msOrderStatus = "arrived_home";
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        txtOutOfDevilvery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPressedForAPI = true;

                bottomSheetDialog.dismiss();
                msOrderStatus = "out_for_delivery";
                if (Common.isInternetAvailable(getActivity())) {
                    new TravelerOrderInformationFragment.getOrdersTask().execute();
                } else {
                    Common.networkError(getActivity());
                }
            }
        });

        // The sheet's cancel entry only closes the sheet; no request is sent.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPressedForAPI = false;

                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }
    /**
     * Builds the two form fields of the status request, order id and status, from the current
     * field values; for example, order 57 marked delivered gives ORDER_ID=57 and STATUS=delivered.
     */
    private List<NameValuePair> UpdateStatusMapParam() {
        final List<NameValuePair> loListNameValuePairs = new ArrayList<>();
        loListNameValuePairs.add(new BasicNameValuePair(Constants.RequestParam.UpdateOrderStatus.ORDER_ID.toString(), String.valueOf(miOrderID)));
        loListNameValuePairs.add(new BasicNameValuePair(Constants.RequestParam.UpdateOrderStatus.STATUS.toString(), msOrderStatus));
        return loListNameValuePairs;
    }
    /**
     * Despite its name, this task sends the status update and reports the result. A new instance
     * is created per click because an AsyncTask can execute only once.
     */
    private class getOrdersTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;
        @Override
        protected void onPreExecute() {
            // The progress indicator is static on MainActivity and is hidden again in
            // onPostExecute or in either onCancelled override.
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
        protected String doInBackground(String... params) {
            // A task cancelled before it runs returns "" without calling the server.
            if (isCancelled()) {
                return "";
            } else {
                // Runs on the worker thread, so the webservice call blocks here; its string result
                // is passed to onPostExecute.
                String lsValue = Common.callWebservice(getActivity(), WebService.METHODS.UPDATESTATUS.toString(), UpdateStatusMapParam());
                return lsValue;
            }
        }

        @Override
        protected void onPostExecute(String foResult) {
            // Progress is hidden before the isAdded check so the indicator never stays visible
            // after the fragment has been detached.
            MainActivity.hideProgress();
            // When the fragment is no longer attached, getActivity and getString cannot be relied
            // on, so the result is dropped.
            if (!isAdded())
                return;
            msOrderStatus = "";
            // A null or empty reply is treated as a failure and shown with the generic error
            // dialog.
            if (foResult == null || TextUtils.isEmpty(foResult)) {
                Common.errorExitDialog(getActivity(), getString(R.string.something_wrong));
            } else {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "get onPostExecute foResult : " + foResult);
                UpdateOrder loUpdateOrder = new Gson().fromJson(foResult, UpdateOrder.class);
                // If Gson yields null, no dialog is shown at all.
                if (loUpdateOrder != null) {
                    // Success needs both a stored response code of 200 and isSuccess true; code
                    // 200 with isSuccess false shows the server message as an error, while any
                    // other code shows the generic error. Resetting the code to 0 keeps a later
                    // request from seeing this 200.
                    if (loSharedPreferenceManager.getResponseCode() == 200) {
                        loSharedPreferenceManager.setResponseCode(0);
                        if (loUpdateOrder.isSuccess()) {
                            Common.CommonDialog(getActivity(), loUpdateOrder.getMessage());
                        } else {
                            Common.errorDialog(getActivity(), loUpdateOrder.getMessage());
                        }
                    } else {
                        Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                    }
                }
            }
        }
    }
}
