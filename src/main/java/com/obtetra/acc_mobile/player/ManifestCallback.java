/*
 * Turns a loaded DASH manifest into a TiledStreamManifest of video tiles and audio streams and
 * reports the result to a ManifestListener. onLoadCompleted hands the work to a background
 * executor, which reads only the first period and stores audio streams by id and tertiary video
 * streams by size tag. It then computes an origin from the tagged streams and passes it to
 * setupDisplayTiles, which shifts tile positions, sizes the full frame and re-tags the tiles. The
 * manifest's stream map is shared state: configureTileTagForTertiary reads and rewrites it while
 * streams are being added, so tags depend on arrival order.
 */
package com.obtetra.acc_mobile.player;

import android.graphics.Point;
import android.net.Uri;

import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.utils.Util;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManifestCallback implements Loader.Callback<ParsingLoadable<DashManifest>> {
    /**
     * Receives every outcome; each callback checks it for null, and when it is null a completed
     * load is neither post-processed nor reported.
     */
    private TiledStreamManifest.ManifestListener mListener;

    public ManifestCallback(TiledStreamManifest.ManifestListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onLoadCompleted(final ParsingLoadable<DashManifest> loadable, final long elapsedRealtimeMs,
            final long loadDurationMs) {
        // The parse runs as a Runnable on the shared cached-thread executor, so listener callbacks
        // arrive on that worker thread rather than on the thread that called this method.
        Runnable runnable = () -> {
            TiledStreamManifestDash manifestDash;
            // Only period 0 is read; a missing result, no periods or a null adaptation-set list is
            // reported as an unexpected payload and nothing else happens.
            if (loadable == null || loadable.getResult() == null ||
                    loadable.getResult().getPeriodCount() == 0 ||
                    loadable.getResult().getPeriod(0).adaptationSets == null) {
                if (mListener != null) {
                    mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(null, "Error getting manifest: \" + \"unexpected payload"));
                }
                return;
            }
            // The cast relies on the loader's parser producing a TiledStreamManifestDash, as
            // TiledStreamManifestParser does.
            manifestDash = (TiledStreamManifestDash)loadable.getResult();
            com.obtetra.acc_mobile.player.TiledStreamManifest manifest = new com.obtetra.acc_mobile.player.TiledStreamManifest();
            manifest.setAvailabilityStartTime(manifestDash.availabilityStartTime);
            manifest.setAvailabilityEndTime(manifestDash.availabilityEndTime);
            manifest.setDuration(manifestDash.duration);
            // Holds non-tertiary tiles from the HDSM path until setupDisplayTiles can place and
            // tag them; in the other path it stays empty.
            ArrayList<TiledStream> tiledStreamList = new ArrayList<>();
            for (AdaptationSet adaptationSet : loadable.getResult().getPeriod(0).adaptationSets) {
                List<Descriptor> supplementalProperties = adaptationSet.supplementalProperties;
                List<Representation> representations = adaptationSet.representations;
                // An adaptation set with no representations aborts the whole load, even if earlier
                // sets were already parsed.
                if ((representations == null) || (representations.size() == 0)) {
                    if (mListener != null) {
                        mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(null, TiledStreamManifest.MANIFEST_HAS_EMPTY_MAIN_ADAPTATION_SET));
                    }
                    return;
                } else if ((supplementalProperties != null) && (supplementalProperties.size() != 0)) {
                    // The flag is set per adaptation set, so the last set processed decides its
                    // final value. Only the first supplemental property is read, and its value
                    // gives the tile layout for every representation in this set.
                    manifest.setIsHDSMEnabled(true);
                    Descriptor descriptor = supplementalProperties.get(0);

                    for (Representation.SingleSegmentRepresentation representation : (List<Representation.SingleSegmentRepresentation>) (List) representations) {
                        try {
                            Format format = representation.format;
                            if (format.containerMimeType.startsWith(TiledStreamManifest.FORMAT_VIDEO_STREAM)) {
                                TiledStream.TiledStreamInfo tiledStreamInfo = Util.configureTiledStreamInfo(descriptor.value);
                                // Tertiary tiles are keyed at once by size; other tiles get an
                                // empty tag and wait in the list.
                                if (Util.isTertiaryStream(tiledStreamInfo)) {
                                    //Tag tertiary streams by size.
                                    String tag = configureTileTagForTertiary(format.width, format.height, manifest);
                                    TiledStream stream = new TiledStream();
                                    stream.setRepresentationInfo(representation.uri, tiledStreamInfo,
                                            format.width,format.height, format.bitrate, format.id,
                                            tag, format.sampleMimeType);

                                    manifest.setTiledStreams(tag, stream);
                                } else {
                                    TiledStream stream = new TiledStream();
                                    stream.setRepresentationInfo(representation.uri, tiledStreamInfo,
                                            format.width,format.height, format.bitrate, format.id,
                                            "", format.sampleMimeType);
                                    tiledStreamList.add(stream);
                                }
                            } else if (format.containerMimeType.startsWith(TiledStreamManifest.FORMAT_AUDIO_STREAM)) {
                                // The key is the format id prefixed with "audio" (id "1" becomes
                                // "audio1"), so two representations with the same id keep only the
                                // later one.
                                String streamId = configureAudioStreamId(format.id);
                                AudioStream stream = configureAudioStream(streamId,
                                        representation.uri,
                                        format.codecs,
                                        format.bitrate);
                                manifest.setAudioStream(streamId, stream);
                            }
                        } catch (Exception e) {
                            if (mListener != null) {
                                mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(e, "Error parsing manifest: " + e.getLocalizedMessage()));
                            }
                        }
                    }
                } else {
                    manifest.setIsHDSMEnabled(false);
                    for (Representation.SingleSegmentRepresentation representation : (List<Representation.SingleSegmentRepresentation>) (List) representations) {
                        try {
                            Format format = representation.format;
                            if (format.containerMimeType.startsWith(TiledStreamManifest.FORMAT_VIDEO_STREAM)) {
                                //Tag tertiary streams by size.
                                String tag = configureTileTagForTertiary(representation.format.width, representation.format.height, manifest);

                                // The default tile covers the whole frame: a 1280x720
                                // representation gets position (0,0) and tile and max size
                                // 1280x720.
                                TiledStream stream = new TiledStream();
                                //When HDMS is not enabled set default tileInfo.
                                stream.setRepresentationInfo(representation.uri, new TiledStream.TiledStreamInfo(0,0, format.width, format.height, format.width, format.height),
                                        format.width, format.height, format.bitrate, format.id,
                                        tag, format.sampleMimeType);

                                manifest.setTiledStreams(tag, stream);

                                // Both start at the unknown marker, so the first video
                                // representation normally fixes them; the max size is later
                                // overwritten by setupDisplayTiles.
                                if ((manifest.getTileWidth() == TiledStreamManifest.TILE_WIDTH_UNKNOWN) &&
                                        (manifest.getTileHeight() == TiledStreamManifest.TILE_HEIGHT_UNKNOWN)) {
                                    //Set tilesMax and tile width and height when HMS not enabled.
                                    manifest.setTilesInfo(format.width, format.height,
                                            format.width, format.height);
                                }
                            } else if (format.containerMimeType.startsWith(TiledStreamManifest.FORMAT_AUDIO_STREAM)) {
                                String streamId = configureAudioStreamId(format.id);
                                AudioStream stream = configureAudioStream(streamId,
                                        representation.uri,
                                        format.codecs,
                                        format.bitrate);
                                manifest.setAudioStream(streamId, stream);
                            }
                        } catch (Exception e) {
                            if (mListener != null) {
                                mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(e, "Error parsing manifest: " + e.getLocalizedMessage()));
                            }
                            // Unlike the HDSM branch, a failure here stops the load after
                            // reporting it.
                            return;
                        }
                    }
                }
            }

            try {
                if (mListener != null) {
                    // setupOrigin is evaluated first, over the tagged streams already in the map,
                    // and its result shifts the listed tiles.
                    setupDisplayTiles(tiledStreamList, manifest, setupOrigin(manifest));
                    mListener.onLoadCompleted(manifest, elapsedRealtimeMs, elapsedRealtimeMs);
                }
            } catch (Exception e) {
                if (mListener != null) {
                    mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(null, "Error getting manifest: \" + \"unexpected payload"));
                }
            }
        };
        MainController.Companion.getInstance().getExecutorServiceCacheThread().execute(runnable);

    }

    /**
     * Search for tertiary and setup a coordinate to move
     * each tile to the right position on an displayed stream
     *
     * @param manifest manifest that has the information.
     * @return offset.
     */
    private Point setupOrigin(TiledStreamManifest manifest) {

        TiledStream tertiaryStream = manifest.mTiledStreams.get(TiledStream.TILE_TAG_TERTIARY_DEFAULT);
        // The minimum starts at the default tertiary's position, or at 0 when there is none, so
        // without a default neither coordinate can exceed 0. Example: default at (640,0) and
        // higher at (0,0) give (0,0).
        int minX = tertiaryStream != null ? tertiaryStream.mTiledStreamInfo.x : 0;
        int minY = tertiaryStream != null ? tertiaryStream.mTiledStreamInfo.y : 0;
        for (TiledStream stream: manifest.mTiledStreams.values()) {
            minX = Math.min(minX, stream.mTiledStreamInfo.x);
            minY = Math.min(minY, stream.mTiledStreamInfo.y);
        }

        return new Point(minX, minY);
    }

    /**
     * Setup maxWidth, maxHeight, tileColumn and tileRow
     *
     * @param streams tiled streams to be configured
     * @param manifest manifest that has all the configuration
     * @param origin offset
     */
    private void setupDisplayTiles(ArrayList<TiledStream> streams, TiledStreamManifest manifest,
            Point origin) {

        Set<Integer> rows = new HashSet<>();
        Set<Integer> columns = new HashSet<>();
        int accWidth = 0;
        int accHeight = 0;

        // Positions are shifted in place, so the TiledStreamInfo objects held by the streams
        // change; distinct x values count columns and distinct y values count rows.
        for (TiledStream stream : streams) {
            stream.mTiledStreamInfo.x = stream.mTiledStreamInfo.x - origin.x;
            stream.mTiledStreamInfo.y = stream.mTiledStreamInfo.y - origin.y;

            columns.add(stream.mTiledStreamInfo.x);
            rows.add(stream.mTiledStreamInfo.y);

            accWidth = accWidth + stream.mWidth;
            accHeight = accHeight + stream.mHeight;
        }

        // Reached when the list is empty, as in the non-HDSM path: the higher tertiary, else the
        // default one, supplies one row, one column and the size. If neither exists the stream is
        // null, dereferencing it throws, and the caller reports an error.
        if (accWidth == 0 || accHeight == 0) {
            TiledStream stream = (manifest.mTiledStreams.get(TiledStream.TILE_TAG_TERTIARY_HIGHER) != null) ?
                    manifest.mTiledStreams.get(TiledStream.TILE_TAG_TERTIARY_HIGHER) : manifest.mTiledStreams.get(
                    TiledStream.TILE_TAG_TERTIARY_DEFAULT);
            columns.add(stream.mTiledStreamInfo.x);
            rows.add(stream.mTiledStreamInfo.y);

            accWidth = stream.mWidth;
            accHeight = stream.mHeight;
        }

        // In a full grid each row spans the whole width, so summed widths divided by the row count
        // give the frame width. Example: a 2x2 grid of 960x540 tiles sums to 3840 by 2160, giving
        // 1920x1080.
        manifest.setMaxWidth(accWidth / rows.size());
        manifest.setMaxHeight(accHeight / columns.size());

        // Each listed tile is tagged from its shifted position, size and the column count and
        // stored under that tag; tiles producing the same tag overwrite each other.
        for (TiledStream stream: streams) {
            String tag = Util.configureTileTagWithTiledStreamInfo(stream.mTiledStreamInfo.x,
                    stream.mTiledStreamInfo.y,
                    stream.mWidth, stream.mHeight, columns.size());
            stream.setTileTag(tag);
            manifest.setTiledStreams(tag, stream);
        }
    }

    /**
     * Return the tertiary tag for a representation: the larger of two tertiary
     * streams is tagged as higher, the smaller one as default.
     *
     * @param width representation width.
     * @param height representation height.
     * @param manifest manifest.
     * @return tertiary tag.
     */
    private String configureTileTagForTertiary(int width, int height,
            TiledStreamManifest manifest) {
        TiledStream tertiary = manifest.mTiledStreams.get(TiledStream.TILE_TAG_TERTIARY_DEFAULT);
        if (tertiary == null) {
            //The new tertiary is set to default, because no configured one has been found.
            return TiledStream.TILE_TAG_TERTIARY_DEFAULT;
        }
        // The compared value is the diagonal length. Example: an existing default of 1280x720
        // (about 1468.6) and a new 640x360 (about 734.3) move the existing stream to the higher
        // tag and give the new one the default tag.
        double areaA = Math.sqrt(Math.pow(width, 2) + Math.pow(height,2));
        double areaB = Math.sqrt(Math.pow(tertiary.mWidth, 2) + Math.pow(tertiary.mHeight, 2));

        // Ties go to the new stream; returning the higher tag makes the caller overwrite any
        // stream already stored there.
        if (areaA >= areaB) {
            //The new tertiary is the larger one.
            return TiledStream.TILE_TAG_TERTIARY_HIGHER;
        } else {
            //The configured tertiary is larger, so it moves to the higher tag.
            tertiary.setTileTag(TiledStream.TILE_TAG_TERTIARY_HIGHER);
            // The default entry is removed so the caller can store the new, smaller stream under
            // that tag.
            manifest.setTiledStreams(TiledStream.TILE_TAG_TERTIARY_HIGHER, tertiary);
            manifest.mTiledStreams.remove(TiledStream.TILE_TAG_TERTIARY_DEFAULT);
            return TiledStream.TILE_TAG_TERTIARY_DEFAULT;
        }
    }

    private AudioStream configureAudioStream(String streamId, Uri uri, String codecs, int bandWidth) {
        return new AudioStream(streamId, uri, codecs, bandWidth);
    }


    private String configureAudioStreamId(String streamId) {
        return ("audio" + streamId);
    }

    @Override
    public void onLoadCanceled(ParsingLoadable<DashManifest> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        // Cancellation is passed on with the same timing values and released flag.
        if (mListener != null) {
            mListener.onLoadCanceled(elapsedRealtimeMs, loadDurationMs, released);
        }
    }

    @Override
    public int onLoadError(ParsingLoadable<DashManifest> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error) {
        if (mListener != null) {
            // The I/O error and its message are wrapped in an ApiErrorBundle; the loadable itself
            // is not inspected.
            mListener.onLoadError(elapsedRealtimeMs, loadDurationMs, new ApiErrorBundle(error,
                    error.getMessage()));
        }

        return 2;
    }
}
