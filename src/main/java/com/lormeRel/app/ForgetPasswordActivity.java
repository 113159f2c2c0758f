package com.lormeRel.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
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

/**
 * @ClassName :ForgetPasswordActivity.java
 * @Description :Sends the account's email address to the server, which sends the reset
 * instructions; the server's message is shown, and after a success OK returns to login.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgetPasswordActivity";
    private EditText moEdtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forget_password);
        moEdtEmail = (EditText) findViewById(R.id.edtEmail);
        moEdtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    Common.hidesoftkeyboard(ForgetPasswordActivity.this, moEdtEmail.getWindowToken());
                    attemptForgotPassword();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.hidesoftkeyboard(ForgetPasswordActivity.this, moEdtEmail.getWindowToken());
                attemptForgotPassword();
            }
        });
    }

    /**
     * @MethodName : attemptForgotPassword.
     * @Description :checks the email and hits the task for forgot password.
     */
    private void attemptForgotPassword() {
        if (Common.isInternetAvailable(ForgetPasswordActivity.this)) {
            moEdtEmail.setError(null);
            String lsEmail = moEdtEmail.getText().toString().trim();

            if (TextUtils.isEmpty(lsEmail)) {
                moEdtEmail.setError(getString(R.string.error_field_required));
                moEdtEmail.requestFocus();
            } else if (!Common.isValidEmail(lsEmail)) {
                moEdtEmail.setError(getString(R.string.error_invalid_email));
                moEdtEmail.requestFocus();
            } else {
                new ForgotPasswordTask().execute();
            }
        } else {
            Common.networkError(ForgetPasswordActivity.this);
        }
    }

    /**
     * create list which have parameter for forgot password.
     *
     * @return the email request parameter
     */
    private List<NameValuePair> forgotPasswordRequestParam() {
        List<NameValuePair> loPairList = new ArrayList<NameValuePair>(1);
        loPairList.add(new BasicNameValuePair(Constants.RequestParam.LoginParam.EMAIL.toString(), moEdtEmail.getText().toString().trim()));
        return loPairList;
    }

    /**
     * @ClassName : ForgotPasswordTask extends AsyncTask
     * @Description :Sends FORGOTPASSWORD without a token, since the user is not logged in.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            return Common.callWebserviceWithoutHeader(ForgetPasswordActivity.this, WebService.METHODS.FORGOTPASSWORD.toString(), forgotPasswordRequestParam());
        }

        @Override
        protected void onPostExecute(String foResult) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            Log.i(TAG, "onPostExecute foResult : " + foResult);

            if (foResult != null && !TextUtils.isEmpty(foResult)) {
                SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(ForgetPasswordActivity.this);
                CommonModel loCommonModel = null;
                try {
                    loCommonModel = new Gson().fromJson(foResult, CommonModel.class);
                } catch (RuntimeException foException) {
                    Log.logException(TAG, foException);
                }

                int liResponseCode = loSharedPreferenceManager.getResponseCode();
                if (loCommonModel != null && (liResponseCode == 200 || liResponseCode == 400 || liResponseCode == 404)) {
                    loSharedPreferenceManager.setResponseCode(0);
                    if (liResponseCode == 200 && loCommonModel.isSuccess()) {
                        // OK leaves this screen; the login screen is still below it.
                        new AlertDialog.Builder(ForgetPasswordActivity.this)
                                .setMessage(loCommonModel.getMessage())
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Common.errorDialog(ForgetPasswordActivity.this, loCommonModel.getMessage());
                    }
                } else {
                    Common.errorDialog(ForgetPasswordActivity.this, getString(R.string.something_wrong));
                }
            } else {
                Common.errorDialog(ForgetPasswordActivity.this, getString(R.string.something_wrong));
            }
        }
    }
}
