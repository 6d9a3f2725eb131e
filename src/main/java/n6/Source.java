package n6;

import java.io.Closeable;

/**
 * Supplies bytes into a buffer.
 */
public interface Source extends Closeable {
    // Timeout of this source.
    Timeout timeout();

    // Reads up to byteCount bytes into sink and returns the number read.
    long read(long byteCount, Buffer sink);
}
