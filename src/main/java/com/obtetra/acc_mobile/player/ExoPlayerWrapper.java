/*
 * Wraps a SimpleExoPlayer that plays one progressive media URI and fans its events out to any
 * number of registered Listeners. The constructor builds the player with a custom load control and
 * registers this object for player and video events; prepare then supplies the URI, and
 * setTextureView and setPlayWhenReady drive rendering and playback. When each HTTP transfer
 * starts, the data source's transfer listener reads a media-time response header and reports it,
 * or "-1" when absent, to every listener. release clears the listeners and releases the player,
 * after which the player cannot be used again.
 */
package com.obtetra.acc_mobile.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.TextureView;

import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles video playback using an instance of an ExoPlayer
 */
public class ExoPlayerWrapper implements Player.EventListener, SimpleExoPlayer.VideoListener,
        ExtractorMediaSource.EventListener {

    /**
     * Media that must be buffered before playback starts (1.5 s) and before it resumes after a
     * rebuffer (0.75 s), in milliseconds, as DefaultLoadControl expects.
     */
    private static final int BUFFER_FOR_PLAYERBACK_MS = 1500;
    private static final int REBUFFER_FOR_PLAYERBACK_MS = 750;
    /**
     * Response header whose first value is reported through onVideoStartTimeReceived.
     */
    private static final String MEDIA_TIME_KEY = "x-avg-media-time";
    private static final String MEDIA_TIME_NOT_FOUND = "-1";

    private SimpleExoPlayer mExoplayer;
    private Handler mHandler;
    /**
     * Copy-on-write, so listeners can be added or removed while an event loop iterates; each loop
     * works on a snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<Listener> mListeners;

    public ExoPlayerWrapper(Context context, int minBufferMS, int maxBufferMS) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        // The allocator trims on reset and hands out individual allocations of 200 x 64 KiB =
        // 13,107,200 bytes; minBufferMS and maxBufferMS bound how much media is buffered ahead.
        DefaultLoadControl loadControl = new DefaultLoadControl(
                new DefaultAllocator(true, 200 * 64 * 1024), minBufferMS, maxBufferMS,
                BUFFER_FOR_PLAYERBACK_MS, REBUFFER_FOR_PLAYERBACK_MS);

        // new Handler() binds to the calling thread's Looper, so the wrapper must be built on a
        // Looper thread; media source load errors are delivered there.
        mHandler = new Handler();
        mListeners = new CopyOnWriteArrayList<>();

        mExoplayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context),
                trackSelector, loadControl);
        mExoplayer.addListener(this);
        mExoplayer.addVideoListener(this);
    }

    /**
     * Each call builds a new HTTP source factory and media source and replaces whatever the player
     * was previously prepared with.
     */
    public void prepare(Uri uri) {
        DefaultHttpDataSourceFactory dataSourceFactory =
                new DefaultHttpDataSourceFactory("acc-android", new TransferListener<DataSource>() {
                    @Override
                    public void onTransferStart(DataSource source, DataSpec dataSpec) {
                        // The cast relies on the factory producing DefaultHttpDataSource
                        // instances. This runs at each transfer start, so a listener may receive a
                        // start time more than once per prepare.
                        List<String> mediaTime = ((DefaultHttpDataSource) source).getResponseHeaders().get(MEDIA_TIME_KEY);
                        // Only the first header value is used; a missing or empty header sends the
                        // "-1" sentinel instead.
                        if (mediaTime != null && mediaTime.size() != 0) {
                            for (Listener listener : mListeners) {
                                listener.onVideoStartTimeReceived(mediaTime.get(0));
                            }
                        } else {
                            for (Listener listener : mListeners) {
                                listener.onVideoStartTimeReceived(MEDIA_TIME_NOT_FOUND);
                            }
                        }
                    }

                    @Override
                    public void onBytesTransferred(DataSource source, int bytesTransferred) {
                        // Do nothing
                    }

                    @Override
                    public void onTransferEnd(DataSource source) {
                        // Do nothing
                    }
                });


        MediaSource videoSource = new ExtractorMediaSource(uri, dataSourceFactory,
                new DefaultExtractorsFactory(), mHandler, this);
        mExoplayer.prepare(videoSource);
    }

    public void setTextureView(TextureView textureView) {
        mExoplayer.setVideoTextureView(textureView);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void stop() {
        mExoplayer.stop();
    }

    public void clearTextureView(TextureView textureView) {
        mExoplayer.clearVideoTextureView(textureView);
    }

    public long getCurrentPosition() {
        return mExoplayer.getCurrentPosition();
    }

    public long getBufferedPosition() {
        return  mExoplayer.getBufferedPosition();
    }

    public boolean getPlayWhenReady() {
        return mExoplayer.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return mExoplayer.getPlaybackState();
    }

    public void setPlayWhenReady(boolean playeWhenReady) {
        mExoplayer.setPlayWhenReady(playeWhenReady);
    }

    /**
     * Listeners are cleared first so no one is notified while the player shuts down; the player's
     * own listener registrations are removed after release.
     */
    public void release() {
        mListeners.clear();
        mExoplayer.release();
        mExoplayer.removeListener(this);
        mExoplayer.removeVideoListener(this);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Do nothing
    }

    /**
     * This and the other forwarding callbacks pass the event to every registered listener in
     * registration order.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        for (Listener listener: mListeners) {
            listener.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener: mListeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Playback errors get a fixed message, whereas source load errors below use the
        // exception's own message.
        for (Listener listener: mListeners) {
            listener.onError(new ApiErrorBundle(error, "onPlayerError"));
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing
    }

    @Override
    public void onSeekProcessed() {
        // Do nothing
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener: mListeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        for (Listener listener: mListeners) {
            listener.onRenderFirstFrame();
        }
    }

    /**
     * Media source load failures are reported through onMediaSourceLoadError, separately from
     * onPlayerError.
     */
    @Override
    public void onLoadError(IOException error) {
        for (Listener listener: mListeners) {
            listener.onMediaSourceLoadError(new ApiErrorBundle(error, error.getLocalizedMessage()));
        }
    }

    /**
     * playbackState carries ExoPlayer's Player.STATE_ constants, and startTime is the raw header
     * text or "-1".
     */
    public interface Listener {
        void onLoadingChanged(boolean isLoading);
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(ErrorBundle error);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onRenderFirstFrame();
        void onMediaSourceLoadError(ErrorBundle error);
        void onVideoStartTimeReceived(String startTime);
    }
}
