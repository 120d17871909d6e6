// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

/** A SupplementalProperty: its value. */
public final class Descriptor {
    /**
     * Holds only the value; ExoPlayer's Descriptor also has schemeIdUri and id.
     */
    public final String value;

    public Descriptor(String value) {
        this.value = value;
    }
}
