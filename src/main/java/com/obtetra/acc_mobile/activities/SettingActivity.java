/*
 * Hosts the settings screen as a fixed six-page pager that is swiped only through explicit
 * navigation calls, with one settings fragment per page. Page changes, back presses and the up
 * button move between pages, and each page change both refreshes the title and asks MainController
 * for all gateways and servers. Gateway and site events from EventBus arrive on a background
 * thread and push refreshes into whichever page fragments already exist, which the adapter finds
 * through the FragmentManager tags it assigns.
 */
package com.obtetra.acc_mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.NonSwipeableViewPager;
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent;
import com.obtetra.acc_mobile.data.events.notification.GatewayStatusEvent;
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent;
import com.obtetra.acc_mobile.data.events.query.GatewaysSitesLoadedEvent;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.fragments.AboutTermsFragment;
import com.obtetra.acc_mobile.fragments.AdvancedOptions;
import com.obtetra.acc_mobile.fragments.DeveloperOptionsFragment;
import com.obtetra.acc_mobile.fragments.SettingHomeFragment;
import com.obtetra.acc_mobile.fragments.SettingSiteInfoFragment;
import com.obtetra.acc_mobile.fragments.SettingSiteListFragment;
import com.obtetra.acc_mobile.utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_ADVANCED_OPTIONS;
import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_DEVELOPER_OPTIONS;
import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_HOME;
import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_SITE;
import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_SITE_INFO;
import static com.obtetra.acc_mobile.activities.SettingActivity.SettingsFragmentPagerAdapter.FRAGMENT_PAGE_TERMS_AND_CONDITION;

/**
 * Listens to its own pager so that every page selection, whether from the nav methods or from back
 * handling, updates the title and triggers a data reload.
 */
public class SettingActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    protected NonSwipeableViewPager mPager;
    protected SettingsFragmentPagerAdapter mPagerAdapter;

    protected Toolbar mToolbar;

    private ConstraintLayout mSettingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into contentContainer supplied by BaseActivity rather than set
        // with setContentView, so the base frame stays around it.
        LayoutInflater.from(this).inflate(R.layout.activity_setting, contentContainer);

        mPager = findViewById(R.id.activity_setting_viewpager);
        mPagerAdapter = new SettingsFragmentPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);

        // With six pages, a limit of 5 keeps every page within range of any current page (from
        // page 0, pages 1 to 5 are all within 5), so all six fragments stay attached and the event
        // handlers can usually find them.
        mPager.setOffscreenPageLimit(5);

        mSettingLayout = findViewById(R.id.setting_frame_layout);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The built-in title is hidden because the title is drawn in the settings_title_text view
        // by setActivityTitle; only the up arrow is used from the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DeviceUtil.setWindowUiMode(this, mSettingLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD,false);
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, mSettingLayout, DeviceUtil.hasSoftwareKeyboard(this));

        setActivityTitle(getString(R.string.title_activity_settings));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Activity Functional
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Requests a fresh gateway and server load each time the activity comes to the foreground,
        // in addition to the request made on every page change.
        MainController.Companion.getInstance().getAllGatewaysAndServers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another activity such as GatewaySettingActivity
        // covers this one.
        MainController.Companion.getInstance().archiveCredential();
    }
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Activity Options
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // extract the id from the menu item and handle it accordingly
        int itemId = item.getItemId();
        // The toolbar up arrow behaves exactly like the back button, so it walks back through
        // pages before leaving the activity.
        if (itemId == android.R.id.home) {
            mPager.getCurrentItem();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fires for programmatic setCurrentItem calls as well as user changes, so the nav methods
     * below rely on it for the title and the reload.
     */
    @Override
    public void onPageSelected(int position) {
        MainController.Companion.getInstance().getAllGatewaysAndServers();

        setActivityTitle(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Back navigation is two levels deep: site info returns to the site list, every other non-home
     * page returns to home, and only home falls through to the default behaviour. For example,
     * from developer options (page 4) back goes to home, and a second back leaves the activity.
     */
    @Override
    public void onBackPressed() {
        int currentPage = mPager.getCurrentItem();
        if (currentPage == FRAGMENT_PAGE_HOME) {
            super.onBackPressed();
        } else if (currentPage == FRAGMENT_PAGE_SITE_INFO) {
            navToSiteFragmentPage();
        } else {
            navToHomeFragmentPage();
        }
    }

    /**
     * Looks up the title view on each call instead of caching it; it must run on the UI thread
     * because it touches a view.
     */
    public void setActivityTitle(String title) {
        final TextView activityTitle = (TextView)findViewById(R.id.settings_title_text);
        activityTitle.setText(title);
    }

    public void navToHomeFragmentPage() {
        mPager.setCurrentItem(FRAGMENT_PAGE_HOME, false);
    }

    /**
     * Gateway settings open as a separate activity rather than as a pager page, so back from there
     * returns to whichever page was showing.
     */
    public void navToGatewayFragmentPage() {
        Intent intent = new Intent(this, GatewaySettingActivity.class);
        startActivity(intent);
    }

    public void navToSiteFragmentPage() {
        mPager.setCurrentItem(FRAGMENT_PAGE_SITE, false);
    }

    public void navToSiteInfoFragmentPage(Site site) {
        // The site-info fragment is updated before the page switch because the switch fires
        // onPageSelected, which reads getSiteName for the title; reversing the order would show
        // the previous site's name.
        SettingSiteInfoFragment siteInfoFragment = (SettingSiteInfoFragment) mPagerAdapter.getFragment(FRAGMENT_PAGE_SITE_INFO);
        siteInfoFragment.updateSiteInfo(site.getGidServer());
        mPager.setCurrentItem(FRAGMENT_PAGE_SITE_INFO, false);
    }

    public void navToTermsAndCondition() {
        mPager.setCurrentItem(FRAGMENT_PAGE_TERMS_AND_CONDITION, false);
    }

    public void navToDeveloperOptionsFragmentPage() {
        mPager.setCurrentItem(FRAGMENT_PAGE_DEVELOPER_OPTIONS, false);
    }

    public void navToAdvancedOptionsFragmentPage() {
        mPager.setCurrentItem(FRAGMENT_PAGE_ADVANCED_OPTIONS, false);
    }

    /**
     * Runs on an EventBus background thread and can arrive before onCreate has created the
     * adapter, hence the early return.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(GatewayStatusEvent event) {
        if (mPagerAdapter == null) {
            return;
        }
        // Any status other than connecting reloads the site list from the catalog; the site info
        // page is refreshed for every status.
        if (Gateway.GatewayStatus.connecting != event.getGatewayStatus())
            reloadSiteList();

        updateSiteInfo();
    }

    /**
     * Only status changes that come from a login attempt reload the site list; others are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(SiteStatusEvent event) {
        if (mPagerAdapter == null) {
            return;
        }

        if(event.isLoginAttempt())
            reloadSiteList();
    }

    /**
     * After gateways and sites load, the site list refreshes its data, and the site info and home
     * site count follow.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(GatewaysSitesLoadedEvent event) {
        if (mPagerAdapter == null) {
            return;
        }
        // getFragment returns null for a page whose fragment is not yet added to the
        // FragmentManager, so each refresh checks for null.
        SettingSiteListFragment siteListFragment = (SettingSiteListFragment) mPagerAdapter.getFragment(FRAGMENT_PAGE_SITE);
        if (siteListFragment != null) {
            siteListFragment.updateListDataSite();
        }

        updateSiteInfo();
        updateSiteCount();
    }

    /**
     * Removing a gateway changes the list, the shown site's info and the total count, so all three
     * are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(GatewayRemoveEvent event) {
        if (mPagerAdapter == null) {
            return;
        }
        reloadSiteList();
        updateSiteInfo();
        updateSiteCount();
    }

    private void reloadSiteList() {
        SettingSiteListFragment siteListFragment = (SettingSiteListFragment) mPagerAdapter.getFragment(FRAGMENT_PAGE_SITE);
        if (siteListFragment != null) {
            siteListFragment.updateGatewayListDataFromCatalog();
        }
    }

    /**
     * Of these helpers, only this one posts its work to the UI thread; the site list and site info
     * updates are called directly on the calling event thread.
     */
    private void updateSiteCount() {
        SettingHomeFragment homeFragment = (SettingHomeFragment) mPagerAdapter.getFragment(FRAGMENT_PAGE_HOME);
        if (homeFragment != null) {
            runOnUiThread(homeFragment::updateSiteCount);
        }
    }

    private void updateSiteInfo() {
        SettingSiteInfoFragment siteInfoFragment = (SettingSiteInfoFragment) mPagerAdapter.getFragment(FRAGMENT_PAGE_SITE_INFO);
        if (siteInfoFragment != null) {
            // Passes null instead of a server id, unlike navToSiteInfoFragmentPage, which passes
            // the chosen site's getGidServer().
            siteInfoFragment.updateSiteInfo(null);
        }
    }

    /**
     * Maps a page index to its title; both home and terms use the main settings title, the site
     * info page takes its title from the fragment's current site name, and any index not matched,
     * including developer options, gets the developer options title.
     */
    private void setActivityTitle(int position) {
        if(position == FRAGMENT_PAGE_HOME) {
            setActivityTitle(getString(R.string.title_activity_settings));
        }
        else if(position == FRAGMENT_PAGE_SITE) {
            setActivityTitle(getString(R.string.title_activity_settings_site_list));
        }
        else if(position == FRAGMENT_PAGE_TERMS_AND_CONDITION) {
            setActivityTitle(getString(R.string.title_activity_settings));
        }
        else if (position == FRAGMENT_PAGE_SITE_INFO) {
            SettingSiteInfoFragment siteInfoFragment = (SettingSiteInfoFragment) mPagerAdapter.getFragment(position);
            setActivityTitle(siteInfoFragment.getSiteName());
        }
        else if (position == FRAGMENT_PAGE_ADVANCED_OPTIONS) {
            setActivityTitle(getString(R.string.title_activity_settings_advanced_options));
        }
        else {
            setActivityTitle(getString(R.string.settings_home_developer_options));
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Fragment Pager Adapter
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    public class SettingsFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page indices double as adapter positions and item ids; the navigation, back handling and
         * title logic all depend on these values.
         */
        public static final int FRAGMENT_PAGE_HOME = 0;
        public static final int FRAGMENT_PAGE_SITE = 1;
        public static final int FRAGMENT_PAGE_SITE_INFO = 2;
        public static final int FRAGMENT_PAGE_TERMS_AND_CONDITION = 3;
        public static final int FRAGMENT_PAGE_DEVELOPER_OPTIONS = 4;
        public static final int FRAGMENT_PAGE_ADVANCED_OPTIONS = 5;

        /**
         * Must match the number of page constants above, since getCount returns it and positions
         * run from 0 to 5.
         */
        public static final int FRAGMENT_PAGE_COUNT = 6;

        /**
         * Caches fragments created by getItem per position so a repeat call for the same position
         * returns the same instance.
         */
        protected Map<Integer, Fragment> m_fragmentTags = new HashMap<>();

        public SettingsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by FragmentPagerAdapter only when no fragment with the page's tag is in the
         * FragmentManager; it creates and caches the fragment for that position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (m_fragmentTags.containsKey(position)) {
                fragment = m_fragmentTags.get(position);
            } else if (position == FRAGMENT_PAGE_HOME && !m_fragmentTags.containsKey(position)) {
                fragment = new SettingHomeFragment();
                m_fragmentTags.put(position, fragment);
            } else if (position == FRAGMENT_PAGE_SITE_INFO && !m_fragmentTags.containsKey(position)) {
                fragment = new SettingSiteInfoFragment();
                m_fragmentTags.put(position, fragment);
            } else if (position == FRAGMENT_PAGE_TERMS_AND_CONDITION && !m_fragmentTags.containsKey(position)) {
                fragment = new AboutTermsFragment();
                m_fragmentTags.put(position, fragment);
            } else if (position == FRAGMENT_PAGE_DEVELOPER_OPTIONS && !m_fragmentTags.containsKey(position)) {
                fragment = new DeveloperOptionsFragment();
                m_fragmentTags.put(position, fragment);
            } else if (position == FRAGMENT_PAGE_ADVANCED_OPTIONS && !m_fragmentTags.containsKey(position)) {
                fragment = new AdvancedOptions();
                m_fragmentTags.put(position, fragment);
            } else {
                // Position 1 (the site list) has no branch of its own and reaches this default, as
                // does any position not listed above.
                fragment = SettingSiteListFragment.newInstance();
                m_fragmentTags.put(position, fragment);
            }
            return fragment;
        }

        /**
         * Finds the fragment that FragmentPagerAdapter actually attached, rather than the cached
         * map entry, by rebuilding its tag from the pager's view id and the item id. Since
         * getItemId is not overridden, it equals the position, giving for example
         * "android:switcher:<pagerId>:2" for site info.
         */
        public Fragment getFragment(int position) {
            return getSupportFragmentManager().findFragmentByTag( "android:switcher:" + mPager.getId() + ":" + mPagerAdapter.getItemId(position) );
        }

        @Override
        public int getCount() {
            return FRAGMENT_PAGE_COUNT;
        }
    }
}
