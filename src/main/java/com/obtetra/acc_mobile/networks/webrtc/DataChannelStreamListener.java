/*
 * Callbacks for a data channel stream's label, received bytes and closure.
 */
package com.obtetra.acc_mobile.networks.webrtc;

import java.nio.ByteBuffer;

public interface DataChannelStreamListener {
    void onReceiveLabel(String label);
    void onReceiveData(ByteBuffer bytes);
    void closed();
}
