package com.obtetra.acc_mobile.networks;

import android.graphics.Bitmap;
import android.util.Size;

import com.obtetra.acc_mobile.data.CertificateInfo;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.models.response.AlarmInfo;
import com.obtetra.acc_mobile.models.response.AlertHistoryList;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.EntityInfo;
import com.obtetra.acc_mobile.models.response.GatewayCapabilitiesValueInfo;
import com.obtetra.acc_mobile.models.response.IntercomStateInfo;
import com.obtetra.acc_mobile.models.response.MediaSpeakerInfo;
import com.obtetra.acc_mobile.models.response.SiteInfo;
import com.obtetra.acc_mobile.models.response.SiteInfoList;
import com.obtetra.acc_mobile.models.response.SiteLoginInfo;
import com.obtetra.acc_mobile.models.response.TimelineInfoList;
import com.obtetra.acc_mobile.models.response.TriggerDigitalOutputResponse;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every call returns nothing. Results reach the caller only through the Listener passed in, and
 * failures through the ErrorListener where the method takes one.
 */
public interface ApiClient {
    /**
     * Plain mutable holder. Until they are set, the arrays and map are null and streamId and
     * sequenceNumber are 0.
     */
    class ByteStreamResponse {
        public byte[] bytes;
        public Map<String, List<String>> responseHeaders;
        public int streamId;
        public int sequenceNumber;
    }

    boolean isConnected();

    /**
     * The CertificateInfo result is delivered to the listener, not returned.
     */
    void connect(ResponseHandler.Listener<CertificateInfo> listener, ResponseHandler.ErrorListener errorListener);

    void setGidGateway(GidGateway gidGateway);

    GidGateway getGidGateway();

    Constant.WebEndpointVersion getVersion();

    String getProtocol();

    int getPort();

    void disconnect();

    void clean();

    /**
     * The per-user login. Other calls take a session or security token from elsewhere.
     */
    void login(String publisherId, String userId, String securityToken, ResponseHandler.Listener<SiteLoginInfo> listener, ResponseHandler.ErrorListener errorListener);

    void sitesGet(String sessionToken, ResponseHandler.Listener<SiteInfoList> listener, ResponseHandler.ErrorListener errorListener);

    void siteGetWithName(String sessionToken, ResponseHandler.Listener<SiteInfo> listener, ResponseHandler.ErrorListener errorListener);

    void siteGetWithId(String siteId, ResponseHandler.Listener<SiteInfo> listener, ResponseHandler.ErrorListener errorListener);

    void entityGet(String entityId, String token, ResponseHandler.Listener<EntityInfo> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * This call takes no callbacks, so callers cannot learn whether the logout succeeded.
     */
    void logout(GidSite site, String securityToken);

    void capabilityGet(ResponseHandler.Listener<GatewayCapabilitiesValueInfo> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Times and maxLength are passed as strings, so formatting them is the caller's job.
     */
    void timelineGet(String startTime, String endTime, String siteId, String cameraId, String maxLength, String securityToken, ResponseHandler.Listener<TimelineInfoList> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * This overload starts with sessionId, then timestamp. The Bitmap overload below starts with
     * timestamp, then sessionId. Swapping the two compiles silently, so check the argument order.
     */
    void mediaGet(String sessionId, String timestamp, String mediaFormatType, String siteId, Size size, String cameraId, String streamId, String clientId, ResponseHandler.Listener<byte[]> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * There is no ErrorListener, so failures reach the caller only through the Boolean listener,
     * if at all.
     */
    void mediaCheck(String sessionId, String timestamp, String mediaFormatType, String siteId, String cameraId, ResponseHandler.Listener<Boolean> listener);

    void mediaGetMpd(String sessionId, String mediaFormatMpd, String timestamp, String siteId, String cameraId, ResponseHandler.Listener<String> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Width and height are ints here. The byte[] overload takes a Size instead.
     */
    void mediaGet(String timestamp, String sessionId, String streamFormatMjpg, String siteId, String cameraId, int width, int height, boolean isForGrid, boolean autoRotateAndCrop, String mediaDurationMs, String mediaFormatType, String clientId, ResponseHandler.Listener<Bitmap> listener, ResponseHandler.ErrorListener errorListener);

    void camerasGet(String siteId, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * The single-id form takes deviceId first, then siteId. The batch forms below take siteId
     * first.
     */
    void cameraGet(String deviceId, String siteId, ResponseHandler.Listener<CameraInfo> listener, ResponseHandler.ErrorListener errorListener);

    void cameraGet(String siteId, List<String> deviceIds, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Array twin of the List form. Both deliver an ArrayList.
     */
    void cameraGet(String siteId, String[] deviceIds, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void alarmsGet(String siteId, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Same ordering as cameraGet: alarmId comes before siteId here, while the batch forms put
     * siteId first.
     */
    void alarmGet(String alarmId, String siteId, ResponseHandler.Listener<AlarmInfo> listener, ResponseHandler.ErrorListener errorListener);

    void alarmGet(String siteId, List<String> alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void alarmGet(String siteId, String[] alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * The listener is a raw type, so no typed result is promised on success.
     */
    void alarmUpdate(String alarmId, String assignedTo, String siteId, String state, String note, ResponseHandler.Listener listener, ResponseHandler.ErrorListener errorListener);

    void alertHistoryGet(String siteId, String cameraId, String severity, String startTimeMsec, String endTimeMsec, String sessionId, ResponseHandler.Listener<AlertHistoryList> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * This is the only notification call with callbacks. subscribeGatewayNotification and
     * offNotification report nothing back.
     */
    void subscribeSiteNotification(GidSite site, String token, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void subscribeGatewayNotification();

    void offNotification(String channelId);

    void triggerDigitalOutput(String siteId, String clientId, boolean isHoldOn, ResponseHandler.Listener<TriggerDigitalOutputResponse> listener, ResponseHandler.ErrorListener errorListener);

    void ptzPresetActivate(String cameraId, int activePort, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzPatternStart(String cameraId, int activePort, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Stopping a pattern or tour takes no port, unlike the start calls.
     */
    void ptzPatternStop(String cameraId, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzTourStart(String cameraId, int activePort, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzTourStop(String cameraId, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzUpdateLock(String cameraId, boolean lock, String siteId, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzMoveToFieldOfView(String cameraId, String siteId, PTZFieldOfView fieldOfView, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzMoveContinuous(String cameraId, String siteId, PTZContinuous continuous, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    // Intercom
    void getMediaSpeakerInfo(String siteId, String cameraId,  ResponseHandler.Listener<MediaSpeakerInfo> listener, ResponseHandler.ErrorListener errorListener);

    void getIntercomState(String siteId, String cameraId, ResponseHandler.Listener<IntercomStateInfo> listener, ResponseHandler.ErrorListener errorListener);

    void updateIntercomState(String siteId, String cameraId, String status, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);
}
