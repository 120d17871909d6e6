// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

/** Observer of a data source's transfers (the project passes null). */
public interface TransferListener<S> {
}
