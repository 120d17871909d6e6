/*
 * Walks the settings and about screens from a home screen whose terms are accepted. It covers
 * quality choices, the switches, the privacy and legal pages, the advanced network switches and
 * the developer-options unlock. Each check reads both the view and the MainController or Settings
 * value behind it. Interactions call performClick or click the latest dialog's list directly, then
 * idle 300 ms. The unlock tests expect the developer card to appear on the twentieth
 * quality-header tap of one visit, with Wi-Fi quality at index 0 (Low) and cellular at index 2
 * (High).
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.activities.AboutActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings and about pages, advanced and developer options. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class SettingsJobsTest {

    /**
     * The app's single controller, shared by every test; values set through the screens are read
     * back from it.
     */
    private final MainController mc = MainController.Companion.getInstance();

    @After
    public void dropCrashHandler() {
        // Resets the JVM-wide default uncaught exception handler, so a handler set during one test
        // does not carry into the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void settingsAndAbout() {
        MainActivity home = AppDriver.startAndAcceptTerms().get();
        SettingActivity settings = openSettings(home).get();
        assertEquals("Settings", text(settings, R.id.settings_title_text));

        // Index 0 shows as "Low" and index 2 as "High".
        setQualities(settings, 0, 2);
        assertEquals(0, mc.getImageQualityWifi());
        assertEquals(2, mc.getImageQualityCellular());
        assertEquals("Low", text(settings, R.id.fragment_settings_home_textview_wifi_quality_info_subtitle));
        assertEquals("High", text(settings, R.id.fragment_settings_home_textview_cellular_quality_info_subtitle));

        // screen lock prevention and video analytics are on by default, data collection was
        // left off with the terms; each row toggles its switch and the setting
        click(settings, R.id.fragment_settings_home_relativelayout_prevent_screen_lock);
        click(settings, R.id.fragment_settings_home_relativelayout_video_analytics_enable);
        click(settings, R.id.fragment_settings_home_relativelayout_data_collection_enable);
        assertFalse(checked(settings, R.id.fragment_settings_home_switch_prevent_screen_lock));
        assertFalse(mc.getPreventScreenLock());
        assertFalse(checked(settings, R.id.fragment_settings_home_switch_video_analytics_enable));
        assertFalse(mc.isVideoAnalyticsEnabled());
        assertTrue(checked(settings, R.id.fragment_settings_home_switch_data_collection_enable));
        assertTrue(Settings.getDataCollectionEnable(settings));

        // The privacy link moves the settings pager to page 3, and back returns it to page 0
        // rather than closing the screen.
        click(settings, R.id.fragment_settings_home_textview_data_collection_privacy_info);
        assertEquals(3, page(settings, R.id.activity_setting_viewpager));
        settings.onBackPressed();
        assertEquals(0, page(settings, R.id.activity_setting_viewpager));

        // About is built directly rather than reached by a tap.
        ActivityController<AboutActivity> aboutController = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = aboutController.get();
        assertEquals("About", text(about, R.id.activity_title_textview));
        assertEquals("3.26.4 (349)", text(about, R.id.fragment_about_app_version_value_textview));
        click(about, R.id.fragment_about_terms_and_conditions_cardview);
        assertEquals(1, page(about, R.id.activity_info_viewpager));
        WebView terms = about.findViewById(R.id.fragment_about_terms_webview);
        // The terms page loads inline data, while the licence page loads a bundled raw resource by
        // URL.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.length() > 0);
        about.onBackPressed();
        click(about, R.id.fragment_about_licence_info_cardview);
        assertEquals(2, page(about, R.id.activity_info_viewpager));
        WebView licence = about.findViewById(R.id.fragment_license_information_webview);
        assertEquals("file:///android_res/raw/license.html", shadowOf(licence).getLastLoadedUrl());
        about.onBackPressed();
        assertEquals(0, page(about, R.id.activity_info_viewpager));
        // Back on the first about page finishes the activity.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void advancedAndDeveloperOptions() {
        MainActivity home = AppDriver.startAndAcceptTerms().get();
        SettingActivity settings = openSettings(home).get();

        click(settings, R.id.fragment_settings_home_relativelayout_show_advanced_options);
        assertEquals("Advanced Options", text(settings, R.id.settings_title_text));
        // These switches are clicked directly, and their values land on the controller at once.
        click(settings, R.id.advanced_options_disable_ipv6_switch);
        click(settings, R.id.advanced_options_disable_udp_switch);
        assertTrue(mc.getDisableIPv6());
        assertTrue(mc.getDisableUDP());
        // Back returns from the advanced page to the home page, where the developer card sits.
        settings.onBackPressed();

        View developerCard = settings.findViewById(R.id.fragment_settings_home_cardview_developer);
        setQualities(settings, 0, 2);
        // With Low and High set, 19 taps leave the card hidden and the 20th shows it.
        tapQualityHeader(settings, 19);
        assertEquals(View.GONE, developerCard.getVisibility());
        tapQualityHeader(settings, 1);
        assertEquals(View.VISIBLE, developerCard.getVisibility());

        click(settings, R.id.fragment_settings_home_relativelayout_show_developer_options);
        assertEquals("Developer Options", text(settings, R.id.settings_title_text));
        click(settings, R.id.developer_options_always_show_developer_options_switch);
        // Forcing the idle time lets the typed value apply: 90 seconds reads back as 90_000 ms.
        click(settings, R.id.developer_options_force_turn_idle_time_switch);
        ((TextView) settings.findViewById(R.id.idle_time_edit_text)).setText("90");
        click(settings, R.id.developer_options_push_service_layout);
        // Index 1 of the push-service dialog is stored as 1.
        chooseInRadioDialog(1);
        assertTrue(mc.getAlwaysShowDeveloperOptions());
        assertEquals(1, mc.getPushServiceUrl());
        // a forced idle time overrides any camera's
        assertEquals(90_000L, mc.getConnectionIdleTime(new GidCamera(new GidSite("any-site"), "any-camera")));

        // the next visit shows the developer card without the taps
        SettingActivity next = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(300);
        // Always-show stays set, so a fresh settings screen shows the card without any taps.
        assertEquals(View.VISIBLE, next.findViewById(R.id.fragment_settings_home_cardview_developer).getVisibility());
    }

    @Test
    public void developerOptionsUnlockOnlyOnTheTwentiethTapWithLowWifiAndHighCellular() {
        ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
        ActivityController<SettingActivity> controller = openSettings(main.get());
        SettingActivity settings = controller.get();
        View developerCard = settings.findViewById(R.id.fragment_settings_home_cardview_developer);

        // With both qualities still on Auto, twenty taps do nothing.
        tapQualityHeader(settings, 20);                 // qualities still Auto / Auto
        assertEquals(View.GONE, developerCard.getVisibility());
        setQualities(settings, 0, 2);
        // The count passes 20 without landing on it, so setting the right qualities late does not
        // unlock the card.
        tapQualityHeader(settings, 1);                  // the 21st tap of this visit
        assertEquals(View.GONE, developerCard.getVisibility());

        // A pause and resume starts a new visit, and the tap count goes back to zero.
        controller.pause().resume();                    // a new visit counts from 0
        // Wi-Fi High with cellular Low is the wrong pairing, so twenty taps still leave the card
        // hidden.
        setQualities(settings, 2, 0);                   // the other way round
        tapQualityHeader(settings, 20);
        assertEquals(View.GONE, developerCard.getVisibility());
    }

    /** Home's empty-state "Add a gateway" opens Settings. */
    private static ActivityController<SettingActivity> openSettings(MainActivity home) {
        // This needs the empty-state home with no gateway. The intent that the button starts is
        // used to build Settings.
        home.findViewById(R.id.activity_home_configure_gateway_button).performClick();
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle(300);
        return settings;
    }

    /**
     * Each row opens a single-choice dialog, and the index picks the item in it.
     */
    private static void setQualities(SettingActivity settings, int wifi, int cellular) {
        click(settings, R.id.fragment_settings_home_relativelayout_wifi_quality);
        chooseInRadioDialog(wifi);
        click(settings, R.id.fragment_settings_home_relativelayout_cellular_quality);
        chooseInRadioDialog(cellular);
    }

    /**
     * Each click on the quality header counts toward the developer unlock.
     */
    private static void tapQualityHeader(SettingActivity settings, int taps) {
        for (int i = 0; i < taps; i++) {
            click(settings, R.id.fragment_settings_home_textview_quality_header);
        }
    }

    private static void chooseInRadioDialog(int index) {
        // The latest dialog must be the one the preceding click opened, and it must still be
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog.getListView()).performItemClick(index);
        idle(300);
    }

    /**
     * performClick runs the click listener directly, so it needs no layout or touch events, unlike
     * SavedViewDriver.tap.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * getCurrentItem reports the page index the pager has been set to.
     */
    private static int page(Activity activity, int pagerId) {
        return ((ViewPager) activity.findViewById(pagerId)).getCurrentItem();
    }
}
