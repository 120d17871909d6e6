// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Makes HttpURLConnection data sources that send the given User-Agent. */
public final class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpDataSource createDataSource() {
        return new UrlConnectionDataSource(userAgent);
    }

    private static final class UrlConnectionDataSource implements HttpDataSource {
        private final String userAgent;
        private HttpURLConnection connection;
        private InputStream inputStream;

        UrlConnectionDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // No connect or read timeout is set, so HttpURLConnection's defaults apply, whereas
            // ExoPlayer's HTTP source defaults to 8 seconds for each.
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                InvalidResponseCodeException e = new InvalidResponseCodeException(code, connection.getHeaderFields(), dataSpec);
                close();
                throw e;
            }
            inputStream = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return inputStream.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                inputStream = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }
}
