package com.obtetra.acc_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.stubs.server.DataChannelRelay;
import com.obtetra.stubs.server.GatewayServer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.DataChannel;

/**
 * A cloud site over the WebRTC data channel (DataChannelClient), through the org.webrtc stand-in's
 * relay to the gateway stand-in. The cloud's signalling (PubNub/Ably) cannot be reached here and
 * the app starts no direct signalling of its own, so the test builds the cloud cluster's gateway
 * as MainController.handleGatewayConnectionSuccessWebRTC does, with the gateway's REST service,
 * and configures it with the client's direct signalling (the offer goes to the gateway's /p2p).
 */
@RunWith(com.obtetra.host.HostTestRunner.class)
public class DataChannelJobTest {

    @Test
    public void cloudSiteLogsInListsCamerasAndFetchesAnMpd() throws Exception {
        GatewayServer gw = GatewayServer.start(0);
        DataChannelRelay gateway = new DataChannelRelay(gw);
        DataChannel.relay = (channel, buffer) -> {
            String answer = buffer.binary ? null : gateway.answer(StandardCharsets.UTF_8.decode(buffer.data).toString());
            if (answer != null) channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(answer.getBytes(StandardCharsets.UTF_8)), false));
        };
        try {
            AppDriver.startAndAcceptTerms();
            MainController mc = MainController.Companion.getInstance();
            DataChannelClient client = cloudGatewayClient(gw.port());
            client.setCloudAccessToken("cloud-token-alice");
            client.configureICE(DataChannelClient.RTCSignalingType.DIRECT_SIGNALING, null, ok -> { });

            AppDriver.idleUntil("the cloud site logged in with the access token", () ->
                    AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATED
                    || AppDriver.siteStatus(AppDriver.SITE) == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION, 15_000);
            assertTrue(gw.state.records.toString(), gw.state.records.contains("p2p offer"));
            assertTrue(gw.state.records.toString(), gw.state.records.contains("login site-1 operator"));

            AppDriver.idleUntil("the site's cameras", () -> !mc.getCameras(new GidSite("site-1")).isEmpty(), 10_000);
            List<String> cameras = new ArrayList<>();
            for (Camera c : mc.getCameras(new GidSite("site-1"))) cameras.add(c.getName());
            assertTrue(cameras.toString(), cameras.contains("Lobby"));

            String[] mpd = new String[1];
            mc.getMpd(new GidCamera(new GidSite("site-1"), "cam-1"), "live", null, null, m -> mpd[0] = m, e -> mpd[0] = "error " + e.getErrorMessage());
            AppDriver.idleUntil("the MPD", () -> mpd[0] != null, 10_000);
            assertTrue(mpd[0], mpd[0].contains("<MPD"));
            assertTrue(gw.state.records.toString(), gw.state.records.contains("data-channel read-media"));
        } finally {
            DataChannel.relay = null;
            gw.stop();
        }
    }

    /** When the gateway cannot be reached for the direct offer, the configure call hears false. */
    @Test
    public void unreachableGatewayFailsTheDirectSignalling() throws Exception {
        GatewayServer gw = GatewayServer.start(0);
        gw.stop();
        AppDriver.startAndAcceptTerms();
        DataChannelClient client = cloudGatewayClient(gw.port());
        Boolean[] configured = new Boolean[1];
        client.configureICE(DataChannelClient.RTCSignalingType.DIRECT_SIGNALING, null, ok -> configured[0] = ok);

        AppDriver.idleUntil("the configure result", () -> configured[0] != null, 15_000);
        assertEquals(Boolean.FALSE, configured[0]);
    }

    /** Adds the cloud cluster's gateway at this port and gives it a data-channel client. */
    private static DataChannelClient cloudGatewayClient(int port) {
        MainController mc = MainController.Companion.getInstance();
        String name = "Obtetra Cloud Servicescluster-1";
        GidGateway gid = mc.addGateway(Util.initObtetraService("127.0.0.1", String.valueOf(port)), name, "N/A",
                Gateway.GatewayStatus.connected, Gateway.ConnectionType.WEBRTC);
        DataChannelClient client = new DataChannelClient(name, "N/A");
        client.setGidGateway(gid);
        mc.getGateway(gid).setSocketClient(client);
        return client;
    }
}
