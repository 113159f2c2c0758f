/*
 * Displays a bundled HTML asset in a WebView and puts its own title in the host toolbar whenever
 * it becomes visible again.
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
 *This  Fragment view used to view the web view of Things To Do-Must Read For User Of Things To Do
 */
public class MustReadThingsFragment extends Fragment {
    View moView;

    @Override
    public void onResume() {
        // This runs on every resume, not only the first, so the toolbar title is restored after
        // back navigation. The cast needs the fragment to be hosted by MainActivity.
        super.onResume();
        ((MainActivity) getActivity()).setupToolbar(getString(R.string.title_must_read_things));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moView = inflater.inflate(R.layout.fragment_must_read_things, container, false);
        WebView webView = moView.findViewById(R.id.wbTerms);
        // The page is read from the APK assets folder, so it works offline. A wrong file name
        // shows the WebView's error page rather than throwing.
        webView.loadUrl("file:///android_asset/Must-Read-For-User-Of-Things-To-Do.html");
        return moView;
    }
}
