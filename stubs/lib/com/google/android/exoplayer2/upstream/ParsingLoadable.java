// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Downloads a URI through a data source and parses it into T. */
public final class ParsingLoadable<T> implements Loader.Loadable {

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    private final DataSource dataSource;
    private final Uri uri;
    private final Parser<? extends T> parser;
    private volatile T result;

    /**
     * type is ignored; ExoPlayer's ParsingLoadable keeps it.
     */
    public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this.dataSource = dataSource;
        this.uri = uri;
        this.parser = parser;
    }

    public T getResult() {
        return result;
    }

    @Override
    public void load() throws IOException {
        dataSource.open(new DataSpec(uri));
        try {
            result = parser.parse(uri, new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
