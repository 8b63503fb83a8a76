// Stand-in for androidx.media3 (no registry here serves it): DefaultDataSource (http(s) and file URIs).
package androidx.media3.datasource;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory http;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) { http = baseDataSourceFactory; }

        @Override public DataSource createDataSource() {
            return uri -> {
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) return http.createDataSource().open(uri);
                // Any other scheme is read as a file path, unlike media3, which also reads asset,
                // content, data and raw resource URIs.
                URLConnection connection = new File(uri.getPath()).toURI().toURL().openConnection();
                connection.connect();
                return connection;
            };
        }
    }
}
