package com.lormeRel.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * @ClassName : HelpAndSupportFragment.java
 * @Description : Shows the bundled help page, like the terms and privacy pages; the toolbar
 * title is set in onResume so it is restored whenever this fragment returns to the front.
 */
public class HelpAndSupportFragment extends Fragment {

    View moView;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_help_and_support));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the terms and conditions layout, which holds the web view.
        moView = inflater.inflate(R.layout.activity_terms_and_condition, container, false);
        WebView loWbHelp = (WebView) moView.findViewById(R.id.wbTerms);
        // Loaded from the app's assets, so no network is needed.
        loWbHelp.loadUrl("file:///android_asset/help_and_support.html");
        return moView;
    }
}
