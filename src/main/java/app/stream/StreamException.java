/*
 * IOException raised for malformed or truncated streams and for reads stopped by thread
 * interruption.
 */
package app.stream;

import java.io.IOException;

public final class StreamException extends IOException {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }

    /**
     * Keeps only the cause's message, not the cause itself.
     */
    public StreamException(RuntimeException cause) {
        super(cause.getMessage());
    }

    public StreamException(String message) {
        super(message);
    }

    public StreamException() {
        super("SneakyInterrupted");
    }
}
