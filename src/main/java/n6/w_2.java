package n6;

import java.io.Closeable;

/**
 * Supplies bytes into a buffer.
 */
public interface w_2 extends Closeable {
    // Timeout of this source.
    y_2 b();

    // Reads up to byteCount bytes into sink and returns the number read.
    long g(long byteCount, g_2 sink);
}
