// Stand-in for androidx.media3 (no registry here serves it): DefaultMediaSourceFactory, which opens an item and reads its duration and HLS tracks.
package androidx.media3.exoplayer.source;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike media3's DefaultMediaSourceFactory, which only builds MediaSources for a player to load,
 * this class adds a blocking open() that fetches the item itself and returns its duration and
 * track groups.
 */
public final class DefaultMediaSourceFactory {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) { this(new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory())); }
    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; return this; }

    /** What opening an item told: its duration (C.TIME_UNSET when the media does not say) and its track groups. */
    public static final class Media {
        public final long durationMs;
        public final List<TrackGroup> groups;
        Media(long durationMs, List<TrackGroup> groups) { this.durationMs = durationMs; this.groups = groups; }
    }

    /** Blocking: opens the item's URI (call it off the main thread) and reads what the answer tells about the media; a malformed answer is an IllegalArgumentException inside. */
    public Media open(MediaItem item) throws ExoPlaybackException {
        Uri uri = item.localConfiguration.uri;
        try {
            URLConnection connection = dataSourceFactory.createDataSource().open(uri);
            try {
                // The duration comes only from the X-Content-Duration header, read as seconds, so
                // "12.5" gives 12500 ms. Media3 takes the duration from the media's own timeline
                // instead.
                String duration = connection.getHeaderField("X-Content-Duration"), type = connection.getContentType();
                boolean hls = String.valueOf(uri.getPath()).endsWith(".m3u8") || type != null && type.toLowerCase().contains("mpegurl");
                return new Media(duration == null ? C.TIME_UNSET : Math.round(Double.parseDouble(duration) * 1000), hls ? hlsTracks(connection) : List.of());
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect(); else connection.getInputStream().close();
            }
        } catch (IOException | RuntimeException e) {
            // Every IllegalArgumentException, including a NumberFormatException from a bad header
            // or attribute, is reported as a malformed manifest.
            throw ExoPlaybackException.createForSource(e, e instanceof IllegalArgumentException ? PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                    : e instanceof HttpDataSource.InvalidResponseCodeException ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    : e instanceof SocketTimeoutException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : e instanceof FileNotFoundException ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    /** A master playlist: its variants form one video group; each audio or subtitle rendition is a group of its own. */
    private static List<TrackGroup> hlsTracks(URLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) throw new IllegalArgumentException("Not an HLS playlist");
        List<Format> variants = new ArrayList<>();
        List<TrackGroup> groups = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            Map<String, String> a = new HashMap<>();
            Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
            while (m.find()) a.put(m.group(1), m.group(2).replace("\"", ""));
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String[] size = a.getOrDefault("RESOLUTION", "-1x-1").split("x");
                variants.add(new Format(null, null, a.get("CODECS"), number(a.get("BANDWIDTH")), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        a.containsKey("FRAME-RATE") ? Float.parseFloat(a.get("FRAME-RATE")) : -1, -1));
            } else if (line.startsWith("#EXT-X-MEDIA:") && ("AUDIO".equals(a.get("TYPE")) || "SUBTITLES".equals(a.get("TYPE")))) {
                boolean audio = "AUDIO".equals(a.get("TYPE"));
                groups.add(new TrackGroup(audio ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT, new Format(a.get("NAME"), a.get("LANGUAGE"), null, -1, -1, -1, -1,
                        audio ? number(a.getOrDefault("CHANNELS", "").split("/")[0]) : -1)));
            }
        }
        if (!variants.isEmpty()) groups.add(0, new TrackGroup(C.TRACK_TYPE_VIDEO, variants.toArray(new Format[0])));
        return groups;
    }

    private static int number(String value) { return value == null || value.isEmpty() ? -1 : Integer.parseInt(value); }
}
