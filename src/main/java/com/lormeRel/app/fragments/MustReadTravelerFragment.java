/*
 * Loads a fixed HTML page from the app's assets into a WebView and refreshes the host toolbar
 * title whenever the fragment resumes.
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
 *This  Fragment view used to  to go to  Must read For Traveler or not
 */
public class MustReadTravelerFragment extends Fragment {
    View moView;

    @Override
    public void onResume() {
        // The title is set on every resume so it is correct again after returning from another
        // fragment. The cast fails unless the host activity is MainActivity.
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_must_read_traveler));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_must_read_traveler, container, false);
        WebView webView = moView.findViewById(R.id.wbTerms);
        // The android_asset URL reads the page from the packaged assets folder, so it loads with
        // no network connection.
        webView.loadUrl("file:///android_asset/mustreadtravler.html");
        return moView;
    }
}
