/*
 * Turns a media3 PlaybackException into a Problem (title, message, temporary flag and raw error
 * code) and shows it in a dialog. describe first maps the HTTP status found by
 * LivePlaybackRetry.httpStatus onto a few provider cases, then groups the error code into network,
 * format and decoder cases, with a general fallback. show adds the temporary hint and the code to
 * the message and wires the buttons to the caller's retry and close callbacks.
 */
package tv.firstwave.player;

import android.app.AlertDialog;

import androidx.media3.common.PlaybackException;

/**
 * Turns a player error into a problem the viewer can act on. The HTTP status in the cause chain
 * wins over the error code, as in LivePlaybackRetry.
 */
final class PlaybackHelp {
  /**
   * Value returned by describe; code is the PlaybackException errorCode as given, shown to the
   * viewer as "Error <code>".
   */
  static final class Problem {
    final String title, message;
    final boolean temporary;
    final int code;

    Problem(String title, String message, boolean temporary, int code) {
      this.title = title; this.message = message; this.temporary = temporary; this.code = code;
    }
  }

  static Problem describe(PlaybackException error) {
    // A status of 0 skips every HTTP branch below and lets the error-code switch decide.
    int status = LivePlaybackRetry.httpStatus(error), code = error.errorCode;
    // The temporary flag is computed once and passed unchanged to whichever Problem is chosen, so
    // it never depends on the title picked.
    boolean temporary = LivePlaybackRetry.transientFailure(error);
    if (status == 401 || status == 403) return new Problem("The provider refused this stream", "Check that your subscription is active and that no other device is using all of your connections.", temporary, code);
    if (status == 404) return new Problem("This stream was not found", "The provider no longer offers it, or it is offline for now.", temporary, code);
    // Covers 429 and every 5xx status, for example 503; other nonzero statuses such as 302 or 400
    // reach the generic HTTP answer below.
    if (status == 429 || status >= 500) return new Problem("The provider is busy", "Too many connections or a server problem. Wait a moment, then try again.", temporary, code);
    if (status != 0) return new Problem("The provider answered with an error", "The server answered HTTP " + status + ".", temporary, code);
    switch (code) {
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: case PlaybackException.ERROR_CODE_TIMEOUT: case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
        return new Problem("No connection to the provider", "Check your internet connection, then try again.", temporary, code);
      case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE: case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED: case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED: case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
        return new Problem("This stream can't be played", "Its format is unsupported or damaged. An external player may play it.", temporary, code);
      case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED: case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED: case PlaybackException.ERROR_CODE_DECODING_FAILED: case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES: case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
        return new Problem("This device could not decode the video", "Try another picture quality or an external player.", temporary, code);
      // Any error code not grouped above, including any unknown code, ends here.
      default:
        return new Problem("Playback stopped", "Something went wrong while playing.", temporary, code);
    }
  }

  /**
   * Cancelling the dialog, for example with back, runs close just as the Close button does, so one
   * of the two callbacks runs whichever way the dialog ends.
   */
  static void show(MainActivity activity, Problem problem, Runnable retry, Runnable close) {
    new AlertDialog.Builder(activity).setTitle(problem.title)
        .setMessage(problem.message + (problem.temporary ? " This is often temporary." : "") + "\nError " + problem.code)
        .setNegativeButton("Close", (dialog, which) -> close.run())
        .setPositiveButton("Try again", (dialog, which) -> retry.run())
        .setOnCancelListener(dialog -> close.run()).show();
  }
}
