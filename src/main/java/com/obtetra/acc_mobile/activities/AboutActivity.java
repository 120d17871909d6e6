/*
 * Shows an About screen as three fragment pages (home, terms and conditions, license information)
 * in a view pager under a toolbar with a back arrow. onCreate inflates the layout into the base
 * activity's content container, then commonInit wires the pager adapter, toolbar, window mode and
 * title. The public nav methods switch pages by index. Both the hardware back key and the toolbar
 * arrow return from a sub-page to the home page, and close the activity only from the home page.
 */
package com.obtetra.acc_mobile.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.NonSwipeableViewPager;
import com.obtetra.acc_mobile.fragments.AboutHomeFragment;
import com.obtetra.acc_mobile.fragments.AboutTermsFragment;
import com.obtetra.acc_mobile.fragments.LicenseInformationFragment;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity {
    /**
     * Pager holding the three About pages; its current index decides what back navigation does.
     */
    private ViewPager mViewPager;
    private ViewGroup mLayout;
    /**
     * Adapter kept for the activity's lifetime; the same instance is set on the pager in
     * commonInit.
     */
    private AboutFragmentPagerAdapter mFragmentPageAdapter;
    private LogUtils mLogger;

    /*-----------------------------------------------------------------------------------------------------------------
     Activity Life Cycle
    ------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated into contentContainer before commonInit, since every
        // findViewById there looks up views from this layout.
        LayoutInflater.from(this).inflate(R.layout.activity_about, contentContainer);

        commonInit();
    }

    /*-----------------------------------------------------------------------------------------------------------------
       Overrides
      ------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onBackPressed() {
        // Back behaviour depends on the page: from home the activity closes, from either sub-page
        // it returns to home, and an index outside the three pages does nothing.
        int currentPage = mViewPager.getCurrentItem();
        switch (currentPage) {
            case AboutFragmentPagerAdapter.FRAGMENT_PAGE_HOME:
                // Close About Activity
                super.onBackPressed();
                break;
            case AboutFragmentPagerAdapter.FRAGMENT_PAGE_TERMS_AND_CONDITION:
            case AboutFragmentPagerAdapter.FRAGMENT_PAGE_LICENSE_INFORMATION:
                // Nav back to About Home
                navToAboutHome();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Back Arrow Button
        if (id == android.R.id.home) {
            // Simply call the onBackPressed method
            onBackPressed();
            return true;
        }
        // Items other than the back arrow go to the superclass handling.
        return super.onOptionsItemSelected(item);
    }

    /*-----------------------------------------------------------------------------------------------------------------
       Private Methods
      ------------------------------------------------------------------------------------------------------------------*/
    private void commonInit() {
        // First retrieve the root layout
        mLayout = (ViewGroup) findViewById(R.id.activity_about_framelayout);

        // Get references of controls
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.activity_info_viewpager);
        // The logger is created before the adapter because the adapter's getItem writes its
        // fallback warning through this outer field.
        mLogger = LogUtils.getLogger(getClass());

        // Finally begin configuring the UI elements
        AboutFragmentPagerAdapter pageAdapter = mFragmentPageAdapter = new AboutFragmentPagerAdapter(getSupportFragmentManager());
        configureViewPager(mViewPager, pageAdapter);

        // Configure the Toolbar
        configureToolbar((Toolbar)findViewById(R.id.gen_toolbar));
        // Set UI Mode
        DeviceUtil.setWindowUiMode(this, mLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false);
        // Adjust auto layout height for transparent navigation bar
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, mLayout, MainController.Companion.getInstance().getHasSoftwareKeyboard());
        setActivityTitle(getString(R.string.title_fragment_about));
    }
    /** setActivityTitle
     * Sets the text of the Activity's title text view.
     */
    public void setActivityTitle(String title) {
        // The title is shown in this custom text view because configureToolbar hides the action
        // bar's own title, so the view must exist in the inflated layout.
        TextView titleTextView = (TextView)findViewById(R.id.activity_title_textview);
        titleTextView.setText(title);
    }

    private void configureToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Setting Back Arrow Button Displayed
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hiding title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void configureViewPager(ViewPager viewPager, AboutFragmentPagerAdapter pageAdapter) {
        viewPager .setAdapter(pageAdapter);
    }

    /**
     * Each nav method sets the pager to one fixed index from the adapter constants, so these
     * methods must stay in step with the page order handled in getItem.
     */
    public void navToAboutHome() {
        mViewPager.setCurrentItem(AboutFragmentPagerAdapter.FRAGMENT_PAGE_HOME);
    }

    public void navToTermsAndCondition() {
        mViewPager.setCurrentItem(AboutFragmentPagerAdapter.FRAGMENT_PAGE_TERMS_AND_CONDITION);
    }

    public void navToLicenseInformation() {
        mViewPager.setCurrentItem(AboutFragmentPagerAdapter.FRAGMENT_PAGE_LICENSE_INFORMATION);
    }

    /*-----------------------------------------------------------------------------------------------------------------
       Subclasses
      ------------------------------------------------------------------------------------------------------------------*/
    public class AboutFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the number of page indices below; getCount reports it to the pager, so
         * positions 0 to 2 are requested.
         */
        public static final int FRAGMENT_PAGE_COUNT = 3;

        public static final int FRAGMENT_PAGE_HOME = 0;
        public static final int FRAGMENT_PAGE_TERMS_AND_CONDITION = 1;
        public static final int FRAGMENT_PAGE_LICENSE_INFORMATION = 2;

        /**
         * Position-to-fragment map consulted first in getItem; a fragment stored here for a
         * position is returned instead of a new one.
         */
        protected Map<Integer, Fragment> mFragmentTags = new HashMap<>();

        public AboutFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // A cached entry wins, otherwise the position picks a new fragment; for example
            // position 2 with no cached entry creates a LicenseInformationFragment.
            if (mFragmentTags.containsKey(position))
                fragment = mFragmentTags.get(position);
            else if (position == FRAGMENT_PAGE_TERMS_AND_CONDITION)
                fragment = AboutTermsFragment.newInstance();
            else if (position == FRAGMENT_PAGE_LICENSE_INFORMATION)
                fragment = LicenseInformationFragment.newInstance();
            else if (position == FRAGMENT_PAGE_HOME)
                fragment = AboutHomeFragment.newInstance();
            else {
                // Any position outside 0 to 2 falls back to the home page and logs a warning
                // rather than returning null.
                fragment = AboutHomeFragment.newInstance();
                mLogger.warn("Error instantiate fragment, default it to AboutHomeFragment");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENT_PAGE_COUNT;
        }
    }
}
