/*
 * Builds the About home screen: it inflates the layout, makes two cards call navigation methods on
 * the hosting activity, and shows the installed app's version. onCreateView looks up the views
 * first and then attaches the listeners and fills the label. Clicks cast the host to
 * AboutActivity, so any other host would throw on click. With no attached activity or a failed
 * package lookup, the label shows a fixed placeholder.
 */
package com.obtetra.acc_mobile.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.AboutActivity;

public class AboutHomeFragment extends Fragment {

    private CardView mTermsCardView;
    private CardView mLicenseInformationCardView;
    private TextView mAppVersionLabel;

    /**
     * Placeholder text shown when the real version cannot be read.
     */
    private static final String DEFAULT_VERSION = "DEFAULT_VERSION";

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment AboutHomeFragment.
     */
    public static AboutHomeFragment newInstance() {
        return new AboutHomeFragment();
    }

    /************************************************************************
     * Override Methods
     ************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_about_home, container, false);

        mTermsCardView = view.findViewById(R.id.fragment_about_terms_and_conditions_cardview);
        mLicenseInformationCardView = view.findViewById(R.id.fragment_about_licence_info_cardview);
        mAppVersionLabel = view.findViewById(R.id.fragment_about_app_version_value_textview);

        configureOnTermsCardViewClickListener(mTermsCardView);
        configureOnLicenseInformationCardViewClickListener(mLicenseInformationCardView);
        configureAppVersionLabel(mAppVersionLabel);
        return view;
    }

    /************************************************************************
     * Instantiation Helper Methods
     ************************************************************************/
    private void configureOnTermsCardViewClickListener(CardView cardView) {
        cardView.setOnClickListener(v -> {
            // The activity is fetched when the click happens, not when the listener is set,
            // because the fragment may be detached by then; a null result skips navigation.
            FragmentActivity activity = getActivity();

            if (activity != null) {
                ((AboutActivity) activity).navToTermsAndCondition();
            }
        });
    }

    private void configureOnLicenseInformationCardViewClickListener(CardView cardView) {
        // Same pattern as the terms card: it is looked up at click time and null-checked.
        cardView.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();

            if (activity != null) {
                ((AboutActivity) activity).navToLicenseInformation();
            }
        });
    }

    private void configureAppVersionLabel(TextView appVersionLabel) {
        String appVersion = DEFAULT_VERSION;

        Activity activity = getActivity();

        if (activity != null) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                // Flag 0 asks for no extra package details; only the name and code fields are
                // read.
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                // For example, versionName "1.2" and versionCode 7 give "1.2 (7)".
                appVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
                // Keep the default version text
            }
        }

        // The label is always set, either to the real version or to the placeholder.
        appVersionLabel.setText(appVersion);
    }
}
