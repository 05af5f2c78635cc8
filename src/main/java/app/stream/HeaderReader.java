/*
 * Parses a binary stream header in its constructor: a version byte that must be 1, one-byte
 * lengths for a schema string and a URI, a length-prefixed block of HTTP-style header lines, then
 * 16 more bytes that are read and dropped. readBytes and readByte turn an early end of stream into
 * StreamException, and the constructor wraps any RuntimeException, such as a header line that
 * fails to parse, the same way. With sleepOnShort set, short reads pause briefly and thread
 * interruption aborts the read.
 */
package app.stream;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicLineParser;
import org.apache.http.util.CharArrayBuffer;

public final class HeaderReader extends FilterInputStream {
    /**
     * Header name to value, filled by readHeaders; a repeated name keeps its last value.
     */
    public HashMap headers;
    public final boolean sleepOnShort;
    public String schema;
    public String uri;

    public HeaderReader(InputStream in, boolean sleepOnShort) throws IOException {
        super(in);
        this.sleepOnShort = sleepOnShort;
        try {
            if (readByte() != 1) {
                throw new StreamException("Invalid version.");
            }
            // Each length is a single unsigned byte, so 0 to 255 bytes.
            int schemaLength = readByte();
            int uriLength = readByte();
            this.schema = new String(readBytes(schemaLength), "UTF-8");
            this.uri = new String(readBytes(uriLength), "UTF-8");
            readHeaders();
            readBytes(16);
        } catch (RuntimeException e) {
            throw new StreamException(e);
        }
    }

    /**
     * Returns exactly len bytes or throws StreamException; a negative len fails at allocation with
     * a RuntimeException.
     */
    public final byte[] readBytes(int len) throws IOException {
        long sleepTime;
        // The buffer grows with the data actually received rather than with the declared length
        byte[] buffer = new byte[Math.min(len, 8192)];
        int readTotal = -1;
        if (this.sleepOnShort) {
            InputStream input = this.in;
            int capacity = len;
            int offset = 0;
            while (true) {
                // The loop ends once len bytes are in; for len 0 it returns an empty array at
                // once.
                if (offset >= capacity) {
                    readTotal = offset;
                    break;
                }
                if (offset == buffer.length) {
                    // Growth example: len 20000 goes 8192, 16384, then 20000, so the buffer never
                    // exceeds len.
                    buffer = grow(buffer, capacity);
                }
                int wanted = buffer.length - offset;
                int read = input.read(buffer, offset, wanted);
                if (read < 0) {
                    // A partial read before end of stream is kept here but still rejected below as
                    // shorter than len.
                    if (offset != 0) {
                        readTotal = offset;
                        break;
                    }
                    readTotal = -1;
                    break;
                }
                if (read < wanted) {
                    // Back off only when the stream returned nothing
                    sleepTime = read != 0 ? 0L : 10L;
                    boolean interrupted = Thread.currentThread().isInterrupted();
                    if (interrupted) {
                        throw new StreamException();
                    }
                    // With the values above this leaves 0 ms after a partial read and 10 ms after
                    // a read of zero bytes.
                    if (sleepTime < 5) {
                        sleepTime = 0;
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the check below throws StreamException.
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new StreamException();
                    }
                }
                offset += read;
            }
            if (readTotal < len) {
                readTotal = -1;
            }
        } else {
            int offset = 0;
            while (offset < len) {
                if (offset == buffer.length) {
                    buffer = grow(buffer, len);
                }
                int read = this.in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            readTotal = offset;
        }
        if (readTotal < len) {
            throw new StreamException("Unexpected EOF.");
        }
        return buffer;
    }

    private static byte[] grow(byte[] buffer, int capacity) {
        // Doubles the buffer but caps it at capacity; the long math keeps the doubling from
        // overflowing int.
        long next = Math.min((long) capacity, 2L * buffer.length);
        return Arrays.copyOf(buffer, (int) next);
    }

    public final void readHeaders() throws IOException {
        // Lengths are stored as base-128 numbers, high bit marking a continuation byte
        long length = 0;
        while (true) {
            int next = readByte();
            // Example: bytes 0x82 0x2C give 2, then 2*128+44 = 300.
            long shifted = length << 7;
            if (next < 128) {
                length = shifted + next;
                break;
            }
            length = shifted + (next - 128);
        }
        // The limit lets the value be cast to int for readBytes.
        if (length > 2147483647L) {
            throw new StreamException("Headers length is too long.");
        }
        long contentLength = 0;
        while (true) {
            int next = readByte();
            long shifted = contentLength << 7;
            if (next < 128) {
                contentLength = shifted + next;
                break;
            }
            contentLength = shifted + (next - 128);
        }
        // The content length is only checked here and is not stored.
        if (contentLength <= 0) {
            throw new StreamException("Content length shall be positive.");
        }
        String headers = new String(readBytes((int) length), "UTF-8");
        HashMap map = new HashMap();
        StringReader sReader = new StringReader(headers);
        BufferedReader bReader = new BufferedReader(sReader);
        BasicLineParser lineParser = new BasicLineParser();
        CharArrayBuffer buffer = new CharArrayBuffer(1024);
        while (true) {
            // Each line must parse as a name: value header; the map is published only after the
            // last line.
            String lineString = bReader.readLine();
            if (lineString == null) {
                this.headers = map;
                return;
            } else {
                buffer.clear();
                buffer.append(lineString);
                Header header = lineParser.parseHeader(buffer);
                map.put(header.getName(), header.getValue());
            }
        }
    }

    public final int readByte() throws IOException {
        int available = this.in.read();
        if (available == -1) {
            throw new StreamException("Unexpected EOF.");
        }
        return available;
    }
}
