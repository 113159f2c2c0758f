/*
 * Shows the privacy policy, an HTML page bundled in the app assets, in a WebView inside the terms
 * layout, and sets the toolbar title each time the fragment resumes.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lormeRel.app.MainActivity;
import com.lormeRel.app.R;

public class PrivacyPolicyFragment extends Fragment {

    View moView;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_privacy_policy));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This reuses the terms-and-conditions layout, whose WebView has the id wbTerms.
        moView = inflater.inflate(R.layout.activity_terms_and_condition, container, false);
        WebView loOmsTerms = moView.findViewById(R.id.wbTerms);
        // JavaScript is enabled before the load, so any scripts in the bundled page run.
        loOmsTerms.getSettings().setJavaScriptEnabled(true);
        loOmsTerms.loadUrl("file:///android_asset/privacy_policy.html");
        return moView;
    }


}
