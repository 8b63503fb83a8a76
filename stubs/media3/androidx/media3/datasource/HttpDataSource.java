// Stand-in for androidx.media3 (no registry here serves it): HttpDataSource.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    final class InvalidResponseCodeException extends IOException {
        /**
         * Keeps only the code; media3's also keeps the message, headers and body.
         */
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage));
            this.responseCode = responseCode;
        }
    }
}
