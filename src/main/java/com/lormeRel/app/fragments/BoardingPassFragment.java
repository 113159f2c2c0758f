/*
 * Inflates fragment_boarding_pass as this fragment's view; it loads no data, and
 * initializeComponent does nothing.
 */
package com.lormeRel.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormeRel.app.R;

public class BoardingPassFragment extends android.support.v4.app.Fragment {

    View moView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moView = inflater.inflate(R.layout.fragment_boarding_pass, container, false);

        return moView;
    }

    public void initializeComponent() {

    }
}
