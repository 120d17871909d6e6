// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * No id, unlike ExoPlayer's Period.
 */
public class Period {
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(long startMs, List<AdaptationSet> adaptationSets) {
        this.startMs = startMs;
        this.adaptationSets = adaptationSets;
    }
}
