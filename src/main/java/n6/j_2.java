package n6;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * An immutable byte string. {@code b} holds its bytes and {@code c} its hash once computed (0 = not
 * yet).
 */
public class j_2 {
    public static final j_2 e = new j_2(new byte[0]);

    public final byte[] b;
    public transient int c;

    public j_2(byte[] b) {
        Intrinsics.checkNotNullParameter(b, "data");
        this.b = b;
    }

    // Size in bytes.
    public int a() {
        return b.length;
    }

    // The bytes as lower-case hex.
    public String b() {
        StringBuilder out = new StringBuilder(b.length * 2);
        for (byte value : b) {
            out.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    // A copy of the bytes.
    public byte[] c() {
        return b.clone();
    }

    // The byte at pos.
    public byte d(int pos) {
        return b[pos];
    }

    // Whether byteCount bytes from offset equal those of other from otherOffset; false out of range.
    public boolean e(int offset, byte[] other, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        return offset >= 0 && offset <= b.length - byteCount && otherOffset >= 0
            && otherOffset <= other.length - byteCount && r6.b_2.a(offset, otherOffset, byteCount, b, other);
    }

    // Whether the first byteCount bytes of this string equal those of other.
    public boolean f(j_2 other, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        return other.e(0, b, 0, byteCount);
    }

    // The ASCII lower-case form; this string itself when nothing changes.
    public j_2 g() {
        byte[] lower = null;
        for (int i = 0; i < b.length; i++) {
            if (b[i] >= 'A' && b[i] <= 'Z') {
                if (lower == null) lower = b.clone();
                lower[i] = (byte) (b[i] + ('a' - 'A'));
            }
        }
        return lower == null ? this : new j_2(lower);
    }

    // Appends the first byteCount bytes to the buffer as one shared segment.
    public void i(g_2 buffer, int byteCount) {
        r_2 segment = new r_2(b, 0, byteCount, true);
        if (buffer.b == null) {
            segment.f = segment;
            segment.g = segment;
            buffer.b = segment;
        } else {
            buffer.b.g.b(segment);
        }
        buffer.c += byteCount;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        return other instanceof j_2 && ((j_2) other).a() == b.length && ((j_2) other).e(0, b, 0, b.length);
    }

    @Override
    public int hashCode() {
        if (c == 0) c = Arrays.hashCode(b);
        return c;
    }

    @Override
    public String toString() {
        return "[size=" + a() + " hex=" + b() + "]";
    }
}
