/*
 * Plain holder that the write methods of ByteString link segments into.
 */
package n6;

/**
 * A buffer of bytes kept in segments: {@code head} is the head of a ring linked by next and prev,
 * {@code size} the size in bytes.
 */
public final class Buffer {
    public Segment head;
    public long size;
}
