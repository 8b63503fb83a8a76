/*
 * Copies a live stream into a recording after checking that it begins as MPEG-TS. It stops when
 * the caller's Control reports stopped, and throws SpaceException when output would pass 4 GiB or
 * free space would drop under a 64 MiB reserve.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class RecordingTransfer {
    static final long MAX_BYTES = 4L * 1024 * 1024 * 1024;
    static final long RESERVE = 64L * 1024 * 1024;

    interface Control { boolean stopped(); long freeBytes(); }
    static final class FormatException extends IOException {}
    static final class SpaceException extends IOException {}

    // Five consecutive 188-byte MPEG-TS packets, each starting with the 0x47 sync byte.
    static boolean isTransportStream(byte[] start) {
        if (start.length < 188 * 5) return false;
        for (int i = 0; i < 5; i++) if ((start[i * 188] & 0xff) != 0x47) return false;
        return true;
    }

    static long copy(InputStream in, OutputStream out, Control control) throws IOException {
        byte[] start = new byte[188 * 5];
        // read may return fewer bytes than asked, so this loops until all 940 bytes are in; end of
        // stream first throws FormatException, while a stop returns 0 with nothing written.
        for (int offset = 0; offset < start.length;) {
            if (control.stopped()) return 0;
            int read = in.read(start, offset, start.length - offset);
            if (read < 0) throw new FormatException();
            offset += read;
        }
        if (!isTransportStream(start)) throw new FormatException();
        if (control.freeBytes() < start.length + RESERVE) throw new SpaceException();
        out.write(start);
        byte[] buffer = new byte[32 * 1024];
        long total = start.length;
        int read;
        while (!control.stopped() && (read = in.read(buffer)) >= 0) {
            // Checked again after the blocking read so a chunk arriving after a stop is dropped,
            // not written.
            if (control.stopped()) break;
            total += read;
            // total already counts this chunk, so the cap is tested before writing and the output
            // never exceeds 4 GiB.
            if (total > MAX_BYTES || control.freeBytes() < read + RESERVE) throw new SpaceException();
            out.write(buffer, 0, read);
        }
        return total;
    }
}
