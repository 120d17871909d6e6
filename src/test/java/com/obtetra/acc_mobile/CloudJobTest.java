/*
 * Runs the app's cloud account flows end to end under Robolectric against a local HTTPS cloud
 * server whose self-signed certificate is made trusted before each test. Every flow starts from
 * openSignIn(), which launches the app, accepts the terms, reaches the username screen and points
 * the app at the server. enterEmail, typePassword and next() then step through the screens; next()
 * brings each one up by hand, because Robolectric only records started activities. The server's
 * records list is the main oracle. The static shown list keeps every activity controller brought
 * up, so a test can send the app to the background.
 */
package com.obtetra.acc_mobile;

import static com.obtetra.acc_mobile.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;

import com.google.android.material.textfield.TextInputLayout;
import com.obtetra.acc_mobile.activities.BlueProfileActivity;
import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.activities.SignInToBlueActivity;
import com.obtetra.acc_mobile.activities.SignInToBlueUsernameActivity;
import com.obtetra.acc_mobile.commons.Auth.FedAuthenticator;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentAddAcsServer;
import com.obtetra.stubs.server.CloudServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;

/** Cloud sign-in, profile, organization and region, sign out. */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class CloudJobTest {
    private CloudServer cloud;
    /** Every activity the test brought up, to send the app to the background. */
    private static final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        // The device is on Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the active network Wi-Fi capabilities, so any check of the device's transport sees
        // Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        cloud = CloudServer.start(0);
        // The device trusts the cloud's self-signed certificate as an installed CA: the app's
        // cloud client checks servers against the platform trust store.
        File store = File.createTempFile("cloud-trust", ".p12");
        store.deleteOnExit();
        // A PKCS12 store holding only the cloud's certificate; load(null, null) creates it empty
        // before the entry is added.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("cloud", cloud.tls.certificate);
        try (FileOutputStream out = new FileOutputStream(store)) {
            ks.store(out, "trust".toCharArray());
        }
        // These JSSE properties are read when default trust managers are built, so the app's TLS
        // client then trusts the local server; stopCloud clears them so later tests get the
        // default store back.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }

    @After
    public void stopCloud() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        cloud.stop();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Every wait in this class shares a 30-second limit.
        AppDriver.idleUntil(what, done, 30000);
    }

    /** Waits for the app to start an activity of the given type, and brings it up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // A one-element array lets the lambda keep the intent it found across polls.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // Drains the queue of activities started from the given one until the wanted class
            // appears; other intents popped on the way are dropped, and the loop stops once one
            // matches, so later intents stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        // setup() takes the activity through create, start, resume and visible; its controller
        // goes into shown so the background step can pause it later.
        ActivityController<T> c = Robolectric.buildActivity(type, found[0]).setup();
        shown.add(c);
        return c.get();
    }

    static void chooseRadio(String item) {
        // Expects the latest dialog to be an AlertDialog with a list; items match by equals, so
        // the text must be exact.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                // performItemClick with a newly built row view fires the dialog's item listener as
                // a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    static String error(Activity a, int layout) {
        // Null when the field shows no error, which the wait loops below treat as not yet.
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /** From the home screen's sign-in button to the username screen, on the stand-in's URL. */
    SignInToBlueUsernameActivity openSignIn() {
        // shown is static and outlives a test, so it is emptied before a new flow starts.
        shown.clear();
        ActivityController<MainActivity> start = AppDriver.startAndAcceptTerms();
        shown.add(start);
        MainActivity main = start.get();
        main.findViewById(R.id.activity_home_configure_blue_button).performClick();
        SignInToBlueUsernameActivity signIn = next(main, SignInToBlueUsernameActivity.class);
        // Ten taps on the logo open the server URL dialog, which is then found by its tag.
        for (int i = 0; i < 10; i++) signIn.findViewById(R.id.ivLoginLogo).performClick();
        idle(300);
        DialogFragmentAddAcsServer picker = (DialogFragmentAddAcsServer) signIn.getSupportFragmentManager()
                .findFragmentByTag(SignInToBlueUsernameActivity.TAG_SERVER_URL_DIALOG);
        picker.serverNameFromUser.setText(cloud.baseUrl());
        picker.setButton.performClick();
        idle(300);
        // Confirms the app stored the server's URL in the cloud profile before any sign-in.
        assertEquals(cloud.baseUrl(), MainController.Companion.getInstance().getBlueProfile().getBaseUrl());
        return signIn;
    }

    /** Email, then the password screen; returns it with the password typed. */
    SignInToBlueActivity enterEmail(SignInToBlueUsernameActivity signIn, String email) {
        ((TextView) signIn.findViewById(R.id.username_input_field)).setText(email);
        signIn.findViewById(R.id.next_btn).performClick();
        return next(signIn, SignInToBlueActivity.class);
    }

    static void typePassword(SignInToBlueActivity password, String text) {
        ((TextView) password.findViewById(R.id.password_input_field)).setText(text);
        // Types and taps login at once; an empty password is refused locally, so the test can
        // check its error with no wait.
        password.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void passwordSignInShowsTheUser() {
        SignInToBlueUsernameActivity signIn = openSignIn();
        signIn.findViewById(R.id.region_container).performClick();
        // Waits for an AlertDialog that has a list, so chooseRadio can find its items.
        waitFor("region choices", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        chooseRadio("Europe");
        assertEquals("Europe", ((TextView) signIn.findViewById(R.id.region_name)).getText().toString());

        SignInToBlueActivity password = enterEmail(signIn, "alice@example.test");
        typePassword(password, "alice-pass");
        // The password screen finishing marks a completed sign-in.
        waitFor("signed in", password::isFinishing);
        assertTrue(cloud.records.contains("login alice@example.test"));
        // The p2p call for the cluster comes later than the login, so it needs its own wait.
        waitFor("p2p initiated", () -> cloud.records.contains("initiate-p2p cluster-1"));

        // Activities built after sign-in read the stored profile: home shows its tabs, and
        // Settings shows the display name with email, organization and region joined by newlines.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tabs).getVisibility());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("AliceArcher", ((TextView) settings.findViewById(R.id.fragment_settings_home_textview_sign_into_blue_title)).getText().toString());
        assertEquals("alice@example.test\nDemo Security\nEurope",
                ((TextView) settings.findViewById(R.id.fragment_settings_home_textview_sign_into_blue_subtext)).getText().toString());
    }

    @Test
    public void signInErrorsShowTheAppsMessages() {
        SignInToBlueUsernameActivity signIn = openSignIn();
        ((TextView) signIn.findViewById(R.id.username_input_field)).setText("");
        signIn.findViewById(R.id.next_btn).performClick();
        idle(300);
        assertEquals(signIn.getString(R.string.error_invalid_email), error(signIn, R.id.username_input_layout));

        SignInToBlueActivity password = enterEmail(signIn, "alice@example.test");
        typePassword(password, "");
        assertEquals(password.getString(R.string.error_invalid_password), error(password, R.id.password_input_layout));
        typePassword(password, "wrong");
        waitFor("wrong password refused", () -> error(password, R.id.password_input_layout) != null);
        assertEquals(password.getString(R.string.sign_in_invalid_credentials), error(password, R.id.password_input_layout));
        // Backs out to the username screen, still alive, to try another account.
        password.onBackPressed();

        // This account's sign-in fails on the EULA; the message shows both on the field and in a
        // login error dialog naming the account.
        SignInToBlueActivity eula = enterEmail(signIn, "bob@example.test");
        typePassword(eula, "bob-pass");
        waitFor("EULA refused", () -> error(eula, R.id.password_input_layout) != null);
        assertEquals(eula.getString(R.string.alert_dialog_eula_not_accepted), error(eula, R.id.password_input_layout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(eula.getString(R.string.alert_dialog_eula_not_accepted),
                ((TextView) dialog.findViewById(R.id.alert_dialog_login_error_title)).getText().toString());
        assertEquals("bob@example.test", ((TextView) dialog.findViewById(R.id.alert_dialog_login_error_username)).getText().toString());
        // The records stay empty, so none of the refused attempts logged a login there.
        assertTrue(cloud.records.isEmpty());
    }

    /** Signs in with a password from the app's start and opens the profile from Settings. */
    BlueProfileActivity signInAndOpenProfile() {
        SignInToBlueUsernameActivity signIn = openSignIn();
        SignInToBlueActivity password = enterEmail(signIn, "alice@example.test");
        typePassword(password, "alice-pass");
        waitFor("signed in", password::isFinishing);
        // Settings is added to shown so the background step pauses it too.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        shown.add(settings);
        settings.get().findViewById(R.id.fragment_settings_home_relativelayout_sign_into_blue).performClick();
        return next(settings.get(), BlueProfileActivity.class);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileSwitchesOrganizationAndRegion() {
        BlueProfileActivity profile = signInAndOpenProfile();
        assertEquals("Hello, Alice Archer", text(profile, R.id.hello_user));
        assertEquals("Demo Security", text(profile, R.id.org_name));

        profile.findViewById(R.id.organization_layout).performClick();
        // The organizations are fetched from the server first, so the test waits for the dialog to
        // show.
        waitFor("organizations", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        chooseRadio("Second Branch");
        waitFor("organization switched", () -> text(profile, R.id.org_name).equals("Second Branch"));
        assertTrue(cloud.records.contains("switch org-2"));

        profile.findViewById(R.id.region_layout).performClick();
        idle(300);
        chooseRadio("Europe");
        SignInToBlueUsernameActivity signIn = next(profile, SignInToBlueUsernameActivity.class);
        // Changing region signs the user out: the last record is a logout, the profile info is
        // cleared and the username screen opens with the new region.
        assertTrue(cloud.records.get(cloud.records.size() - 1).startsWith("logout alice@example.test"));
        assertNull(MainController.Companion.getInstance().getBlueProfile().getProfileInfo());
        assertEquals("Europe", text(signIn, R.id.region_name));
    }

    @Test
    public void signOutClearsTheProfile() {
        BlueProfileActivity profile = signInAndOpenProfile();
        profile.findViewById(R.id.sign_out_cardview).performClick();
        // The profile screen finishing marks the sign-out done.
        waitFor("signed out", profile::isFinishing);
        assertTrue(cloud.records.get(cloud.records.size() - 1).startsWith("logout alice@example.test"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.blue_settings_sign_into_blue),
                text(settings, R.id.fragment_settings_home_textview_sign_into_blue_title));
        settings.findViewById(R.id.fragment_settings_home_relativelayout_sign_into_blue).performClick();
        // next() fails the test if the app does not start the username screen within the wait.
        next(settings, SignInToBlueUsernameActivity.class);
    }

    @Test
    public void expiredCookieSignsInAgainSilently() throws Exception {
        // 8.0 / 3600 hours is an eight-second cookie for the first sign-in; setting it back to 8
        // hours gives the silent re-login a long one.
        cloud.data.cookieHours = 8.0 / 3600;
        signInAndOpenProfile();
        cloud.data.cookieHours = 8;
        // Sleeps past the eight seconds in real time, because the cookie's age follows the wall
        // clock and not Robolectric's looper.
        Thread.sleep(9000);
        // Pausing and stopping every shown activity sends the app to the background; the new
        // MainActivity built next brings it back.
        for (ActivityController<?> c : shown) c.pause().stop();
        idle(1000);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly two logins for the account: the first sign-in and the silent one.
        waitFor("signed in again", () -> cloud.records.stream().filter("login alice@example.test"::equals).count() == 2);
        // The last record being initiate-p2p shows the profile was fetched again after the
        // re-login.
        waitFor("profile fetched again", () -> cloud.records.get(cloud.records.size() - 1).startsWith("initiate-p2p"));
        assertNotNull(MainController.Companion.getInstance().getBlueProfile().getProfileInfo());
        // No activity was started on the application, so the re-login needed no sign-in screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** What the identity provider hands back through MSAL: the user's bearer token. */
    static final class ProviderResult implements IAuthenticationResult {
        private final String token;

        ProviderResult(String token) {
            this.token = token;
        }

        @Override public String getAccessToken() { return token; }
        @Override public String getAuthorizationHeader() { return "Bearer " + token; }
        @Override public String getAuthenticationScheme() { return "Bearer"; }
        /**
         * Expiry one hour ahead, so the result never looks expired during a test.
         */
        @Override public Date getExpiresOn() { return new Date(System.currentTimeMillis() + 3_600_000L); }
        @Override public String getTenantId() { return null; }
        @Override public IAccount getAccount() { return null; }
        @Override public String[] getScope() { return new String[0]; }
        @Override public UUID getCorrelationId() { return UUID.randomUUID(); }
    }

    @Test
    public void federatedSignInWithIncompleteProfile() throws Exception {
        SignInToBlueUsernameActivity signIn = openSignIn();
        // b2cApp is a private field of FedAuthenticator, so it is read and replaced by reflection.
        Field app = FedAuthenticator.class.getDeclaredField("b2cApp");
        app.setAccessible(true);
        // The field is set some time after the sign-in screen opens, so the test waits for it.
        waitFor("MSAL ready", () -> get(app, MainController.Companion.getInstance().federatedAuthenticator) != null);
        // The app's MSAL application is the real one; the test only sees the request it gets.
        Object real = get(app, MainController.Companion.getInstance().federatedAuthenticator);
        AcquireTokenParameters[] sent = new AcquireTokenParameters[1];
        // Replaces the real application with a dynamic proxy for
        // IMultipleAccountPublicClientApplication that passes every call through and keeps
        // acquireToken's parameters, so the test can answer its callback.
        app.set(MainController.Companion.getInstance().federatedAuthenticator, Proxy.newProxyInstance(
                real.getClass().getClassLoader(), new Class<?>[] {IMultipleAccountPublicClientApplication.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("acquireToken")) sent[0] = (AcquireTokenParameters) args[0];
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the real method threw, not the reflective wrapper, so the
                        // caller sees the same exception.
                        throw e.getCause();
                    }
                }));
        ((TextView) signIn.findViewById(R.id.username_input_field)).setText("carol@example.test");
        signIn.findViewById(R.id.next_btn).performClick();
        // MSAL's interactive request is under way; its next step goes to the identity provider.
        waitFor("MSAL's interactive request", () -> sent[0] != null);
        AcquireTokenParameters request = sent[0];
        // The typed email reaches MSAL as the login hint.
        assertEquals("carol@example.test", request.getLoginHint());
        // Answers the callback as the provider would, with a bearer token, so the interactive step
        // never has to finish.
        request.getCallback().onSuccess(new ProviderResult("fed-token-carol"));

        // The app answers this token with its incomplete-profile dialog, found by the fragment tag
        // login_error_dialog.
        waitFor("profile incomplete", () -> signIn.getSupportFragmentManager().findFragmentByTag("login_error_dialog") != null);
        Dialog dialog = ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("login_error_dialog")).getDialog();
        assertEquals(signIn.getString(R.string.alert_dialog_federated_profile_incomplete),
                ((TextView) dialog.findViewById(R.id.alert_dialog_login_error_title)).getText().toString());
        assertEquals("carol@example.test", ((TextView) dialog.findViewById(R.id.alert_dialog_login_error_username)).getText().toString());
        // No call from this flow reached the records.
        assertTrue(cloud.records.isEmpty());
    }

    /**
     * Lets the lambdas read a field, turning the checked IllegalAccessException into a test
     * failure.
     */
    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
