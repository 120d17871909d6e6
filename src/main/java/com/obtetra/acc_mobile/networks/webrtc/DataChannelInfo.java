/*
 * Holds the state of one data channel exchange: a response id, the stream listener and a cache of
 * DataChannel buffers; cleanup drops the listener and empties the cache.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import java.util.ArrayList;

import org.webrtc.DataChannel;

public class DataChannelInfo {
    int responseId;
    DataChannelStreamListener callback;
    ArrayList<DataChannel.Buffer> bufferCache;

    DataChannelInfo(int responseId, DataChannelStreamListener callback) {
        this.responseId = responseId;
        this.callback = callback;
        bufferCache = new ArrayList<>();
    }

    void cleanup() {
        callback = null;

        if (bufferCache != null) bufferCache.clear();
    }
}
