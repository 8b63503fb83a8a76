/*
 * Unit-tests PlaybackHelp.describe on the plain JUnit runner. The http helper builds an exception
 * whose HTTP status sits under an IOException with ERROR_CODE_IO_BAD_HTTP_STATUS, and the code
 * helper builds one that carries only an error code. The assertions show that a status, when
 * present, decides the title and the temporary flag; otherwise the error code does, down to a
 * general "Playback stopped" for 1000.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import org.junit.Test;

public class PlaybackHelpTest {
  static PlaybackException http(int status) {
    // The status is two causes deep, so describe has to look past the direct cause to find it.
    return new PlaybackException("source", new java.io.IOException(new HttpDataSource.InvalidResponseCodeException(status, null)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
  }

  static PlaybackException code(int code) { return new PlaybackException("source", null, code); }

  @Test public void classifiesByHttpStatusFirstThenByErrorCode() {
    assertEquals("The provider refused this stream", PlaybackHelp.describe(http(403)).title);
    assertFalse(PlaybackHelp.describe(http(401)).temporary);
    assertEquals("This stream was not found", PlaybackHelp.describe(http(404)).title);
    assertEquals("The provider is busy", PlaybackHelp.describe(http(429)).title);
    assertTrue(PlaybackHelp.describe(http(503)).temporary);
    assertEquals("No connection to the provider", PlaybackHelp.describe(code(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)).title);
    assertEquals("This stream can't be played", PlaybackHelp.describe(code(3001)).title);
    assertEquals("This device could not decode the video", PlaybackHelp.describe(code(4003)).title);
    assertEquals("Playback stopped", PlaybackHelp.describe(code(1000)).title);
  }
}
