/*
 * Declares the client contract for talking to a gateway. It covers connecting, signing in, reading
 * sites, entities, cameras, alarms and alert history, fetching media, subscribing to
 * notifications, and driving PTZ and intercom functions. Every call returns void and reports back
 * through a ResponseHandler listener, and most calls also take an error listener. The connection
 * is described by a GidGateway, held through the setter and getter pair, together with a version,
 * protocol and port. Most calls take a session string, but the PTZ calls take a sessionToken and
 * the intercom state calls take a siteToken.
 */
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

public interface ApiClient {
    /**
     * Plain holder with public fields: the raw bytes, the response headers as a multi-valued map
     * keyed by header name, and two int fields that default to 0 until they are set.
     */
    class ByteStreamResponse {
        public byte[] bytes;
        public Map<String, List<String>> responseHeaders;
        public int streamId;
        public int sequenceNumber;
    }

    boolean isConnected();

    /**
     * On success the listener receives a CertificateInfo; failures go to the error listener.
     */
    void connect(ResponseHandler.Listener<CertificateInfo> listener, ResponseHandler.ErrorListener errorListener);

    void setGidGateway(GidGateway gidGateway);

    GidGateway getGidGateway();

    /**
     * Together with getProtocol and getPort, this reports how the gateway endpoint is addressed.
     */
    Constant.WebEndpointVersion getVersion();

    String getProtocol();

    int getPort();

    /**
     * disconnect and clean are separate calls with no callbacks, so neither reports whether it
     * finished.
     */
    void disconnect();

    void clean();

    /**
     * The only call here that takes a username and password; its result arrives as SiteLoginInfo.
     */
    void login(String username, String password, String siteId, ResponseHandler.Listener<SiteLoginInfo> listener, ResponseHandler.ErrorListener errorListener);

    void sitesGet(String session, ResponseHandler.Listener<SiteInfoList> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Unlike sitesGet, the two single-site lookups take no session argument.
     */
    void siteGetWithName(String siteName, ResponseHandler.Listener<SiteInfo> listener, ResponseHandler.ErrorListener errorListener);

    void siteGetWithId(String siteId, ResponseHandler.Listener<SiteInfo> listener, ResponseHandler.ErrorListener errorListener);

    void entityGet(String session, String id, ResponseHandler.Listener<EntityInfo> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Takes no listener, so the caller learns nothing about whether logout succeeded.
     */
    void logout(GidSite site, String session);

    /**
     * Takes no session, so capabilities can be requested without one.
     */
    void capabilityGet(ResponseHandler.Listener<GatewayCapabilitiesValueInfo> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Times are passed as strings, so formatting them is the caller's job.
     */
    void timelineGet(String session, String cameraId, String startTimestamp, String endTimestamp, String scope, String storage, ResponseHandler.Listener<TimelineInfoList> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * This overload takes the requested size as one Size and delivers the raw bytes. The later
     * overload takes width and height separately and delivers a decoded Bitmap.
     */
    void mediaGet(String cameraId, String session, String format, String mediaType, Size requestSize, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<byte[]> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Has no error listener, so any failure can reach the caller only through the Boolean result.
     */
    void mediaCheck(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Boolean> listener);

    /**
     * The manifest is delivered as a String rather than as bytes.
     */
    void mediaGetMpd(String cameraId, String session, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<String> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Adds a range, a lowerQuality flag and a shouldScaleBitmap flag to the byte-array overload,
     * and hands back a Bitmap.
     */
    void mediaGet(String cameraId, String session, String format, String mediaType, String range, int width, int height, boolean lowerQuality, boolean shouldScaleBitmap, String timeStamp, String t_max, String t_min, ResponseHandler.Listener<Bitmap> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * The three cameraGet overloads that follow take one id, a List of ids or an array of ids. A
     * single id yields one CameraInfo; the list and array forms yield an ArrayList.
     */
    void camerasGet(String session, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void cameraGet(String session, String cameraId, ResponseHandler.Listener<CameraInfo> listener, ResponseHandler.ErrorListener errorListener);

    void cameraGet(String session, List<String> cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void cameraGet(String session, String[] cameraIds, ResponseHandler.Listener<ArrayList<CameraInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * The alarm lookups follow the same pattern as the camera lookups: all alarms, a single id, or
     * a List or array of ids.
     */
    void alarmsGet(String session, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void alarmGet(String session, String alarmId, ResponseHandler.Listener<AlarmInfo> listener, ResponseHandler.ErrorListener errorListener);

    void alarmGet(String session, List<String> alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    void alarmGet(String session, String[] alarmIds, ResponseHandler.Listener<ArrayList<AlarmInfo>> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Listener has no type argument here, so this signature does not fix the type of the value the
     * success callback receives.
     */
    void alarmUpdate(String session, String alarmId, String action, String permission, String note, ResponseHandler.Listener listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Both the period bounds and maxHits are passed as strings, so the caller formats them.
     */
    void alertHistoryGet(String session, String id, String periodStart, String periodEnd, String maxHits, String timeFilter, ResponseHandler.Listener<AlertHistoryList> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Success carries no value, since the listener is typed Void.
     */
    void subscribeSiteNotification(GidSite site, String session, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Takes no arguments and no callbacks, unlike the site subscription, which needs a site, a
     * session and listeners.
     */
    void subscribeGatewayNotification();

    /**
     * Takes a channel id and reports no result.
     */
    void offNotification(String channelId);

    /**
     * The toggle flag is passed through alongside the output's id; the outcome arrives as a
     * TriggerDigitalOutputResponse.
     */
    void triggerDigitalOutput(String id, String session, boolean toggle, ResponseHandler.Listener<TriggerDigitalOutputResponse> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Each PTZ call identifies the camera by id and takes a sessionToken instead of a session.
     * Success carries no value.
     */
    void ptzPresetActivate(String cameraId, int presetId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzPatternStart(String cameraId, int patternId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Stopping a pattern or tour takes no id, unlike the start calls.
     */
    void ptzPatternStop(String cameraId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzTourStart(String cameraId, int tourId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzTourStop(String cameraId, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * A single boolean chooses between locking and unlocking.
     */
    void ptzUpdateLock(String cameraId, boolean lock, String sessionToken, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Moves to an absolute target described by PTZFieldOfView. ptzMoveContinuous instead takes a
     * PTZContinuous motion description.
     */
    void ptzMoveToFieldOfView(String cameraId, String sessionToken, PTZFieldOfView fieldOfView, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    void ptzMoveContinuous(String cameraId, String sessionToken, PTZContinuous continuous, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);

    // Intercom
    void getMediaSpeakerInfo(String session, String cameraId, ResponseHandler.Listener<MediaSpeakerInfo> listener, ResponseHandler.ErrorListener errorListener);

    /**
     * Reading and updating intercom state both take a siteToken, while getMediaSpeakerInfo takes a
     * session. The new state is passed as a free-form string.
     */
    void getIntercomState(String siteToken, String cameraId, ResponseHandler.Listener<IntercomStateInfo> listener, ResponseHandler.ErrorListener errorListener);

    void updateIntercomState(String siteToken, String cameraId, String state, ResponseHandler.Listener<Void> listener, ResponseHandler.ErrorListener errorListener);
}
