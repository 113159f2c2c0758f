/*
 * Shows the terms and conditions, an HTML page bundled in the app's assets, in a WebView, and sets
 * the host activity's toolbar title each time the fragment resumes.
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

public class TermsAndConditionFragment extends Fragment {

    View moView;

    /**
     * Runs on every resume, so the title is set again when this screen comes back into view; the
     * cast needs the host to be MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_activity_terms_and_condition));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.activity_terms_and_condition, container, false);
        WebView wbTerms = (WebView) moView.findViewById(R.id.wbTerms);
        wbTerms.loadUrl("file:///android_asset/term_and_condition.html");
        return moView;
    }
}
