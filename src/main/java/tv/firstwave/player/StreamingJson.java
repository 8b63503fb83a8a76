/*
 * Parses a byte stream into org.json values and writes such values back as JSON text. read wraps
 * the input in LimitedInput, which counts bytes, so an oversized body fails with an IOException
 * partway through the stream. readValue builds the tree recursively and rejects nesting beyond 64
 * levels. read also rejects any content after the first value. write walks the tree with the same
 * depth limit through writeValue. It flushes the output but never closes it.
 */
package tv.firstwave.player;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Small dependency-free bridge from Android's streaming JsonReader/Writer to
// org.json, with size and nesting limits.
final class StreamingJson {
  /**
   * remaining counts down by each byte delivered; dropping below zero throws.
   */
  private static final class LimitedInput extends FilterInputStream {
    long remaining; LimitedInput(InputStream input, long limit) { super(input); remaining = limit; }
    /**
     * End of stream (-1) is not counted against the limit.
     */
    @Override public int read() throws IOException { int value = in.read(); if (value != -1 && --remaining < 0) throw new IOException("JSON size limit exceeded"); return value; }
    /**
     * Requests at most remaining+1 bytes, so one byte past the limit is enough to detect overflow.
     * With remaining 2, a read of 3 bytes leaves -1 and throws.
     */
    @Override public int read(byte[] bytes, int offset, int length) throws IOException { int count = in.read(bytes, offset, (int) Math.min(length, remaining + 1)); if (count > 0 && (remaining -= count) < 0) throw new IOException("JSON size limit exceeded"); return count; }
  }

  static Object read(InputStream input, long limit) throws IOException, JSONException {
    // Closing the reader at the end also closes the given input stream.
    try (JsonReader reader = new JsonReader(new InputStreamReader(new LimitedInput(input, limit), StandardCharsets.UTF_8))) {
      Object value = readValue(reader, 0); if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected trailing JSON"); return value;
    }
  }

  private static Object readValue(JsonReader reader, int depth) throws IOException, JSONException {
    // The top-level value is depth 0, so values down to depth 64 are accepted and a container at
    // depth 65 throws.
    if (depth > 64) throw new IOException("JSON nesting limit exceeded");
    switch (reader.peek()) {
      // JSONObject.put replaces an existing key, so for duplicate names the last value wins.
      case BEGIN_OBJECT: { JSONObject result = new JSONObject(); reader.beginObject(); while (reader.hasNext()) result.put(reader.nextName(), readValue(reader, depth + 1)); reader.endObject(); return result; }
      case BEGIN_ARRAY: { JSONArray array = new JSONArray(); reader.beginArray(); while (reader.hasNext()) array.put(readValue(reader, depth + 1)); reader.endArray(); return array; }
      case STRING: return reader.nextString(); case BOOLEAN: return reader.nextBoolean(); case NULL: reader.nextNull(); return JSONObject.NULL;
      // Numbers are read as text. 3 becomes a Long. 3.5 becomes a Double. 9223372036854775808
      // overflows Long and becomes a Double. 1e400 parses to infinity and is rejected.
      case NUMBER: { String raw = reader.nextString(); try { return Long.valueOf(raw); } catch (NumberFormatException ignored) { try { double value = Double.parseDouble(raw); if (Double.isInfinite(value) || Double.isNaN(value)) throw new IOException("Invalid JSON number"); return value; } catch (NumberFormatException error) { throw new IOException("Invalid JSON number"); } } }
      default: throw new IOException("Expected JSON value");
    }
  }

  static void write(OutputStream output, Object value) throws IOException, JSONException {
    // Flushing pushes the 16 KiB buffer through to the output without closing it.
    JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), 16 * 1024)); writeValue(writer, value, 0); writer.flush();
  }
  private static void writeValue(JsonWriter writer, Object value, int depth) throws IOException, JSONException {
    if (depth > 64) throw new IOException("JSON nesting limit exceeded");
    // Java null and JSONObject.NULL both write JSON null. Values that are not objects, arrays,
    // booleans or numbers are written as their toString text.
    if (value == null || value == JSONObject.NULL) writer.nullValue();
    else if (value instanceof JSONObject) { JSONObject o = (JSONObject) value; writer.beginObject(); for (Iterator<String> k = o.keys(); k.hasNext();) { String key = k.next(); writer.name(key); writeValue(writer, o.get(key), depth + 1); } writer.endObject(); }
    else if (value instanceof JSONArray) { JSONArray array = (JSONArray) value; writer.beginArray(); for (int i = 0; i < array.length(); i++) writeValue(writer, array.get(i), depth + 1); writer.endArray(); }
    else if (value instanceof Boolean) writer.value((Boolean) value); else if (value instanceof Number) writer.value((Number) value); else writer.value(value.toString());
  }
}
