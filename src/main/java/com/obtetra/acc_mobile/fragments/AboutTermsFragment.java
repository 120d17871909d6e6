/*
 * Fragment that inflates a layout with one WebView and loads the bundled terms HTML into it each
 * time its view is created; newInstance takes no arguments.
 */
package com.obtetra.acc_mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.utils.Util;

/**
 * Shows the bundled terms and privacy HTML, the same text the first-run terms dialog shows, without
 * its accept controls.
 */
public class AboutTermsFragment extends Fragment
{
    public AboutTermsFragment()
    {
        // Required empty public constructor
    }

    public static AboutTermsFragment newInstance()
    {
        return new AboutTermsFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflaterIn, ViewGroup containerIn, Bundle bundleIn )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflaterIn.inflate( R.layout.fragment_about_terms, containerIn, false );

        WebView web = view.findViewById( R.id.fragment_about_terms_webview );

        // Terms HTML comes from a raw resource, with empty base and history URLs.
        web.loadDataWithBaseURL( "", Util.loadFileAsString( getActivity(), R.raw.terms ), "text/html", "UTF-8", "" );

        return view;
    }
}
