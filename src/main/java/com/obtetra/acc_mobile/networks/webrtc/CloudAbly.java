/*
 * Carries WebRTC signaling for a PeerConnectionSession over an Ably realtime channel; the token,
 * cipher key, channel name and event name all come from SignalingInfo. The constructor connects
 * and subscribes. An incoming answer sets the remote description on the session. An incoming ICE
 * candidate is added to the session, or queued in its m_remoteIceCandidates list until an answer
 * has arrived; the hasRemoteSdp flag links those two paths. send publishes outgoing payloads under
 * the same event, and close unsubscribes and closes the client.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.util.Log;

import com.obtetra.bluenetworkclient.Response.IceCandidates;
import com.obtetra.bluenetworkclient.Response.SessionDescription;
import com.obtetra.bluenetworkclient.Response.SignalingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ChannelOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;

import org.webrtc.IceCandidate;

public class CloudAbly {
    private static final String TAG = "Ably";


    private Channel mAblyChannel;
    private AblyRealtime mAblyObject;
    private String mChannelName;
    private String mAblyEvent;
    private PeerConnectionSession mPeerSession;
    /**
     * Becomes true once an answer has been applied; until then remote candidates are queued rather
     * than added, because WebRTC needs the remote description in place before candidates can be
     * added.
     */
    private boolean hasRemoteSdp = false;

    CloudAbly(final SignalingInfo signalingInfo, final PeerConnectionSession session) {
        mPeerSession = session;

        mChannelName = signalingInfo.getSignaling().getAblyInfo().getChannelName();
        mAblyEvent = signalingInfo.getSignaling().getAblyInfo().getEventName();

        // If any Ably setup step throws, the constructor prints the trace, closes the client and
        // returns without subscribing.
        try {
            mAblyObject = new AblyRealtime(signalingInfo.getSignaling().getAblyInfo().getToken());
            // The channel is encrypted with the cipher key from the signaling info, so both ends
            // must hold the same key to read each other's messages.
            ChannelOptions options = ChannelOptions.fromCipherKey(signalingInfo.getSignaling().getAblyInfo().getCipherKey());
            mAblyChannel = mAblyObject.channels.get(mChannelName, options);

            // Only messages published under the configured event name reach this listener.
            mAblyChannel.subscribe(mAblyEvent, new Channel.MessageListener() {
                @Override
                public void onMessage(Message message) {
                    Log.i(TAG, "received" + message.data);
                    if (message.clientId != null) {
                        Log.i(TAG, "clientId" + message.clientId);
                    }

                    // The message data is cast straight to a Gson JsonObject, and its type field
                    // selects the handling below.
                    JsonObject obj = (JsonObject) message.data;

                    String type = obj.getAsJsonPrimitive("type").getAsString();
                    if (type != null) {
                        switch (type) {
                            case "icecandidate":
                                if (!obj.get("candidate").isJsonNull()) {
                                    IceCandidates iceCandidate = new Gson().fromJson(obj.getAsJsonObject("candidate"), IceCandidates.class);
                                    IceCandidate candidate = new IceCandidate(iceCandidate.getSdpMid(), iceCandidate.getSdpMLineIndex(), iceCandidate.getCandidate());
                                    // Ignore our own candidates echoed back on the channel
                                    boolean isLocalCandidate = false;
                                    // This client publishes and listens on the same channel and
                                    // event, so its own candidates come back to it; a candidate
                                    // that matches a local one in sdp, sdpMid and sdpMLineIndex is
                                    // dropped.
                                    for (IceCandidate localCandidate : mPeerSession.m_localIceCandidates) {
                                        if (candidate.sdp.equals(localCandidate.sdp)
                                                && candidate.sdpMid.equals(localCandidate.sdpMid)
                                                && candidate.sdpMLineIndex == localCandidate.sdpMLineIndex) {
                                            Log.i(TAG, "found match local IceCandidate");
                                            isLocalCandidate = true;
                                            break;
                                        }
                                    }

                                    if (!isLocalCandidate) {
                                        Log.i(TAG, "on candidate " + candidate.toString());
                                        if (hasRemoteSdp) {
                                            // Once the answer is in, queued candidates are flushed
                                            // into the session and cleared, and only then is the
                                            // new one added; for example, two queued candidates
                                            // plus one new candidate give three addIceCandidate
                                            // calls.
                                            if (!mPeerSession.m_remoteIceCandidates.isEmpty()) {
                                                for (IceCandidate ice : mPeerSession.m_remoteIceCandidates) {
                                                    mPeerSession.addIceCandidate(ice);
                                                }
                                                mPeerSession.m_remoteIceCandidates.clear();
                                            }
                                            mPeerSession.addIceCandidate(candidate);
                                        } else {
                                            mPeerSession.m_remoteIceCandidates.add(candidate);
                                        }
                                    }
                                }
                                break;
                            // Offer messages are accepted and dropped without effect.
                            case "offer":
                                break;
                            case "answer":
                                SessionDescription sdp = new Gson().fromJson(obj, SessionDescription.class);
                                org.webrtc.SessionDescription answer = new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp.getSdp());
                                Log.i(TAG, "on sdp " + sdp.toString());
                                // The answer is applied before the flag is set, so the next
                                // candidate message flushes the queue.
                                mPeerSession.setAnswer(answer);
                                hasRemoteSdp = true;
                                break;
                        }
                    }
                }
            });

        } catch (AblyException e) {
            // After a setup failure both fields are null, so close does nothing and send logs and
            // returns.
            e.printStackTrace();
            if (mAblyObject != null) {
                mAblyObject.close();
            }
            mAblyObject = null;
            mAblyChannel = null;
            return;
        }

        Log.i(TAG, "subscribed to " + mChannelName);
    }

    /**
     * This unsubscribes and closes the AblyRealtime connection.
     */
    void close() {
        // Each step is guarded by a null check, so calling close after a failed constructor is
        // harmless.
        if (mAblyChannel != null) {
            mAblyChannel.unsubscribe();
        }
        if (mAblyObject != null) {
            mAblyObject.close();
        }
    }

    /**
     * Publishes under the same event name the listener subscribes to; the outcome is only logged,
     * so callers get no success or failure signal.
     */
    void send(JsonObject payload) {
        if (mAblyChannel == null) {
            Log.e(TAG, "Message not sent, channel not available");
            return;
        }
        try {
            mAblyChannel.publish(mAblyEvent, payload, new CompletionListener() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "published to " + mChannelName);
                }

                @Override
                public void onError(ErrorInfo reason) {
                    Log.i(TAG, "Message not sent, error occurred: " + reason.message);
                }
            });
        } catch (AblyException e) {
            e.printStackTrace();
        }
    }
}
