/*
 * Shows the app's privacy and terms page by loading a bundled HTML file into a WebView with a
 * Chrome client and JavaScript enabled.
 */
package com.talrivel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talrivel.R;

public class TermsAndConditionsFragment extends Fragment {

    public TermsAndConditionsFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_terms_and_conditions, container, false);
        getActivity().setTitle(getActivity().getResources().getString(R.string.privacynTerms));

        WebView myWebView = (WebView) rootView.findViewById(R.id.mybrowser);
        myWebView.setWebChromeClient(new WebChromeClient());
        // The page is read from the app's assets folder, so it needs no network access.
        myWebView.loadUrl("file:///android_asset/terms.htm");
        myWebView.getSettings().setJavaScriptEnabled(true);
        return rootView;
    }}
