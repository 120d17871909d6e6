package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.acc_mobile.activities.MainActivity;
import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** J4: log in to a site of a gateway. */
@RunWith(HostTestRunner.class)
public class SiteJobTest {
    private GatewayServer gw;

    @Before
    public void setUp() throws Exception {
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
        assertTrue(gw.state.records.toString(), gw.state.records.contains("login site-1 operator"));
        assertEquals(Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION, AppDriver.siteStatus(AppDriver.SITE));
    }
}
