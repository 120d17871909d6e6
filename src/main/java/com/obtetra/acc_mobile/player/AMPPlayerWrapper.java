/*
 * Adapts an AMPPlayer to a single Listener: the constructor builds the player, attaches the view
 * and registers this object as the core listener, so status, stream-open, stream-error and time
 * callbacks are translated and forwarded. Playback control methods pass straight through to the
 * player. getStreamMpd answers either from an in-memory manifest cache looked up by timestamp or
 * by downloading and parsing a DASH manifest through an ExoPlayer Loader, caching every manifest
 * it loads. Every forward checks mListener for null, so once clean() has run, callbacks are
 * dropped without error. Private helpers re-key the tiled streams of a manifest by position and
 * size.
 */
package com.obtetra.acc_mobile.player;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPEntity.AMPError;
import com.obtetra.libampplayer.AMPEntity.AMPOption;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPRotation;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPPlayer;
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore;
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput;
import com.obtetra.libampplayer.AMPPlayerMode;
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A wrapper on top of AMPPlayer SDK that reports playback details to a listener
 */
public class AMPPlayerWrapper implements AMPPlayerCore.AMPPlayerCoreListener {

    public enum PlayerStatus {
        READY,
        BUFFERING,
        PLAY,
        PAUSE,
        STOP
    }

    /**
     * Receives everything the wrapper forwards: stream-open details, player status, playback time,
     * stream errors mapped to AMPPlayerErrorBundle codes, and the outcome of getStreamMpd.
     */
    public interface Listener {
        void onUpdateStream(String streamId, AMPRotation rotation, Size resolution);
        void onStatusUpdate(AMPPlayerStatus status);
        void onStreamTimeUpdate(long milliseconds);
        void onError(AMPStream stream, AMPPlayerErrorBundle error);
        void onGetStreamManifestSuccess(TiledStreamManifest manifest);
        void onGetStreamManifestFail(ErrorBundle error);
    }

    private AMPPlayer       mPlayer;
    private Listener        mListener;
    /**
     * Holds manifests loaded by getStreamMpd or added by callers; getStreamMpd consults it only
     * when the requested timestamp is nonzero.
     */
    private TiledStreamManifestCache mManifestCache;

    /**
     * Constructor of AMPPlayerWrapper
     * @param view - AMPPlayerView
     * @param listener - Listener of AMPPlayerWrapper
     * @param playerMode - play mode
     */
    public AMPPlayerWrapper(AMPPlayerView view, Listener listener, AMPPlayerMode playerMode) {
        mManifestCache = new TiledStreamManifestCache();
        mPlayer = new AMPPlayer(playerMode, null);
        mPlayer.setPlayerView(view);
        // Any callback fired before mListener is assigned finds it null and is ignored by the null
        // checks.
        mPlayer.setCoreListener(this);
        mListener = listener;
    }

    /**
     * Releases the player and drops the listener; a manifest load still in flight will then
     * complete without notifying anyone.
     */
    public void clean() {
        mPlayer.clean();
        mListener = null;
    }

    /**
     * Delivers a manifest for the timestamp to the listener rather than returning it. A timestamp
     * of 0 always bypasses the cache, and a cached manifest is used only while isExpired() is
     * false. On a cache hit the success callback runs synchronously inside this call; otherwise
     * the result arrives later through onGetStreamManifestSuccess or onGetStreamManifestFail.
     */
    public void getStreamMpd(final Context context, final String url, final long timestamp) {
        TiledStreamManifest manifest = (timestamp != 0) ? mManifestCache.getManifest(timestamp) : null;
        if (manifest != null && !manifest.isExpired()) {
            if (mListener != null) {
                mListener.onGetStreamManifestSuccess(manifest);
            }
        } else {
            // A fresh Loader per request runs the load on its own background thread; each callback
            // below releases it so that thread does not linger.
            final Loader loader = new Loader("loader:dashmediasource");
            ParsingLoadable.Parser<DashManifest> manifestParser = new TiledStreamManifestParser();
            // DefaultDataSource sends http and https URIs to the supplied HTTP source, whose user
            // agent is "default", and handles file, asset and content URIs itself.
            DefaultDataSource source = new DefaultDataSource(context, null,
                    new DefaultHttpDataSourceFactory("default").createDataSource());
            ParsingLoadable<DashManifest> loadable = new ParsingLoadable<>(source, Uri.parse(url),
                    C.DATA_TYPE_MANIFEST, manifestParser);

            // The trailing 0 is the minimum retry count given to Loader.startLoading.
            loader.startLoading(loadable, new ManifestCallback(new TiledStreamManifest.ManifestListener() {

                @Override
                public void onLoadCompleted(TiledStreamManifest manifest, long startTimeMs, long endTimeMs) {
                    loader.release();
                    // The manifest is cached even if it is rejected just below, so a later call
                    // with a matching timestamp can return it from the cache while it has not
                    // expired.
                    mManifestCache.addManifest(manifest);

                    if (mListener != null) {
                        // Rejects the manifest when the timestamp lies after the availability
                        // completion time and either the manifest has a positive duration or the
                        // timestamp is not after the availability start. Example: start 1000,
                        // completion 5000, duration 3000, timestamp 6000 fails; timestamp 4000
                        // succeeds; with duration 0 and timestamp 6000, 6000 <= 1000 is false, so
                        // it succeeds.
                        if ((timestamp <= manifest.getAvailabilityStartTime() || manifest.getDuration() > 0)
                                && timestamp > manifest.getAvailabilityCompletionTime()) {
                            mListener.onGetStreamManifestFail(new AMPPlayerErrorBundle(null, "Get mpd failed: Invalid manifest", AMPPlayerErrorBundle.error_manifest_invalid));
                        } else {
                            mListener.onGetStreamManifestSuccess(manifest);
                        }
                    }
                }

                @Override
                public void onLoadCanceled(long startTimeMs, long endTimeMs, boolean released) {
                    // When released is true the loader has already been released, so releasing it
                    // again is skipped.
                    if (!released) {
                        loader.release();
                    }
                    if (mListener != null) {
                        mListener.onGetStreamManifestFail(new AMPPlayerErrorBundle(null, "Get mpd failed: load cancel", AMPPlayerErrorBundle.error_load_manifest_cancel));
                    }
                }

                @Override
                public void onLoadError(long startTimeMs, long endTimeMs, ErrorBundle error) {
                    loader.release();
                    if (mListener != null) {
                        // The underlying exception is kept as the bundle's cause, while the
                        // message and code are fixed.
                        mListener.onGetStreamManifestFail(new AMPPlayerErrorBundle(error.getException(), "Get mpd failed: load error", AMPPlayerErrorBundle.error_load_manifest));
                    }
                }
            }), 0);
        }
    }

    /**
     * Clear manifest cache list
     */
    public void clearManifestCache() {
        mManifestCache.clear();
    }

    /**
     * Add a manifest file to cache list
     * @param manifest - TiledStreamManifest object
     */
    public void addToManifestCache(TiledStreamManifest manifest) {
        mManifestCache.addManifest(manifest);
    }

    /**
     * Set sorting order of player
     * @param tagList - list of string
     */
    public void setDrawOrder(ArrayList<String> tagList) {
        mPlayer.setDrawOrder(tagList);
    }

    /**
     * Play a single stream
     * @param streamId - the string ID of the stream
     */
    public void playStream(String streamId) {
        mPlayer.play(streamId, null, null);
    }

    /**
     * Play all added streams
     * @param option - player option
     */
    public void playAllStreams(AMPOption option) {
        mPlayer.playAll(option);
    }

    /**
     * Open a single stream
     * @param streamId - the string ID of the stream
     */
    public void openStream(String streamId) {
        mPlayer.open(streamId);
    }

    /**
     * Open all added streams
     * @param option - player option
     */
    public void openAllStreams(AMPOption option) {
        mPlayer.openAll(option);
    }

    /**
     * Pause all streams
     */
    public void pauseAllStreams() {
        mPlayer.pause();
    }

    /**
     * Resume all streams
     */
    public void resumeAllStreams() {
        mPlayer.resume();
    }

    /**
     * Stop a single stream
     * @param streamId - the string ID of the stream
     */
    public void stopStream(String streamId) {
        mPlayer.stop(streamId);
    }

    /**
     * Remove all streams
     */
    public void removeAllStreams() {
        mPlayer.removeAllStreams();
    }

    /**
     * Pausing a single stream is not supported; does nothing
     * @param streamId - the string ID of the stream
     */
    public void pauseStream(String streamId) {
    }

    /**
     * Resuming a single stream is not supported; does nothing
     * @param streamId - the string ID of the stream
     */
    public void resumeStream(String streamId) {
    }

    /**
     * Remove a single stream
     * @param streamId - the string ID of the stream
     */
    public void removeStream(String streamId) {
        mPlayer.removeStream(streamId);
    }

    /**
     * Stop all streams
     * @param option - player option
     */
    public void stopAllStreams(AMPOption option) {
        mPlayer.stopAll(option);
    }

    /**
     * Add a video stream
     * @param stream - A AMPVideoStream object
     * @param timestamp - the Long number of timestamp
     */
    public void addStreamVideo(AMPVideoStream stream, Long timestamp) {
        mPlayer.addVideoStream(stream, timestamp);
    }

    /**
     * Add an audio stream
     * @param stream - A AMPAudioStream object
     * @param timestamp - the Long number of timestamp
     */
    public void addStreamAudio(AMPAudioStream stream, Long timestamp) {
        mPlayer.addAudioStream(stream, timestamp);
    }

    /**
     * Get player timestamp
     * @return the player timestamp as String
     */
    public String getTimestamp() {
        // A non-positive player timestamp means there is no position yet and is shown as the
        // placeholder; otherwise the epoch milliseconds are formatted by Util in the device's
        // default time zone.
        return mPlayer.getTimestamp() <= 0 ? "- - -" :
                Util.getVideoTimeStampFromDateTime(new DateTime(mPlayer.getTimestamp(), DateTimeZone.getDefault()));
    }

    /**
     * Raw player timestamp in epoch milliseconds, unformatted; getTimeMs returns the same value.
     */
    public long getPlayerTime() {
        return mPlayer.getTimestamp();
    }

    public long getTimeMs() {
        return mPlayer.getTimestamp();
    }

    public Long getElapsed() {
        return mPlayer.getElapsed();
    }

    public AMPPlayerStatus getStatus() {
        return mPlayer.getStatus();
    }

    @Override
    public void updateGeneral(AMPPlayerStatus status) {
        if (null != mListener) {
            mListener.onStatusUpdate(status);
        }

    }

    @Override
    public void updateStream(AMPStream stream, AMPPlayerNetworkWorkerStatus networkWorkerStatus, AMPError error) {
        if (networkWorkerStatus == AMPPlayerNetworkWorkerStatus.OPENED) {
            // A video stream is reported only once its rotation is known: a null rotation
            // suppresses the callback, while a null resolution is passed through.
            if (stream instanceof AMPVideoStream) {
                AMPRotation rotation = stream.getRotation();
                Size size = stream.getResolution();
                if (mListener != null && rotation != null) {
                    mListener.onUpdateStream(stream.getId(), rotation, size);
                }
            } else {
                // Non-video streams have no geometry, so rotation and resolution are both sent as
                // null.
                if (mListener != null) {
                    mListener.onUpdateStream(stream.getId(), null, null);
                }
            }
        } else if (networkWorkerStatus == AMPPlayerNetworkWorkerStatus.ERROR) {
            // An ERROR state with a null error produces no callback at all.
            if (error != null) {
                AMPPlayerErrorBundle playerErrorBundle;
                int errorCode;
                // The response code selects the bundle's error code: HTTP 400, 401, 403 and 404
                // give error_generic_stream, 415 gives error_unsupported_media, 0 means no HTTP
                // code, FFMPEG_END_OF_FILE gives error_end_of_file, and anything else gives
                // error_unknown. For example, a code of 404 yields error_generic_stream carrying
                // the exception message for 404.
                switch (error.getResponseCode()) {
                    case 403:
                        errorCode = AMPPlayerErrorBundle.error_generic_stream;
                        // The exception exists only to carry the status code and its message; the
                        // null arguments leave its headers and data spec empty.
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException403 = new HttpDataSource.InvalidResponseCodeException(403, null, null);
                        playerErrorBundle = new AMPPlayerErrorBundle(invalidResponseCodeException403, invalidResponseCodeException403.getLocalizedMessage(), errorCode);
                        break;
                    case 404:
                        errorCode = AMPPlayerErrorBundle.error_generic_stream;
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException404 = new HttpDataSource.InvalidResponseCodeException(404, null, null);
                        playerErrorBundle = new AMPPlayerErrorBundle(invalidResponseCodeException404, invalidResponseCodeException404.getLocalizedMessage(), errorCode);
                        break;
                    case 401:
                        errorCode = AMPPlayerErrorBundle.error_generic_stream;
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException401 = new HttpDataSource.InvalidResponseCodeException(401, null, null);
                        playerErrorBundle = new AMPPlayerErrorBundle(invalidResponseCodeException401, invalidResponseCodeException401.getLocalizedMessage(), errorCode);
                        break;
                    case 400:
                        errorCode = AMPPlayerErrorBundle.error_generic_stream;
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException400 = new HttpDataSource.InvalidResponseCodeException(400, null, null);
                        playerErrorBundle = new AMPPlayerErrorBundle(invalidResponseCodeException400, invalidResponseCodeException400.getLocalizedMessage(), errorCode);
                        break;
                    case 0:
                        // No HTTP response code: classify by the player's custom code
                        errorCode = error.getCustomCode() != AMPError.FFMPEG_CANNOT_OPEN_CODEC ? AMPPlayerErrorBundle.error_generic_stream : AMPPlayerErrorBundle.error_unsupported_media;
                        // Here the AMPError itself is the bundle's cause, unlike the HTTP cases,
                        // which use a synthetic exception.
                        playerErrorBundle = new AMPPlayerErrorBundle(error, error.getLocalizedMessage(), errorCode);
                        break;
                    case AMPError.FFMPEG_END_OF_FILE:
                        errorCode = AMPPlayerErrorBundle.error_end_of_file;
                        // Here and in the default branch the AMPError's toString text is wrapped
                        // in a plain Exception, so that text becomes the bundle's message.
                        Exception exception = new Exception(error.toString());
                        playerErrorBundle = new AMPPlayerErrorBundle(exception, exception.getLocalizedMessage(), errorCode);
                        break;
                    case 415:
                        errorCode = AMPPlayerErrorBundle.error_unsupported_media;
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = new HttpDataSource.InvalidResponseCodeException(415, null, null);
                        playerErrorBundle = new AMPPlayerErrorBundle(invalidResponseCodeException, invalidResponseCodeException.getLocalizedMessage(), errorCode);
                        break;
                    default:
                        errorCode = AMPPlayerErrorBundle.error_unknown;
                        Exception exception_unknown = new Exception(error.toString());
                        playerErrorBundle = new AMPPlayerErrorBundle(exception_unknown, exception_unknown.getLocalizedMessage(), errorCode);
                        break;
                }

                if (mListener != null) {
                    mListener.onError(stream, playerErrorBundle);
                }
            }
        }
    }

    @Override
    public void updateImage(long time, AMPStream ampStream, ImageOutput imageOutput) {
        // Do nothing
    }

    @Override
    public void update(long timestamp, long packetBuffer, long frameBuffer) {
        if (null != mListener) {
            mListener.onStreamTimeUpdate(timestamp);
        }
    }

    /**
     * Compares the diagonal of a width by height tile with the diagonal of the manifest's
     * TILE_TERTIARY_DEFAULT stream. If the given size is at least as large, it returns
     * TILE_TERTIARY_HIGHER and leaves the manifest alone; otherwise it moves the default stream
     * under TILE_TERTIARY_HIGHER and returns TILE_TERTIARY_DEFAULT. Example: 1920x1080 (about
     * 2202.9) against a 1280x720 default (about 1468.6) returns TILE_TERTIARY_HIGHER. With no
     * default stream present, the result is TILE_TERTIARY_DEFAULT.
     */
    private String configureTileTagForTertiary(int width, int height, TiledStreamManifest manifest) {
        TiledStream tertiaryTiledStream = manifest.mTiledStreams.get("TILE_TERTIARY_DEFAULT");
        if (tertiaryTiledStream != null) {
            double currentTertiaryTileSize = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
            double nextTertiaryTileSize = Math.sqrt(Math.pow(tertiaryTiledStream.mWidth, 2) + Math.pow(tertiaryTiledStream.mHeight, 2));
            if (currentTertiaryTileSize >= nextTertiaryTileSize) {
                return "TILE_TERTIARY_HIGHER";
            }
            // After these steps the stream is reachable only under the HIGHER key, and the DEFAULT
            // key is absent.
            tertiaryTiledStream.setTileTag("TILE_TERTIARY_HIGHER");
            manifest.setTiledStreams("TILE_TERTIARY_HIGHER", tertiaryTiledStream);
            manifest.mTiledStreams.remove("TILE_TERTIARY_DEFAULT");
        }
        return "TILE_TERTIARY_DEFAULT";
    }

    private AudioStream configureAudioStream(String tileId, Uri audioUrl, String audioCodec, int audioBitrate) {
        return new AudioStream(tileId, audioUrl, audioCodec, audioBitrate);
    }

    private String configureAudioStreamId(String tileId) {
        // For tile id "3" this gives "audio3".
        return "audio" + tileId;
    }

    /**
     * Shifts each tile's position by origin, which mutates the streams passed in, collects the
     * distinct x and y offsets, then sets the manifest's maximum width and height and re-keys
     * every tile by its computed tag. Example: four 960x540 tiles at (0,0), (960,0), (0,540) and
     * (960,540) with origin (0,0) sum to width 3840 and height 2160, with two distinct x and two
     * distinct y values, so the maximum width is 3840/2 = 1920 and the maximum height is 2160/2 =
     * 1080.
     */
    private void setupDisplayTiles(ArrayList<TiledStream> tiledStreams, TiledStreamManifest manifest, Point origin) {
        int manifestWidth = 0;
        int manifestHeight = 0;
        Set<Integer> xPos = new HashSet<>();
        Set<Integer> yPos = new HashSet<>();
        int tileCount;

        for (TiledStream stream : tiledStreams) {
            stream.mTiledStreamInfo.x = stream.mTiledStreamInfo.x - origin.x;
            stream.mTiledStreamInfo.y = stream.mTiledStreamInfo.y - origin.y;
            xPos.add(stream.mTiledStreamInfo.x);
            yPos.add(stream.mTiledStreamInfo.y);
            manifestWidth += stream.mWidth;
            manifestHeight += stream.mHeight;
        }

        if (manifestWidth == 0 || manifestHeight == 0) {
            // No tile size available; fall back to the tertiary stream for the width and height.
            TiledStream tiledStreamInfo = manifest.mTiledStreams.get("TILE_TERTIARY_HIGHER") != null ?
                    manifest.mTiledStreams.get("TILE_TERTIARY_HIGHER") :
                    manifest.mTiledStreams.get("TILE_TERTIARY_DEFAULT");
            xPos.add(tiledStreamInfo.mTiledStreamInfo.x);
            yPos.add(tiledStreamInfo.mTiledStreamInfo.y);
            // The fallback size replaces the sums entirely. When tiledStreams is empty, the sets
            // hold only this one position, so both divisors below are 1.
            manifestWidth = tiledStreamInfo.mWidth;
            manifestHeight = tiledStreamInfo.mHeight;
        }
        // Counts distinct x offsets, i.e. columns, which divides the summed heights; the distinct
        // row count divides the summed widths.
        tileCount = xPos.size();

        manifest.setMaxWidth(manifestWidth / yPos.size());
        manifest.setMaxHeight(manifestHeight / tileCount);

        // The tag depends on the shifted position, the size and the column count; a tile whose tag
        // matches an existing key replaces that entry.
        for (TiledStream stream : tiledStreams) {
            String tag = Util.configureTileTagWithTiledStreamInfo(
                    stream.mTiledStreamInfo.x, stream.mTiledStreamInfo.y,
                    stream.mWidth, stream.mHeight, xPos.size());
            stream.setTileTag(tag);
            manifest.setTiledStreams(tag, stream);
        }
    }

    /**
     * Finds the smallest x and y over all tiled streams, seeded from the default tertiary stream,
     * or from 0 when that stream is absent, so without it the origin is never positive. Example:
     * tiles at x 100 and 300 with a default at x 100 give origin x 100; without the default, x 0.
     */
    private Point setupOrigin(TiledStreamManifest manifest) {
        TiledStream standard = manifest.mTiledStreams.get("TILE_TERTIARY_DEFAULT");
        int smallestX = standard == null ? 0 : standard.mTiledStreamInfo.x;
        int smallestY = standard == null ? 0 : standard.mTiledStreamInfo.y;
        for (TiledStream stream : manifest.mTiledStreams.values()) {
            smallestX = Math.min(smallestX, stream.mTiledStreamInfo.x);
            smallestY = Math.min(smallestY, stream.mTiledStreamInfo.y);
        }

        return new Point(smallestX, smallestY);
    }
}
