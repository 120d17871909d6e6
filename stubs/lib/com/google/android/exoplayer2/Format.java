// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2;

import java.util.List;

/** A track's format as the manifest describes it. */
public final class Format {
    public final String id;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;

    private Format(String id, String containerMimeType, String sampleMimeType, String codecs, int bitrate, int width, int height) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    /**
     * Drops frameRate, initializationData and selectionFlags, which ExoPlayer's Format keeps as
     * fields.
     */
    public static Format createVideoContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int width, int height, float frameRate, List<byte[]> initializationData,
            int selectionFlags) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height);
    }
}
