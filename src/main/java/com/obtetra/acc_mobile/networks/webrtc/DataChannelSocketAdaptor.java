/*
 * Wraps a WebRTC DataChannel so callers can send socket.io-style requests over it and get replies
 * through Ack callbacks. Each outgoing request takes an id from mSequenceNumber and registers a
 * ResponseTracker under that id. The request is then serialized as a DataChannelPacket text frame
 * and sent on a background task. onMessage parses each incoming text frame and matches its id to a
 * tracker. It joins chunked payloads in mPartialPayload until the end flag arrives, picks the
 * callback argument by content-type, and then drops both map entries. Channel open and close
 * events go to the single registered Observer.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetra.acc_mobile.networks.ApiClient;

import io.socket.client.Ack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * WebRTC data channel to socket.io channel adaptor
 */
public class DataChannelSocketAdaptor implements DataChannel.Observer {

    private String TAG = "DCSAdaptor";
    private DataChannel mDataChannel;
    /**
     * When true, onMessage forwards frames to the observer as they are instead of parsing them as
     * response packets.
     */
    boolean isStream = false;
    /**
     * Starts at 0 and is incremented before use, so the first counter-issued id is 1 and the next
     * is 2.
     */
    private AtomicInteger mSequenceNumber = new AtomicInteger(0);
    // Stores handlers for each request sequence
    private ConcurrentMap<Integer, ResponseTracker> mResponseHandlers = new ConcurrentHashMap<>();
    // stores partial payloads for each request sequence
    private ConcurrentMap<Integer, byte[]> mPartialPayload = new ConcurrentHashMap<>();
    private Observer mObserver;

    public interface Observer {
        void on(String event, DataChannel dataChannel, Object... object);
    }

    DataChannelSocketAdaptor(DataChannel dataChannel) {
        mDataChannel = dataChannel;
        // Callbacks may start once this returns. Until registerObserver is called, events reaching
        // mObserver throw NullPointerException, which onStateChange catches and only logs.
        mDataChannel.registerObserver(this);
    }

    void registerObserver(Observer observer) {
        if (mObserver != null) {
            Log.w(TAG,"Observer already set. Overwriting.");
        }

        mObserver = observer;
    }

    void disconnect() {

        if (mDataChannel != null){

            // Closes, unregisters, then disposes. Nulling the field afterwards makes connected()
            // false, and send tasks still pending then hit NullPointerException, which they catch
            // and log.
            mDataChannel.close();
            mDataChannel.unregisterObserver();
            mDataChannel.dispose();

            mDataChannel = null;
        }

    }

    public boolean connected() {
        // CONNECTING, CLOSING and CLOSED all report false.
        return mDataChannel != null && mDataChannel.state() == DataChannel.State.OPEN;
    }


    /**
     * Per-request callback holder. headers is filled only when a binary media reply is delivered.
     */
    private class ResponseTracker {
        ResponseTracker(Ack ack) {
            this.ack = ack;
        }
        public Ack ack;
        Map<String, List<String>> headers;
    }

    // Emulate socket.io.emit command
    int emit(String event, Object... args) {
        if (args.length != 2) {
            // For now only support 2 args (JSonObject, Ack)
            Log.w(TAG, "Unexpected arg size: " + args.length);
            return -1;       // Cannot send a negative stream ID
        }

        try {
            // Cast arguments to expected type
            JSONObject query = args[0].equals("") ? new JSONObject() : (JSONObject) args[0];
            Ack ack = (Ack) args[1];

            // getAndIncrement keeps ids unique across threads. With the counter at 0, this call
            // gets 1 and leaves the counter at 1.
            int sequenceNumber = mSequenceNumber.getAndIncrement() + 1;
            DataChannelPacket request = new DataChannelPacket(
                    DataChannelPacket.VALUE_COMMAND_REQUEST, sequenceNumber, event, query, null, true, null);
            // The tracker is stored before the frame is queued, so a reply arriving right after
            // sending still finds its handler.
            mResponseHandlers.put(sequenceNumber, new ResponseTracker(ack));
            String requestString=request.toJson();
            Log.d(TAG,"emit: "+requestString);

            // false marks a text frame. getBytes uses the platform default charset, which is UTF-8
            // on Android.
            final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(requestString.getBytes()), false);
            // Sending runs off the caller's thread. The id is returned before the frame goes out,
            // and send errors are only logged, never reported to the caller.
            AsyncTask.execute(() -> {
                try {
                    mDataChannel.send(buffer);
                }
                catch (NullPointerException e) {
                    Log.w(TAG, "channel is deallocated",e);
                }
                catch (IllegalStateException e2) {
                    Log.w(TAG, "channel is disposed",e2);
                }
            });

            return sequenceNumber;   // always return id based on sequence number
        } catch (ClassCastException e) {
            Log.w(TAG, "Unexpected arg type", e);   // Class cast exception
            return -1;
        } catch (JSONException e) {
            Log.w(TAG, "Unable to create packet", e);
            return -1;
        }
    }


    // Emulate socket.io.emit command with a custom command and packet fields
    int emitCustom(String command, String route, Integer id, JSONObject query, String payload,
                   boolean endPayload, JSONObject headers, Ack ack ) {

        try {
            // A caller-supplied id is used as given and leaves the counter untouched. If that id
            // already has a tracker, the new ack replaces it.
            int sequenceNumber = id==null?mSequenceNumber.getAndIncrement() + 1:id;

            DataChannelPacket request = new DataChannelPacket(
                    command, sequenceNumber, route, query, payload, endPayload, headers);

            mResponseHandlers.put(sequenceNumber, new ResponseTracker(ack));

            String requestString=request.toJson();
            Log.d(TAG,"emit: "+requestString);

            final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(requestString.getBytes()), false);
            AsyncTask.execute(() -> {
                try {
                    mDataChannel.send(buffer);
                }
                catch (NullPointerException e) {
                    Log.w(TAG, "channel is deallocated",e);
                }
                catch (IllegalStateException e2) {
                    Log.w(TAG, "channel is disposed",e2);
                }
            });

            return sequenceNumber;   // always return id based on sequence number
        } catch (ClassCastException e) {
            Log.w(TAG, "Unexpected arg type", e);   // Class cast exception
            return -1;
        } catch (JSONException e) {
            Log.w(TAG, "Unable to create packet", e);
            return -1;
        } catch (IllegalStateException e2) {
            Log.w(TAG, "channel is disposed",e2);
            return -1;
        }
    }

    // Remove the handler of an active stream and send command to cancel it
    public void cancel(int streamId) {
        try {
            // Removing the tracker first makes onMessage ignore any further replies for this id,
            // since it only handles ids still in mResponseHandlers. Any partial payload is dropped
            // as well.
            if (mResponseHandlers.get(streamId) != null) {
                removeHandler(streamId);
            }
            // The cancel frame is sent whether or not a handler existed. It carries only command
            // and id, because the null fields are not stored.
            DataChannelPacket request = new DataChannelPacket(
                    DataChannelPacket.VALUE_COMMAND_CANCEL, streamId, null, null, null, true, null);

            String requestString=request.toJson();
            Log.d(TAG,"Cancelling stream: "+requestString);
            final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(requestString.getBytes()), false);
            AsyncTask.execute(() -> {
                try {
                    mDataChannel.send(buffer);
                }
                catch (NullPointerException e) {
                    Log.w(TAG, "channel is deallocated",e);
                }
                catch (IllegalStateException e2) {
                    Log.w(TAG, "channel is disposed",e2);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to create packet", e);
        } catch (IllegalStateException e2) {
            Log.w(TAG, "channel is disposed",e2);
        }
    }

    // Send command to pause an active stream
    public void pause(int streamId) {
        try {
            // Unlike cancel, pause leaves the tracker and any partial payload registered, so
            // replies that still arrive are processed.
            DataChannelPacket request = new DataChannelPacket(
                    DataChannelPacket.VALUE_COMMAND_PAUSE, streamId, null, null, null, true, null);

            String requestString = request.toJson();
            Log.d(TAG, "Pausing stream: " + requestString);
            final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(requestString.getBytes()), false);
            AsyncTask.execute(() -> {
                try {
                    mDataChannel.send(buffer);
                }
                catch (NullPointerException e) {
                    Log.w(TAG, "channel is deallocated",e);
                }
                catch (IllegalStateException e2) {
                    Log.w(TAG, "channel is disposed",e2);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to create packet", e);
        } catch (IllegalStateException e2) {
            Log.w(TAG, "channel is disposed",e2);
        }
    }

    // Send command to resume a paused stream
    public void resume(int streamId) {
        try {
            DataChannelPacket request = new DataChannelPacket(
                    DataChannelPacket.VALUE_COMMAND_RESUME, streamId, null, null, null, true, null);

            String requestString = request.toJson();
            Log.d(TAG, "Resuming stream: " + requestString);

            final DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(requestString.getBytes()), false);
            AsyncTask.execute(() -> {
                try {
                    mDataChannel.send(buffer);
                } catch (NullPointerException e) {
                    Log.w(TAG, "channel is deallocated",e);
                }
                catch (IllegalStateException e2) {
                    Log.w(TAG, "channel is disposed",e2);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to create packet", e);
        } catch (IllegalStateException e2) {
            Log.w(TAG, "channel is disposed",e2);
        }
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    @Override
    public void onStateChange() {
        try {
            Log.d(TAG,"onStateChange: "+mDataChannel.state().toString());
            // Only OPEN and CLOSED are forwarded; CONNECTING and CLOSING are ignored.
            switch (mDataChannel.state()) {
                case OPEN:
                    // The one-element null array passes a single null argument through the varargs
                    // parameter.
                    mObserver.on("open", mDataChannel, new Object[]{null});
                    break;
                case CLOSED:
                    mObserver.on("closed", mDataChannel, new Object[]{null});
                default:
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "channel is disposed",e);
        }
        catch (NullPointerException e2) {
            Log.w(TAG, "channel is deallocated",e2);
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {

        byte[] bytes;
        String message="";
        // Copies the frame's remaining bytes out. A binary frame leaves message empty.
        bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (!buffer.binary) {
            // Expect only text messages for notifications
            message = new String(bytes);
        }

        if (isStream) {
            // Expect only binary messages for streams
            if (buffer.binary) {
                mObserver.on("raw-binary", mDataChannel, buffer);

            } else {
                // Text messages send directly for streams
                mObserver.on("notification", mDataChannel, message);
            }
        } else {
            // Stays -1 if parsing fails, so the removeHandler calls in the catch blocks then
            // target id -1.
            int sequenceNumber = -1;
            try {
                // Received a data packet (response)
                DataChannelPacket response = new DataChannelPacket(message);
                sequenceNumber = response.getSequenceNumber();
                // Packets with another command, or with an id that has no tracker (cancelled,
                // finished or never issued), are dropped without a log.
                if (DataChannelPacket.VALUE_COMMAND_RESPONSE.equals(response.getCommand()) &&
                        mResponseHandlers.containsKey(sequenceNumber)) {
                    JSONObject headers = response.getHeaders();

                    // Assemble binary payload
                    byte[] payloadBytes = null;
                    // Chunk assembly works as follows. The first non-final chunk is stored further
                    // below, and each later chunk is appended to the stored bytes and written
                    // back. For chunks A, B and C with C final: A is stored, B gives AB, and C
                    // gives ABC, which is delivered.
                    byte[] oldPayload = mPartialPayload.get(sequenceNumber);
                    if (oldPayload != null) {
                        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
                        payloadStream.write(oldPayload);
                        payloadStream.write(response.getPayload());
                        payloadBytes = payloadStream.toByteArray();
                        mPartialPayload.put(sequenceNumber, payloadBytes);
                    } else {
                        payloadBytes = response.getPayload();
                    }

                    if (payloadBytes == null) {
                        Log.w(TAG, "No payload: " + message);
                    }

                    // Get callback
                    ResponseTracker tracker = mResponseHandlers.get(sequenceNumber);
                    Ack ackCallback = tracker == null ? null : tracker.ack;
                    if (ackCallback != null) {
                        // Returning before any callback means the ack fires once, with the whole
                        // payload.
                        if (!response.isEndPayload()) {
                            // Don't process until the last part arrives
                            if (mPartialPayload.get(sequenceNumber) == null) {
                                // First packet. Store payload
                                mPartialPayload.put(sequenceNumber, payloadBytes);
                            }
                            return;
                        }

                        // Determine the best method to handle response by content type
                        switch (headers.optString("content-type", "unknown")){
                            case "video/mp4":
                            case "audio/webm":
                            case "": {
                                // Binary media is passed on with its response headers
                                Map<String, List<String>> responseHeaders = makeHeaders(headers);
                                tracker.headers = responseHeaders;
                                ApiClient.ByteStreamResponse streamResponse = new ApiClient.ByteStreamResponse();
                                streamResponse.bytes = payloadBytes;
                                // sequenceNumber and streamId carry the same value here.
                                streamResponse.sequenceNumber = response.getSequenceNumber();
                                streamResponse.streamId = sequenceNumber;
                                streamResponse.responseHeaders = responseHeaders;
                                ackCallback.call(streamResponse);
                                break;
                            }

                            case "application/dash+xml": {
                                // MPEG-DASH manifest is passed on as text
                                String playlist = new String(payloadBytes);
                                ackCallback.call(playlist);
                                break;
                            }

                            case "application/json":
                            case "application/x-ndjson":
                                Log.d(TAG, "onMessage: message="+message);
                                ackCallback.call(configJSONResult(response, payloadBytes));
                                break;

                            case "image/jpeg":
                                Log.d(TAG, "onMessage: JPEG image");
                                ackCallback.call(payloadBytes);
                                break;

                            default:
                                // By default use text payload for JSONObject result
                                if (response.getEvent().equals("read-media")&&null != payloadBytes) {

                                    ackCallback.call(payloadBytes);
                                    break;
                                }
                                else {
                                    ackCallback.call(configJSONResult(response, payloadBytes));
                                }
                                break;
                        }

                        // Always true here, since non-final chunks returned earlier. The tracker
                        // and partial bytes are removed, so later packets with this id are
                        // ignored.
                        if (response.isEndPayload()) {
                            removeHandler(sequenceNumber);
                        }
                    } else {
                        Log.e(TAG, "No handler for message: " + message);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Received bad packet: " + message, e);
                // Removes the tracker, so a bad packet ends that request without calling its ack.
                removeHandler(sequenceNumber);
            } catch (IOException e) {
                Log.e(TAG, "Cannot append partial packet: " + message, e);
                removeHandler(sequenceNumber);
            } catch (IllegalStateException e2) {
                Log.w(TAG, "channel is disposed",e2);
            }
        }
    }

    /**
     * Mutates and returns the reply's own params object. It always gains result, plus status and
     * meta when params lacks them. For example, params without status and a payload of
     * {"status":"error","meta":{}} get status "error" and that meta. No payload gives result {}
     * and status "success".
     */
    private  JSONObject configJSONResult(DataChannelPacket response, byte[] payloadBytes) throws JSONException {
        // Merge the payload result into the response params
        JSONObject responseParams = response.getParams();
        JSONObject resultJson = payloadBytes == null ? new JSONObject() : new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        responseParams.put("result", resultJson);

        if (!responseParams.has("status")) {
            responseParams.put("status", resultJson.has("status") ?
                    resultJson.getString("status") : "success");
        }
        if (!responseParams.has("meta") && resultJson.has("meta")) {
            responseParams.put("meta", resultJson.getJSONObject("meta"));
        }
        return responseParams;
    }

    private void removeHandler(int sequenceNumber) {
        mResponseHandlers.remove(sequenceNumber);
        mPartialPayload.remove(sequenceNumber);

    }

    private Map<String, List<String>> makeHeaders(JSONObject jheaders) {
        // Each header becomes a one-element list, so content-type video/mp4 maps to [video/mp4]. A
        // JSONException stops the loop and returns the headers read so far.
        Map<String, List<String>> headers = new HashMap<>();
        try {
            Iterator<String> headerNamesIterator = jheaders.keys();

            while (headerNamesIterator.hasNext()) {
                String headerName = headerNamesIterator.next();
                String headerValue = jheaders.getString(headerName);

                List<String> headersValues = new ArrayList<>();
                headersValues.add(headerValue);

                headers.put(headerName, headersValues);
            }
        } catch (JSONException e) {
            // Ignore JSON errors
        }
        return headers;
    }

    public void connect() {
        // No implementation yet
    }
}
