// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;

/** Reads network URIs through the given base data source. */
public final class DefaultDataSource implements DataSource {
    private final DataSource baseDataSource;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    /**
     * Every URI goes to the base source and the listener is ignored; ExoPlayer's DefaultDataSource
     * reads file, asset and content URIs itself.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return baseDataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return baseDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        baseDataSource.close();
    }
}
