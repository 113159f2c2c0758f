/*
 * Shows a page bundled in the app's assets inside a WebView, and sets the host activity's toolbar
 * title each time the fragment resumes.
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

/*
 *This  Fragment view used to  to go to  Must read For Buyers or not?
 */
public class MustReadBuyerFragment extends Fragment {
    View moView;

    /**
     * The title is set here rather than once at creation, so it comes back after the user returns
     * from another screen. The host must be a MainActivity or the cast fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_must_read_buyer));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_must_read_buyer, container, false);
        WebView webView = moView.findViewById(R.id.wbTerms);
        webView.loadUrl("file:///android_asset/mustreadbuyer.html");
        return moView;
    }
}
