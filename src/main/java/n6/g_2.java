package n6;

/**
 * A buffer of bytes kept in segments: {@code b} is the head of a ring linked by f (next) and g
 * (previous), {@code c} the size in bytes.
 */
public final class g_2 {
    public r_2 b;
    public long c;
}
