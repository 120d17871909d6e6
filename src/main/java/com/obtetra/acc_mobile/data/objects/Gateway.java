/*
 * Represents one gateway connection. Its Gson-exposed fields are the id, IP, port, fingerprint and
 * connection type. Runtime state sits alongside them: the ApiClient, the REST service, the status,
 * the online flag, the certificate-trust wait flag, site-notification counters and the capability.
 * The socket client and capability are attached after construction through setters.
 * isTimelineMultiLayerSupported dereferences the client, so setSocketClient must come first. The
 * WebRTC queries work out the transport from the client's concrete class.
 */
package com.obtetra.acc_mobile.data.objects;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.models.response.GatewayCapability;
import com.obtetra.acc_mobile.networks.ApiClient;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is class used to construct gateway object.
 */
public class Gateway {
    /**
     * Null until setSocketClient is called; closeSocket checks for null, but
     * isTimelineMultiLayerSupported and the WebRTC direct check do not.
     */
    private ApiClient mSocketClient;
    private boolean isGatewayOnline = false;
    /**
     * Initially we don't know whether this certificate is trusted, so default is true here.
     */
    private boolean isWaitingForUserToTrustCert = true;

    /**
     * The number of site notifications received by this gateway.
     */
    private int receivedSiteNotificationsCount = 0;
    /**
     * Whether or not this gateway has received its first site notification.
     */
    private boolean hasReceivedFirstSiteNotification = false;
    @Expose
    @SerializedName("gidGateway")
    private  GidGateway mGidGateway;
    @Expose
    @SerializedName("gatewayIp")
    private  String mGatewayIp;
    @Expose
    @SerializedName("gatewayPort")
    private  String mGatewayPort;

    private ObtetraService mObtetraService;

    private GatewayStatus mStatus;

    public static final String TRUSTED_CERTIFICATE = "0";
    /**
     * Fingerprint used until one is set.
     */
    public static final String DEFAULT_FINGERPRINT = "-1";

    @Expose
    @SerializedName("gatewayFingerPrint")
    private String mGatewayFingerPrint;

    @Expose
    @SerializedName("connectionType")
    private ConnectionType mConnectionType;

    private GatewayCapability capability;

    /**
     * Leaves the status, fingerprint and connection type null, and the other fields at their
     * initial values.
     */
    private Gateway() {

    }

    /**
     * The fingerprint always starts as DEFAULT_FINGERPRINT; the socket client and capability stay
     * unset until their setters run.
     */
    public Gateway(GidGateway gid, ObtetraService service, String gatewayIp, String gatewayPort, GatewayStatus status, ConnectionType connectionType)
    {
        mGidGateway = gid;
        mGatewayIp = gatewayIp;
        mGatewayPort = gatewayPort;
        mObtetraService = service;
        mStatus = status;
        mGatewayFingerPrint = DEFAULT_FINGERPRINT;
        mConnectionType = connectionType;
    }

    public GidGateway getGidGateway() {
        return mGidGateway;
    }

    public boolean getGatewayOnline(){
        return isGatewayOnline;
    }

    public String getGatewayIp(){
        return mGatewayIp;
    }
    public String getGatewayPort(){
        return mGatewayPort;
    }

    public ConnectionType getConnectiontype() {
        return mConnectionType;
    }

    /**
     * Compares enum ordinals, so this relies on WebEndpointVersion constants being declared in
     * ascending version order; it fails when no socket client is set.
     */
    public boolean isTimelineMultiLayerSupported() {
        /**
         * Web endpoint versions 6.14 or above support multi layer timeline
         */
        return this.mSocketClient.getVersion().ordinal() >= Constant.WebEndpointVersion.VERSION_6_14.ordinal();
    }

    public ObtetraService getObtetraService(){
        return mObtetraService;
    }

    public ApiClient getSocketClient(){
        return mSocketClient;
    }

    public void setGatewayOnline(boolean gatewayOnline) {
        isGatewayOnline = gatewayOnline;
    }

    public void setSocketClient(ApiClient socket){
        mSocketClient = socket;
    }

    public void setObtetraService(ObtetraService obtetraService){
        mObtetraService = obtetraService;
    }

    public void setFingerPrint(String finger)
    {
        mGatewayFingerPrint = finger;
    }

    public String getFingerPrint()
    {
        return mGatewayFingerPrint;
    }


    public void setIsWaitingForUserToTrustCert(boolean isWaitingForUserToTrustCert) {
        this.isWaitingForUserToTrustCert = isWaitingForUserToTrustCert;
    }

    public boolean getIsWaitingForUserToTrustCert() {
        return this.isWaitingForUserToTrustCert;
    }

    public void setHasReceivedFirstSiteNotification(boolean hasReceivedFirstSiteNotification) {
        this.hasReceivedFirstSiteNotification = hasReceivedFirstSiteNotification;
    }

    public boolean getHasReceivedFirstSiteNotification() {
        return this.hasReceivedFirstSiteNotification;
    }

    public void setReceivedSiteNotificationsCount(int siteNotificationsCount) {
        this.receivedSiteNotificationsCount = siteNotificationsCount;
    }

    public int getReceivedSiteNotificationsCount() {
        return this.receivedSiteNotificationsCount;
    }

    public void setCapability(GatewayCapability capability){
        this.capability = capability;
    }

    /**
     * Returns false until setCapability supplies a capability containing "OBJECT_NOTIFICATIONS".
     */
    public boolean supportEndOfCatalog() {
        return (capability != null && capability.has("OBJECT_NOTIFICATIONS"));
    }

    public GatewayStatus getStatus() { return mStatus; }

    public void setStatus(GatewayStatus status){
        this.mStatus = status;
    }

    /**
     * Does nothing when no client has been set; the client reference is kept after clean.
     */
    public void closeSocket() {
        if (this.mSocketClient != null) {
            this.mSocketClient.clean();
        }
    }

    public boolean isUsingWebrtcDataChannel() {
        return this.mSocketClient instanceof DataChannelClient;
    }

    /**
     * The instanceof check above guards the cast, so socket-based clients return false without
     * being cast.
     */
    public boolean isUsingWebrtcDirect() {
        if (!this.isUsingWebrtcDataChannel()) {
            return false;
        }

        final DataChannelClient dataChannelClient = (DataChannelClient) this.mSocketClient;
        return dataChannelClient.isSignalingTypeDirect();
    }

    public enum ConnectionType {
        SOCKET, WEBRTC;
    }

    public enum GatewayStatus{
        unknown,
        connected,
        connecting,
        disconnected
    }
}
