// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

/** A representation's format; the single-segment kind also has its BaseURL. */
public abstract class Representation {
    public final Format format;

    private Representation(Format format) {
        this.format = format;
    }

    public static class SingleSegmentRepresentation extends Representation {
        public final Uri uri;

        /**
         * Unlike ExoPlayer's SingleSegmentRepresentation, no content length is kept.
         */
        public SingleSegmentRepresentation(Format format, Uri uri) {
            super(format);
            this.uri = uri;
        }
    }
}
