package n6;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Receives bytes taken from a buffer.
 */
public interface u_2 extends Closeable, Flushable {
    // Timeout of this destination.
    y_2 b();

    /**
     * close and flush are redeclared without a throws clause, so callers need not handle
     * IOException.
     */
    @Override
    void close();

    @Override
    void flush();

    // Moves byteCount bytes out of source into this destination.
    void h(long byteCount, g_2 source);
}
