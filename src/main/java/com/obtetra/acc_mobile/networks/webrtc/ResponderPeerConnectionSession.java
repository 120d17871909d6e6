/*
 * Drives the answering side of a WebRTC session. acceptConnection creates the peer connection and
 * setOffer applies the remote offer. When that succeeds, an answer is created, applied as the
 * local description and passed to the observer through onAnswer, after which the session is
 * CONNECTED. These steps all go through the single-thread executor, so calling acceptConnection
 * before setOffer ensures the connection exists when the offer is applied. Any create or set
 * failure marks the session FAILED.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.util.Log;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class ResponderPeerConnectionSession extends PeerConnectionSession
{
    private final String TAG = "ResponderPCSession";

    private LocalSdpObserver m_localSdpObserver;
    private RemoteSdpObserver m_remoteSdpObserver;

    ResponderPeerConnectionSession()
    {
        super("responder");
        m_localSdpObserver = new LocalSdpObserver();
        m_remoteSdpObserver = new RemoteSdpObserver();
    }

    @Override
    public void acceptConnection()
    {
        m_executor.execute(() -> {
            Log.i(TAG, "Creating PC");
            try
            {
                // Any exception or error is logged and swallowed, leaving m_pc null; the log line
                // below runs either way.
                m_pc = m_pcFactory.createPeerConnection(getIceServers(), this);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Create peer connection", t);
            }
            Log.d(TAG, "PC created");
        });
    }

    @Override
    public void setOffer(final SessionDescription sd)
    {
        m_executor.execute(() -> {
            Log.d(TAG, "onOffer: " + sd.description);
            // Relies on acceptConnection having been queued earlier, since m_pc is not checked
            // here.
            m_pc.setRemoteDescription(m_remoteSdpObserver, sd);
        });
    }

    @Override
    public void setAnswer(SessionDescription sd)
    {
        // The responder only answers, so an incoming answer is only logged.
        Log.e(TAG, "onAnswer unexpected");
    }

    private class LocalSdpObserver implements SdpObserver
    {
        private final String TAG = LocalSdpObserver.class.getName();

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription)
        {
            m_executor.execute(() -> {
                Log.d(TAG, "onCreateSuccess: " + sessionDescription.description);
                // Stored before setLocalDescription so that onSetSuccess has the answer to hand to
                // the observer.
                m_localSdp = sessionDescription;
                m_pc.setLocalDescription(m_localSdpObserver, sessionDescription);
            });
        }

        @Override
        public void onSetSuccess()
        {
            m_executor.execute(() -> {
                Log.d(TAG, "onSetSuccess");
                // onCreateSuccess stores m_localSdp before calling setLocalDescription, so this
                // branch covers a set success with no answer stored.
                if (m_localSdp != null)
                {
                    if (m_observer != null)
                        m_observer.onAnswer(m_localSdp);
                    Log.w(TAG, "Responder sequence complete");
                    // The responder counts itself connected once its answer is applied locally,
                    // without waiting for anything further from the other side.
                    setState(State.CONNECTED);
                } else
                {
                    Log.e(TAG, "no local session");
                    setState(State.FAILED);
                }
            });
        }

        @Override
        public void onCreateFailure(String s)
        {
            Log.d(TAG, "onCreateFailure: " + s);
            setState(State.FAILED);
        }

        @Override
        public void onSetFailure(String s)
        {
            Log.d(TAG, "onSetFailure: " + s);
            setState(State.FAILED);
        }
    }

    private class RemoteSdpObserver implements SdpObserver
    {
        private String TAG = RemoteSdpObserver.class.getName();

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription)
        {
            Log.d(TAG, "onCreateSuccess: " + sessionDescription.toString());
            // Setting a remote description never creates one, so this callback is not part of the
            // responder sequence.
            Log.e(TAG, "onCreateSuccess unexpected");
        }

        @Override
        public void onSetSuccess()
        {
            m_executor.execute(() -> {
                Log.d(TAG, "onSetSuccess");
                // Creating the answer continues the chain in LocalSdpObserver.
                m_pc.createAnswer(m_localSdpObserver, new MediaConstraints());
            });
        }

        @Override
        public void onCreateFailure(String s)
        {
            Log.d(TAG, "onCreateFailure: " + s);
            setState(State.FAILED);
        }

        @Override
        public void onSetFailure(String s)
        {
            Log.d(TAG, "onSetFailure: " + s);
            setState(State.FAILED);
        }
    }
}
