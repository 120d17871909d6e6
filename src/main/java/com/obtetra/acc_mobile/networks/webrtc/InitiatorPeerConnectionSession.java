/*
 * Drives the offering side of a WebRTC session. establishConnection builds the peer connection.
 * When WebRTC later reports that negotiation is needed, an offer is created, applied as the local
 * description and handed to the registered observer through onOffer. The remote answer arrives
 * through setAnswer and is applied as the remote description; when that succeeds the session moves
 * to CONNECTED. The WebRTC steps that follow are queued on the base class's single-thread executor
 * so they run one at a time in order, and any create or set failure marks the session FAILED.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.utils.Util;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class InitiatorPeerConnectionSession extends PeerConnectionSession
{
    private final String TAG = "InitiatorPCSession";

    /**
     * Serves both createOffer and setLocalDescription, so its onCreateSuccess and onSetSuccess are
     * two successive steps of the same offer.
     */
    private LocalSdpObserver m_localSdpObserver;
    private RemoteSdpObserver m_remoteSdpObserver;

    InitiatorPeerConnectionSession()
    {
        super("initiator");
        m_localSdpObserver = new LocalSdpObserver();
        m_remoteSdpObserver = new RemoteSdpObserver();
    }

    @Override
    public void establishConnection()
    {
        Log.i(TAG, "Creating PC");
        // IPv6 is turned off only when the setting read from MainController is on and
        // Util.getConnectionType reports ConnectivityManager.TYPE_MOBILE; on any other network
        // type the connection is built from the ICE server list with default settings.
        boolean disabledIPv6ConfigSelected =  MainController.Companion.getInstance().getDisableIPv6();
        Context ctx = ACCApplication.getInstance();
        boolean shouldDisableIpV6 = disabledIPv6ConfigSelected && Util.getConnectionType(ctx) == ConnectivityManager.TYPE_MOBILE;
        if(shouldDisableIpV6)
        {
            // The ICE server list is read at this point, so setIceServers must already have been
            // called for those servers to apply.
            PeerConnection.RTCConfiguration defaultConfiguration = new PeerConnection.RTCConfiguration(getIceServers());
            defaultConfiguration.disableIpv6 = true;
            m_pc = m_pcFactory.createPeerConnection(defaultConfiguration, this);
        }
        else
        {
            m_pc = m_pcFactory.createPeerConnection(getIceServers(), this);
        }

        // On failure the state is left unchanged and no observer is told; later steps that check
        // m_pc then do nothing.
        if (m_pc == null)
        {
            Log.e(TAG, "Cannot create peer connection");
            return;
        }
        Log.d(TAG, "PC created");

    }

    @Override
    public void setOffer(final SessionDescription sd)
    {
        // The initiator produces offers and never takes one in, so an incoming offer is only
        // logged.
        Log.e(TAG, "onOffer unexpected");
    }

    @Override
    public void setAnswer(final SessionDescription sd)
    {
        // Queued behind any offer steps already on the executor; with no peer connection the
        // answer is dropped.
        m_executor.execute(() -> {
            Log.d(TAG, "setAnswer: " + sd.description);
            if (m_pc != null)
                m_pc.setRemoteDescription(m_remoteSdpObserver, sd);
        });
    }

    @Override
    public void onRenegotiationNeeded()
    {
        Log.d(TAG, "onRenegotiationNeeded");
        // Creating the offer here starts the chain that LocalSdpObserver continues.
        m_executor.execute(() -> {
            if (m_pc != null)
                m_pc.createOffer(m_localSdpObserver, new MediaConstraints());
        });
    }

    private class LocalSdpObserver implements SdpObserver
    {
        private final String TAG = LocalSdpObserver.class.getName();

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription)
        {
            m_executor.execute(() -> {
                Log.d(TAG, "onCreateSuccess: " + sessionDescription.description);
                // Kept so that onSetSuccess can pass this same description to the observer once
                // setLocalDescription completes.
                m_localSdp = sessionDescription;
                if (m_pc != null)
                    m_pc.setLocalDescription(m_localSdpObserver, sessionDescription);
            });
        }

        @Override
        public void onSetSuccess()
        {
            m_executor.execute(() -> {
                Log.d(TAG, "onSetSuccess");
                // Sending the offer to the other side is left to the observer; with none
                // registered the offer is applied locally but goes nowhere.
                if (m_observer != null)
                    m_observer.onOffer(m_localSdp);
            });
        }

        @Override
        public void onCreateFailure(String s)
        {
            Log.w(TAG, "onCreateFailure: " + s);
            // Failure callbacks call setState directly instead of going through the executor.
            setState(State.FAILED);
        }

        @Override
        public void onSetFailure(String s)
        {
            Log.w(TAG, "onSetFailure: " + s);
            setState(State.FAILED);
        }
    }

    private class RemoteSdpObserver implements SdpObserver
    {
        private String TAG = RemoteSdpObserver.class.getName();

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription)
        {
            m_executor.execute(() -> Log.d(TAG, "onCreateSuccess: " + sessionDescription.toString()));
        }

        @Override
        public void onSetSuccess()
        {
            Log.d(TAG, "onSetSuccess");
            Log.w(TAG, "initiator sequence complete");
            // Last step of the initiator sequence: the remote answer has been applied.
            setState(State.CONNECTED);
        }

        @Override
        public void onCreateFailure(String s)
        {
            Log.w(TAG, "onCreateFailure: " + s);
            setState(State.FAILED);
        }

        @Override
        public void onSetFailure(String s)
        {
            Log.w(TAG, "onSetFailure: " + s);
            setState(State.FAILED);
        }
    }
}
