/*
 * Declares a destination that drains bytes from a Buffer under its own Timeout. Callers move
 * byteCount bytes out of a source buffer, then may flush or close it.
 */
package n6;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Receives bytes taken from a buffer.
 */
public interface Sink extends Closeable, Flushable {
    // Timeout of this destination.
    Timeout timeout();

    /**
     * close and flush are redeclared without a throws clause, so callers need not handle
     * IOException.
     */
    @Override
    void close();

    @Override
    void flush();

    // Moves byteCount bytes out of source into this destination.
    void write(long byteCount, Buffer source);
}
