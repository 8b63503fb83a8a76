// Stand-in for androidx.media3 (no registry here serves it): DefaultHttpDataSource.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private boolean crossProtocolRedirects;
        private int connectTimeoutMs = 8_000, readTimeoutMs = 8_000;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
        public Factory setConnectTimeoutMs(int timeoutMs) { connectTimeoutMs = timeoutMs; return this; }
        public Factory setReadTimeoutMs(int timeoutMs) { readTimeoutMs = timeoutMs; return this; }

        @Override public HttpDataSource createDataSource() { return this::open; }

        private HttpURLConnection open(Uri uri) throws IOException {
            URL url = new URL(uri.toString());
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Any code from 300 to 308 with a Location is followed here, 304 to 306 included,
                // which media3 does not follow; after 20 redirects the last one fails as a bad
                // response code, where media3 reports too many redirects.
                if (code >= 300 && code <= 308 && location != null && redirects < 20) {
                    connection.disconnect();
                    URL next = new URL(url, location);
                    if (!crossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) throw new IOException("Disallowed cross-protocol redirect");
                    url = next;
                } else if (code < 200 || code > 299) {
                    String message = connection.getResponseMessage();
                    connection.disconnect();
                    throw new HttpDataSource.InvalidResponseCodeException(code, message);
                } else {
                    return connection;
                }
            }
        }
    }
}
