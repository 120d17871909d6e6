/*
 * Checks the sites page of Settings against a GatewayServer that each test starts on a free port
 * and stops afterwards. Tests act only through the screen, using AppDriver helpers and the latest
 * shown dialog, then read the server's state (records, sessions, sites) to confirm what reached
 * it. Most tests begin at sitesPage, which leaves both sites listed and the first one needing a
 * login. Every click that opens a dialog is followed by an idle, so ShadowDialog.getLatestDialog
 * returns that dialog and not an earlier one.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sites: list, filter, refresh, log in and out, site info. */
@RunWith(HostTestRunner.class)
public class SiteJobTest {
    /**
     * A fresh server for each test, so records and sessions hold only what the current test
     * caused.
     */
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; gw.port() reports it, and the site info test
        // compares it with the address shown.
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        gw.stop();
    }

    @Test
    public void logInToSiteIsRecordedByTheGateway() {
        ActivityController<MainActivity> main = AppDriver.startAndAcceptTerms();
        SettingActivity settings = AppDriver.openSettings(main.get()).get();
        AppDriver.addGateway(settings, gw);
        AppDriver.loginSite(settings, AppDriver.SITE, AppDriver.USER, AppDriver.PASSWORD);
        // The gateway records each login as text; the whole record list is the failure message.
        assertTrue(gw.state.records.toString(), gw.state.records.contains("login site-1 operator"));
        // the notification subscription follows the login
        AppDriver.idleUntil("notifications subscribed", () ->
                AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION, 10000);
    }

    @Test
    public void siteListFiltersAndPullToRefreshFetchesAgain() throws Exception {
        SettingActivity settings = sitesPage();
        // Opens the filter dialog; the idle lets it show before the latest dialog is read.
        shadowOf(settings).clickMenuItem(R.id.action_filter);
        AppDriver.idle(300);
        // Under the cloud filter neither address site stays listed: the first site's row goes, and
        // then Warehouse's row is checked for absence too.
        ShadowDialog.getLatestDialog().findViewById(R.id.site_blue_filter).performClick();
        AppDriver.idleUntil("no address site under the cloud filter", () -> AppDriver.siteRow(settings, AppDriver.SITE) == null, 5_000);
        assertNull(AppDriver.siteRow(settings, "Warehouse"));
        shadowOf(settings).clickMenuItem(R.id.action_filter);
        AppDriver.idle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.site_address_filter).performClick();
        AppDriver.idleUntil("the address sites back", () -> AppDriver.siteRow(settings, AppDriver.SITE) != null
                && AppDriver.siteRow(settings, "Warehouse") != null, 5_000);

        // The server's threads read this state, so the rename is made under its lock; since it
        // comes after the list was loaded, only a new fetch can show the new name.
        synchronized (gw.state) {
            gw.state.site("site-2").name = "Warehouse North";
        }
        pullToRefresh(settings.findViewById(R.id.fragment_settings_sitelist_swipe_refresh_layout));
        AppDriver.idleUntil("the renamed site", () -> AppDriver.siteRow(settings, "Warehouse North") != null, 10_000);
        // The refreshing flag set by pullToRefresh must be cleared by the app once the fetch is
        // done.
        AppDriver.idleUntil("the spinner stopped", () -> !((SwipeRefreshLayout) settings.findViewById(
                R.id.fragment_settings_sitelist_swipe_refresh_layout)).isRefreshing(), 5_000);
    }

    @Test
    public void logInToAllSitesFromTheFirstSpinnerEntry() {
        // Makes site-2 (listed as Warehouse) reachable, so a login that covers all sites can
        // succeed on it.
        gw.state.setSiteReachable("site-2", true);
        SettingActivity settings = sitesPage();
        AlertDialog login = openLogin(settings, AppDriver.SITE);
        ((Spinner) login.findViewById(R.id.dialog_settings_server_login_spinner)).setSelection(0);
        typeAndOk(login, AppDriver.USER, AppDriver.PASSWORD);
        AppDriver.idleUntil("both sites authenticated", () -> authenticated(AppDriver.SITE) && authenticated("Warehouse"), 10_000);
        assertTrue(gw.state.records.toString(), gw.state.records.containsAll(
                java.util.List.of("login site-1 operator", "login site-2 operator")));
    }

    @Test
    public void wrongPasswordAndExpiredPasswordAreRefused() {
        SettingActivity settings = sitesPage();
        typeAndOk(openLogin(settings, AppDriver.SITE), AppDriver.USER, "wrong");
        // The row's detail text is compared with the app's own string, so the check holds whatever
        // the translation.
        String invalid = settings.getString(R.string.desc_listitem_site_status_invalid_credentials);
        AppDriver.idleUntil("the row shows invalid credentials", () -> invalid.contentEquals(((TextView) AppDriver.siteRow(
                settings, AppDriver.SITE).findViewById(R.id.list_item_site_detail)).getText()), 10_000);
        assertEquals(Site.SiteStatus.INVALID_CREDENTIALS, AppDriver.siteStatus(AppDriver.SITE));

        // The user "retired" gets an expired password answer from the server, not a session.
        typeAndOk(openLogin(settings, AppDriver.SITE), "retired", "retired-pass");
        AppDriver.idleUntil("the expired password dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The expired password dialog is told from the login dialog by the missing spinner,
            // and its fragment tag confirms which dialog it is.
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_settings_server_login_spinner) == null
                    && settings.getSupportFragmentManager().findFragmentByTag("expired_password_dialog") != null;
        }, 10_000);
        assertFalse(authenticated(AppDriver.SITE));
        // Neither refused attempt may leave a session open on the gateway.
        assertTrue(gw.state.sessions.isEmpty());
    }

    @Test
    public void logOutOfASite() {
        SettingActivity settings = sitesPage();
        AppDriver.loginSite(settings, AppDriver.SITE, AppDriver.USER, AppDriver.PASSWORD);
        // On a logged-in row the click opens a dialog whose positive button logs out, not the
        // login dialog.
        AppDriver.siteRow(settings, AppDriver.SITE).performClick();
        AppDriver.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout counts only once both the app's status and the gateway's session list agree.
        AppDriver.idleUntil("logged out", () -> !authenticated(AppDriver.SITE) && gw.state.sessions.isEmpty(), 10_000);
    }

    @Test
    public void siteInfoShowsTheGatewayAddressAndNoDeleteForAGatewaySite() {
        SettingActivity settings = sitesPage();
        // The row's detail button opens the site info page in place of the list.
        AppDriver.siteRow(settings, AppDriver.SITE).findViewById(R.id.site_detail_button).performClick();
        AppDriver.idle(500);
        TextView title = settings.findViewById(R.id.settings_title_text);
        assertEquals(AppDriver.SITE, title.getText().toString());
        RecyclerView info = settings.findViewById(R.id.site_info_recyclerview);
        // Child 1 of the info list holds the connection address row.
        TextView address = info.getChildAt(1).findViewById(R.id.list_item_connection_address);
        assertEquals("127.0.0.1:" + gw.port(), address.getText().toString());
        // The menu is rebuilt for the info page before the delete item's visibility is read; a
        // gateway site must not offer delete.
        settings.invalidateOptionsMenu();
        AppDriver.idle(100);
        assertFalse(shadowOf(settings).getOptionsMenu().findItem(R.id.action_delete_site).isVisible());
    }

    /** Starts, adds the stand-in and opens the sites page, once its sites are listed. */
    private SettingActivity sitesPage() {
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        AppDriver.addGateway(settings, gw);
        // Opens the gateway's site list from the Settings home page.
        settings.findViewById(R.id.fragment_settings_home_relativelayout_gateways).performClick();
        // Waits for both rows and for the first site to need authentication, so every test starts
        // logged out.
        AppDriver.idleUntil("the sites listed", () -> AppDriver.siteRow(settings, AppDriver.SITE) != null
                && AppDriver.siteRow(settings, "Warehouse") != null
                && AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATION_REQUIRE, 10_000);
        return settings;
    }

    /**
     * The spinner check makes sure the latest dialog is the login dialog and not another one.
     */
    private static AlertDialog openLogin(SettingActivity settings, String siteName) {
        AppDriver.siteRow(settings, siteName).performClick();
        AppDriver.idle(300);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(login.findViewById(R.id.dialog_settings_server_login_spinner));
        return login;
    }

    /**
     * Fills in the login dialog and presses its positive button; the 300 ms idle only runs the
     * click, so callers wait for results themselves.
     */
    private static void typeAndOk(AlertDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.dialog_settings_server_login_edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.dialog_settings_server_login_edittext_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
    }

    /**
     * After a login the status may move on to AUTHENTICATED_WITH_NOTIFICATION once notifications
     * subscribe, so both statuses count as logged in.
     */
    private static boolean authenticated(String siteName) {
        Site.SiteStatus s = AppDriver.siteStatus(siteName);
        return s == Site.SiteStatus.AUTHENTICATED || s == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION;
    }

    /**
     * Pull-to-refresh: Robolectric draws no frames, so the spinner animation whose end calls the
     * layout's refresh listener never ends; the gesture's outcome is applied as the layout does.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The layout keeps its listener in the private field mListener, so reflection reaches it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as a gesture would, so the app's listener clears it when its
        // fetch ends, and the test waits on that.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
