/*
 * Connects the app to one gateway over a WebRTC peer connection and serves ApiClient calls through
 * it. configureICE builds the session and starts signalling; startSession creates the api and
 * notification channels, and open, close or failure of the api channel is reported to
 * MainController and the one-shot listeners. Requests go out on the api channel through request()
 * or emitOrFail(), their acks decoded with the shared Gson, while notification frames are
 * dispatched to MainController by handleNotificationMessage. Each stream has its own channel,
 * tracked by label in mStreams. setGidGateway must come before the api channel opens, or nothing
 * is reported to MainController.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.CertificateInfo;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.deserializer.CapabilityInfoTypeDeserializer;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.models.response.AlarmInfoList;
import com.obtetra.acc_mobile.models.response.AlertHistoryList;
import com.obtetra.acc_mobile.models.response.AnalyticInfoMap;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.CameraInfoList;
import com.obtetra.acc_mobile.models.response.CapabilityInfo;
import com.obtetra.acc_mobile.models.response.EntityInfo;
import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesValueInfo;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;
import com.obtetra.acc_mobile.models.response.GatewayNotificationInfo;
import com.obtetra.acc_mobile.models.response.IntercomStateInfo;
import com.obtetra.acc_mobile.models.response.LinkInfoMap;
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo;
import com.obtetra.acc_mobile.models.response.PTZInfoMap;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.obtetra.acc_mobile.models.response.SiteInfoList;
import com.obtetra.acc_mobile.models.response.SiteLoginInfo;
import com.obtetra.acc_mobile.models.response.TimelineInfoList;
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse;
import com.obtetra.acc_mobile.networks.ApiClient;
import com.obtetra.acc_mobile.networks.socket.io.RequestFactory;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.bluenetworkclient.Response.IceServerInfo;
import com.obtetra.bluenetworkclient.Response.SignalingInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.socket.client.Ack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.SessionDescription;

/**
 * {@link ApiClient} for client-gateway connections over a WebRTC data channel. It parallels the
 * socket.io clients: every request is the same event and JSON query, sent as a
 * {@link DataChannelPacket} through a {@link DataChannelSocketAdaptor}, and answered through an
 * ack with the same payload shapes.
 *
 * Channels of one peer connection (this client is the offerer):
 * - "api": requests and responses;
 * - "notification": gateway notifications, one GatewayNotificationInfo JSON object per text frame;
 * - "stream-N": one per media or metadata stream. Its request goes out on the stream's own channel
 *   once it opens, the gateway answers with binary frames and closes the channel at the end. The
 *   label is reported to the stream listener and names the stream for pause, resume and cancel.
 *
 * Signalling: cloud (PubNub or Ably, by signaling.provider) sends the offer and local candidates as
 * {"type":"offer","sdp":..} and {"type":"icecandidate","candidate":{candidate,sdpMid,sdpMLineIndex}};
 * direct posts the offer with all gathered candidates to the gateway's p2p REST path.
 */
public class DataChannelClient implements ApiClient {

    private static final String TAG = "DataChannelClient";

    /**
     * Labels of the two channels startSession creates once per session; a stream's label is the
     * prefix plus a counter, so the third stream opened is "stream-3".
     */
    private static final String CHANNEL_API = "api";
    private static final String CHANNEL_NOTIFICATION = "notification";
    private static final String CHANNEL_STREAM_PREFIX = "stream-";

    /**
     * Keys and values of an ack payload: status is "success" or "error", and on error the meta
     * object is parsed into GatewayErrorMeta, e.g. {"status":"error","meta":{...}}.
     */
    private static final String RESPONSE_KEY_STATUS = "status";
    private static final String RESPONSE_RESULT_SUCCESS = "success";
    private static final String RESPONSE_RESULT_ERROR = "error";
    private static final String RESPONSE_KEY_META = "meta";

    /**
     * Values of the notification type that handleNotificationMessage switches on;
     * subscribeSiteNotification asks for all of them except SITES.
     */
    private static final String NOTIFICATION_KEY_SITE = "SITES";
    private static final String NOTIFICATION_KEY_HELLO = "HELLO";
    private static final String NOTIFICATION_KEY_ALARMS = "ALARMS";
    private static final String NOTIFICATION_KEY_CAMERAS = "CAMERAS";
    private static final String NOTIFICATION_KEY_END_OF_CATALOG = "END_OF_CATALOG";
    private static final String NOTIFICATION_KEY_HEARTBEAT = "HEARTBEAT";
    private static final String NOTIFICATION_KEY_RULE_ACTION = "RULE_ACTION_CLIENT";

    /**
     * Size requested from the gateway by the Bitmap mediaGet when lowerQuality is set; the
     * caller's width and height still decide validity and scaling.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 250;
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 250;

    /**
     * Used only by configureClientResponse: the hash algorithm, and the prefix put before the
     * timestamp in the login client response.
     */
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String NONCE = "accmobile";

    /**
     * Selects how the offer reaches the gateway: CLOUD_SIGNALING through CloudPubNub or CloudAbly,
     * DIRECT_SIGNALING through Direct and the gateway's REST service.
     */
    public enum RTCSignalingType { CLOUD_SIGNALING, DIRECT_SIGNALING }

    /** Candidate type of the nominated ICE pair, as WebRTC stats name it. */
    public enum PeerConnectionType { UNKNOWN, HOST, SRFLX, PRFLX, RELAY }

    /**
     * Set from the nominated candidate pair by updatePeerConnectionTypes, which runs when ICE
     * reports CONNECTED or COMPLETED; until then they stay UNKNOWN and empty, so isUsingTurn is
     * false.
     */
    public PeerConnectionType localPeerConnectionType = PeerConnectionType.UNKNOWN;
    public String localPeerConnectionAddress = "";
    public PeerConnectionType remotePeerConnectionType = PeerConnectionType.UNKNOWN;
    public String remotePeerConnectionAddress = "";

    /**
     * The gateway name is used only in log lines; the port string is parsed on each getPort call.
     */
    private final LogUtils mLogger = new LogUtils(getClass());
    private final String mGatewayName;
    private final String mPort;
    /**
     * Identifies the gateway to MainController; while null, connection success, errors and
     * disconnects are not reported there and direct signalling fails.
     */
    private GidGateway mGidGateway;
    /**
     * Stored by setCloudAccessToken and read back only through getBlueAccessToken.
     */
    private String mCloudAccessToken;
    /**
     * Read by SessionObserver through isSignalingTypeDirect, so configureICE sets it before
     * registering the observer.
     */
    private RTCSignalingType mSignalingType = RTCSignalingType.CLOUD_SIGNALING;

    /**
     * Both are built in the constructor and reused for every ack; mJsonParser turns an ack
     * argument's text into a Gson tree before mGson maps it to a model.
     */
    private Gson mGson;
    private JsonParser mJsonParser;

    /**
     * mPeerSession is replaced on each configureICE. At most one of mPubNub and mAbly is set, by
     * configureICE for cloud signalling; both stay null for direct signalling, which makes
     * sendSignaling send nothing.
     */
    private PeerConnectionSession mPeerSession;
    private CloudPubNub mPubNub;
    private CloudAbly mAbly;
    /**
     * Adaptors of the api and notification channels, null until startSession runs; request and
     * emitOrFail fail at once while mSocket is null.
     */
    private DataChannelSocketAdaptor mSocket;
    private DataChannelSocketAdaptor mNotificationSocket;
    /**
     * Open stream channels by label. Entries are added by openStreamChannel and removed by a
     * channel's closed event or by cancelStreamChannel, so the map is concurrent and disconnect
     * walks a copy of its keys.
     */
    private final Map<String, StreamChannel> mStreams = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first label "stream-1"; labels are never reused within this
     * client.
     */
    private final AtomicInteger mStreamCounter = new AtomicInteger(0);

    /**
     * One-shot callbacks: handleChannelOpen and handleConnectionFailed clear them after use, so
     * each hears at most one outcome.
     */
    private ResponseHandler.Listener<Boolean> mConfigureListener;
    private ResponseHandler.Listener<CertificateInfo> mConnectionResultHandler;
    private ResponseHandler.ErrorListener mConnectionErrorHandler;
    /**
     * mSessionStarted keeps startSession to a single run per client even if the signalling reports
     * connected more than once; mCleaned, set by clean, stops a late start and silences the
     * disconnect report.
     */
    private boolean mSessionStarted = false;
    private boolean mCleaned = false;

    /** One stream channel: its adaptor and the request it carries. */
    private static class StreamChannel {
        final DataChannelSocketAdaptor adaptor;
        /**
         * Holds the stream's response id, -1 until its request is emitted, and the listener that
         * hears its label, data and close.
         */
        final DataChannelInfo info;

        StreamChannel(DataChannelSocketAdaptor adaptor, DataChannelInfo info) {
            this.adaptor = adaptor;
            this.info = info;
        }
    }

    /**
     * The port is kept as given and parsed only in getPort.
     */
    public DataChannelClient(String gatewayName, String port) {
        mGatewayName = gatewayName;
        mPort = port;
        // CapabilityInfo values go through CapabilityInfoTypeDeserializer, and serializeNulls
        // writes null fields whenever this Gson serializes.
        mGson = new GsonBuilder().registerTypeAdapter(new TypeToken<CapabilityInfo>(){}.getType(), new CapabilityInfoTypeDeserializer()).serializeNulls().create();
        mJsonParser = new JsonParser();
    }

    public void setCloudAccessToken(String cloudAccessToken) {
        mCloudAccessToken = cloudAccessToken;
    }

    /**
     * Returns whatever setCloudAccessToken stored, null before that; this class reads the token
     * nowhere else.
     */
    public String getBlueAccessToken() {
        return mCloudAccessToken;
    }

    public boolean isSignalingTypeDirect() {
        return mSignalingType == RTCSignalingType.DIRECT_SIGNALING;
    }

    /** True when the nominated local candidate is a TURN relay. */
    public boolean isUsingTurn() {
        return localPeerConnectionType == PeerConnectionType.RELAY;
    }

    /**
     * Builds the peer connection with the ICE servers of signalingInfo and starts the offer over the
     * chosen signalling. The listener hears true once the api channel is open and the gateway's sites
     * are fetched, false when the connection fails.
     */
    public void configureICE(RTCSignalingType signalingType, SignalingInfo signalingInfo, ResponseHandler.Listener<Boolean> listener) {
        // Stored first: the observer's callbacks read the signalling type, and the listener is
        // needed by handleConnectionFailed on the early failure paths below.
        mSignalingType = signalingType;
        mConfigureListener = listener;

        // The static factory is created once per process, on the first configureICE.
        if (PeerConnectionSession.m_pcFactory == null) {
            PeerConnectionSession.initialize(ACCApplication.getInstance());
        }
        mPeerSession = PeerConnectionSession.create(true);

        // Each IceServerInfo becomes a server with its urls, username and credential; with no
        // signalling info or no servers the list is empty and the session gets no STUN or TURN
        // servers.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (signalingInfo != null && signalingInfo.getIceServers() != null) {
            for (IceServerInfo server : signalingInfo.getIceServers()) {
                iceServers.add(PeerConnection.IceServer.builder(server.getUrls())
                        .setUsername(server.getUsername())
                        .setPassword(server.getCredential())
                        .createIceServer());
            }
        }
        mPeerSession.setIceServers(iceServers);
        // Registered before any path below can call startSession.
        mPeerSession.registerObserver(new SessionObserver());

        // Direct signalling starts at once; its offer and candidates are posted together later,
        // from onIceGatheringChange.
        if (signalingType == RTCSignalingType.DIRECT_SIGNALING) {
            startSession();
            return;
        }
        // Cloud signalling needs the provider details; without them the listener hears false and
        // the session is never started.
        if (signalingInfo == null || signalingInfo.getSignaling() == null) {
            mLogger.warn("configureICE: no signaling info for " + mGatewayName);
            handleConnectionFailed();
            return;
        }

        // The provider is compared ignoring case; any other value, including null, selects
        // CloudPubNub.
        if ("ably".equalsIgnoreCase(signalingInfo.getSignaling().getProvider())) {
            mAbly = new CloudAbly(signalingInfo, mPeerSession);
            // CloudAbly is not waited on: the session, and so the offer, starts right away.
            startSession();
        } else {
            mPubNub = new CloudPubNub(signalingInfo, mPeerSession);
            // The offer is published only once the subscription is up, so the answer is not missed.
            mPubNub.registerObserver((event, args) -> {
                // Other events are ignored; startSession's guard makes a repeated "connected"
                // harmless.
                if ("connected".equals(event)) {
                    startSession();
                }
            });
        }
    }

    private synchronized void startSession() {
        // Synchronized together with this flag, so the signalling callback and a direct start
        // cannot create two sets of channels; after clean nothing is created.
        if (mSessionStarted || mCleaned) {
            return;
        }
        mSessionStarted = true;

        // Both channels are created on the new connection; if either cannot be created the whole
        // connection counts as failed and no adaptor is built.
        mPeerSession.establishConnection();
        DataChannel apiChannel = mPeerSession.createDataChannel(CHANNEL_API);
        DataChannel notificationChannel = mPeerSession.createDataChannel(CHANNEL_NOTIFICATION);
        if (apiChannel == null || notificationChannel == null) {
            handleConnectionFailed();
            return;
        }

        // Only the api channel's open and close drive the connection state; the notification
        // channel's own open and close are not observed.
        mSocket = new DataChannelSocketAdaptor(apiChannel);
        mSocket.registerObserver((event, dataChannel, args) -> {
            if ("open".equals(event)) {
                handleChannelOpen();
            } else if ("closed".equals(event)) {
                handleChannelClosed();
            }
        });

        mNotificationSocket = new DataChannelSocketAdaptor(notificationChannel);
        // Flagged like the stream channels; its observer takes only "notification" events whose
        // first argument is a String, and drops anything else.
        mNotificationSocket.isStream = true;
        mNotificationSocket.registerObserver((event, dataChannel, args) -> {
            if ("notification".equals(event) && args.length > 0 && args[0] instanceof String) {
                handleNotificationMessage((String) args[0]);
            }
        });
    }

    /** Sends one signalling message for the cloud providers; direct signalling sends nothing here. */
    private void sendSignaling(JsonObject message) {
        // PubNub is tried first, but configureICE sets only one of the two.
        if (mPubNub != null) {
            mPubNub.send(message);
        } else if (mAbly != null) {
            mAbly.send(message);
        }
    }

    /**
     * Receives the session's callbacks: offers and candidates go out through sendSignaling for
     * cloud signalling, and ICE or session failure becomes handleConnectionFailed.
     */
    private class SessionObserver implements PeerConnectionSession.Observer {
        @Override
        public void onOffer(SessionDescription sessionDescription) {
            if (isSignalingTypeDirect()) {
                // Sent with every candidate once gathering is complete (onIceGatheringChange).
                return;
            }
            // The SDP text is sent unchanged under "sdp".
            JsonObject offer = new JsonObject();
            offer.addProperty("type", "offer");
            offer.addProperty("sdp", sessionDescription.description);
            sendSignaling(offer);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // CONNECTED and COMPLETED refresh the candidate types; FAILED ends the connection.
            // Other states, such as a temporary DISCONNECTED, change nothing here; a closed api
            // channel is reported by its adaptor instead.
            switch (iceConnectionState) {
                case CONNECTED:
                case COMPLETED:
                    updatePeerConnectionTypes();
                    break;
                case FAILED:
                    handleConnectionFailed();
                    break;
                default:
            }
        }

        @Override
        public void onIceGatheringChange() {
            // Only direct signalling acts here; cloud signalling has already sent each candidate
            // from onIceCandidate.
            if (!isSignalingTypeDirect()) {
                return;
            }
            // The REST service comes from MainController's gateway for mGidGateway, so
            // setGidGateway must precede configureICE for direct signalling.
            Gateway gateway = mGidGateway == null ? null : MainController.Companion.getInstance().getGateway(mGidGateway);
            if (gateway == null || gateway.getObtetraService() == null) {
                mLogger.warn("Direct signaling: no gateway REST service for " + mGatewayName);
                handleConnectionFailed();
                return;
            }
            // A new Direct posts the session's offer and gathered candidates to the gateway.
            new Direct().configureDirect(gateway.getObtetraService(), mPeerSession);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Direct signalling carries the candidates inside the posted offer, so none go out one
            // by one.
            if (isSignalingTypeDirect()) {
                return;
            }
            // Candidate fields are copied from IceCandidate under the names the cloud message
            // uses.
            JsonObject candidate = new JsonObject();
            candidate.addProperty("candidate", iceCandidate.sdp);
            candidate.addProperty("sdpMid", iceCandidate.sdpMid);
            candidate.addProperty("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            JsonObject message = new JsonObject();
            message.addProperty("type", "icecandidate");
            message.add("candidate", candidate);
            sendSignaling(message);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // Channels opened by the gateway are only logged; every channel this client uses it
            // creates itself.
            Log.d(TAG, "onDataChannel: " + dataChannel.label());
        }

        @Override
        public void onAnswer(SessionDescription sessionDescription) {
            Log.d(TAG, "onAnswer");
        }

        @Override
        public void onStateChange(PeerConnectionSession.State state) {
            Log.d(TAG, "onStateChange: " + state);
            // Session FAILED and ICE FAILED both land in handleConnectionFailed; the one-shot
            // listeners hear only the first call, while MainController is told each time.
            if (state == PeerConnectionSession.State.FAILED) {
                handleConnectionFailed();
            }
        }
    }

    /** Reads the nominated candidate pair from the connection stats. */
    private void updatePeerConnectionTypes() {
        // Nothing to read before configureICE or when the session has no connection.
        PeerConnection pc = mPeerSession == null ? null : mPeerSession.m_pc;
        if (pc == null) {
            return;
        }
        // getStats answers asynchronously; the callback looks for a candidate-pair stat whose
        // nominated member is true, then finds its two candidate stats by id in the same report.
        pc.getStats(report -> {
            Map<String, RTCStats> stats = report.getStatsMap();
            for (RTCStats pair : stats.values()) {
                if (!"candidate-pair".equals(pair.getType()) || !Boolean.TRUE.equals(pair.getMembers().get("nominated"))) {
                    continue;
                }
                // A missing id turns into the text "null", which matches no stat, so that side
                // keeps its previous values.
                RTCStats local = stats.get(String.valueOf(pair.getMembers().get("localCandidateId")));
                RTCStats remote = stats.get(String.valueOf(pair.getMembers().get("remoteCandidateId")));
                if (local != null) {
                    // e.g. a candidateType of "relay" gives RELAY, stored with the candidate's
                    // address text.
                    localPeerConnectionType = toPeerConnectionType(local.getMembers().get("candidateType"));
                    localPeerConnectionAddress = String.valueOf(local.getMembers().get("address"));
                }
                if (remote != null) {
                    remotePeerConnectionType = toPeerConnectionType(remote.getMembers().get("candidateType"));
                    remotePeerConnectionAddress = String.valueOf(remote.getMembers().get("address"));
                }
                // Only the first nominated pair found is used.
                break;
            }
        });
    }

    /**
     * Maps the stats text by upper-casing it, e.g. "srflx" to SRFLX; null or a value with no
     * matching constant gives UNKNOWN.
     */
    private static PeerConnectionType toPeerConnectionType(Object candidateType) {
        if (candidateType == null) {
            return PeerConnectionType.UNKNOWN;
        }
        try {
            return PeerConnectionType.valueOf(candidateType.toString().toUpperCase());
        } catch (IllegalArgumentException e) {
            return PeerConnectionType.UNKNOWN;
        }
    }

    private void handleChannelOpen() {
        mLogger.info("DataChannel: Gateway connected: [" + mGatewayName + "]");
        // A pending connect call hears success here; the success and error handlers are both
        // cleared so neither fires again.
        if (mConnectionResultHandler != null) {
            mConnectionResultHandler.onResponse(new CertificateInfo("0", ""));
            mConnectionResultHandler = null;
            mConnectionErrorHandler = null;
        }
        // The listener is taken and cleared first so a second open cannot hand it over again.
        ResponseHandler.Listener<Boolean> listener = mConfigureListener;
        mConfigureListener = null;
        // The listener goes to MainController's handleGatewayConnectionSuccessSocket, or a no-op
        // when none is pending; without mGidGateway it is dropped uncalled.
        if (mGidGateway != null) {
            MainController.Companion.getInstance().handleGatewayConnectionSuccessSocket(mGidGateway, this,
                    listener != null ? listener : success -> { });
        }
    }

    private void handleChannelClosed() {
        // After clean, the close caused by its own disconnect is not reported; a plain disconnect
        // still is.
        if (mCleaned) {
            return;
        }
        mLogger.info("DataChannel: Gateway disconnected: [" + mGatewayName + "]");
        if (mGidGateway != null) {
            MainController.Companion.getInstance().handleDisconnectedGateway(mGidGateway);
        }
    }

    /**
     * Reached from missing signalling info, channels that cannot be created, a direct gateway with
     * no REST service, and ICE or session failure; it may run more than once.
     */
    private void handleConnectionFailed() {
        mLogger.info("DataChannel: Gateway connect error: [" + mGatewayName + "]");
        // A pending connect call gets the error once, and both its handlers are cleared.
        if (mConnectionErrorHandler != null) {
            mConnectionErrorHandler.onErrorResponse(new SocketErrorBundle("Data channel fail to connect"));
            mConnectionErrorHandler = null;
            mConnectionResultHandler = null;
        }
        // The configure listener hears false at most once, while MainController hears every
        // failure.
        ResponseHandler.Listener<Boolean> listener = mConfigureListener;
        mConfigureListener = null;
        if (listener != null) {
            listener.onResponse(false);
        }
        if (mGidGateway != null) {
            MainController.Companion.getInstance().handleGatewayConnectionError(mGidGateway);
        }
    }

    // ---- ApiClient: connection

    @Override
    public boolean isConnected() {
        // False until startSession has built the api adaptor and that adaptor reports connected.
        return mSocket != null && mSocket.connected();
    }

    /** The connection is made by configureICE; this reports it once the api channel is open. */
    @Override
    public void connect(ResponseHandler.Listener<CertificateInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        // Already open: success at once. Otherwise the handlers wait for handleChannelOpen or
        // handleConnectionFailed; a later connect call replaces them, and the earlier ones hear
        // nothing.
        if (isConnected()) {
            responseHandler.onResponse(new CertificateInfo("0", ""));
            return;
        }
        mConnectionResultHandler = responseHandler;
        mConnectionErrorHandler = errorHandler;
    }

    @Override
    public void setGidGateway(GidGateway gidGateway) {
        mGidGateway = gidGateway;
    }

    @Override
    public GidGateway getGidGateway() {
        return mGidGateway;
    }

    @Override
    public Constant.WebEndpointVersion getVersion() {
        // Fixed value; configureSocketErrorBundle attaches it to every gateway error.
        return Constant.WebEndpointVersion.VERSION_7_12_6;
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public int getPort() {
        // Non-numeric or null port text gives -1, e.g. "443" gives 443 and "abc" gives -1.
        try {
            return Integer.parseInt(mPort);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void disconnect() {
        // Streams are cancelled over a copy of the labels, since cancelStreamChannel removes them
        // from the map.
        for (String label : new ArrayList<>(mStreams.keySet())) {
            cancelStreamChannel(label);
        }
        // Then both channels, the signalling clients and finally the peer session are closed; the
        // signalling fields are cleared so sendSignaling sends nothing afterward.
        if (mNotificationSocket != null) {
            mNotificationSocket.disconnect();
        }
        if (mSocket != null) {
            mSocket.disconnect();
        }
        if (mPubNub != null) {
            mPubNub.close();
            mPubNub = null;
        }
        if (mAbly != null) {
            mAbly.close();
            mAbly = null;
        }
        if (mPeerSession != null) {
            mPeerSession.disconnect();
        }
    }

    @Override
    public void clean() {
        // Set before disconnect so the channels closing is not reported as a gateway disconnect
        // and startSession cannot run later.
        mCleaned = true;
        disconnect();
    }

    // ---- ApiClient: requests

    /** Success part of an ack: the whole payload, status "success". */
    private interface ResultHandler {
        void onResult(JsonObject payload);
    }

    /**
     * Emits event on the api channel. The ack payload's status selects between onResult and the
     * errorHandler with the gateway's error meta, as the socket.io clients do.
     */
    private void request(String event, JSONObject request, ResponseHandler.ErrorListener errorHandler, ResultHandler onResult) {
        // Without the api channel the request is not sent and the error is reported at once.
        if (mSocket == null) {
            if (errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle("Data channel not connected: " + event));
            return;
        }
        // emit returns the packet id; the ack's first argument is turned into a Gson tree. e.g.
        // {"status":"success","result":{...}} reaches onResult whole, while
        // {"status":"error","meta":{...}} has its meta mapped to GatewayErrorMeta for the
        // errorHandler.
        int id = mSocket.emit(event, request, (Ack) args -> {
            JsonObject payload = mJsonParser.parse(args[0].toString()).getAsJsonObject();
            if (payload == null) {
                if (errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: " + event + ": payload is null"));
            } else if (isRequestSuccessful(payload.get(RESPONSE_KEY_STATUS).getAsString())) {
                onResult.onResult(payload);
            } else {
                payload = payload.getAsJsonObject(RESPONSE_KEY_META);
                if (errorHandler != null) errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(payload.toString(), GatewayErrorMeta.class)));
            }
        });
        // A negative id means the packet was not sent, reported as a send failure.
        if (id < 0 && errorHandler != null) {
            errorHandler.onErrorResponse(new SocketErrorBundle("Unable to send request: " + event));
        }
    }

    /**
     * Logs in with a fresh client response from configureClientResponse, so its timestamp is the
     * current second.
     */
    @Override
    public void login(String username, String password, String siteId, ResponseHandler.Listener<SiteLoginInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            mLogger.info("Site: Attempt to login to site: [" + siteId + "]");
            // WebRTC sites log in with the cloud access token, which callers pass as the password.
            JSONObject request = RequestFactory.loginRequestWebrtc(password, siteId, configureClientResponse());
            request(RequestFactory.LOGIN_EVENT, request, errorHandler, payload -> {
                mLogger.info("Site: Site login succeeded: [" + siteId + "]");
                // The ack's result object maps to SiteLoginInfo.
                responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").toString(), SiteLoginInfo.class));
            });
        } catch (JSONException | NoSuchAlgorithmException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Maps the ack's result object to SiteInfoList.
     */
    @Override
    public void sitesGet(String session, ResponseHandler.Listener<SiteInfoList> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.SITESGET_EVENT, RequestFactory.sitesGetRequest(session), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").toString(), SiteInfoList.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Both site lookups send the same event and read result.site; only the query differs, by name
     * here and by id below.
     */
    @Override
    public void siteGetWithName(String siteName, ResponseHandler.Listener<SiteInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.SITEGET_EVENT, RequestFactory.siteGetWithNameRequest(siteName), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").getAsJsonObject("site").toString(), SiteInfo.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void siteGetWithId(String siteId, ResponseHandler.Listener<SiteInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.SITEGET_EVENT, RequestFactory.siteGetWithIdRequest(siteId), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").getAsJsonObject("site").toString(), SiteInfo.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, "JSONException"));
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Reads result.entity into EntityInfo.
     */
    @Override
    public void entityGet(String session, String id, ResponseHandler.Listener<EntityInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.ENTITY_EVENT, RequestFactory.entityRequest(session, id), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").getAsJsonObject("entity").toString(), EntityInfo.class)));
        } catch (JSONException e) {
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Fire and forget: success and failure are only logged, and the site's server gid serves just
     * those log lines.
     */
    @Override
    public void logout(GidSite gidSite, String session) {
        try {
            String gidSiteString = gidSite.getServerGid();
            request(RequestFactory.LOGOUT_EVENT, RequestFactory.logoutRequest(session),
                    error -> mLogger.info("Site: Logout failed [" + gidSiteString + "]"),
                    payload -> mLogger.info("Site: Logout succeeded [" + gidSiteString + "]"));
        } catch (JSONException e) {
            mLogger.warn(e.getLocalizedMessage());
        }
    }

    @Override
    public void capabilityGet(ResponseHandler.Listener<GatewayCapabilitiesValueInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        // Takes an empty query, so nothing can throw before sending; a missing result object is
        // reported as an error instead of being mapped.
        request(RequestFactory.CAPABILITYGET_EVENT, RequestFactory.empty(), errorHandler, payload -> {
            JsonObject capabilities = payload.getAsJsonObject("result");
            if (capabilities == null) {
                errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: capabilities: capabilities is null"));
            } else {
                responseHandler.onResponse(mGson.fromJson(capabilities, GatewayCapabilitiesValueInfo.class));
            }
        });
    }

    /**
     * Maps result to TimelineInfoList; a query that cannot be built is reported with its message.
     */
    @Override
    public void timelineGet(String session, String cameraId, String startTimestamp, String endTimestamp, String scope, String storage, ResponseHandler.Listener<TimelineInfoList> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.TIMELINE_EVENT, RequestFactory.timelineRequest(session, cameraId, startTimestamp, endTimestamp, scope, storage), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").toString(), TimelineInfoList.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /**
     * Raw-bytes variant: the size string comes from requestSize and no range is sent. It uses
     * emitOrFail because the ack carries media bytes rather than a status payload.
     */
    @Override
    public void mediaGet(String cameraId, String session, String format, String mediaType, Size requestSize, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<byte[]> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, format, mediaType, null, Util.getMediaSizeStringFromDimension(requestSize.getWidth(), requestSize.getHeight()), timeStamp, t_max, t_min);
            emitOrFail(RequestFactory.MEDIAGET_EVENT, request, errorHandler, (Ack) args -> {
                // Anything but a byte array, such as a JSON error, gives the localized
                // stream-not-available message.
                if (args[0] == null || !(args[0] instanceof byte[])) {
                    mLogger.warn("mediaGet failed: Invalid payload");
                    if (errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle(ACCApplication.getInstance().getString(R.string.fragment_camera_live_error_text_stream_not_available)));
                    return;
                }
                if (responseHandler != null) responseHandler.onResponse((byte[]) args[0]);
            });
        } catch (JSONException e) {
            if (errorHandler != null) errorHandler.onErrorResponse(new ApiErrorBundle(e, null));
            mLogger.warn("Error getting media from site");
        }
    }

    @Override
    public void mediaGet(String cameraId, String session, String format, String mediaType, String range, final int width, final int height, boolean lowerQuality, final boolean shouldScaleBitmap, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Bitmap> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        // lowerQuality asks for 250 by 250, yet e.g. a 1280 by 720 view still validates and scales
        // with 1280 and 720.
        int requestWidth = lowerQuality ? DEFAULT_THUMBNAIL_WIDTH : width;
        int requestHeight = lowerQuality ? DEFAULT_THUMBNAIL_HEIGHT : height;
        try {
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, format, mediaType, range, Util.getMediaSizeStringFromDimension(requestWidth, requestHeight), timeStamp, t_max, t_min);
            emitOrFail(RequestFactory.MEDIAGET_EVENT, request, errorHandler, (Ack) args -> {
                // A non-positive view width or height is rejected even when bytes arrived.
                if (args[0] == null || !(args[0] instanceof byte[]) || width <= 0 || height <= 0) {
                    mLogger.warn("mediaGet failed: Invalid payload or view's width and/or height is <= 0");
                    if (errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle(ACCApplication.getInstance().getString(R.string.fragment_camera_live_error_text_stream_not_available)));
                    return;
                }
                byte[] data = (byte[]) args[0];
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Util.scaleThumbnailWithDimension gives the target size from the decoded size and
                // the view size.
                if (shouldScaleBitmap) {
                    Point newBitmapSize = Util.scaleThumbnailWithDimension(bitmap.getWidth(), bitmap.getHeight(), width, height);
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, newBitmapSize.x, newBitmapSize.y, true);
                    // createScaledBitmap returns the source itself when the size is unchanged, so
                    // the original is recycled only when a new bitmap was made.
                    if (bitmap != resized)
                        bitmap.recycle();
                    bitmap = resized;
                }
                if (responseHandler != null) responseHandler.onResponse(bitmap);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, null));
            mLogger.warn("Error getting media from site");
        }
    }

    /**
     * Probes for a JPEG video frame with a 0 by 0 size string; true only when the ack carries
     * bytes, false on a send failure, any other ack or a query that cannot be built.
     */
    @Override
    public void mediaCheck(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Boolean> responseHandler) {
        try {
            JSONObject request = RequestFactory.mediaRequest(cameraId, session, "jpeg", "video", null, Util.getMediaSizeStringFromDimension(0, 0), timeStamp, t_max, t_min);
            emitOrFail(RequestFactory.MEDIAGET_EVENT, request, error -> responseHandler.onResponse(false),
                    (Ack) args -> responseHandler.onResponse(args[0] instanceof byte[]));
        } catch (JSONException e) {
            responseHandler.onResponse(false);
            mLogger.warn("Error getting media from site");
        }
    }

    @Override
    public void mediaGetMpd(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<String> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            JSONObject request = RequestFactory.mediaMpdRequest(cameraId, session, timeStamp, t_max, t_min);
            emitOrFail(RequestFactory.MEDIAGET_EVENT, request, errorHandler, (Ack) args -> {
                // application/dash+xml arrives as text; anything else is the gateway's error
                if (args[0] instanceof String) {
                    responseHandler.onResponse((String) args[0]);
                } else if (args[0] instanceof JSONObject && ((JSONObject) args[0]).has(RESPONSE_KEY_META)) {
                    JsonObject meta = mJsonParser.parse(args[0].toString()).getAsJsonObject().getAsJsonObject(RESPONSE_KEY_META);
                    errorHandler.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(meta.toString(), GatewayErrorMeta.class)));
                } else {
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: mediaGetMpd"));
                }
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
        }
    }

    /** Asks the gateway whether the camera accepts talk-down audio ("create-media" without data). */
    public void mediaCheckTalkdownStatus(String session, String cameraId, ResponseHandler.Listener<Boolean> responseHandler) {
        try {
            // The check is a create-media request for audio with no data: any success status gives
            // true; an error, no channel or a query that cannot be built gives false.
            JSONObject request = RequestFactory.mediaCreateRequest(session, cameraId, "audio");
            request(RequestFactory.MEDIACREATE_EVENT, request, error -> responseHandler.onResponse(false), payload -> responseHandler.onResponse(true));
        } catch (JSONException e) {
            responseHandler.onResponse(false);
        }
    }

    /**
     * Sends one chunk of talk-down audio as a "create-media" request. The first call takes a null
     * sequenceId and gets a new one; later chunks of the same recording pass it back. data null
     * sends no payload, which with endPayload ends the recording.
     */
    public Integer createMediaAudio(Integer sequenceId, String session, String cameraId, String contentType, byte[] data, int length, boolean endPayload, ResponseHandler.ErrorListener errorHandler) {
        // No api channel: the error is reported and the caller's sequenceId is handed back
        // unchanged.
        if (mSocket == null) {
            errorHandler.onErrorResponse(new SocketErrorBundle("Data channel not connected: " + RequestFactory.MEDIACREATE_EVENT));
            return sequenceId;
        }
        try {
            JSONObject query = RequestFactory.mediaCreateRequest(session, cameraId, "audio");
            // The headers carry only the content type of this chunk.
            JSONObject headers = new JSONObject();
            headers.put("content-type", contentType);
            // Only the first length bytes are Base64 encoded without line breaks, e.g. length 160
            // gives 216 characters; null data sends a null payload.
            String payload = data == null ? null : Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
            // Sent as a request-command packet that carries sequenceId, the query, payload, end
            // flag and headers; its returned id is what the caller passes as sequenceId for the
            // next chunk.
            int id = mSocket.emitCustom(DataChannelPacket.VALUE_COMMAND_REQUEST, RequestFactory.MEDIACREATE_EVENT, sequenceId,
                    query, payload, endPayload, headers, (Ack) args -> {
                        // Only an explicit error status is reported; success acks are ignored.
                        if (args[0] instanceof JSONObject && RESPONSE_RESULT_ERROR.equals(((JSONObject) args[0]).optString(RESPONSE_KEY_STATUS))) {
                            errorHandler.onErrorResponse(new SocketErrorBundle("create-media failed"));
                        }
                    });
            // A negative id means the chunk was not sent: the error is reported and null returned.
            if (id < 0) {
                errorHandler.onErrorResponse(new SocketErrorBundle("Unable to send request: " + RequestFactory.MEDIACREATE_EVENT));
                return null;
            }
            return id;
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            return sequenceId;
        }
    }

    /**
     * Sends the whole array; null data gives length 0 and no payload.
     */
    public Integer createMediaAudio(Integer sequenceId, String session, String cameraId, String contentType, byte[] data, boolean endPayload, ResponseHandler.ErrorListener errorHandler) {
        return createMediaAudio(sequenceId, session, cameraId, contentType, data, data == null ? 0 : data.length, endPayload, errorHandler);
    }

    /**
     * For acks that do not follow the status shape: the ack decodes the reply itself, and only a
     * missing channel or a negative send id reaches errorHandler.
     */
    private void emitOrFail(String event, JSONObject request, ResponseHandler.ErrorListener errorHandler, Ack ack) {
        if (mSocket == null || mSocket.emit(event, request, ack) < 0) {
            if (errorHandler != null) errorHandler.onErrorResponse(new SocketErrorBundle("Unable to send request: " + event));
        }
    }

    // ---- streams

    /** Video or audio stream of a camera (the request of RTCStreamDownloader). */
    public void mediaGetStream(String session, String cameraId, String ctx, String t, String t_min, String t_max, DataChannelStreamListener listener, ResponseHandler.ErrorListener errorHandler) {
        // Each call opens its own stream channel; the label arrives through the listener's
        // onReceiveLabel.
        try {
            openStreamChannel(RequestFactory.mediaStreamRequest(session, cameraId, ctx, t, t_min, t_max), listener, errorHandler);
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
        }
    }

    /** Analytics metadata of a camera from start ("live" or a media timestamp) for durationMs. */
    public void mediaGetMetadataStream(String session, String cameraId, String start, int durationMs, DataChannelStreamListener listener, ResponseHandler.ErrorListener errorHandler) {
        try {
            // A "live" start sends no range; any other start sends durationMs converted by Util
            // into the range string.
            String range = "live".equals(start) ? null : Util.getISO8601DurationStringFromMilisecond(durationMs);
            openStreamChannel(RequestFactory.mediaMetadataStreamRequest(session, cameraId, start, range), listener, errorHandler);
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
        }
    }

    private void openStreamChannel(JSONObject request, DataChannelStreamListener listener, ResponseHandler.ErrorListener errorHandler) {
        // The label is taken before the channel exists, so even a failed attempt uses up a number.
        String label = CHANNEL_STREAM_PREFIX + mStreamCounter.incrementAndGet();
        DataChannel channel = mPeerSession == null ? null : mPeerSession.createDataChannel(label);
        // No session or no channel: error at once, and nothing is stored in mStreams.
        if (channel == null) {
            errorHandler.onErrorResponse(new SocketErrorBundle("Data channel not connected: " + label));
            return;
        }
        DataChannelSocketAdaptor adaptor = new DataChannelSocketAdaptor(channel);
        adaptor.isStream = true;
        // Stored before any event arrives so cancel, pause and resume find the stream even before
        // it opens; its response id is -1 until then.
        StreamChannel stream = new StreamChannel(adaptor, new DataChannelInfo(-1, listener));
        mStreams.put(label, stream);
        adaptor.registerObserver((event, dataChannel, args) -> {
            DataChannelStreamListener callback = stream.info.callback;
            switch (event) {
                case "open":
                    // The request is sent on the stream's own channel only once it is open; its
                    // ack is ignored because the answer comes as frames.
                    stream.info.responseId = adaptor.emit(RequestFactory.MEDIAGET_EVENT, request, (Ack) ackArgs -> { });
                    // When the send fails the label is never reported to the listener.
                    if (stream.info.responseId < 0) {
                        errorHandler.onErrorResponse(new SocketErrorBundle("Unable to start stream: " + label));
                        return;
                    }
                    if (callback != null) callback.onReceiveLabel(label);
                    break;
                case "raw-binary": {
                    // Copied into a heap buffer sized to the frame's limit after rewinding the
                    // source; e.g. a 1200-byte frame gives a buffer with position 1200 and limit
                    // 1200, which the listener must flip before reading.
                    DataChannel.Buffer buffer = (DataChannel.Buffer) args[0];
                    // Listeners take the data in write mode: position = bytes written, not flipped.
                    ByteBuffer data = ByteBuffer.allocate(buffer.data.limit());
                    buffer.data.rewind();
                    data.put(buffer.data);
                    if (callback != null) callback.onReceiveData(data);
                    break;
                }
                case "notification":
                    // Text frames are response packets; handleStreamMessage checks them for an
                    // error status.
                    handleStreamMessage(label, (String) args[0], errorHandler);
                    break;
                case "closed":
                    // The gateway closing the channel ends the stream: the entry is removed, the
                    // listener told, then the info cleaned up.
                    mStreams.remove(label);
                    if (callback != null) callback.closed();
                    stream.info.cleanup();
                    break;
                default:
            }
        });
    }

    /** A text frame on a stream channel is a response packet; an error status ends the stream. */
    private void handleStreamMessage(String label, String message, ResponseHandler.ErrorListener errorHandler) {
        try {
            // The packet payload is read as UTF-8 JSON; no payload counts as an empty object,
            // which is no error.
            DataChannelPacket packet = new DataChannelPacket(message);
            byte[] payload = packet.getPayload();
            JSONObject result = payload == null ? new JSONObject() : new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // An error status reports meta and cancels the stream; other statuses leave it
            // running.
            if (RESPONSE_RESULT_ERROR.equals(result.optString(RESPONSE_KEY_STATUS))) {
                errorHandler.onErrorResponse(new SocketErrorBundle("Stream " + label + " failed: " + result.optJSONObject(RESPONSE_KEY_META)));
                cancelStreamChannel(label);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A frame that does not parse is logged and the stream goes on.
            Log.w(TAG, "Stream " + label + ": unexpected text frame: " + message);
        }
    }

    public void pauseStreamChannel(String label) {
        // Unknown labels are ignored; the id is the one the stream's request got when its channel
        // opened, -1 before that.
        StreamChannel stream = mStreams.get(label);
        if (stream != null) {
            stream.adaptor.pause(stream.info.responseId);
        }
    }

    public void resumeStreamChannel(String label) {
        StreamChannel stream = mStreams.get(label);
        if (stream != null) {
            stream.adaptor.resume(stream.info.responseId);
        }
    }

    /** Cancels the stream and closes its channel; the listener hears no more. */
    public void cancelStreamChannel(String label) {
        // A null or unknown label does nothing; the entry is removed first, so pause and resume on
        // this label are ignored afterward, then the info is cleaned, the stream cancelled and its
        // channel closed.
        StreamChannel stream = label == null ? null : mStreams.remove(label);
        if (stream != null) {
            stream.info.cleanup();
            stream.adaptor.cancel(stream.info.responseId);
            stream.adaptor.disconnect();
        }
    }

    // ---- cameras and alarms

    @Override
    public void camerasGet(String session, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            // result maps to CameraInfoList; a missing camera list yields an empty one, and every
            // camera gets its lookup maps before the listener sees it.
            request(RequestFactory.CAMERASGET_EVENT, RequestFactory.camerasGetRequest(session, true), errorHandler, payload -> {
                CameraInfoList cameraList = mGson.fromJson(payload.getAsJsonObject("result"), CameraInfoList.class);
                ArrayList<CameraInfo> cameras = cameraList.getmCameras() != null ? cameraList.getmCameras() : new ArrayList<>();
                for (CameraInfo camera : cameras) {
                    configureCameraMaps(camera);
                }
                responseHandler.onResponse(cameras);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void cameraGet(String session, String cameraId, ResponseHandler.Listener<CameraInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.CAMERAGET_EVENT, RequestFactory.cameraGetRequest(session, cameraId), errorHandler, payload -> {
                // Reads result.camera and builds its maps.
                CameraInfo cameraInfo = mGson.fromJson(payload.getAsJsonObject("result").getAsJsonObject("camera").toString(), CameraInfo.class);
                configureCameraMaps(cameraInfo);
                responseHandler.onResponse(cameraInfo);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void cameraGet(String session, List<String> cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        // The list form is sent as an array through the overload below.
        cameraGet(session, cameraIds.toArray(new String[0]), responseHandler, errorHandler);
    }

    @Override
    public void cameraGet(String session, String[] cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.CAMERAGET_EVENT, RequestFactory.cameraGetRequest(session, cameraIds), errorHandler, payload -> {
                ArrayList<CameraInfo> cameras = new ArrayList<>();
                // Walks result.cameras in order, mapping and configuring each entry.
                Iterator<JsonElement> i = payload.getAsJsonObject("result").getAsJsonArray("cameras").iterator();
                while (i.hasNext()) {
                    CameraInfo cameraInfo = mGson.fromJson(i.next().toString(), CameraInfo.class);
                    configureCameraMaps(cameraInfo);
                    cameras.add(cameraInfo);
                }
                responseHandler.onResponse(cameras);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the link, analytics and PTZ lookup maps from the camera's raw links, capabilities
     * and PTZ info; every camera path in this class runs it before handing cameras out.
     */
    private void configureCameraMaps(CameraInfo camera) {
        camera.setLinkInfoMap(new LinkInfoMap(camera.getLinks()));
        camera.setAnalyticsInfoMap(new AnalyticInfoMap(camera.getCapabilityInfo()));
        camera.setPtzInfoMap(new PTZInfoMap(camera.getPTZInfo()));
    }

    @Override
    public void alarmsGet(String session, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.ALARMSGET_EVENT, RequestFactory.alarmsGetRequest(session), errorHandler, payload -> {
                // A missing result is an error; a result without alarms gives an empty list.
                JsonObject alarms = payload.getAsJsonObject("result");
                if (alarms == null) {
                    errorHandler.onErrorResponse(new SocketErrorBundle("Unexpected payload: alarmsGet: alarmList is null"));
                    return;
                }
                AlarmInfoList alarmList = mGson.fromJson(alarms, AlarmInfoList.class);
                responseHandler.onResponse(alarmList.getAlarms() != null ? alarmList.getAlarms() : new ArrayList<>());
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmGet(String session, String alarmId, ResponseHandler.Listener<AlarmInfo> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            // Reads result.alarm into AlarmInfo.
            request(RequestFactory.ALARMGET_EVENT, RequestFactory.alarmGetRequest(session, alarmId), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").getAsJsonObject("alarm").toString(), AlarmInfo.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmGet(String session, List<String> alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        // The list form is forwarded as an array.
        alarmGet(session, alarmIds.toArray(new String[0]), responseHandler, errorHandler);
    }

    @Override
    public void alarmGet(String session, String[] alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            request(RequestFactory.ALARMGET_EVENT, RequestFactory.alarmGetRequest(session, alarmIds), errorHandler, payload -> {
                // Maps each entry of result.alarms in order; unlike cameras, alarms get no extra
                // maps.
                JsonArray jsonArray = payload.getAsJsonObject("result").getAsJsonArray("alarms");
                ArrayList<AlarmInfo> alarms = new ArrayList<>();
                for (JsonElement alarm : jsonArray) {
                    alarms.add(mGson.fromJson(alarm.toString(), AlarmInfo.class));
                }
                responseHandler.onResponse(alarms);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alarmUpdate(String session, String alarmId, String action, String permission, String note, ResponseHandler.Listener responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            // Success carries no body, so the listener gets null.
            request(RequestFactory.ALARMUPDATE_EVENT, RequestFactory.alertUpdateRequest(session, alarmId, action, permission, note), errorHandler, payload ->
                    responseHandler.onResponse(null));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void alertHistoryGet(String session, String id, String periodStart, String periodEnd, String maxHits, String timeFilter, ResponseHandler.Listener<AlertHistoryList> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            // Maps the result object to AlertHistoryList.
            request(RequestFactory.ALERT_HISTORY_EVENT, RequestFactory.alertHistoryGetRequest(session, id, periodStart, periodEnd, maxHits, timeFilter), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").toString(), AlertHistoryList.class)));
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.warn("JsonException: " + e.getLocalizedMessage());
        }
    }

    // ---- notifications

    @Override
    public void subscribeSiteNotification(GidSite gidSite, String session, ResponseHandler.Listener<Void> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        mLogger.info("Subscribing site notification: [" + gidSite.getServerGid() + "]");
        try {
            // Subscribes the site session to every type handleNotificationMessage handles except
            // SITES.
            JSONObject request = RequestFactory.notificationSubscriptionRequest(session, new String[]{
                    NOTIFICATION_KEY_HELLO,
                    NOTIFICATION_KEY_ALARMS,
                    NOTIFICATION_KEY_CAMERAS,
                    NOTIFICATION_KEY_END_OF_CATALOG,
                    NOTIFICATION_KEY_HEARTBEAT,
                    NOTIFICATION_KEY_RULE_ACTION
            });
            // The ack only confirms the subscription; the notifications themselves arrive on the
            // notification channel.
            request(RequestFactory.NOTIFICATION_SUBSCRIPTION_EVENT, request, errorHandler, payload -> {
                mLogger.info("Subscribed to site notification: succeeded [" + gidSite.getServerGid() + "]");
                responseHandler.onResponse(null);
            });
        } catch (JSONException e) {
            errorHandler.onErrorResponse(new ApiErrorBundle(e, e.getLocalizedMessage()));
            mLogger.info("Subscribe to site notification: failed [" + gidSite.getServerGid() + "]");
        }
    }

    @Override
    public void subscribeGatewayNotification() {
        mLogger.info("Subscribing public notification: [" + mGatewayName + "]");
        try {
            // Sent with no session and no type list; either outcome is only logged.
            request(RequestFactory.NOTIFICATION_SUBSCRIPTION_EVENT, RequestFactory.notificationSubscriptionRequest(null, null),
                    error -> mLogger.info("Subscribed to public notification: failed [" + mGatewayName + "]"),
                    payload -> mLogger.info("Subscribed to public notification: succeeded [" + mGatewayName + "]"));
        } catch (JSONException e) {
            mLogger.info("Notification: Subscribe to public notification: failed [" + mGatewayName + "]");
        }
    }

    /** Notifications share one channel, so there is no per-event listener to remove. */
    @Override
    public void offNotification(String channelId) {
        mLogger.info("offNotification: " + channelId);
    }

    private void handleNotificationMessage(String message) {
        try {
            // Each text frame is one JSON object; frames without a type are dropped.
            GatewayNotificationInfo info = mGson.fromJson(message, GatewayNotificationInfo.class);
            if (info == null || info.getType() == null) {
                mLogger.warn("Gateway notification: payload is null");
                return;
            }
            mLogger.info("Notification Received: Type:" + info.getType() + " from site:[ " + info.getSiteId() + "] sequence:" + info.getSequence());
            MainController controller = MainController.Companion.getInstance();
            switch (info.getType()) {
                case NOTIFICATION_KEY_HELLO:
                    controller.processSiteHello(info.getSiteId());
                    break;
                case NOTIFICATION_KEY_SITE:
                    // SITES is handled per gateway, with this client's mGidGateway, unlike the
                    // site-keyed types.
                    controller.processSiteUpdate(this, mGidGateway, info.getIds());
                    break;
                case NOTIFICATION_KEY_ALARMS:
                    controller.processAlertUpdate(this, info.getSiteId(), info.getIds());
                    break;
                case NOTIFICATION_KEY_CAMERAS:
                    controller.processCameraUpdate(this, info.getSiteId(), info.getIds());
                    break;
                case NOTIFICATION_KEY_END_OF_CATALOG:
                    controller.processEndOfCatalog(info.getSiteId());
                    break;
                case NOTIFICATION_KEY_HEARTBEAT:
                    // Heartbeats need no action.
                    break;
                case NOTIFICATION_KEY_RULE_ACTION:
                    // Only intercom-call rule actions are passed on; others are dropped without a
                    // log.
                    if (info.getEvent() != null && info.getEvent().getType() != null && info.getEvent().getType().equals("RULE_ACTION_TYPE_VIDEO_INTERCOM_CALL")) {
                        controller.processRuleActionNotification(info.getSiteId(), info.getEvent());
                    }
                    break;
                default:
                    mLogger.warn("Notification Received: unknown notification: " + info.getType());
            }
        } catch (RuntimeException e) {
            // Gson parse errors are runtime exceptions, so a malformed frame is only logged and
            // the next frame is handled as usual.
            mLogger.warn("Gateway notification: bad payload: " + e.getLocalizedMessage());
        }
    }

    // ---- digital outputs, PTZ, intercom

    @Override
    public void triggerDigitalOutput(String id, String session, boolean toggle, ResponseHandler.Listener<TriggerDigitalOutputResponse> responseHandler, ResponseHandler.ErrorListener errorHandler) {
        try {
            // Uses the 6_14 form of the request; any exception while building or sending it
            // reaches errorHandler with its message.
            request(RequestFactory.TRIGGER_DIGITAL_OUTPUT, RequestFactory.triggerDigitalOutputRequest_6_14(id, session, toggle), errorHandler, payload ->
                    responseHandler.onResponse(mGson.fromJson(payload.getAsJsonObject("result").toString(), TriggerDigitalOutputResponse.class)));
        } catch (Exception e) {
            errorHandler.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    /** The PTZ commands answer with a status only: success gives the listener null. */
    private void ptzRequest(String event, JSONObject request, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        request(event, request, errorListener, payload -> {
            // A null listener is allowed; errors still reach errorListener through request.
            if (listener != null) {
                listener.onResponse(null);
            }
        });
    }

    /**
     * Every PTZ command follows one pattern: build the query with RequestFactory, send it through
     * ptzRequest, and turn any exception from building into an error bundle.
     */
    @Override
    public void ptzPresetActivate(String cameraId, int presetId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_PRESETACTIVATE_EVENT, RequestFactory.ptzPresetActivateRequest(cameraId, presetId, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzPatternStart(String cameraId, int patternId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_PATTERN_START_EVENT, RequestFactory.ptzPatternRequest(cameraId, patternId, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzPatternStop(String cameraId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_TOUR_STOP_EVENT, RequestFactory.ptzStopPatternRequest(cameraId, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzTourStart(String cameraId, int tourId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_TOUR_START_EVENT, RequestFactory.ptzTourRequest(cameraId, tourId, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzTourStop(String cameraId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_TOUR_STOP_EVENT, RequestFactory.ptzStopTourRequest(cameraId, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzUpdateLock(String cameraId, boolean lock, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            ptzRequest(RequestFactory.PTZ_LOCK_EVENT, RequestFactory.ptzLockRequest(cameraId, lock, sessionToken), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzMoveToFieldOfView(String cameraId, String sessionToken, PTZFieldOfView fieldOfView, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            // A plain Gson serializes the field of view, so its null fields are left out.
            ptzRequest(RequestFactory.PTZ_PAN_TILT_ZOOM, RequestFactory.ptzMoveToFieldOfView(new GsonBuilder().create(), cameraId, sessionToken, fieldOfView), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void ptzMoveContinuous(String cameraId, String sessionToken, PTZContinuous continuous, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            // This Gson writes null fields of PTZContinuous as JSON null instead of omitting them.
            ptzRequest(RequestFactory.PTZ_PAN_TILT_ZOOM, RequestFactory.ptzMoveContinuousRequest(new GsonBuilder().serializeNulls().create(), cameraId, sessionToken, continuous), listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new SocketErrorBundle(e.getLocalizedMessage()));
        }
    }

    @Override
    public void getMediaSpeakerInfo(String session, String cameraId, ResponseHandler.Listener<MediaSpeakerInfo> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            JSONObject request = RequestFactory.mediaSpeakerInfoRequest(cameraId, session);
            // Sent through emitOrFail, since the reply is raw bytes or response params rather than
            // a status payload.
            emitOrFail(RequestFactory.MEDIAGET_EVENT, request, errorListener, (Ack) args -> {
                try {
                    // JSON content comes as the response params with the payload under "result";
                    // any other content type of read-media comes as raw bytes.
                    String jsonText;
                    if (args[0] instanceof byte[]) {
                        jsonText = new String((byte[]) args[0], StandardCharsets.UTF_8);
                    } else {
                        jsonText = ((JSONObject) args[0]).getJSONObject("result").toString();
                    }
                    JsonObject json = mJsonParser.parse(jsonText).getAsJsonObject();
                    // The speaker-enable key marks a success body; otherwise meta is read, and a
                    // missing meta throws into the catch below.
                    if (json.has(MediaSpeakerInfo.Companion.getSpeakerEnableKey())) {
                        if (listener != null) listener.onResponse(mGson.fromJson(jsonText, MediaSpeakerInfo.class));
                    } else {
                        JsonObject metaObj = json.getAsJsonObject(RESPONSE_KEY_META);
                        if (errorListener != null) errorListener.onErrorResponse(configureSocketErrorBundle(mGson.fromJson(metaObj.toString(), GatewayErrorMeta.class)));
                    }
                } catch (Exception exc) {
                    // Any cast or parse failure, e.g. an ack that is neither bytes nor a JSON
                    // object, becomes a generic error.
                    if (errorListener != null) errorListener.onErrorResponse(new SocketErrorBundle("Unexpected payload: getMediaSpeakerInfo: " + exc.getLocalizedMessage()));
                }
            });
        } catch (JSONException exc) {
            if (errorListener != null) errorListener.onErrorResponse(new ApiErrorBundle(exc, exc.getLocalizedMessage()));
        }
    }

    @Override
    public void getIntercomState(String session, String cameraId, ResponseHandler.Listener<IntercomStateInfo> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            request(RequestFactory.INTERCOM_GET_STATE, RequestFactory.intercomGetStateRequest(session, cameraId), errorListener, payload -> {
                // Maps the whole ack payload, not just result, to IntercomStateInfo.
                if (listener != null) listener.onResponse(mGson.fromJson(payload.toString(), IntercomStateInfo.class));
            });
        } catch (JSONException exc) {
            errorListener.onErrorResponse(new ApiErrorBundle(exc, exc.getLocalizedMessage()));
        }
    }

    @Override
    public void updateIntercomState(String session, String cameraId, String state, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener) {
        try {
            request(RequestFactory.INTERCOM_UPDATE_STATE, RequestFactory.intercomUpdateStateRequest(session, cameraId, state), errorListener, payload -> {
                // Success has no body, so the listener gets null.
                if (listener != null) listener.onResponse(null);
            });
        } catch (JSONException exc) {
            errorListener.onErrorResponse(new ApiErrorBundle(exc, exc.getLocalizedMessage()));
        }
    }

    // ---- helpers shared with the socket.io clients' conventions

    private boolean isRequestSuccessful(String status) {
        // Only "success" is true: "error" gives false quietly, while null or e.g. "pending" gives
        // false with a warning.
        if (RESPONSE_RESULT_SUCCESS.equals(status)) {
            return true;
        } else if (!RESPONSE_RESULT_ERROR.equals(status)) {
            mLogger.warn("Unidentified Status");
        }
        return false;
    }

    public SocketErrorBundle configureSocketErrorBundle(GatewayErrorMeta errorMeta) {
        // Every gateway error carries the fixed endpoint version from getVersion.
        return new SocketErrorBundle(errorMeta, getVersion());
    }

    /** "accmobile:<seconds>:<SHA-256 hex of seconds + key>", as the 6.10+ socket login sends. */
    private static String configureClientResponse() throws NoSuchAlgorithmException {
        // Whole seconds since the epoch, e.g. 12345678 ms gives "12345".
        final String ts = String.valueOf(new DateTime().getMillis() / 1000L);
        final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
        // The seconds text with the key text appended is hashed, as bytes in the platform's
        // default charset.
        md.update((ts + "DEV_AUTH_KEY_HASH_PLACEHOLDER").getBytes());
        final StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
            // zero-padding each byte to two: byte 0x0a gives "10a" then "0a"; byte -1 gives 0x1ff,
            // then "ff".
            hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        // e.g. "accmobile:12345:" followed by the 64 hex characters of the digest.
        return NONCE + ":" + ts + ":" + hex;
    }
}
