// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * Unlike ExoPlayer's AdaptationSet, carries no id or track type.
 */
public class AdaptationSet {
    public final List<Representation> representations;
    public final List<Descriptor> supplementalProperties;

    public AdaptationSet(List<Representation> representations, List<Descriptor> supplementalProperties) {
        this.representations = representations;
        this.supplementalProperties = supplementalProperties;
    }
}
