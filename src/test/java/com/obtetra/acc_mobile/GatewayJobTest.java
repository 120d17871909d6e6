/*
 * Drives the settings screens end to end against a local gateway server, checking how gateways are
 * added, validated, edited and removed and how their certificates are trusted. Each test starts
 * the app through AppDriver, accepts the terms and opens settings. It then clicks views and dialog
 * buttons and idles the looper so background work settles before reading the UI, the gateways
 * MainController holds, or the requests the server recorded. typeAndAdd fills and submits the add
 * dialog, awaitDialogWith waits for one particular dialog, and portShown looks for a gateway's
 * port among the list rows.
 */
package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.obtetra.acc_mobile.activities.CertificateDetailActivity;
import com.obtetra.acc_mobile.activities.GatewaySettingActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_10;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_12;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_14;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_14_4;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_6_8;
import com.obtetra.acc_mobile.networks.socket.io.SocketClient_Legacy;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add, edit or remove a gateway by address, trust its certificate. */
@RunWith(HostTestRunner.class)
public class GatewayJobTest {
    /**
     * Server of the current test, started with port 0 and its real port read back through port().
     * One test replaces it with a restarted server, so it is not fixed for the whole test.
     */
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Stops whichever server gw holds at the end, including one a test started itself in place
        // of the first.
        gw.stop();
    }

    @Test
    public void addGatewayTrustCertificateShowsItsSites() {
        // AppDriver.addGateway goes through the add dialog and the certificate trust for the
        // server.
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        AppDriver.addGateway(settings, gw);
        TextView count = settings.findViewById(R.id.fragment_settings_home_textview_gateways_subtitle);
        // With one gateway added the subtitle must read 2, so it does not count gateways. The
        // cancel test pairs its 0 here with getAllSiteCount() being 0.
        assertEquals("2", count.getText().toString());
    }

    @Test
    public void addGatewayDialogRejectsEmptyInvalidAndDuplicateAddresses() {
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        settings.findViewById(R.id.fragment_settings_home_relativelayout_add_gateway).performClick();
        // Each click is followed by a short idle so the dialog exists and is showing before
        // getLatestDialog reads it.
        AppDriver.idle(300);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse("Add is off while a field is empty", add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        TextView ipError = add.findViewById(R.id.dialog_settings_gateway_add_textview_ip_error);
        TextView portError = add.findViewById(R.id.dialog_settings_gateway_add_textview_port_error);

        // An address part above 255 fails the address check: the ip error shows and the dialog
        // stays open for the next try.
        typeAndAdd(add, "300.1.2.3", "443");
        assertEquals(View.VISIBLE, ipError.getVisibility());
        assertEquals(settings.getString(R.string.dialog_error_invalid_ip), ipError.getText().toString());

        // A valid address with port 70000, above the 65535 limit, hides the ip error again
        // (INVISIBLE, not GONE) and sets the port error instead.
        typeAndAdd(add, "127.0.0.1", "70000");
        assertEquals(View.INVISIBLE, ipError.getVisibility());
        assertEquals(settings.getString(R.string.dialog_error_invalid_port), portError.getText().toString());
        // Cancel closes this dialog, so the duplicate check below works on a fresh one.
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(300);

        // Adds the server once for real, then submits the same address and port a second time.
        AppDriver.addGateway(settings, gw);
        settings.findViewById(R.id.fragment_settings_home_relativelayout_add_gateway).performClick();
        AppDriver.idle(300);
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        typeAndAdd(add, "127.0.0.1", String.valueOf(gw.port()));
        // Looked up again because add now refers to a new dialog, not the one whose views were
        // read above.
        portError = add.findViewById(R.id.dialog_settings_gateway_add_textview_port_error);
        // A duplicate is reported under the port field, the dialog stays open, and MainController
        // still holds exactly one gateway.
        assertEquals(settings.getString(R.string.dialog_error_gateway_already_exist), portError.getText().toString());
        assertTrue(add.isShowing());
        assertEquals(1, MainController.Companion.getInstance().getAllGatewaysSync().size());
    }

    @Test
    public void certificateDetailsThenCancelLeavesNoSites() {
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        settings.findViewById(R.id.fragment_settings_home_relativelayout_add_gateway).performClick();
        AppDriver.idle(300);
        // Submitting the reachable server's address leads to the certificate challenge, found by
        // its button's id.
        typeAndAdd((AlertDialog) ShadowDialog.getLatestDialog(), "127.0.0.1", String.valueOf(gw.port()));
        AlertDialog challenge = awaitDialogWith(R.id.dialog_settings_cert_challenge_button);

        challenge.findViewById(R.id.dialog_settings_cert_challenge_button).performClick();
        // The details button only records the intent, so the test checks its target and builds
        // CertificateDetailActivity from it itself.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CertificateDetailActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CertificateDetailActivity> detail = Robolectric.buildActivity(CertificateDetailActivity.class, next).setup();
        TextView content = detail.get().findViewById(R.id.activity_certificate_detail_content);
        // The details must include the server certificate's subject; the message prints the whole
        // text if it does not.
        assertTrue(content.getText().toString(), content.getText().toString().contains("CN=127.0.0.1, O=Stand-in"));
        // Ends the details activity's lifecycle before the test goes back to the challenge dialog.
        detail.pause().stop().destroy();

        // The negative button declines the certificate. The one-second idle lets any follow-up
        // work run before the counts are read.
        challenge.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(1000);
        assertFalse(challenge.isShowing());
        assertEquals(0, MainController.Companion.getInstance().getAllSiteCount());
        TextView count = settings.findViewById(R.id.fragment_settings_home_textview_gateways_subtitle);
        assertEquals("0", count.getText().toString());
        // The last toast must not be the connected message. String.valueOf turns a null text into
        // "null", so the comparison never throws.
        assertNotEquals(settings.getString(R.string.settings_gateway_dialog_address_connected), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editGatewayToAnotherAddressThenRemoveIt() throws Exception {
        ActivityController<SettingActivity> settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get());
        AppDriver.addGateway(settings.get(), gw);
        // A second server gives the gateway a new address to move to. It is stopped in finally
        // even when an assertion fails.
        GatewayServer other = GatewayServer.start(0);
        try {
            settings.get().findViewById(R.id.fragment_settings_home_relativelayout_gateways).performClick();
            AppDriver.idle(300);
            // The edit addresses entry starts GatewaySettingActivity, which the test builds from
            // the recorded intent.
            settings.get().findViewById(R.id.fragment_settings_site_list_edit_addresses).performClick();
            Intent next = shadowOf(settings.get()).getNextStartedActivity();
            // Settings is paused and stopped, as happens when another activity comes to the front.
            settings.pause().stop();
            GatewaySettingActivity gateways = Robolectric.buildActivity(GatewaySettingActivity.class, next).setup().get();
            RecyclerView list = gateways.findViewById(R.id.fragment_setting_gateway_list);
            // The list fills asynchronously, so the test waits up to five seconds for a row that
            // shows the port.
            AppDriver.idleUntil("the gateway's row", () -> portShown(list, gw.port()), 5_000);

            // Tapping the only row opens the edit dialog, which must be prefilled with the
            // gateway's current port.
            list.getChildAt(0).performClick();
            AppDriver.idle(300);
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(String.valueOf(gw.port()),
                    ((EditText) edit.findViewById(R.id.dialog_settings_gateway_add_edittext_port)).getText().toString());
            // Resubmitting with the other server's port raises a certificate challenge for that
            // server, accepted with the positive button.
            typeAndAdd(edit, "127.0.0.1", String.valueOf(other.port()));
            awaitDialogWith(R.id.dialog_settings_cert_challenge_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until the new port shows and the old one is gone, so the edit replaced the row
            // rather than adding a second one.
            AppDriver.idleUntil("the edited gateway's row", () -> portShown(list, other.port()) && !portShown(list, gw.port()), 10_000);

            // A long press asks to remove the gateway, and the positive button confirms it.
            list.getChildAt(0).performLongClick();
            AppDriver.idle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idleUntil("the gateway removed", () -> !portShown(list, other.port()), 5_000);
            assertTrue(MainController.Companion.getInstance().getAllGatewaysSync().isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void changedCertificateRaisesTheWarningAndTrustReconnects() throws Exception {
        // androidx-startup's provider, which Robolectric does not start: ProcessLifecycleOwner
        // then starts the app's connection health check, which reconnects the restarted gateway
        Robolectric.setupContentProvider(InitializationProvider.class, "com.obtetra.acc_mobile.androidx-startup");
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        AppDriver.addGateway(settings, gw);
        // Restarting on the same port keeps the gateway's address. The closing assertion shows the
        // restarted server has a fingerprint of its own, which the app must notice on
        // reconnecting.
        int port = gw.port();
        gw.stop();
        gw = GatewayServer.start(port);

        // The health check started by the provider above reconnects and raises the warning. The
        // wait allows up to 30 seconds.
        AlertDialog warning = awaitDialogWith(R.id.dialog_settings_cert_warning_text);
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button, the site must become reachable again and stop at
        // AUTHENTICATION_REQUIRE, waiting for a login.
        AppDriver.idleUntil("the site reachable again", () -> AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATION_REQUIRE, 10_000);
        // The stored fingerprint must now equal the restarted server's, so trusting replaced the
        // earlier one.
        assertEquals(gw.fingerprint(), MainController.Companion.getInstance().getAllGatewaysSync().iterator().next().getFingerPrint());
    }

    @Test
    public void eachSocketClientTheCapabilitiesSelectConnectsAndLogsIn() {
        // Maps each capability list to the socket client class the app must pick for it.
        // LinkedHashMap keeps the cases in this order, and the empty list selects the legacy
        // client.
        Map<List<String>, Class<?>> cases = new LinkedHashMap<>();
        cases.put(List.of(), SocketClient_Legacy.class);
        cases.put(List.of("ACC_RESPONSE_CODES"), SocketClient_6_8.class);
        cases.put(List.of("ACC_RESPONSE_CODES", "ACC_USERS_ADVANCED"), SocketClient_6_10.class);
        cases.put(List.of("ACC_USERS_ADVANCED", "TIMELINE_UMD"), SocketClient_6_12.class);
        cases.put(List.of("TIMELINE_UMD", "TIMELINE_MULTI_LAYER"), SocketClient_6_14.class);
        cases.put(List.of("TIMELINE_MULTI_LAYER", "PTZ_LOCK"), SocketClient_6_14_4.class);
        ActivityController<SettingActivity> settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get());
        // The server is never restarted inside the loop, so its records keep the logins of every
        // earlier case; this counts the logins expected so far.
        int logins = 0;
        for (Map.Entry<List<String>, Class<?>> c : cases.entrySet()) {
            // Capabilities are set before the gateway is added so that the connection reads this
            // case's list.
            gw.state.setCapabilities(c.getKey());
            AppDriver.addGateway(settings.get(), gw);
            AppDriver.loginSite(settings.get(), AppDriver.SITE, AppDriver.USER, AppDriver.PASSWORD);
            // Only one gateway exists at this point because each iteration removes its own before
            // the next begins.
            Gateway added = MainController.Companion.getInstance().getAllGatewaysSync().iterator().next();
            // The failure message names the capability list of the failing case.
            assertEquals(c.getKey().toString(), c.getValue(), added.getSocketClient().getClass());
            // After the third case, for example, the records must hold the login entry exactly
            // three times.
            assertEquals(++logins, Collections.frequency(gw.state.records, "login site-1 operator"));

            // Opens the gateway list to remove this case's gateway.
            settings.get().findViewById(R.id.fragment_settings_site_list_edit_addresses).performClick();
            ActivityController<GatewaySettingActivity> gateways = Robolectric.buildActivity(GatewaySettingActivity.class,
                    shadowOf(settings.get()).getNextStartedActivity());
            settings.pause().stop();
            RecyclerView list = gateways.setup().get().findViewById(R.id.fragment_setting_gateway_list);
            AppDriver.idleUntil("the gateway's row", () -> portShown(list, gw.port()), 5_000);
            list.getChildAt(0).performLongClick();
            AppDriver.idle(300);
            AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
            remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits both for the remove dialog to close and for the row to leave the list.
            AppDriver.idleUntil("the gateway removed", () -> !remove.isShowing() && !portShown(list, gw.port()), 10_000);
            gateways.pause().stop().destroy();
            // Ends the gateway list and brings settings back to the front, as returning from that
            // screen would, ready for the next case.
            settings.restart().resume();
            AppDriver.idle(300);
        }
    }

    /**
     * Fills both fields and presses the positive button, then idles so validation or connection
     * work has begun. It serves the add and edit dialogs alike, since they share the same field
     * ids.
     */
    private static void typeAndAdd(AlertDialog add, String ip, String port) {
        ((EditText) add.findViewById(R.id.dialog_settings_gateway_add_edittext_ip)).setText(ip);
        ((EditText) add.findViewById(R.id.dialog_settings_gateway_add_edittext_port)).setText(port);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
    }

    /**
     * Waits up to 30 seconds for the latest dialog to be showing and to contain viewId. The add
     * dialog, challenge and warning are all AlertDialogs, so a view id is what tells them apart.
     */
    private static AlertDialog awaitDialogWith(int viewId) {
        AppDriver.idleUntil("a dialog with " + viewId, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null, 30_000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean portShown(RecyclerView list, int port) {
        // Scans only the rows attached to the RecyclerView, so a row scrolled out of view would
        // not count.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView p = list.getChildAt(i).findViewById(R.id.list_item_gateaway_info_port);
            // Rows with no port view are skipped. contentEquals compares the text as a
            // CharSequence, so no String copy is needed.
            if (p != null && String.valueOf(port).contentEquals(p.getText())) return true;
        }
        return false;
    }
}
