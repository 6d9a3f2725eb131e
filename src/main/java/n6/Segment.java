/*
 * One node of a doubly linked ring of byte ranges; push() splices a node in so that the ring stays
 * closed.
 */
package n6;

/**
 * A segment of a buffer: bytes data[pos, limit), shared when another holder may read the same
 * array; next is the next segment and prev the previous one.
 */
public final class Segment {
    public final byte[] data;
    public int pos;
    public int limit;
    public boolean shared;
    public Segment next;
    public Segment prev;

    public Segment(byte[] data, int pos, int limit, boolean shared) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
    }

    // Links segment in after this one and returns it.
    public Segment push(Segment segment) {
        segment.prev = this;
        segment.next = next;
        // next must be non-null, so this segment must already be in a ring. Example: a lone
        // segment linked to itself gets the new one as both its next and its prev.
        next.prev = segment;
        next = segment;
        return segment;
    }
}
