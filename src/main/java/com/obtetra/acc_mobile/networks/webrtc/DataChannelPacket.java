/*
 * Builds and reads the JSON packets sent over the WebRTC data channel. Each packet has a top-level
 * command string and a params object holding id, route, query, data and headers. One constructor
 * assembles an outgoing packet field by field and the other parses a received string. Both leave
 * mParams pointing at the params object stored inside this JSON, so every getter and setter edits
 * the serialized packet directly. Payloads travel as a Base64 string with an endPayload flag that
 * marks the last chunk.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject wrapper for enforcing DC packet structure.
 */
public class DataChannelPacket extends JSONObject {
    private static final String TAG = "DCPacket";

    public static final String KEY_COMMAND = "command";

    public static final String KEY_PARAMS = "params";

    public static final String KEY_PARAMS_ID = "id";
    public static final String KEY_PARAMS_ROUTE = "route";
    public static final String KEY_PARAMS_QUERY = "query";
    public static final String KEY_PARAMS_DATA = "data";

    public static final String KEY_DATA_PAYLOAD = "payload";
    public static final String KEY_DATA_ENDPAYLOAD = "endPayload";
    public static final String KEY_PARAMS_HEADERS = "headers";

    public static final String VALUE_COMMAND_REQUEST = "request";
    public static final String VALUE_COMMAND_RESPONSE = "response";
    public static final String VALUE_COMMAND_PAUSE = "pause";
    public static final String VALUE_COMMAND_RESUME = "resume";
    public static final String VALUE_COMMAND_CANCEL = "cancel";

    /**
     * Alias of the object stored under params. Setters write through it, so replacing params in
     * this JSON without resetting this field would split the two.
     */
    private JSONObject mParams;

    public DataChannelPacket(String command, int sequenceNumber, String route, JSONObject query, String payload,
                             boolean endPayload, JSONObject headers) throws JSONException{
        super();
        setCommand(command);
        // params must exist before the setters below, because they all write into mParams and
        // would throw NullPointerException otherwise.
        createParams();
        setSequenceNumber(sequenceNumber);
        setRoute(route);
        setQuery(query);
        setPayload(payload, endPayload);
        setHeaders(headers);
    }

    public DataChannelPacket(String value) throws JSONException {
        super(value);
        // get throws JSONException when params is absent, so a received packet without it is
        // rejected at parse time.
        mParams = (JSONObject)this.get(KEY_PARAMS);
    }

    public String toJson() {
        return toString();
    }

    public void createParams() throws JSONException{
        mParams = new JSONObject();
        this.put(KEY_PARAMS, mParams);
    }

    public JSONObject getParams() {
        return mParams;
    }

    public void setCommand(String command) throws JSONException{
        this.put(KEY_COMMAND, command);
    }

    public String getCommand() throws JSONException{
        return this.getString(KEY_COMMAND);
    }

    public void setRequest() throws JSONException{
        this.put(KEY_COMMAND, VALUE_COMMAND_REQUEST);
    }

    public int getSequenceNumber() {
        // -1 marks a packet without an id. Ids issued by the adaptor's counter start at 1, so -1
        // never matches one of them.
        return mParams.optInt(KEY_PARAMS_ID, -1);
    }

    public void setSequenceNumber(int sequenceNumber) throws JSONException{
        mParams.put(KEY_PARAMS_ID, sequenceNumber);
    }

    public String getEvent() throws JSONException{
        return mParams.getString(KEY_PARAMS_ROUTE);
    }

    public void setRoute(String event) throws JSONException{
        mParams.put(KEY_PARAMS_ROUTE, event);
    }

    public JSONObject getQuery() throws JSONException {
        return mParams.getJSONObject(KEY_PARAMS_QUERY);
    }

    /**
     * Under org.json put semantics a null value removes the key, so packets built with a null
     * query, route or headers simply omit those fields.
     */
    public void setQuery(JSONObject query) throws JSONException{
        mParams.put(KEY_PARAMS_QUERY, query);
    }

    public JSONObject getData() throws JSONException{
        return mParams.optJSONObject(KEY_PARAMS_DATA);
    }

    public void setPayload(String payload, boolean endPayload) throws JSONException{
        // A null payload adds no data object, which isEndPayload then reads as a complete packet.
        if (payload != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_DATA_PAYLOAD, payload);
            data.put(KEY_DATA_ENDPAYLOAD, endPayload);
            mParams.put(KEY_PARAMS_DATA, data);
        }
    }

    public byte[] getPayload() throws JSONException {
        JSONObject data = mParams.optJSONObject(KEY_PARAMS_DATA);
        if (data != null && data.has("payload")) {
            // The payload string must be valid Base64, otherwise android.util.Base64 throws
            // IllegalArgumentException.
            return Base64.decode(data.getString("payload"), Base64.DEFAULT);
        }
        return null;
    }

    public boolean isEndPayload() {
        JSONObject data = mParams.optJSONObject(KEY_PARAMS_DATA);
        if (data != null) {
            // A missing flag and a missing data object both count as the final chunk, so
            // single-packet replies need no endPayload field.
            return data.optBoolean(KEY_DATA_ENDPAYLOAD, true);
        } else {
            return true;
        }
    }

    public JSONObject getHeaders() {
        try {
            // getJSONObject throws when headers is absent or not an object. Both cases return an
            // empty object, so callers can use optString without a null check.
            return mParams.getJSONObject(KEY_PARAMS_HEADERS);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setHeaders(JSONObject headers) throws JSONException{
        mParams.put(KEY_PARAMS_HEADERS, headers);
    }
}
