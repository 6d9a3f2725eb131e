package n6;

/**
 * A segment of a buffer: bytes a[b, c), shared (d) when another holder may read the same array;
 * f is the next segment and g the previous one.
 */
public final class r_2 {
    public final byte[] a;
    public int b;
    public int c;
    public boolean d;
    public r_2 f;
    public r_2 g;

    public r_2(byte[] a, int b, int c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    // Links segment in after this one and returns it.
    public r_2 b(r_2 segment) {
        segment.g = this;
        segment.f = f;
        f.g = segment;
        f = segment;
        return segment;
    }
}
