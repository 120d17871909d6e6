/*
 * Wraps one WebRTC PeerConnection and the shared factory that creates it, leaving the offer and
 * answer direction to the initiator and responder subclasses returned by create. initialize must
 * build the static factory before any session creates its connection. Connection events arriving
 * through PeerConnection.Observer are logged, and most are passed on to the single registered
 * Observer. Session state is a three-value State and is reported only when it changes. Work
 * started from outside, such as adding ICE candidates, is queued on a per-session single-thread
 * executor so it runs in submission order.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

public abstract class PeerConnectionSession implements PeerConnection.Observer
{
    private String TAG = "PeerConnectionSession";

    public enum State { DISCONNECTED, CONNECTED, FAILED }

    /**
     * Callbacks the session's owner implements. onOffer and onAnswer carry the local description
     * to send to the other side, and onIceGatheringChange fires only once gathering is complete.
     */
    interface Observer
    {
        void onOffer(SessionDescription sessionDescription);
        void onSignalingChange(PeerConnection.SignalingState signalingState);
        void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);
        void onIceGatheringChange();
        void onIceCandidate(IceCandidate iceCandidate);
        void onDataChannel(DataChannel dataChannel);
        void onAnswer(SessionDescription sessionDescription);
        void onStateChange(State state);
    }

    /**
     * Shared by every session; null until initialize runs.
     */
    static PeerConnectionFactory m_pcFactory;

    /**
     * Filled by onIceCandidate with each candidate this side gathers.
     */
    List<IceCandidate> m_localIceCandidates;
    List<IceCandidate> m_remoteIceCandidates;
    SessionDescription m_localSdp;
    Observer m_observer;
    /**
     * Each session gets its own single-thread executor, so the queued steps of one session never
     * overlap and keep their order.
     */
    Executor m_executor;
    private State m_state;
    PeerConnection m_pc;
    private List<PeerConnection.IceServer> m_iceServers;

    PeerConnectionSession(String tag)
    {
        m_localIceCandidates = new ArrayList<>();
        m_remoteIceCandidates = new ArrayList<>();
        m_state = State.DISCONNECTED;
        m_iceServers = new ArrayList<>();
        // Gives each session a log tag such as PeerConnectionSession-initiator.
        TAG += "-" + tag;
        Log.i(TAG, "Creating PeerConnectionSession");
        // Only logged: the session is still built, but creating its connection later needs the
        // factory to be set.
        if (m_pcFactory == null)
        {
            Log.e(TAG, "PeerConnectionFactory not initialized");
        }
        m_executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized void initialize(Context appContext)
    {
        // A second call only warns, then initializes again and replaces the factory; sessions read
        // the static field when they create their connection, so they use whichever factory is
        // current at that moment.
        if(m_pcFactory != null) {
            Log.w("PeerConnectionSession", "PeerConnectionFactory already initialized");
        }
        PeerConnectionFactory
            .initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        m_pcFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static synchronized PeerConnectionSession create(boolean isInitiator)
    {
        // true gives the offering side and false the answering side.
        return isInitiator ? new InitiatorPeerConnectionSession() : new ResponderPeerConnectionSession();
    }

    public abstract void setOffer(SessionDescription sessionDescription);

    public abstract void setAnswer(SessionDescription sessionDescription);

    /**
     * Only the responder overrides this and only the initiator overrides establishConnection; the
     * base versions just log a misuse.
     */
    public void acceptConnection()
    {
        Log.e(TAG, "acceptConnection() called on wrong PeerConnectionSession");
    }

    public void establishConnection()
    {
        Log.e(TAG, "establishConnection() called on wrong PeerConnectionSession");
    }

    DataChannel createDataChannel(String label)
    {
        // Returns null when no connection has been created yet or after disconnect.
        if (m_pc == null)
            return null;

        Log.i(TAG, "createDataChannel");
        DataChannel.Init init = new DataChannel.Init();
        // Ordered delivery: messages arrive in the order they were sent.
        init.ordered = true;
        return m_pc.createDataChannel(label, init);
    }

    public State getState()
    {
        return m_state;
    }

    protected void setState(State state)
    {
        // Repeated states are ignored, so if two failure callbacks both set FAILED the observer
        // hears onStateChange once.
        if (state == m_state)
            return;

        m_state = state;
        if (m_observer != null)
            m_observer.onStateChange(state);
    }

    void setIceServers(List<PeerConnection.IceServer> iceServers)
    {
        // Read only when the connection is created, so a change after that does not affect an
        // existing connection.
        m_iceServers = iceServers;
    }

    List<PeerConnection.IceServer> getIceServers()
    {
        return m_iceServers;
    }

    void registerObserver(Observer observer)
    {
        if (m_observer != null)
        {
            Log.w(TAG, "Observer already set.  Overwriting.");
        }
        m_observer = observer;
    }

    void disconnect()
    {
        // The observer is cleared before closing, so callbacks fired while the connection shuts
        // down are not passed on; m_state keeps its last value.
        m_observer = null;
        if (m_pc != null)
        {
            m_pc.close();
            m_pc.dispose();
            m_pc = null;
        }
    }

    void addIceCandidate(final IceCandidate iceCandidate)
    {
        // Queued behind earlier work such as applying the remote description, so a candidate that
        // arrives right after an offer or answer is added after it; with no connection the
        // candidate is dropped.
        m_executor.execute(() -> {
            Log.d(TAG, "addIceCandidate: " + (iceCandidate == null ? "null" : iceCandidate.toString()));
            if (m_pc != null)
            {
                m_pc.addIceCandidate(iceCandidate);
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState)
    {
        Log.d(TAG, "onSignalingChange: " + signalingState.toString());
        if (m_observer != null)
            m_observer.onSignalingChange(signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState)
    {
        Log.d(TAG, "onIceConnectionChange: " + iceConnectionState.toString());
        if (m_observer != null)
            m_observer.onIceConnectionChange(iceConnectionState);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState)
    {
        Log.d(TAG, "onIceGatheringChange: " + iceGatheringState.toString());
        // Intermediate gathering states are only logged.
        if (m_observer != null && iceGatheringState == PeerConnection.IceGatheringState.COMPLETE)
            m_observer.onIceGatheringChange();
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate)
    {
        Log.d(TAG, "onIceCandidate: " + iceCandidate.toString());
        // The candidate is kept even when no observer is registered.
        m_localIceCandidates.add(iceCandidate);
        if (m_observer != null)
           m_observer.onIceCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates)
    {
        for (IceCandidate iceCandidate : iceCandidates)
        {
            Log.d(TAG, "onIceCandidatesRemoved: " + iceCandidate.toString());
        }
    }

    @Override
    public void onAddStream(MediaStream mediaStream)
    {
        Log.d(TAG, "onAddStream: " + mediaStream.toString());
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream)
    {
        Log.d(TAG, "onRemoveStream: " + mediaStream.toString());
    }

    @Override
    public void onDataChannel(DataChannel dataChannel)
    {
        Log.d(TAG, "onDataChannel: " + dataChannel.toString());
        if (m_observer != null)
            m_observer.onDataChannel(dataChannel);
    }

    @Override
    public void onRenegotiationNeeded()
    {
        Log.d(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams)
    {
        Log.d(TAG, "onAddTrack");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b)
    {
        Log.d(TAG, "onIceConnectionReceivingChange: " + b);
    }
}
