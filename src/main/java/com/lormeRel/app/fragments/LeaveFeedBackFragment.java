/*
 * Collects a written comment and a yes/no satisfaction answer and posts them, either as a review
 * of an order or as general app feedback. The mode comes from the fragment arguments: isFromOrder,
 * the receiver and the order ID are read there; with no arguments the receiver is the stored user
 * ID and the rating bar is hidden. Tapping the submit button checks connectivity and the comment,
 * then runs PostFeedBackTask, which builds the request for the current mode in the background and
 * calls the matching web service. The result is parsed as a CommonModel and a dialog is chosen
 * from the response code held in SharedPreferenceManager.
 */
package com.lormeRel.app.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.CommonModel;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LeaveFeedBackFragment extends Fragment {
    private static final String TAG = "LeaveFeedBackFragment";
    View moView;
    TextView moTxtSatisfied, moTxtNote;
    /**
     * All three stay 0 unless set by arguments or the rating bar; with no arguments only the
     * receiver is filled in.
     */
    int miRating = 0, miReceiverID = 0, miOrderID = 0;
    EditText moEdtFeedback;
    RadioButton moRdbYes, moRdbNo;
    /**
     * Satisfaction flag sent as "1" or "0"; it is recomputed from the radio buttons each time a
     * request is built.
     */
    int isYes;
    boolean isFromOrder = false;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_feed_back));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_feedback, container, false);
        initializeComponent(moView);
        return moView;
    }

    public void initializeComponent(View view) {
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments lacking an ID send 0 for it.
            miReceiverID = getArguments().getInt("receiverId");
            miOrderID = getArguments().getInt("orderId");
            isFromOrder = getArguments().getBoolean("isFromOrder");
        } else {
            // With no arguments isFromOrder stays false, so the screen runs in app-feedback mode.
            SharedPreferenceManager loPreferenceManger = new SharedPreferenceManager(getActivity());
            miReceiverID = loPreferenceManger.getUserId();
        }

        moTxtSatisfied = (TextView) view.findViewById(R.id.txtSatisfied);
        moTxtNote = (TextView) view.findViewById(R.id.txtNote);
        moEdtFeedback = (EditText) view.findViewById(R.id.edtFeedback);
        moRdbYes = (RadioButton) view.findViewById(R.id.rbYes);
        moRdbNo = (RadioButton) view.findViewById(R.id.rbNo);

        view.findViewById(R.id.btnFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation, so offline taps show the network
                // error even when the comment is empty.
                if (Common.isInternetAvailable(getActivity())) {
                    if (validate()) {
                        new PostFeedBackTask().execute();
                    }
                } else {
                    Common.networkError(getActivity());
                }
            }
        });
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        // Only order reviews show the rating bar and track its value; app feedback hides it, so
        // miRating stays 0.
        if (isFromOrder) {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    ratingBar.setRating(rating);
                    // The cast drops the fraction, so a rating of 3.5 is stored as 3.
                    int tmpRating = (int) rating;
                    miRating = tmpRating;
                }
            });
            ratingBar.setVisibility(View.VISIBLE);
            moTxtSatisfied.setText(getString(R.string.satisfied));
            moTxtNote.setText(getString(R.string.feedback_note));
        } else {
            moTxtNote.setText(getString(R.string.feedback_app_note));
            moTxtSatisfied.setText(getString(R.string.satisfied_app));
            ratingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clears any earlier error first, so a corrected comment loses its error mark on the next
     * submit.
     */
    boolean validate() {
        boolean isValid = true;
        moEdtFeedback.setError(null);
        // TextUtils.isEmpty only rejects a zero-length string, so a comment of only spaces passes.
        if (TextUtils.isEmpty(moEdtFeedback.getText().toString())) {
            moEdtFeedback.setError(getString(R.string.feedback_need));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Builds the app-feedback request from two pairs only: the message and the satisfied flag.
     */
    private List<NameValuePair> FeedbackRequestParam() {
        String msFeebackPost;
        msFeebackPost = moEdtFeedback.getText().toString();
        // If neither button is checked, isYes keeps its previous value, which starts at 0.
        if (moRdbYes.isChecked()) {
            isYes = 1;
        }
        if (moRdbNo.isChecked()) {
            isYes = 0;
        }
        List<NameValuePair> loFeedbackparam = new ArrayList<>(3);

        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.MESSAGE.toString(),
                msFeebackPost));
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.SATISFIED.toString(),
                String.valueOf(isYes)));
        return loFeedbackparam;
    }

    /**
     * Builds the order-review request from five pairs: message, receiver ID, satisfied flag,
     * truncated rating and order ID.
     */
    private List<NameValuePair> orderFeedbackRequestParam() {
        String msFeebackPost;
        msFeebackPost = moEdtFeedback.getText().toString();
        if (moRdbYes.isChecked()) {
            isYes = 1;
        }
        if (moRdbNo.isChecked()) {
            isYes = 0;
        }
        List<NameValuePair> loFeedbackparam = new ArrayList<>(5);
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.MESSAGE.toString(),
                msFeebackPost));
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.RECEIVER_ID.toString(),
                String.valueOf(miReceiverID)));
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.SATISFIED.toString(),
                String.valueOf(isYes)));
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.RATING.toString(),
                String.valueOf(miRating)));
        loFeedbackparam.add(new BasicNameValuePair(Constants.RequestParam.LeaveFeedBackParam.ORDER_ID.toString(),
                String.valueOf(miOrderID)));
        return loFeedbackparam;
    }

    /**
     * Runs the network call off the main thread behind a non-cancelable spinner; the String
     * parameters passed to execute are not used.
     */
    private class PostFeedBackTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            loProgress = new ProgressDialog(getActivity());
            loProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loProgress.setMessage(getString(R.string.please_wait));
            loProgress.setCancelable(false);
            loProgress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The mode flag picks both the web service method and the parameter builder, ADDREVIEW
            // for orders and APPFEEDBACK otherwise.
            if (isFromOrder) {
                return Common.callWebservice(getActivity(), WebService.METHODS.ADDREVIEW.toString(), orderFeedbackRequestParam());

            }
            return Common.callWebservice(getActivity(), WebService.METHODS.APPFEEDBACK.toString(), FeedbackRequestParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            // The spinner is dismissed before the isAdded check, so it is closed even when the
            // fragment is no longer attached.
            Common.dismissProgressDialog(loProgress);
            if (!isAdded())
                return;
            // A null or empty response shows nothing after the spinner closes.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                CommonModel loCommonModel = new Gson().fromJson(foResult, CommonModel.class);
                SharedPreferenceManager loPreferenceManger = new SharedPreferenceManager(getActivity());

                // The HTTP outcome is read from the preference store rather than from the response
                // body.
                if (loPreferenceManger.getResponseCode() == 200) {
                    // Overwriting 200 with 1 means a later read of the stored code no longer
                    // reports this success.
                    loPreferenceManger.setResponseCode(1);
                    Log.i(TAG, "onPostExecute foResult : " + foResult);

                    // Only a parsed 200 response reaches clearEditText, and it clears the comment
                    // whether the server reported success or failure.
                    if (loCommonModel != null) {
                        if (loCommonModel.isSuccess()) {
                            AlertDialog loAlertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(loCommonModel.getMessage())
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();

                        } else {
                            Common.errorDialog(getActivity(), loCommonModel.getMessage());
                        }

                        clearEditText();
                    }
                } else if (loPreferenceManger.getResponseCode() == 400) {
                    AlertDialog loAlertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(loCommonModel.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                } else if (loPreferenceManger.getResponseCode() == 401) {
                    AlertDialog loAlertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage(loCommonModel.getMessage())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                } else {
                    // Any other stored code shows a generic error and leaves the comment in place.
                    Common.errorDialog(getActivity(), getString(R.string.something_wrong));
                }
            }
        }
    }

    private void clearEditText() {
        // Setting null empties the field, so the next submit fails validation until a new comment
        // is typed.
        moEdtFeedback.setText(null);
    }

}
