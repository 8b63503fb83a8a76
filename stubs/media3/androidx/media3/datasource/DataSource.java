// Stand-in for androidx.media3 (no registry here serves it): DataSource, reduced to opening a URI.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.net.URLConnection;

public interface DataSource {
    /** Returns the connection once the source has answered successfully (headers readable, body not yet read). */
    URLConnection open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
