package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obtetra.acc_mobile.activities.SettingActivity;
import com.obtetra.host.HostTestRunner;
import com.obtetra.stubs.server.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J3: add a gateway by address and trust its certificate. */
@RunWith(HostTestRunner.class)
public class GatewayJobTest {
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
    public void addGatewayTrustCertificateShowsItsSites() {
        SettingActivity settings = AppDriver.openSettings(AppDriver.startAndAcceptTerms().get()).get();
        AppDriver.addGateway(settings, gw);
        TextView count = settings.findViewById(R.id.fragment_settings_home_textview_gateways_subtitle);
        assertEquals("2", count.getText().toString());
    }
}
