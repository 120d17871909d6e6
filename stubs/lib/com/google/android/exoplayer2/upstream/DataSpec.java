// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** What to read: the URI. */
public final class DataSpec {
    /**
     * Only the URI; ExoPlayer's DataSpec also carries position, length and key.
     */
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
