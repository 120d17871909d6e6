/*
 * Runs the direct signaling exchange for a peer session. It packs the local SDP and the ICE
 * candidates gathered so far into a JSON request, posts it through ObtetraService.p2pDirect, and
 * applies the reply to the same session. The reply is handled on MainController's cached executor.
 * A success status sets the remote answer and adds each remote candidate, while any other reply or
 * a failed call moves the session to FAILED. The nested classes mirror the reply's JSON so Gson
 * can fill them.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.util.Log;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Executor;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Direct {

    private static final String TAG = "Direct";
    /**
     * Set by configureDirect and read later by the asynchronous callbacks.
     */
    private PeerConnectionSession mPeerSession;

    /**
     * Creates session description with ICE candidates
     *
     * @param peerSession  PeerConnectionSession
     */
    boolean configureDirect(ObtetraService obtetraService,PeerConnectionSession peerSession) {
        mPeerSession=peerSession;
        JsonObject sessionDescriptor = new JsonObject();
        // Any type other than OFFER is sent as "answer".
        sessionDescriptor.addProperty("type", mPeerSession.m_localSdp.type == SessionDescription.Type.OFFER ? "offer" : "answer");
        sessionDescriptor.addProperty("sdp", mPeerSession.m_localSdp.description);

        JsonArray jIceCandidates = new JsonArray();
        // Snapshot at call time: candidates gathered after this loop are not sent.
        for (IceCandidate candidate : this.mPeerSession.m_localIceCandidates) {
            JsonObject jCandidate = new JsonObject();
            jCandidate.addProperty("candidate", candidate.sdp);
            jCandidate.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
            jCandidate.addProperty("sdpMid", candidate.sdpMid);
            jIceCandidates.add(jCandidate);
        }

        JsonObject jP2pInfo = new JsonObject();
        jP2pInfo.add("sessionDescription", sessionDescriptor);
        jP2pInfo.add("iceCandidates", jIceCandidates);

        JsonObject jSignaling = new JsonObject();
        jSignaling.addProperty("provider", "direct");
        jSignaling.add("p2pInfo", jP2pInfo);

        JsonObject jParams = new JsonObject();
        jParams.add("signaling", jSignaling);

        // The request body has the shape {signaling: {provider: "direct", p2pInfo:
        // {sessionDescription, iceCandidates}}}.
        obtetraService.p2pDirect(jParams).enqueue(new Callback<RestRspP2pDirect>() {
            @Override
            public void onResponse(Call<RestRspP2pDirect> call, Response<RestRspP2pDirect> response) {
                Runnable r = () -> {
                    // Apply the answer and remote candidates on success
                    if ((response.body() != null) && (response.body().status != null) && (response.body().status.equals("success"))) {
                        SessionDescription answer = new SessionDescription(
                                SessionDescription.Type.ANSWER, response.body().result.signaling.p2pInfo.sessionDescription.sdp);
                        mPeerSession.setAnswer(answer);
                        for (IceCandidateInfo candidate : response.body().result.signaling.p2pInfo.iceCandidates) {
                            // IceCandidate takes the mid, then the line index, then the candidate
                            // string, which is a different order from the JSON fields.
                            IceCandidate rtcCandidate = new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate);
                            Log.i(TAG, "on candidate "+ rtcCandidate.toString());
                            mPeerSession.addIceCandidate(rtcCandidate);
                        }
                    } else {
                        // A refused or error answer fails the session as a failed request does.
                        mPeerSession.setState(PeerConnectionSession.State.FAILED);
                    }
                };
                // Session updates move from Retrofit's callback thread onto this shared executor.
                Executor cacheExecutorService = MainController.Companion.getInstance().getExecutorServiceCacheThread();
                cacheExecutorService.execute(r);
            }

            @Override
            public void onFailure(Call<RestRspP2pDirect> call, Throwable t) {
                // The session's observer hears the failure as on the other failed steps.
                Runnable r = () -> {
                    Log.d(TAG,"p2pError: "+call.toString());
                    mPeerSession.setState(PeerConnectionSession.State.FAILED);
                };
                Executor cacheExecutorService = MainController.Companion.getInstance().getExecutorServiceCacheThread();
                cacheExecutorService.execute(r);
            }
        });
        // Returns true as soon as the request is queued. The outcome shows only through the
        // session's answer or its FAILED state.
        return true;
    }

    /**
     * Gson fills these fields by name from the reply, for example status and
     * result.signaling.p2pInfo.
     */
    public class RestRspP2pDirect {
        String status;
        SignalingInfoItem result;
    }

    public class SignalingInfoItem {
        DCCSignalingInfo signaling;
    }

    /** DTO class for GSON to parse the signaling info of the direct p2p response.
     * */
    public class DCCSignalingInfo   {
        String provider;
        P2pInfo p2pInfo;
    }

        public class P2pInfo {
            SdpInfo sessionDescription;
            List<IceCandidateInfo> iceCandidates;
        }

            public class SdpInfo {
                String type;
                String sdp;
            }

            public class IceCandidateInfo {
                String candidate;
                Integer sdpMLineIndex;
                String sdpMid;
            }

}
