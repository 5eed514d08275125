/*
 * Inflates the chart layout as one page of the profile pager and adds no behaviour of its own.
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
 * A page of the profile pager.
 */
public class FragmentChart extends Fragment {

    /**
     * Kept public and empty so the framework can recreate the fragment from saved state.
     */
    public FragmentChart() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }
}
