// Stand-in for org.webrtc.DataChannel (WebRTC Android SDK): the served AAR needs its native
// library, which cannot load on the JVM.
//
// Relay hook: there is no network transport behind this channel. Whatever the app sends on an
// OPEN channel is handed to the static DataChannel.relay (set by a test or the gateway stand-in
// in stubs/server); the relay answers by calling receive(Buffer) on the same channel, which
// delivers the buffer to the registered Observer.onMessage. relay.onClose is told when a channel
// closes. A PeerConnection opens its channels only once the SDP exchange is complete and a relay
// is set (see PeerConnection).
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /** The peer side of every stand-in channel. */
    public interface Relay {
        void onSend(DataChannel channel, Buffer buffer);

        default void onClose(DataChannel channel) {
        }
    }

    public static volatile Relay relay;

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final Init init;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public void registerObserver(Observer observer) {
        checkNotDisposed();
        this.observer = observer;
    }

    public void unregisterObserver() {
        checkNotDisposed();
        observer = null;
    }

    public String label() {
        checkNotDisposed();
        return label;
    }

    public State state() {
        checkNotDisposed();
        return state;
    }

    /** False unless the channel is open. The relay gets its own copy of the bytes. */
    public boolean send(Buffer buffer) {
        checkNotDisposed();
        Relay peer = relay;
        if (state != State.OPEN || peer == null) {
            return false;
        }
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        // The copy is read from a duplicate, so the caller's buffer keeps its position, whereas
        // the library's send reads the bytes out of the buffer itself.
        copy.put(buffer.data.duplicate());
        copy.flip();
        peer.onSend(this, new Buffer(copy, buffer.binary));
        return true;
    }

    /** Peer to app: called by the relay; dropped unless the channel is open. */
    public void receive(Buffer buffer) {
        Observer o = observer;
        if (!disposed && state == State.OPEN && o != null) {
            o.onMessage(buffer);
        }
    }

    public void close() {
        checkNotDisposed();
        if (state == State.CLOSED) {
            return;
        }
        // This stub gives both state changes to the observer at once, on the calling thread,
        // whereas the library reports them later from its signalling thread.
        setState(State.CLOSING);
        setState(State.CLOSED);
        Relay peer = relay;
        if (peer != null) {
            peer.onClose(this);
        }
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
        observer = null;
    }

    void open() {
        if (!disposed && state == State.CONNECTING) {
            setState(State.OPEN);
        }
    }

    private void setState(State newState) {
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
