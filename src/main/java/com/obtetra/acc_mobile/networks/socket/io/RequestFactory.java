/*
 * Builds the JSON payloads sent over a socket connection: string constants hold event names plus
 * alert action and permission values, and each static builder returns a fresh JSONObject filled
 * with the keys one request needs. No state is kept, so builders can be called in any order, each
 * starting from empty(). Most payloads carry a session token, while the login builders carry
 * credentials with client name and version instead. Optional fields are added only when non-null,
 * and the PTZ movement builders run model objects through a caller-supplied Gson and nest the
 * result.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.utils.Util;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFactory {
    /**
     * Event names as plain string literals; none of the builders below reads them, so the caller
     * decides which event name is sent with which payload.
     */
    public static final String CAPABILITYGET_EVENT = "read-capabilities";
    public static final String LOGIN_EVENT = "login";
    public static final String LOGOUT_EVENT = "logout";
    public static final String SITEGET_EVENT = "read-site";
    public static final String SITESGET_EVENT = "read-sites";
    public static final String CAMERAGET_EVENT = "read-camera";
    public static final String CAMERASGET_EVENT = "read-cameras";
    public static final String ALARMGET_EVENT = "read-alarm";
    public static final String ALARMUPDATE_EVENT = "update-alarm";
    public static final String ALARMSGET_EVENT = "read-alarms";
    public static final String ALERT_HISTORY_EVENT = "alarm-history";
    public static final String MEDIAGET_EVENT = "read-media";
    public static final String MEDIACREATE_EVENT = "create-media";
    public static final String TRIGGER_DIGITAL_OUTPUT = "update-camera-trigger-digital-output";
    public static final String NOTIFICATION_SUBSCRIPTION_EVENT = "sub-notification";
    public static final String ENTITY_EVENT = "read-entity";
    public static final String TIMELINE_EVENT = "read-timeline";
    public static final String PTZ_PRESETGET_EVENT = "read-camera-ptz-preset";
    public static final String PTZ_PRESETACTIVATE_EVENT = "update-camera-preset";
    public static final String PTZ_TOUR_START_EVENT = "update-camera-tour";

    public static final String  PTZ_TOUR_STOP_EVENT = "update-camera-tour-stop";
    public static final String PTZ_PATTERN_START_EVENT = "update-camera-pattern";

    public static final String PTZ_LOCK_EVENT = "update-camera-ptz-lock";
    public static final String PTZ_PAN_TILT_ZOOM = "update-camera-pan-tilt-zoom";
    /**
     * Alert action words as plain strings, which fit the String action parameters of
     * alertUpdateRequest and alertHistoryGetRequest.
     */
    public static final String ALERT_ACTION_TRIGGER = "TRIGGER";
    public static final String ALERT_ACTION_ACK = "ACKNOWLEDGE";
    public static final String ALERT_ACTION_UNCLAIM = "UNCLAIM";
    public static final String ALERT_ACTION_CLAIM = "CLAIM";
    public static final String ALERT_ACTION_PURGE = "PURGE";
    public static final String ALERT_ACTION_UNKNOWN = "UNKNOWN";
    public static final String ALERT_PERMISSION_GRANT = "GRANT";
    public static final String ALERT_PERMISSION_DENY = "DENY";
    /**
     * NORMAL and UNKNOWN are null, so passing either to alertUpdateRequest leaves the permission
     * key out entirely; only GRANT or DENY produce a permission entry.
     */
    public static final String ALERT_PERMISSION_NORMAL = null;
    public static final String ALERT_PERMISSION_UNKNOWN = null;
    /**
     * Kept as a String because alertHistoryGetRequest takes limit as a String and puts it
     * unconverted, so the payload carries "10" as text rather than as a JSON number.
     */
    public static final String ALERT_HISTORY_QUERY_LIMIT = "10";
    /**
     * Note the -ED form here, unlike ALERT_ACTION_TRIGGER, which is "TRIGGER".
     */
    public static final String ALERT_HISTORY_QUERY_ACTION_TRIGGERED = "TRIGGERED";
    public static final String INTERCOM_GET_STATE = "get-intercom-state";
    public static final String INTERCOM_UPDATE_STATE = "update-intercom";

    /**
     * Returns a new JSONObject on every call, so no two requests share a payload and each builder
     * can fill its result freely.
     */
    public static JSONObject empty() {
        return new JSONObject();
    }

    /**
     * Looks a site up by id only; unlike most builders, no session key is added.
     */
    public static JSONObject siteGetWithIdRequest(String siteId) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("id", siteId);
        return jobj;
    }

    /**
     * Same as the id lookup but keyed by name, again without a session.
     */
    public static JSONObject siteGetWithNameRequest(String siteName) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("name", siteName);
        return jobj;
    }

    /**
     * Same single-key shape as logoutRequest: only the session token.
     */
    public static JSONObject sitesGetRequest(String sessionToken) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        return jobj;
    }

    /**
     * Combines credentials with client identification: clientName is whatever Util.getDeviceName()
     * returns and clientVersion is the literal "6.02", a literal repeated in all three login
     * builders, so a change to it must touch each of them.
     */
    public static JSONObject loginRequest(String username, String password, String siteId) throws JSONException {
        JSONObject jobj = empty();
        String clientVersion = "6.02";
        String clientName = Util.getDeviceName();

        jobj.put("username", username);
        jobj.put("password", password);
        jobj.put("siteId", siteId);
        jobj.put("clientName", clientName);
        jobj.put("clientVersion", clientVersion);
        return jobj;
    }

    /**
     * Identical to the three-argument overload plus an authorizationToken key; a null token leaves
     * that key out, because org.json's put removes the mapping when the value is null.
     */
    public static JSONObject loginRequest(String username, String password, String siteId, String token) throws JSONException {
        JSONObject jobj = empty();
        String clientVersion = "6.02";
        String clientName = Util.getDeviceName();

        jobj.put("username", username);
        jobj.put("password", password);
        jobj.put("siteId", siteId);
        jobj.put("clientName", clientName);
        jobj.put("clientVersion", clientVersion);
        jobj.put("authorizationToken", token);

        return jobj;
    }

    /**
     * Swaps username and password for an accessToken holding jwtToken; siteId, the client fields
     * and authorizationToken match the four-argument loginRequest.
     */
    public static JSONObject loginRequestWebrtc(String jwtToken, String siteId, String token) throws JSONException {
        JSONObject jobj = empty();
        String clientVersion = "6.02";
        String clientName = Util.getDeviceName();

        jobj.put("accessToken", jwtToken);
        jobj.put("siteId", siteId);
        jobj.put("clientName", clientName);
        jobj.put("clientVersion", clientVersion);
        jobj.put("authorizationToken", token);

        return jobj;
    }

    public static JSONObject logoutRequest(String sessionToken) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        return jobj;
    }

    /**
     * Puts all nine fields unconditionally, mapping tMax and tMin to the snake_case keys t_max and
     * t_min. A null argument is simply absent from the payload, since org.json's put drops null
     * values: passing range and size as null yields seven keys.
     */
    public static JSONObject mediaRequest(String cameraId, String session, String format, String media,
                                          String range, String size, String t, String tMax, String tMin) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("cameraId", cameraId);
        jobj.put("session", session);
        jobj.put("format", format);
        jobj.put("media", media);
        jobj.put("range", range);
        jobj.put("size", size);
        jobj.put("t", t);
        jobj.put("t_max", tMax);
        jobj.put("t_min", tMin);

        return jobj;
    }

    // The format is always fixed to speaker info for this request
    public static JSONObject mediaSpeakerInfoRequest(String cameraId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("cameraId", cameraId);
        jobj.put("session", session);
        jobj.put("format", "spkc");

        return jobj;
    }

    /**
     * Fixes format to "mpd" and media to "meta"; the three time bounds are added only when
     * non-null.
     */
    public static JSONObject mediaMpdRequest(String cameraId, String session, String t, String tMax,
                                             String tMin) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("cameraId", cameraId);
        jobj.put("session", session);
        jobj.put("format", "mpd");
        jobj.put("media", "meta");

        if (t != null) jobj.put("t", t);
        if (tMax != null) jobj.put("t_max", tMax);
        if (tMin != null) jobj.put("t_min", tMin);

        return jobj;
    }

    public static JSONObject mediaCreateRequest(String session, String cameraId, String media) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("cameraId", cameraId);
        jobj.put("media", media);
        return jobj;
    }

    /**
     * Requests the metadata track as JSON; t is put without a check while range is optional, so a
     * null range gives session, cameraId, media, format and t.
     */
    public static JSONObject mediaMetadataStreamRequest(String session, String cameraId, String t, String range) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("cameraId", cameraId);
        jobj.put("media", "meta");
        jobj.put("format", "json");
        jobj.put("t", t); // start timestamp
        if (range != null) jobj.put("range", range);
        return jobj;
    }

    /**
     * Unlike the other media builders it sets neither media nor format and carries a ctx value
     * instead; each of the three time fields is optional.
     */
    public static JSONObject mediaStreamRequest(String session, String cameraId, String ctx, String t, String t_min, String t_max) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("ctx", ctx);
        jobj.put("cameraId", cameraId);

        if (t != null) jobj.put("t", t); // start timestamp
        if (t_min != null) jobj.put("t_min", t_min);
        if (t_max != null) jobj.put("t_max", t_max);

        return jobj;
    }

    /**
     * @param session the session token
     * @param cameraId the id of the entity we would like history for
     * @param fromDate the beginning timestamp for the history we wish to obtain
     * @param toDate the end timestamp for the history we wish to obtain
     * @param limit the maximum number of history entries to return
     * @param action the type of alert action to query
     * @return returns the history request as a JSONObject
     */
    public static JSONObject alertHistoryGetRequest(String session, String cameraId, String fromDate, String toDate, String limit, String action) throws JSONException {
        // cameraId goes out under the generic id key, and all six values are put as given, so
        // limit arrives as a string such as ALERT_HISTORY_QUERY_LIMIT.
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("from", fromDate);
        jobj.put("to", toDate);
        jobj.put("limit", limit);
        jobj.put("action", action);

        return jobj;
    }

    /**
     * @param sessionToken - session token
     * @param lowVerbosity sets the verbosity type to LOW if true thereby returning a smaller response with less details.
     *                     NOTE: lowVerbosity is to be used when more details are not required, ie: when simply asking
     *                     what cameras are in a given site.
     * @return a JSON object of Key/Value pairs describing a "cameras get" request, the lowVerbosity parameter adds the
     * "verbosity",LOW Key/Value pair if true
     * @throws JSONException
     */
    public static JSONObject camerasGetRequest(String sessionToken, boolean lowVerbosity) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        // When lowVerbosity is false the key is omitted rather than set to some other level.
        if(lowVerbosity){jobj.put("verbosity","LOW");}
        return jobj;
    }

    /**
     * Multi-id form wraps the array in a JSONArray under ids, while the overload below sends one
     * value under id; the key name changes, not only the value type.
     */
    public static JSONObject cameraGetRequest(String sessionToken, String[] ids) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        jobj.put("ids", new JSONArray(ids));
        return jobj;
    }

    public static JSONObject cameraGetRequest(String sessionToken, String singleId) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        jobj.put("id", singleId);
        return jobj;
    }

    /**
     * Session only; no filter or id is sent.
     */
    public static JSONObject alarmsGetRequest(String sessionToken) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        return jobj;
    }

    /**
     * Same two-overload pattern as cameraGetRequest: an array under ids or a single value under
     * id.
     */
    public static JSONObject alarmGetRequest(String sessionToken, String[] ids) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        jobj.put("ids", new JSONArray(ids));
        return jobj;
    }

    public static JSONObject alarmGetRequest(String sessionToken, String singleId) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", sessionToken);
        jobj.put("id", singleId);
        return jobj;
    }

    /**
     * session, id and action are always put, while permission and note are added only when
     * non-null, so a plain acknowledge with both null carries exactly three keys.
     */
    public static JSONObject alertUpdateRequest(String session, String alertId, String alertAction,
                                                String permission, String note) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", alertId);
        jobj.put("action", alertAction);
        if (permission != null) jobj.put("permission", permission);
        if (note != null) jobj.put("note", note);
        return jobj;
    }

    /**
     * isToggled goes out as a JSON boolean under the key isToggle, not as a string.
     */
    public static JSONObject triggerDigitalOutputRequest(String outputId, String session, boolean isToggled) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("id", outputId);
        jobj.put("session", session);
        jobj.put("isToggle", isToggled);
        return jobj;
    }

    // 6.14 variant: the output is sent as entityId instead of id
    public static JSONObject triggerDigitalOutputRequest_6_14(String outputId, String session, boolean isToggled) throws JSONException {
        // Apart from the id key name, the payload matches triggerDigitalOutputRequest, including
        // the isToggle boolean.
        JSONObject jobj = empty();
        jobj.put("entityId", outputId);
        jobj.put("session", session);
        jobj.put("isToggle", isToggled);
        return jobj;
    }

    /**
     * topics is built only for a non-null events array and session is added only when non-null, so
     * both arguments may be null; with both null the result is an empty object.
     */
    public static JSONObject notificationSubscriptionRequest(String session, String[] events) throws JSONException {
        JSONObject jobj = empty();
        if (events != null) jobj.putOpt("topics", new JSONArray(events));
        if (session != null) jobj.put("session", session);
        return jobj;
    }

    /**
     * Generic lookup by id, the same session-and-id shape as ptzPresetRequest and
     * intercomGetStateRequest.
     */
    public static JSONObject entityRequest(String session, String entityId) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", entityId);
        return jobj;
    }

    /**
     * cameraIds is a single String put as is, not converted to a JSONArray as in cameraGetRequest;
     * storage is the only optional field.
     */
    public static JSONObject timelineRequest(String session, String cameraIds, String start, String end, String scope, String storage) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("cameraIds", cameraIds);
        jobj.put("start", start);
        jobj.put("end", end);
        jobj.put("scope", scope);
        if (storage != null) jobj.put("storage", storage);

        return jobj;
    }

    public static JSONObject ptzPresetRequest(String cameraId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);

        return jobj;
    }

    /**
     * presetId is put as a JSON number, not a string.
     */
    public static JSONObject ptzPresetActivateRequest(String cameraId, int presetId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("presetId", presetId);
        return jobj;
    }

    /**
     * tourId is put as a JSON number alongside the camera id.
     */
    public static JSONObject ptzTourRequest(String cameraId, int tourId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("tourId", tourId);
        return jobj;
    }

    /**
     * Stopping a tour sends no tourId, only session and id.
     */
    public static JSONObject ptzStopTourRequest(String cameraId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        return jobj;
    }

    /**
     * Same shape as ptzPatternRequest with patternId fixed at 0.
     */
    public static JSONObject ptzStopPatternRequest(String cameraId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("patternId", 0);
        return jobj;
    }

    public static JSONObject ptzPatternRequest(String cameraId, int patternId, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("patternId", patternId);

        return jobj;
    }

    /**
     * lock is sent as a JSON boolean.
     */
    public static JSONObject ptzLockRequest(String id, boolean isLocked, String session) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", id);
        jobj.put("lock", isLocked);
        return jobj;
    }

    public static JSONObject ptzMoveContinuousRequest(Gson gson, String id, String session, PTZContinuous ptzContinuous) throws JSONException {
        JSONObject jobj = empty();
        // Serialises ptzContinuous with the given Gson and reparses the text, so it nests as an
        // object under continuous instead of an escaped string; a null ptzContinuous serialises to
        // "null", which this parse rejects with a JSONException.
        JSONObject continuous = new JSONObject(gson.toJson(ptzContinuous));
        jobj.put("session", session);
        jobj.put("id", id);
        jobj.put("continuous", continuous);
        return jobj;
    }

    public static JSONObject ptzMoveToFieldOfView(Gson gson, String id, String session, PTZFieldOfView fieldOfView) throws JSONException {
        JSONObject jobj = empty();
        // fieldOfView must be non-null, since its fields are read below; the whole object is first
        // converted through Gson.
        JSONObject fieldOfViewJson = new JSONObject(gson.toJson(fieldOfView));

        // Each non-null nested part is serialised again on its own and put under a fixed key,
        // replacing whatever the first pass stored under that same key; null parts are left as the
        // first pass produced them.
        if (fieldOfView.ROI != null)
            fieldOfViewJson.put("ROI", new JSONObject(gson.toJson(fieldOfView.ROI)));

        if (fieldOfView.point != null)
            fieldOfViewJson.put("point", new JSONObject(gson.toJson(fieldOfView.point)));

        if (fieldOfView.imagePanelSize != null)
            fieldOfViewJson.put("imagePanelSize", new JSONObject(gson.toJson(fieldOfView.imagePanelSize)));

        jobj.put("session", session);
        jobj.put("id", id);
        jobj.put("fieldOfView", fieldOfViewJson);
        return jobj;
    }

    /**
     * Same session-and-id shape as entityRequest and ptzPresetRequest.
     */
    public static JSONObject intercomGetStateRequest(String session, String cameraId) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        return jobj;
    }

    /**
     * Adds the caller's action string to that shape; its value is not checked here.
     */
    public static JSONObject intercomUpdateStateRequest(String session, String cameraId, String action) throws JSONException {
        JSONObject jobj = empty();
        jobj.put("session", session);
        jobj.put("id", cameraId);
        jobj.put("action", action);
        return jobj;
    }
}
