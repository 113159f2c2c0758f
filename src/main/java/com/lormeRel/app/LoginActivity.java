/*
 * Runs the login screen. It checks the email and password locally, then posts them from a
 * background task to the "login" web service and parses the JSON reply into a LoginModel. The HTTP
 * status is not returned by the call: it is read back from SharedPreferenceManager after the call
 * and reset to 0 on 200, 400 and 404. On success, user details and the session token go into
 * shared preferences and MainActivity opens in place of this screen. The screen also offers guest
 * entry, sign-up and forgot-password links, and a live/sandbox switch that appears only after
 * repeated logo taps.
 */
package com.lormeRel.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lormeRel.app.model.LoginModel;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName :LoginActivity.java
 * @Description :For signed in to your account.
 */

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    private EditText mEmailView;
    private EditText mPasswordView;
    private static final String TAG = "LoginActivity";

    /**
     * Holds the model parsed from the latest login reply; onPostExecute sets it to null before
     * each parse, so a failed parse never leaves the previous attempt's model in place.
     */
    LoginModel moLoginModel;
    SharedPreferenceManager moSharedPreferenceManager;
    /**
     * Each attempt creates a new task, since an AsyncTask can run only once; this field keeps the
     * latest one.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Counts logo taps. clickedLive and clickedSandbox reset it, so the switch must be unlocked
     * again after each choice.
     */
    int liTapCount = 0;


    /**
     * Hides any soft keyboard tied to the password field's window when the screen is destroyed,
     * for example after finish() on a successful login, provided the input method service is
     * available.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.edtEmail);
        moSharedPreferenceManager = new SharedPreferenceManager(this);
        mPasswordView = (EditText) findViewById(R.id.edtPassword);
        // Lets the keyboard's Done action, or Enter (reported as IME_NULL), submit the form like
        // the sign-in button. Returning true consumes the event; other actions return false and
        // keep their default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    Common.hidesoftkeyboard(LoginActivity.this,
                            mPasswordView.getWindowToken());
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Log the current FCM token
        FirebaseApp.initializeApp(LoginActivity.this);
        // The token may be null if Firebase has not generated one yet. It is only logged here; the
        // token uploaded after login is the one stored in preferences.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Refreshed token: " + refreshedToken);
        Log.i(TAG, "imei: " + Common.getIMEI(LoginActivity.this));
        onClickListeners();
    }

    /**
     * @MethodName : onClickListeners.
     * @Description :handle all click events here .
     */
    public void onClickListeners() {
        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hidesoftkeyboard(LoginActivity.this, mPasswordView.getWindowToken());
                attemptLogin();
            }
        });

        // set span text here.
        TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);
        SpannableString loSpanSignUp = new SpannableString(this.getString(R.string.action_sign_up));
        // The span covers the whole string, from 0 to its length. Type 1 makes MyClickableSpan
        // open registration; LinkMovementMethod below is needed for the TextView to pass taps to
        // the span.
        loSpanSignUp.setSpan(new MyClickableSpan(1), 0, loSpanSignUp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtSignUp.setText(loSpanSignUp);
        txtSignUp.setMovementMethod(LinkMovementMethod.getInstance());

        // set span text here.
        TextView txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        SpannableString loSpanForgot = new SpannableString(this.getString(R.string.FORGOT_PASSWORD));
        // Any type other than 1, here 2, makes the span open the forgot-password screen.
        loSpanForgot.setSpan(new MyClickableSpan(2), 0, loSpanForgot.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtForgotPassword.setText(loSpanForgot);
        txtForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

        // click on login as guest.
        findViewById(R.id.txtAsGuest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest entry stores no login state and does not finish this activity, so Back
                // from MainActivity returns to this screen.
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        liTapCount = 0;
        // tapping the logo repeatedly shows the live/sandbox switch
        findViewById(R.id.imgMainLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs before the increment, so taps 1 to 6 see counts 0 to 5 and only
                // the seventh tap (count 6) shows the switch.
                if (liTapCount > 5) {
                    findViewById(R.id.rdGroup).setVisibility(View.VISIBLE);
                }
                liTapCount++;
            }
        });
    }

    /**
     * Stores the live-URL preference, hides the switch and restarts the tap count, so it takes
     * seven more taps to show it again.
     */
    public void clickedLive(View view) {
        moSharedPreferenceManager.setURLLive(true);
        findViewById(R.id.rdGroup).setVisibility(View.GONE);
        liTapCount = 0;
    }

    /**
     * Same as clickedLive, but stores the sandbox choice by setting the live flag to false.
     */
    public void clickedSandbox(View view) {
        moSharedPreferenceManager.setURLLive(false);
        findViewById(R.id.rdGroup).setVisibility(View.GONE);
        liTapCount = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * @MethodName : attemptLogin.
     * @Description :hit task for login.
     */
    private void attemptLogin() {
        // Checks connectivity before anything else; with no network, only the network error is
        // shown and the fields are not validated.
        if (Common.isInternetAvailable(LoginActivity.this)) {
            // Reset errors.
            mEmailView.setError(null);
            mPasswordView.setError(null);

            // Store values at the time of the login attempt.
            String email = mEmailView.getText().toString();
            String password = mPasswordView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password.
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            } else if (password.length() < 6) {
                mPasswordView.setError(getString(R.string.error_length_password));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            }

            // Each branch that sets cancel also sets focusView, so focusView is non-null here.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                mAuthTask = new UserLoginTask();
                // An AsyncTask can execute only once, so each attempt builds a new task. No
                // arguments are passed because the task reads the fields itself.
                mAuthTask.execute(new String[0]);
            }
        } else {
            Common.networkError(LoginActivity.this);
        }
    }

    /**
     * create list which have parameter for login.
     *
     * @return email and password request parameters
     */
    private List<NameValuePair> loginRequestParam() {
        // Reads the fields again rather than taking the values from attemptLogin. It is called
        // from onPreExecute on the UI thread, straight after validation.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        List<NameValuePair> loPairList = new ArrayList<NameValuePair>(2);
        loPairList.add(new BasicNameValuePair(Constants.RequestParam.LoginParam.EMAIL.toString(), email));
        loPairList.add(new BasicNameValuePair(Constants.RequestParam.LoginParam.PASSWORD.toString(), password));
        return loPairList;
    }

    /**
     * make clear edit box after successfully login.
     */
    private void clearEditText() {
        // Called only after a 200 reply whose body parsed. On success and on a rejected login
        // alike, it empties both fields.
        mEmailView.setText(null);
        mPasswordView.setText(null);
    }

    /**
     * @ClassName : UserLoginTask extends AsyncTask
     * @Description :Represents an asynchronous login/registration task
     * used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<String, Integer, String> {

        ProgressDialog loProgress;
        /**
         * Built on the UI thread in onPreExecute, so doInBackground never reads the views.
         */
        List<NameValuePair> loParams;

        @Override
        protected void onPreExecute() {
            // Shows the progress view; onPostExecute hides it again whatever the result.
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            loParams = loginRequestParam();
        }

        /**
         * Runs on a worker thread. The args are ignored, and the reply body is returned as the
         * string result.
         */
        @Override
        protected String doInBackground(String... args) {

               /* Sub thread for network call
                *
                */
            return Common.callWebserviceWithoutHeader(LoginActivity.this, "login", loParams);
        }

        @Override
        protected void onPostExecute(String foResult) {

            findViewById(R.id.progress).setVisibility(View.GONE);

            // A null or empty reply only hides the progress view: no dialog appears and the stored
            // response code is left unchanged.
            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                final SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(LoginActivity.this);
                try {
                    Gson gson = new Gson();
                    // If parsing throws, moLoginModel stays null.
                    moLoginModel = null;
                    moLoginModel = gson.fromJson(foResult, LoginModel.class);
                } catch (IllegalStateException foException) {
                    Log.logException(TAG, foException);
                } catch (JsonParseException foException) {
                    Log.logException(TAG, foException);
                }

                // Reads the status stored in preferences and resets it to 0 on 200, 400 and 404,
                // so the next attempt does not see a stale code. Other codes fall to the last
                // branch and leave the stored value as it is.
                if (loSharedPreferenceManager.getResponseCode() == 200) {
                    loSharedPreferenceManager.setResponseCode(0);
                    Log.i(TAG, "onPostExecute login response received");
                    // A 200 reply whose body failed to parse shows nothing and keeps the entered
                    // text.
                    if (moLoginModel != null) {
                        // check for success
                        if (moLoginModel.isSuccess()) {

                            loSharedPreferenceManager.setLoggedIn(true);
                            // User fields come from getData(), while the session token comes from
                            // the top level of the model.
                            loSharedPreferenceManager.setUserType(moLoginModel.getData().getUser_type());
                            loSharedPreferenceManager.setUserName(moLoginModel.getData().getName());
                            loSharedPreferenceManager.setUserId(moLoginModel.getData().getId());
                            loSharedPreferenceManager.setToken(moLoginModel.getToken());
                            loSharedPreferenceManager.setUserEmail(moLoginModel.getData().getEmail());
                            loSharedPreferenceManager.setUserImage(moLoginModel.getData().getImage());
                            loSharedPreferenceManager.setUserPhone(moLoginModel.getData().getContact_number());

                            // once logged in upload token if available .
                            if (!TextUtils.isEmpty(loSharedPreferenceManager.getFCMDeviceToken()) && Common.isInternetAvailable(LoginActivity.this)) {
                                /*Thread Creation */
                                new Thread() {
                                    // Runs off the UI thread. Its only work is building
                                    // UpdateDeviceToken with this activity and the FCM token
                                    // stored in preferences.
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "upload token");
                                        MyFirebaseMessagingService loMyFirebaseMessagingService = new MyFirebaseMessagingService();
                                        loMyFirebaseMessagingService.new UpdateDeviceToken(LoginActivity.this, loSharedPreferenceManager.getFCMDeviceToken());
                                    }
                                }.start();
                            }

                            // if login success then redirect to mainactivity
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the login screen, so Back from MainActivity does
                            // not return to it.
                            LoginActivity.this.finish();
                        } else {
                            // The server answered 200 but reported failure; its message is shown
                            // and the fields are still cleared below.
                            Common.errorDialog(LoginActivity.this, moLoginModel.getMessage());
                        }
                        clearEditText();
                    }
                } else if (loSharedPreferenceManager.getResponseCode() == 400) {
                    loSharedPreferenceManager.setResponseCode(0);
                    // 400 and 404 are handled the same way: the server's message if the body
                    // parsed, otherwise the generic error text.
                    Common.errorDialog(LoginActivity.this, moLoginModel != null ? moLoginModel.getMessage() : getString(R.string.something_wrong));
                } else if (loSharedPreferenceManager.getResponseCode() == 404) {
                    loSharedPreferenceManager.setResponseCode(0);
                    Common.errorDialog(LoginActivity.this, moLoginModel != null ? moLoginModel.getMessage() : getString(R.string.something_wrong));
                } else {
                    // Covers every other status, including one never set to 200, 400 or 404; the
                    // body's message is ignored here.
                    Common.errorDialog(LoginActivity.this, getString(R.string.something_wrong));
                }
            }
        }
    }

    /**
     * @ClassName : MyClickableSpan extend ClickableSpan
     * @Description :Opens the registration or forgot password screen.
     */
    private class MyClickableSpan extends ClickableSpan {

        /**
         * A value of 1 opens registration; any other value opens the forgot-password screen.
         */
        int liType;

        public MyClickableSpan(int type) {
            liType = type;
        }


        @Override
        public void onClick(View p_widget) {
            Intent intent;
            if (liType == 1)
                intent = new Intent(LoginActivity.this, RegistrationActivity.class);
            else
                intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);

            startActivity(intent);
        }

        /**
         * Replaces the default link style with black, underlined text.
         */
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.black));
            ds.setUnderlineText(true); // set to false to remove underline
        }
    }

}
