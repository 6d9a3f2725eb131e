/*
 * Wraps a byte array as a value whose equality and hash follow its content. Comparison goes
 * through rangeEquals, which checks bounds before calling Util.arrayRangeEquals, and
 * SegmentedByteString overrides these methods to read across several arrays. write() links the
 * bytes into a Buffer without copying them.
 */
package n6;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * An immutable byte string. {@code data} holds its bytes and {@code hash} its hash once computed
 * (0 = not yet).
 */
public class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    public final byte[] data;
    public transient int hash;

    public ByteString(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // The array is stored as given, so later changes to it by the caller show through.
        this.data = data;
    }

    // Size in bytes.
    public int size() {
        return data.length;
    }

    // The bytes as lower-case hex.
    public String hex() {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte value : data) {
            // Each byte gives two digits, high nibble first; masking with 0xf also handles
            // negative bytes, so -1 gives ff.
            out.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    // A copy of the bytes.
    public byte[] toByteArray() {
        return data.clone();
    }

    // The byte at pos.
    public byte getByte(int pos) {
        return data[pos];
    }

    // Whether byteCount bytes from offset equal those of other from otherOffset; false out of range.
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Example: data of length 4 with offset 2 and byteCount 3 fails because 2 > 4 - 3, so
        // false is returned without reaching Util.
        return offset >= 0 && offset <= data.length - byteCount && otherOffset >= 0
            && otherOffset <= other.length - byteCount && Util.arrayRangeEquals(offset, otherOffset, byteCount, data, other);
    }

    // Whether the first byteCount bytes of this string equal those of other.
    public boolean prefixEquals(ByteString other, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // The check runs from other's side with this string's array, so a SegmentedByteString
        // argument uses its own rangeEquals.
        return other.rangeEquals(0, data, 0, byteCount);
    }

    // The ASCII lower-case form; this string itself when nothing changes.
    public ByteString toAsciiLowercase() {
        byte[] lower = null;
        for (int i = 0; i < data.length; i++) {
            // Only A to Z change, and the copy is made at the first change, so an unchanged string
            // allocates nothing. Example: B (66) plus 32 gives b (98).
            if (data[i] >= 'A' && data[i] <= 'Z') {
                if (lower == null) lower = data.clone();
                lower[i] = (byte) (data[i] + ('a' - 'A'));
            }
        }
        return lower == null ? this : new ByteString(lower);
    }

    // Appends the first byteCount bytes to the buffer as one shared segment.
    public void write(Buffer buffer, int byteCount) {
        // The segment is marked shared because it points into this string's own array.
        Segment segment = new Segment(data, 0, byteCount, true);
        if (buffer.head == null) {
            segment.next = segment;
            segment.prev = segment;
            buffer.head = segment;
        } else {
            // head.prev is the tail of the ring, so push places the segment at the end.
            buffer.head.prev.push(segment);
        }
        buffer.size += byteCount;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // Sizes are compared first; the content check then runs from other's side, so a segmented
        // other compares through its own segments.
        return other instanceof ByteString && ((ByteString) other).size() == data.length
            && ((ByteString) other).rangeEquals(0, data, 0, data.length);
    }

    @Override
    public int hashCode() {
        // The hash is the same Arrays.hashCode formula that SegmentedByteString follows, so equal
        // content hashes alike across both types; a hash of 0 is computed again on each call.
        if (hash == 0) hash = Arrays.hashCode(data);
        return hash;
    }

    @Override
    public String toString() {
        return "[size=" + size() + " hex=" + hex() + "]";
    }
}
