package com.obtetra.acc_mobile.player;

import android.net.Uri;
import android.util.Size;

import com.obtetra.acc_mobile.exception.ErrorBundle;

import java.util.Collection;
import java.util.HashMap;

/**
 * Class to hold information about the manifest of tiled stream from a media server.
 */
public class TiledStreamManifest {

    /**
     * Both times stay -1 until set. The callback copies the parsed values, which can be
     * C.TIME_UNSET.
     */
    private long mAvailabilityStartTime = AVAILABILITY_START_TIME_UNKNOWN;
    private long mAvailabilityEndTime = AVAILABILITY_END_TIME_UNKNOWN;
    private double mDuration = 0;
    private int mTileWidth = TILE_WIDTH_UNKNOWN;
    private int mTileHeight = TILE_HEIGHT_UNKNOWN;
    private int mMaxWidth = VIDEO_WIDTH_UNKNOWN;
    private int mMaxHeight = VIDEO_HEIGHT_UNKNOWN;
    private boolean isHDSMEnabled = false;

    public HashMap<String, AudioStream> mAudioStream = new HashMap<>();
    public HashMap<String, TiledStream> mTiledStreams = new HashMap<>();
    /**
     * Starts true and changes only through setDuration.
     */
    private boolean mExpired = true;

    public static final int AVAILABILITY_START_TIME_UNKNOWN = -1;
    public static final int AVAILABILITY_END_TIME_UNKNOWN = -1;

    public static final int VIDEO_WIDTH_UNKNOWN = -1;
    public static final int VIDEO_HEIGHT_UNKNOWN = -1;
    public static final int TILE_WIDTH_UNKNOWN = -1;
    public static final int TILE_HEIGHT_UNKNOWN = -1;

    public static final String MANIFEST_HAS_EMPTY_MAIN_ADAPTATION_SET = "Manifest has empty main adaptation set";

    /**
     * Interface definitions and callbacks when the player is loading, loaded, or errors with a manifest fetch.
     */
    public interface ManifestListener {
        /**
         * Called when the manifest loaded successfully.
         *
         * @param manifest               {@link TiledStreamManifest} loaded.
         * @param elapsedRealtimeMs      elapsed milliseconds since boot, including time spent in sleep.
         * @param loadDurationMs         time, in milliseconds, taken to load the manifest
         */
        void onLoadCompleted(TiledStreamManifest manifest, long elapsedRealtimeMs, long loadDurationMs);

        /**
         * Called if the manifest failed with an error while loading.
         *
         * @param elapsedRealtimeMs     the time since boot in milliseconds (including sleep) at which
         *                              the error occurred.
         * @param loadDurationMs        the duration in milliseconds for which the load was attempted
         *                              before the error occurred.
         * @param apiError              the error bundle
         */
        void onLoadError(long elapsedRealtimeMs, long loadDurationMs, ErrorBundle apiError);

        void onLoadCanceled(long elapsedRealtimeMs, long loadDurationMs, boolean released);
    }

    public static final String FORMAT_VIDEO_STREAM = "video";
    public static final String FORMAT_AUDIO_STREAM = "audio";

    public TiledStreamManifest() {
    }

    public long getAvailabilityStartTime() {
        return mAvailabilityStartTime;
    }

    public long getAvailabilityEndTime() {
        return mAvailabilityEndTime;
    }

    public long getAvailabilityCompletionTime() {
        // Start plus duration, with a negative duration clamped to 0 and the fraction truncated.
        // Example: start 1000 and duration 250.7 give 1250.
        return mAvailabilityStartTime + ((long)(mDuration < 0.0 ? 0.0 : mDuration));
    }

    public double getDuration() {
        return mDuration;
    }

    public boolean isExpired() {
        return mExpired;
    }

    public int getMaxWidth(){
        return mMaxWidth;
    }

    public int getMaxHeight(){
        return mMaxHeight;
    }

    public int getTileWidth(){
        return mTileWidth;
    }

    public int getTileHeight(){ return mTileHeight; }

    public Collection<AudioStream> getAudioStreams() {
        return mAudioStream.values();
    }

    public void setAvailabilityStartTime(long time) {
        mAvailabilityStartTime = time;
    }

    public void setAvailabilityEndTime(long time) {
        mAvailabilityEndTime = time;
    }

    public void setDuration(double duration) {
        mDuration = duration;
        // A duration of zero or less marks the manifest as expired.
        mExpired = duration <= 0;
    }

    public boolean isHDSMEnabled() { return isHDSMEnabled; }

    /**
     * Sets frame size and tile size together. ManifestCallback checks the tile size against -1 so
     * this is done only once per manifest.
     */
    public void setTilesInfo(int maxWidth, int maxHeight, int tileWidth, int tileHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
    }

    public void updateMaxResolution(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setTiledStreams(String tag, TiledStream stream) {
        // Storing under an existing tag replaces the earlier stream.
        mTiledStreams.put(tag, stream);
    }

    public void setAudioStream(String tag, AudioStream stream) {
        mAudioStream.put(tag, stream);
    }

    public void updateStreamResolution(String streamTag, Size newResolution) {
        // Unknown tags are ignored. The stream is changed in place, so the put stores the same
        // object again.
        if (mTiledStreams.containsKey(streamTag)) {
            TiledStream stream = mTiledStreams.get(streamTag);
            stream.mWidth = newResolution.getWidth();
            stream.mHeight = newResolution.getHeight();
            mTiledStreams.put(streamTag, stream);
        }
    }

    public void updateStreamUri(String streamTag, Uri uri) {
        if (mTiledStreams.containsKey(streamTag)) {
            TiledStream stream = mTiledStreams.get(streamTag);
            stream.mUri = uri;
            mTiledStreams.put(streamTag, stream);
        }
    }

    public void setMaxWidth(int maxWidth) {
        this.mMaxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    public void setIsHDSMEnabled(boolean isHDSMEnabled) { this.isHDSMEnabled = isHDSMEnabled; }
}
