package com.obtetra.acc_mobile.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.obtetra.acc_mobile.R;

public class LicenseInformationFragment extends Fragment
{
    /**
     * Literal text shown in place of the version when the package lookup fails.
     */
    private static final String DEFAULT_VERSION = "DEFAULT_VERSION";
    private static final String COPYRIGHT = "2011-2022 Example Vendor Inc.";
    private static boolean flag;

    public LicenseInformationFragment()
    {
        // Required empty public constructor
    }

    public static LicenseInformationFragment newInstance()
    {
        return new LicenseInformationFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflaterIn, ViewGroup containerIn, Bundle bundleIn )
    {
        LinearLayout mainLayout = (LinearLayout) inflaterIn.inflate( R.layout.fragment_license_information, containerIn, false );

        WebView web = mainLayout.findViewById( R.id.fragment_license_information_webview );

        Activity activity = getActivity();

        // Starts as the default so that a failed lookup still leaves a printable value.
        String version = DEFAULT_VERSION;
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 );

            // For versionName "3.1" and versionCode 42 this gives "3.1 (42)", so the identifier
            // reads "ACC Mobile 3 3.1 (42)".
            version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        }
        catch( PackageManager.NameNotFoundException exception )
        {
        }

        final String identifier = "ACC Mobile 3 " + version;
        final String copyright = COPYRIGHT;

        web.loadUrl( "file:///android_res/raw/license.html" );
        // Script must be enabled, or the javascript: URL run in onPageFinished would not change
        // the page.
        web.getSettings().setJavaScriptEnabled( true );
        web.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onPageFinished( WebView view, String url )
            {
                view.loadUrl(
                        "javascript:(function() {" +
                                " var identifier = document.getElementById('identifier');" +
                                "identifier.textContent=\"" + identifier + "\";" +
                                "var copyright = document.getElementById('copyright');" +
                                "copyright.textContent=\"" + copyright + "\";" +
                                "})()" );
                super.onPageFinished( view, url );
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
            {
                Uri uri = request.getUrl();

                // A mailto link opens an email app through ACTION_SENDTO, with the subject parsed
                // out of the link; if no app can take it, the exception is caught and nothing
                // opens.
                if( uri.toString().startsWith( "mailto:" ) )
                {
                    Intent intent = new Intent( Intent.ACTION_SENDTO, uri );
                    intent.putExtra( Intent.EXTRA_SUBJECT, MailTo.parse( uri.toString() ).getSubject() );
                    try
                    {
                        startActivity( intent );
                    }
                    catch( ActivityNotFoundException exception )
                    {
                    }
                }
                else
                {
                    // Any other link is loaded in this same WebView, not in an outside browser.
                    view.loadUrl( uri.toString() );
                }
                // Returning true marks every request as handled here, so the WebView never
                // navigates on its own as well.
                return true;
            }
        } );

        return mainLayout;
    }
}
