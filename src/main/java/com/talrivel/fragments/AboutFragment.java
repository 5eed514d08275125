/*
 * Inflates the static About layout and sets the host activity's title to about_title each time its
 * view is created.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrivel.R;

/**
 * The About page: what the app is for.
 */
public class AboutFragment extends Fragment {

    /**
     * Empty public constructor the fragment framework needs to recreate the fragment.
     */
    public AboutFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().setTitle(getActivity().getResources().getString(R.string.about_title));
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
