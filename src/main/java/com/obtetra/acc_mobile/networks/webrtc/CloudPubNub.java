/*
 * Carries WebRTC signaling for a PeerConnectionSession over PubNub. The subscribe and publish
 * channels, the keys, the auth key and the cipher key all come from SignalingInfo. The constructor
 * configures the client, attaches one listener and starts the subscription. A connected status is
 * forwarded to an optional Observer, and answer messages set the session's remote description. ICE
 * candidates are added to the session, or queued until an answer has been applied, which
 * hasRemoteSdp tracks. send publishes to the publish channel, and close ends the subscriptions and
 * destroys the client.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.util.Log;

import com.obtetra.bluenetworkclient.Response.IceCandidates;
import com.obtetra.bluenetworkclient.Response.SessionDescription;
import com.obtetra.bluenetworkclient.Response.SignalingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Collections;

import org.webrtc.IceCandidate;

public class CloudPubNub {
    private final static String TAG = "PubNub";

    /**
     * Receives named events from this class; the only event fired here is connected, with a single
     * null argument.
     */
    public interface Observer {
        void on(String event, Object... args);
    }

    /**
     * False until an answer is applied; it decides whether incoming candidates are added directly
     * or queued in the session's m_remoteIceCandidates.
     */
    private boolean hasRemoteSdp = false;
    private PubNub mPubNubObject;
    private String mPublishChannel;
    private String mSubscribeChannel;
    private PeerConnectionSession mPeerSession;
    private Observer mObserver;

    /**
     * Only one observer is kept; registering a second one replaces the first after a warning.
     */
    void registerObserver(Observer observer) {
        if (mObserver != null) {
            Log.w(TAG, "Observer already set. Overwriting.");
        }
        mObserver = observer;
    }

    /**
     * After this, connected status events are no longer forwarded to anyone.
     */
    void unRegisterObserver() {
        mObserver = null;
    }

    CloudPubNub(SignalingInfo signalingInfo, PeerConnectionSession session) {

        mPeerSession = session;
        mSubscribeChannel = signalingInfo.getSignaling().getPubnubInfo().getSubscribeChannel();
        mPublishChannel = signalingInfo.getSignaling().getPubnubInfo().getPublishChannel();


        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(signalingInfo.getSignaling().getPubnubInfo().getSubscribeKey());
        pnConfiguration.setPublishKey(signalingInfo.getSignaling().getPubnubInfo().getPublishKey());
        pnConfiguration.setAuthKey(signalingInfo.getSignaling().getPubnubInfo().getAuthKey());
        pnConfiguration.setCipherKey(signalingInfo.getSignaling().getPubnubInfo().getCipherKey());
        // With a cipher key set, the client encrypts published messages and decrypts received
        // ones; a mismatch shows up as a decryption error status.
        mPubNubObject = new PubNub(pnConfiguration);

        // The listener is attached before subscribe() is called, so the connected status from the
        // first subscription reaches it.
        mPubNubObject.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                    Log.i(TAG, "Fail");

                } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                    if (mObserver != null) {
                        // Passes an array holding one null, so observers see args.length of 1
                        // rather than an empty varargs array.
                        mObserver.on("connected", new Object[]{null});
                    }

                } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {
                    Log.i(TAG, "Reconnected");


                } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                    Log.i(TAG, "Fail");

                } else if (status.getCategory() == PNStatusCategory.PNAcknowledgmentCategory) {
                    Log.i(TAG, "Acknowledged");

                } else {
                    Log.i(TAG, "Other Status Category = " + status.getCategory());

                }
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // Each message on the subscribe channel is read as a JSON object whose type field
                // selects the handling; types other than the two cases fall through without
                // effect.
                JsonObject obj = message.getMessage().getAsJsonObject();

                String type = obj.getAsJsonPrimitive("type").getAsString();
                if (type != null) {

                    switch (type) {
                        case "icecandidate":

                            // A candidate field holding JSON null is skipped. Unlike the Ably
                            // path, incoming candidates are not checked against local ones; send
                            // writes to the separately configured publish channel.
                            if (!obj.get("candidate").isJsonNull()) {

                                IceCandidates iceCandidate = new Gson().fromJson(obj.getAsJsonObject("candidate"), IceCandidates.class);
                                IceCandidate candidate = new IceCandidate(iceCandidate.getSdpMid(), iceCandidate.getSdpMLineIndex(), iceCandidate.getCandidate());
                                Log.i(TAG, "on candidate " + candidate.toString());
                                if (hasRemoteSdp) {
                                    // After the answer, queued candidates are flushed into the
                                    // session and cleared before the new one is added; before it,
                                    // each candidate is only queued.
                                    if (!mPeerSession.m_remoteIceCandidates.isEmpty()) {
                                        for (IceCandidate ice : session.m_remoteIceCandidates) {
                                            mPeerSession.addIceCandidate(ice);
                                        }
                                        mPeerSession.m_remoteIceCandidates.clear();
                                    }
                                    mPeerSession.addIceCandidate(candidate);
                                } else {
                                    mPeerSession.m_remoteIceCandidates.add(candidate);
                                }
                            }
                            break;

                        case "answer":
                            SessionDescription sdp = new Gson().fromJson(obj, SessionDescription.class);
                            org.webrtc.SessionDescription answer = new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp.getSdp());
                            Log.i(TAG, "on sdp " + sdp.toString());
                            // The answer is applied before the flag is set, so candidates arriving
                            // afterwards flush the queue.
                            mPeerSession.setAnswer(answer);
                            hasRemoteSdp = true;
                            break;
                    }
                }

            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                Log.i(TAG, "Presence");

            }
        });

        // execute() starts the subscription without waiting for it; connection progress arrives
        // later through status().
        mPubNubObject.subscribe().channels(Collections.singletonList(mSubscribeChannel)).execute();
        Log.i(TAG, "subscribed to " + mSubscribeChannel);
    }

    /**
     * This ends the subscriptions and destroys the PubNub instance.
     */
    void close() {
        // Leaves every subscribed channel and then destroys the client, after which the instance
        // cannot be used to send.
        mPubNubObject.unsubscribeAll();
        mPubNubObject.destroy();
    }

    /**
     * Publishes asynchronously to the publish channel; the outcome is only printed and logged, and
     * the status code is printed even on error.
     */
    void send(JsonObject payload) {
        mPubNubObject.publish()
                .channel(mPublishChannel)
                .message(payload)
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {

                        if (!status.isError()) {
                            System.out.println("pub timetoken: " + result.getTimetoken());
                            Log.i(TAG, "published to " + mPublishChannel);
                        }
                        System.out.println("pub status code: " + status.getStatusCode());
                    }
                });
    }
}
