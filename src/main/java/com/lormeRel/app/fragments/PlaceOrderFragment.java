/*
 * Shows an order confirmation screen for one card taken from a chat history, which arrives as JSON
 * in the fragment arguments, and sends that order to the server when the user confirms.
 * initializeComponent parses the history and picks the item at the given position. It decides
 * whether the signed-in user is the buyer or the traveller, then fills the views and sets the
 * fields that sendSendRequestCardTaskParam later reads. The confirm button runs PlaceOrderTask.
 * That task reads the status code from SharedPreferenceManager and either swaps the main layout
 * for the success layout or shows an error dialog.
 */
package com.lormeRel.app.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.ChatHistory;
import com.lormeRel.app.model.PlaceOrderModel;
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

public class PlaceOrderFragment extends Fragment {
    private String TAG = "PlaceOrderFragment";
    View moView;
    RelativeLayout moRlMainView, moRlSuccessView;
    Button moBtnGoHome;
    TextView moTxtTitle, moTxtBuyerName, moTxtTravellerName, moTxtDates,
            moTxtHome, moTxtDestination, moTxtPrice, moTxtDescription, moTxtRequirement;
    ImageView moImgCover;
    /**
     * Buyer and traveller IDs are set in initializeComponent according to the user's role, and are
     * sent as BUYER_ID and TRAVELLER_ID.
     */
    int liBuyerID = 0, liTravelerID = 0, miPositionsOfItem;
    boolean isBuyer = false, isOfferCard;
    /**
     * miTraveler_profile is used as the traveller ID only when the user is the buyer;
     * miTraveler_profile_id and miCard_ID are sent unchanged in the request.
     */
    int miTraveler_profile, miTraveler_profile_id, miCard_ID;
    String msBuyerName, msTravelerName;
    String msResponse;

    /**
     * moChatHistory is parsed from the "Response" argument, and miPositionsOfItem indexes its
     * getData().getData() list to select the card shown here.
     */
    ChatHistory moChatHistory;
    ChatHistory.DataBeanX.DataBean moChatHistoryCard;


    @Override
    public void onResume() {
        // The toolbar title is set again on every resume, so it is restored when the user comes
        // back to this fragment.
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.place_order));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        moView = inflater.inflate(R.layout.place_order_fragment, container, false);
        initializeComponent(moView);
        return moView;
    }

    private void initializeComponent(View foView) {
        // Everything after this block reads moChatHistory without checking it, so the arguments
        // must carry the "Response" JSON and a valid position. Missing integer arguments default
        // to 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            miTraveler_profile = bundle.getInt("Traveller_id", 0);
            miCard_ID = bundle.getInt("Card_Id", 0);
            miTraveler_profile_id = bundle.getInt("Traveller_profile_id", 0);
            msResponse = bundle.getString("Response", "");
            miPositionsOfItem = bundle.getInt("ResponseItem", 0);
            isOfferCard = bundle.getBoolean("isOffer");
            moChatHistory = new Gson().fromJson(msResponse, ChatHistory.class);

            Log.i(TAG, "lsResponse : " + moChatHistory.getData().getData().toString());
            Log.i(TAG, "miPositionsOfItem : " + miPositionsOfItem);
        }
        moRlMainView = foView.findViewById(R.id.rlMainView);
        moRlSuccessView = foView.findViewById(R.id.rlSuccess);

        moBtnGoHome = foView.findViewById(R.id.btnContinue);
        moTxtTitle = foView.findViewById(R.id.txtTitle);
        moImgCover = foView.findViewById(R.id.imgCoverImage);
        moTxtBuyerName = foView.findViewById(R.id.txtBuyerUsername);
        moTxtTravellerName = foView.findViewById(R.id.txtTravelerUsername);
        moTxtDates = foView.findViewById(R.id.txtTravelerDate);
        moTxtHome = foView.findViewById(R.id.txtHome);
        moTxtDestination = foView.findViewById(R.id.txtDestination);
        moTxtPrice = foView.findViewById(R.id.txtPrice);
        moTxtDescription = foView.findViewById(R.id.txtDescription);
        moTxtRequirement = foView.findViewById(R.id.txtRequirement);

        SharedPreferenceManager themeManager = new SharedPreferenceManager(getActivity());

        // The owner of the traveller profile is the traveller; anyone else is the buyer
        if (moChatHistory.getData().getData().get(miPositionsOfItem).getMessage_window()
                .getTraveller_profile().getUser().getId() == themeManager.getUserId()) {
            isBuyer = false;
        } else {
            isBuyer = true;
        }

        // A buyer pays the traveller named in the "Traveller_id" argument. A traveller fills the
        // buyer side from the sender of the chat item, and fills their own side from stored
        // preferences.
        if (isBuyer) {
            liBuyerID = themeManager.getUserId();
            liTravelerID = miTraveler_profile;
            msBuyerName = themeManager.getUserName();
            msTravelerName = moChatHistory.getData().getData().get(miPositionsOfItem)
                    .getMessage_window().getTraveller_profile().getUser().getName();
        } else {
            liBuyerID = moChatHistory.getData().getData().get(miPositionsOfItem).getSender().getId();
            liTravelerID = themeManager.getUserId();
            msBuyerName = moChatHistory.getData().getData().get(miPositionsOfItem).getSender().getName();
            msTravelerName = themeManager.getUserName();
        }

        moTxtTitle.setText(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getCard().getTitle());

        moTxtBuyerName.setText(msBuyerName);
        moTxtTravellerName.setText(msTravelerName);
        // TextUtils.isEmpty is true for null as well, so a missing home country shows as blank.
        // Destination has no such check.
        moTxtHome.setText(TextUtils.isEmpty(moChatHistory.getData().getData().get(miPositionsOfItem).getMessage_window().getTraveller_profile().getHome().getCountry_name()) ?
                "" : moChatHistory.getData().getData().get(miPositionsOfItem).getMessage_window().getTraveller_profile().getHome().getCountry_name());

        moTxtDestination.setText(moChatHistory.getData().getData().get(miPositionsOfItem).getMessage_window().getTraveller_profile().getDestination().getCountry_name());

        String lsPrice = String.valueOf(moChatHistory.getData().getData().get(miPositionsOfItem).getCard().getPrice());
        // loCurrency stays null if decoding throws, and the label then reads "null 25". Otherwise
        // a URL-encoded currency such as "US%24" with price 25 displays as "US$ 25".
        String loCurrency = null;
        try {
            loCurrency = URLDecoder.decode(String.valueOf(moChatHistory.getData().getData().get(miPositionsOfItem).getCard()
                    .getCurrency()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        moTxtPrice.setText(loCurrency + " " + lsPrice);

        moTxtDescription.setText(moChatHistory.getData().getData().get(miPositionsOfItem).getCard().getDescription());

        moTxtRequirement.setText(moChatHistory.getData().getData().get(miPositionsOfItem)
                .getCard().getRequirements());


        // Each date is formatted twice, once for the test and once for the value. A null or empty
        // formatted result becomes "N/A", giving for example "N/A to N/A".
        String lsStartDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getMessage_window().getTraveller_profile().getStart_date())) ?
                "N/A" : Common.getDateTimeStringServer(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getMessage_window().getTraveller_profile().getStart_date());

        String lsEndDate = TextUtils.isEmpty(Common.getDateTimeStringServer(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getMessage_window().getTraveller_profile().getEnd_date())) ?
                "N/A" : Common.getDateTimeStringServer(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getMessage_window().getTraveller_profile().getEnd_date());

        moTxtDates.setText(lsStartDate
                + " to " + lsEndDate);

        // Picasso rejects an empty path string, so an empty image is replaced by "0". That path
        // does not load, and the error drawable is shown instead.
        String lsImage = TextUtils.isEmpty(moChatHistory.getData().getData()
                .get(miPositionsOfItem).getCard().getImage()) ?
                "0" : moChatHistory.getData().getData()
                .get(miPositionsOfItem).getCard().getImage();

        Picasso.with(getActivity()).load(lsImage).error(R.drawable.profile_image_place)
                .placeholder(R.drawable.profile_image_place).into(moImgCover);
        // Cancel pops only the top back stack entry, which returns to the previous screen without
        // sending anything.
        foView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        foView.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the task starts. When the device is offline, only
                // the network error is shown.
                if (Common.isInternetAvailable(getActivity())) {
                    new PlaceOrderTask().execute();
                } else {
                    Common.networkError(getActivity());

                }
            }
        });
        // Pops back to the first back stack entry, inclusive, which clears every stacked fragment.
        // The back stack needs at least one entry, or getBackStackEntryAt(0) throws.
        moBtnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStack(((MainActivity) getActivity()).getSupportFragmentManager().
                        getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * This is an inner class, so it keeps a reference to the fragment and reads its fields and
     * views directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class PlaceOrderTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            MainActivity.showProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The request parameters are built on the background thread from the fields that
            // initializeComponent has already filled.
            return Common.callWebservice(getActivity(), WebService.METHODS.PLACEORDER
                    .toString(), sendSendRequestCardTaskParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The progress indicator is hidden before the isAdded check, so it is cleared even
            // when the fragment has gone.
            MainActivity.hideProgress();
            // If the fragment was detached while the request ran, nothing is shown, because
            // getActivity() and the views can no longer be used.
            if (!isAdded())
                return;

            // A null or empty response gets the generic error, and the stored response code is
            // left unchanged.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loThemeManagers = new SharedPreferenceManager(getActivity());
                Log.i(TAG, "onPostExecute foResult : " + foResult);
                // Each branch resets the stored code to 0, so the next request cannot read a stale
                // value. A 200 swaps the main layout for the success layout, which holds the
                // go-home button.
                if (loThemeManagers.getResponseCode() == 200) {
                    loThemeManagers.setResponseCode(0);
                    moRlMainView.setVisibility(View.GONE);
                    moRlSuccessView.setVisibility(View.VISIBLE);
                } else if (loThemeManagers.getResponseCode() == 400) {
                    loThemeManagers.setResponseCode(0);
                    // 400 and 404 are handled the same way: the body is parsed for a message, and
                    // when that message is empty no dialog appears.
                    PlaceOrderModel loRegistrationModel = new Gson().fromJson(foResult, PlaceOrderModel.class);
                    if (!TextUtils.isEmpty(loRegistrationModel.getMessage())) {
                        Common.errorDialog(getActivity(), loRegistrationModel.getMessage());
                    }
                } else if (loThemeManagers.getResponseCode() == 404) {
                    loThemeManagers.setResponseCode(0);
                    PlaceOrderModel loRegistrationModel = new Gson().fromJson(foResult, PlaceOrderModel.class);
                    if (!TextUtils.isEmpty(loRegistrationModel.getMessage())) {
                        Common.errorDialog(getActivity(), loRegistrationModel.getMessage());
                    }
                } else {
                    // Any other status code falls back to the generic error dialog.
                    loThemeManagers.setResponseCode(0);
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            } else {
                Common.errorDialog(getActivity(), getString(R.string.something_wrong));
            }
        }


    }

    /**
     * Builds the four form fields in a fixed order. Each ID is sent as a decimal string, and is
     * "0" if its argument or role lookup left it unset.
     */
    private List<NameValuePair> sendSendRequestCardTaskParam() {
        List<NameValuePair> loList = new ArrayList<NameValuePair>();
        loList.add(new BasicNameValuePair(Constants.RequestParam.PlaceOrder.CARD_ID.toString(),
                String.valueOf(miCard_ID)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.PlaceOrder.TRAVELLER_ID.toString(),
                String.valueOf(liTravelerID)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.PlaceOrder.TRAVELLER_PROFILE_ID.toString(),
                String.valueOf(miTraveler_profile_id)));
        loList.add(new BasicNameValuePair(Constants.RequestParam.PlaceOrder.BUYER_ID.toString(),
                String.valueOf(liBuyerID)));
        return loList;
    }
}
