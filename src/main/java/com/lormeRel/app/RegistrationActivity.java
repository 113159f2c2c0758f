/*
 * Collects sign-up details, checks them locally and sends them to the "register" service in a
 * background task. When the username field loses focus while online, UsernameValidationTask runs
 * and marks the field with the server's message if the name is rejected. The sign-up button runs
 * attemptRegistration, which either sets field errors or a terms toast, or starts
 * UserRegistrationTask. That task reads the form again through loginRequestParam and parses a
 * RegistrationModel. Together with the response code kept in SharedPreferenceManager, this leads
 * either to a success dialog that opens LoginActivity or to an error dialog. Two clickable spans
 * open the login screen and show the terms asset in a dialog.
 */
package com.lormeRel.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lormeRel.app.model.RegistrationModel;
import com.lormeRel.app.model.UsernameValidation;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * User registration activity 
 *
 */
public class RegistrationActivity  extends AppCompatActivity 
{
    private static final String TAG = "RegistrationActivity";
    /**
     * Form inputs. The request-building methods read them again when a task runs, so a request
     * carries the values present at that moment, not those that were validated.
     */
    EditText moEdtUserName;
    EditText moEdtEmail;
    EditText moEdtPhoneNumber;
    EditText moEdtFullName;
    EditText moEdtPassword;
    EditText moEdtConfPassword;
    CheckBox moChkTermCondition;
    /**
     * Holds the last parsed registration response. It is reset to null before each parse so a
     * failed parse cannot reuse an earlier result.
     */
    RegistrationModel moRegistrationModel;
    /**
     * These references are used only to start each task. A new task is created on every attempt
     * because an AsyncTask can be executed once only.
     */
    UserRegistrationTask moUserRegistrationTask;
    UsernameValidationTask moUsernameValidationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; after content is set, Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration);
        moEdtUserName = (EditText)findViewById(R.id.edtUserName);
        moEdtFullName = (EditText)findViewById(R.id.edtFullName);
        moEdtEmail = (EditText)findViewById(R.id.edtEmail);
        moEdtPhoneNumber = (EditText)findViewById(R.id.edtPhone);
        moEdtPassword = (EditText)findViewById(R.id.edtPassword);
        moEdtConfPassword = (EditText)findViewById(R.id.edtConfirmPassword);
        moChkTermCondition = (CheckBox)findViewById(R.id.chkTermCondition);
        // The username is checked with the server only when the field loses focus and a network
        // connection is available. Offline, the check is skipped and no error is shown.
        moEdtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(Common.isInternetAvailable(RegistrationActivity.this)){
                        validateUsername();
                    }
                }
            }
        });

        View loBtnSignUp = findViewById(R.id.btnSign_up);
        loBtnSignUp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Offline, Common.networkError is shown instead and no field validation runs.
                if(Common.isInternetAvailable(RegistrationActivity.this)){
                    attemptRegistration();
                }
                else{
                    Common.networkError(RegistrationActivity.this);
                }
            }
        });

        TextView loTxtDoAccount = (TextView) findViewById(R.id.txtLogin);
        SpannableString login = new SpannableString(getString(R.string.action_login));
        // The span covers the whole string. Type 0 opens LoginActivity and type 1 shows the terms
        // dialog, as handled in MyClickableSpan.onClick.
        login.setSpan(new MyClickableSpan(0), 0, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loTxtDoAccount.setText(login);
        // LinkMovementMethod is what lets the TextView pass taps on to the ClickableSpan; without
        // it the span is drawn but does not react.
        loTxtDoAccount.setMovementMethod(LinkMovementMethod.getInstance());

        TextView loTxtTerms = (TextView) findViewById(R.id.txtTerms);
        SpannableString term = new SpannableString(getString(R.string.accept_terms_and_conditions));
        term.setSpan(new MyClickableSpan(1), 0, term.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loTxtTerms.setText(term);
        loTxtTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Validates the registration form and starts the registration request.
     */
    private void attemptRegistration() {
        // Errors from a previous attempt are cleared first, so only the current problems are
        // shown.
        moEdtUserName.setError(null);
        moEdtFullName.setError(null);
        moEdtEmail.setError(null);
        moEdtPhoneNumber.setError(null);
        moEdtPassword.setError(null);
        moEdtConfPassword.setError(null);

        String lsUserName = moEdtUserName.getText().toString();
        String lsFullName = moEdtFullName.getText().toString();
        String lsPhoneNumber = moEdtPhoneNumber.getText().toString();
        String lsEmail = moEdtEmail.getText().toString();
        String lsPassword = moEdtPassword.getText().toString();
        String lsConfPassword = moEdtConfPassword.getText().toString();

        // cancel collects any failure, and focusView ends at the last failing field in check
        // order. For example, with an empty username and mismatched passwords, it is the
        // confirm-password field.
        boolean cancel = false;
        boolean termsAccepted = false;
        View focusView = null;

        if (TextUtils.isEmpty(lsUserName)) {
            moEdtUserName.setError(getString(R.string.error_field_required));
            focusView = moEdtUserName;
            cancel = true;
        }
        if (TextUtils.isEmpty(lsFullName)) {
            moEdtFullName.setError(getString(R.string.error_field_required));
            focusView = moEdtFullName;
            cancel = true;
        }
        if (TextUtils.isEmpty(lsPhoneNumber)) {
            moEdtPhoneNumber.setError(getString(R.string.error_field_required));
            focusView = moEdtPhoneNumber;
            cancel = true;
        }

        // Check for a valid email.
        if (TextUtils.isEmpty(lsEmail)) {
            moEdtEmail.setError(getString(R.string.error_field_required));
            focusView = moEdtEmail;
            cancel = true;
        } else if (!Common.isValidEmail(lsEmail)) {
            moEdtEmail.setError(getString(R.string.error_invalid_email));
            focusView = moEdtEmail;
            cancel = true;
        }

        // The password is checked only for emptiness, so any non-empty value passes. The confirm
        // field must then equal it exactly, case included.
        if (TextUtils.isEmpty(lsPassword)) {
            moEdtPassword.setError(getString(R.string.error_invalid_password));
            focusView = moEdtPassword;
            cancel = true;
        } 

        // Check for valid confirm password
        if (TextUtils.isEmpty(lsConfPassword)) {
            moEdtConfPassword.setError(getString(R.string.error_invalid_password));
            focusView = moEdtConfPassword;
            cancel = true;
        } else if (!lsConfPassword.equals(lsPassword)) {
            moEdtConfPassword.setError(getString(R.string.error_password_notmatch));
            focusView = moEdtConfPassword;
            cancel = true;
        }

        //check for term accepted
        if(!moChkTermCondition.isChecked()){
            Toast.makeText(this,"Please accept terms and condition", Toast.LENGTH_LONG).show();
            cancel = true;
        }
        else {
            termsAccepted = true;
        }

        // When the terms are accepted, cancel can only come from a field check, so focusView is
        // set. When they are not accepted, focusView may be null and the focus stays where it is.
        if (cancel) {
            // focus the invalid field only when the terms toast is not shown
            if(termsAccepted)
                focusView.requestFocus();
        } 
        else {
            // A UsernameValidationTask started by the focus listener is not awaited, so
            // registration can start while it is still running.
            moUserRegistrationTask = new UserRegistrationTask();
            moUserRegistrationTask.execute();
        }
    }

    /**
     * validate user name against db 
     */
    private void validateUsername() {
        // An empty name sets the field error and refocuses the field instead of calling the
        // server.
        moEdtUserName.setError(null);
        View focusView = null;
        String lsUserName = moEdtUserName.getText().toString();

        boolean cancel = false;
        if (TextUtils.isEmpty(lsUserName)) {
            moEdtUserName.setError(getString(R.string.error_invalid_password));
            focusView = moEdtUserName;
            cancel = true;
        }

        if (cancel) {
            if(focusView != null)
                focusView.requestFocus();
        } 
        else {
            moUsernameValidationTask = new UsernameValidationTask();
            moUsernameValidationTask.execute();
        }
    }

    /**
     * method to provide registration request parameters
     *
     * @return registration request parameter array
     */
    private List<NameValuePair> loginRequestParam() {
        // Reads the form again at call time, from doInBackground. It sends five pairs (user name,
        // full name, phone, email and password) under keys from
        // Constants.RequestParam.RegistrationParam. The confirm password is not sent, and the list
        // grows past its initial capacity of 4.
        String lsUserName = moEdtUserName.getText().toString();
        String lsFullName = moEdtFullName.getText().toString();
        String lsPhoneNumber = moEdtPhoneNumber.getText().toString();
        String lsEmail = moEdtEmail.getText().toString();
        String lsPassword = moEdtPassword.getText().toString();

        ArrayList<NameValuePair> loLoginRequestParamsArray = new ArrayList<NameValuePair>(4);
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.USER_NAME.toString(), lsUserName));
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.FULL_NAME.toString(), lsFullName));
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.PHONE_NUMBER.toString(), lsPhoneNumber));
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.EMAIL.toString(), lsEmail));
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.PASSWORD.toString(), lsPassword));
        return loLoginRequestParamsArray;
    }

    /**
     * method to provide username validation request parameters
     *
     * @return username validation request parameter array
     */
    private List<NameValuePair> UsernameValidationParam() {
        // Sends only the username, under the same key that registration uses.
        String lsUserName = moEdtUserName.getText().toString();

        ArrayList<NameValuePair> loLoginRequestParamsArray = new ArrayList<NameValuePair>(4);
        loLoginRequestParamsArray.add(new BasicNameValuePair(Constants.RequestParam.RegistrationParam.USER_NAME.toString(), lsUserName));
        return loLoginRequestParamsArray;
    }

    /**
     * async task to send the registration request
     */
    private class UserRegistrationTask extends AsyncTask<String, Integer, String> {
        ProgressDialog loProgress;

        @Override
        protected void onPreExecute() {
            // Shows the layout's progress view on the UI thread before the request; onPostExecute
            // hides it whatever the result.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and returns the raw response unchanged; parsing happens on
            // the UI thread in onPostExecute.
            String foResult = Common.callWebserviceWithoutHeader(RegistrationActivity.this, "register", loginRequestParam());
            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // A null or empty response ends here with no message, after the progress view has
            // already been hidden.
            if (foResult == null || TextUtils.isEmpty(foResult))
                return;
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(RegistrationActivity.this);
            Log.i(TAG, "onPostExecute foResult : " + foResult);
            moRegistrationModel = null;
            // Only IllegalStateException and JsonParseException are caught. In either case
            // moRegistrationModel stays null and nothing is shown to the user.
            try {
                Gson loGson = new Gson();
                moRegistrationModel = loGson.fromJson(foResult, RegistrationModel.class);
            }
            catch (IllegalStateException e) {
                Log.logException(TAG, e);
            }
            catch (JsonParseException e) {
                Log.logException(TAG, e);
            }
            if(moRegistrationModel != null){
                // Success needs both a stored response code of 200 and isSuccess() in the body. A
                // 200 with isSuccess false shows the server message; any other code shows the
                // field errors instead.
                if(loSharedPreferenceManager.getResponseCode() == 200){
                    if(moRegistrationModel.isSuccess()) {
                        new AlertDialog.Builder(RegistrationActivity.this)
                            .setMessage(moRegistrationModel.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { 
                                    // Opens LoginActivity, clears the form and finishes this
                                    // activity, so pressing back does not return to the filled
                                    // form.
                                    Intent loIntent = new Intent(RegistrationActivity.this, LoginActivity.class);
                                    RegistrationActivity.this.startActivity(loIntent);
                                    clearEditText();
                                    RegistrationActivity.this.finish();
                                }
                            })
                             .show();
                    }
                    else{
                        Common.errorDialog(RegistrationActivity.this, moRegistrationModel.getMessage());
                    }
                }
                else{
                    // For a non-200 status the dialog shows the email and username field errors
                    // on separate lines.
                    StringBuilder loMsgBuilder = new StringBuilder();
                    // If errors is null, or both fields are empty, the dialog opens with an empty
                    // message. The username text is appended whenever it is non-null, even if it
                    // is empty.
                    if(moRegistrationModel.getErrors() != null){
                        if(!TextUtils.isEmpty(moRegistrationModel.getErrors().getEmail()))
                            loMsgBuilder.append(moRegistrationModel.getErrors().getEmail()).append("\n");
                        if(moRegistrationModel.getErrors().getUsername() != null)
                            loMsgBuilder.append(moRegistrationModel.getErrors().getUsername());
                    }
                    Common.errorDialog(RegistrationActivity.this, loMsgBuilder.toString());

                }
            }
        }
    }

    /**
     * async task to validate the user name
     */
    private class UsernameValidationTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The method name comes from WebService.METHODS.VALIDATEUSERNAME, while registration
            // uses the literal "register".
            String foResult = Common.callWebserviceWithoutHeader(RegistrationActivity.this, WebService.METHODS.VALIDATEUSERNAME.toString(), UsernameValidationParam());
            return foResult;
        }

        @Override
        protected void onPostExecute(String foResult) {
            // A null or empty response is ignored, which leaves any earlier field error in place.
            if (foResult == null || TextUtils.isEmpty(foResult))
                return;
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(RegistrationActivity.this);
            Log.i(TAG, "onPostExecute foResult : " + foResult);
            UsernameValidation loUsernameValidation = null;
            try {
                loUsernameValidation = new Gson().fromJson(foResult, UsernameValidation.class);
            }
            catch (JsonParseException e) {
                Log.logException(TAG, e);
            }
            if(loUsernameValidation != null){
                // An error is shown only when the stored code is not 200 and the body also reports
                // failure; it then resets the stored code to 0. Every other combination clears the
                // error. For example, code 409 with success false marks the field, while code 200
                // with success false clears it.
                if(loSharedPreferenceManager.getResponseCode() != 200 && !loUsernameValidation.isSuccess()) {
                    loSharedPreferenceManager.setResponseCode(0);
                    moEdtUserName.setError(loUsernameValidation.getMessage());
                    moEdtUserName.requestFocus();
                }
                else{
                    moEdtUserName.setError(null);
                }
            }
            else{
                // Reached when JSON parsing fails or when parsing yields null.
                Common.errorDialog(RegistrationActivity.this, "Unable to validate username");
            }
        }
    }

    /**
     * Called just before finish after a successful registration; setText(null) leaves each field
     * empty.
     */
    private void clearEditText(){
        moEdtUserName.setText(null);
        moEdtFullName.setText(null);
        moEdtPhoneNumber.setText(null);
        moEdtEmail.setText(null);
        moEdtPassword.setText(null);
        moEdtConfPassword.setText(null);
    }

    //implement span for clickable
    private class MyClickableSpan extends ClickableSpan {
        /**
         * 0 selects the login link and 1 the terms link; any other value makes onClick do nothing.
         */
        int liType;
        public MyClickableSpan(int liType) {
            this.liType = liType;
        }

        @Override public void onClick(View tv){
            // Opens LoginActivity without finishing this activity, so pressing back returns to
            // registration.
            if(liType == 0){
                Intent loIntent = new Intent(RegistrationActivity.this, LoginActivity.class);
                startActivity(loIntent);
            }
            if(liType == 1){
                String text;
                try {
                    // Reads the whole asset into a buffer sized by available() and decodes it with
                    // the platform default charset. An IOException is rethrown as a
                    // RuntimeException, and Html.fromHtml turns the markup into styled text for
                    // the dialog.
                    InputStream is = getAssets().open("term_and_condition.html");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    text = new String(buffer);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                new AlertDialog.Builder(RegistrationActivity.this)
                    .setMessage(Html.fromHtml(text))
                    .setPositiveButton("OK", null)
                    .show();
            }
        }

        /**
         * Draws both links in the black colour resource with an underline, replacing the default
         * link colour.
         */
        @Override public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(RegistrationActivity.this, R.color.black));
            ds.setUnderlineText(true);
            ds.setStrokeWidth(5.5f);
        }
    }
}
