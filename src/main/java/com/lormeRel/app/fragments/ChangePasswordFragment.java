/*
 * Shows a form for changing the account password, checks its three fields on the device, and sends
 * the current and new password to a web service in the background. The button listener set up in
 * initializeComponent runs validation first and checks connectivity before it starts
 * changePasswordTask. The task reads the same EditText fields again when it builds the request,
 * shows a progress indicator during the call, and picks the outcome from a response code read from
 * SharedPreferenceManager rather than from the returned text.
 */
package com.lormeRel.app.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;
import com.lormeRel.app.model.ChangePassword;
import com.lormeRel.app.util.Common;
import com.lormeRel.app.util.Constants;
import com.lormeRel.app.util.Log;
import com.lormeRel.app.util.SharedPreferenceManager;
import com.lormeRel.app.util.WebService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChangePasswordFragment extends Fragment {
	View moView;
	EditText moEdtCurrentPass, moEdtNewPass, moEdtConfirmPass;
	private String TAG = "ChangePasswordFragment";
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setupToolbar(getString(R.string.change_password));
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		moView =  inflater.inflate(R.layout.fragment_change_password, container, false);
		initializeComponent(moView);

		return moView;
	}
	/**
	 * Must run before validation or the task, because both read the EditText fields assigned here.
	 */
	public void initializeComponent(View view){
		moEdtCurrentPass = (EditText) view.findViewById(R.id.edtCurrentPass);
		moEdtNewPass = (EditText) view.findViewById(R.id.edtNewPass);
		moEdtConfirmPass = (EditText) view.findViewById(R.id.edtConfirmPass);
		view.findViewById(R.id.btnChangePass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validation()){
					if (Common.isInternetAvailable(getActivity())) {
						new changePasswordTask().execute();
					} else {
						Common.networkError(getActivity());
					}
				}
			}
		});
	}

	/**
	 * Old errors are cleared first so fields the user has fixed lose their marks; every field is
	 * checked instead of stopping at the first failure, so several errors can show at once and
	 * focus ends on the last failing field.
	 */
	private boolean validation(){
		boolean result = true;
		moEdtConfirmPass.setError(null);
		moEdtCurrentPass.setError(null);
		moEdtNewPass.setError(null);

		// Input is trimmed before checking, so "  abc12 " counts as 5 characters and fails the
		// 6-character minimum.
		String strCurrentPass = moEdtCurrentPass.getText().toString().trim();
		String strNewPass = moEdtNewPass.getText().toString().trim();
		String strConfirmPass = moEdtConfirmPass.getText().toString().trim();

		if (TextUtils.isEmpty(strCurrentPass)){
			moEdtCurrentPass.setError(getString(R.string.required_field));
			moEdtCurrentPass.requestFocus();
			result = false;
		}else if (strCurrentPass.length() < 6) {
			moEdtCurrentPass.setError(getString(R.string.error_length_password));
			moEdtCurrentPass.requestFocus();
			result = false;
		}
		if (TextUtils.isEmpty(strNewPass)){
			moEdtNewPass.setError(getString(R.string.required_field));
			moEdtNewPass.requestFocus();
			result = false;
		}else if (strNewPass.length() < 6) {
			moEdtNewPass.setError(getString(R.string.error_length_password));
			moEdtNewPass.requestFocus();
			result = false;
		}
		if (TextUtils.isEmpty(strConfirmPass)) {
			moEdtConfirmPass.setError(getString(R.string.required_field));
			moEdtConfirmPass.requestFocus();
			result = false;
		} else if (!strConfirmPass.equals(strNewPass)) {
			moEdtConfirmPass.setError(getString(R.string.not_match_field));
			moEdtConfirmPass.requestFocus();
			result = false;
		} else if (strConfirmPass.length() < 6) {
			moEdtConfirmPass.setError(getString(R.string.error_length_password));
			moEdtConfirmPass.requestFocus();
			result = false;
		}
		return result;
	}
	private List<NameValuePair> createTravelerProfileMapParam(){
		List<NameValuePair> moParams = new ArrayList<NameValuePair>();
		// Trimmed again here so the values sent are the ones validation checked; the confirmation
		// field is never sent.
		String strCurrentPass = moEdtCurrentPass.getText().toString().trim();
		String strNewPass = moEdtNewPass.getText().toString().trim();
		moParams.add(new BasicNameValuePair(Constants.RequestParam.ChangePasswordParam.CURRENT_PASSWORD.toString(), strCurrentPass));
		moParams.add(new BasicNameValuePair(Constants.RequestParam.ChangePasswordParam.PASSWORD.toString(), strNewPass));
		return moParams;
	}
	private class changePasswordTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			MainActivity.showProgress();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// Runs off the main thread, and its result string only controls whether the response
			// is parsed; the outcome is chosen later from the stored code.
			String loResult = Common.callWebservice(getActivity(),
					WebService.METHODS.CHANGEPASSOWRD.toString(),
					createTravelerProfileMapParam());
			return loResult;
		}
		@Override
		protected void onPostExecute(String foResult) {
			// The progress indicator is hidden before the detach check so it is not left showing
			// when the fragment is gone.
			MainActivity.hideProgress();
		    // If the fragment is no longer attached, getActivity would be null for the dialogs
		    // below, so the result is dropped.
		    if (!isAdded())
		        return;
			Log.i(TAG, "onPostExecute foResult : " + foResult);
			if (foResult != null && !TextUtils.isEmpty(foResult)) {
				String loMessage = "";
				SharedPreferenceManager manager = new SharedPreferenceManager(getActivity());
				Gson gson = new Gson();
				ChangePassword changePassword = gson.fromJson(foResult, ChangePassword.class);

				// On 200 the message is shown and OK leaves the screen; 404 shows the server
				// message; 400 shows the current_password field error.
				if(manager.getResponseCode() == 200){
					// The stored code is reset to 0 after it is handled so the next request does
					// not reuse it.
					manager.setResponseCode(0);
					loMessage = changePassword.getMessage();
					new AlertDialog.Builder(getActivity())
							.setMessage(loMessage)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
								}
							}).show();
				}else if(manager.getResponseCode() == 404){
					manager.setResponseCode(0);
					loMessage = changePassword.getMessage();
					Common.errorDialog(getActivity(), loMessage);
				}else if(manager.getResponseCode() == 400){
					manager.setResponseCode(0);
					loMessage = changePassword.getErrors().getCurrent_password();
					Common.errorDialog(getActivity(), loMessage);
				}else{
					// Other codes show a generic error and leave the stored code unchanged.
					Common.errorDialog(getActivity(), getString(R.string.something_wrong));
				}
			} else {
				Common.errorDialog(getActivity(), getString(R.string.something_wrong));
			}
		}
	}
}
