package n6;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Byte string split across several arrays. {@code g} holds the cumulative end of each segment,
 * followed by the start offset of that segment inside the matching array of {@code f}.
 */
public final class t_2 extends j_2 {
    public final transient byte[][] f;
    public final transient int[] g;

    /**
     * The arrays are kept as given, not copied. For n segments, g holds 2n entries: n cumulative
     * ends, then n start offsets.
     */
    public t_2(byte[][] f, int[] g) {
        super(j_2.e.b);
        this.f = f;
        this.g = g;
    }

    @Override
    public final int a() {
        // The last cumulative end is the total length. With no segments, this index is -1 and
        // throws ArrayIndexOutOfBoundsException.
        return g[f.length - 1];
    }

    @Override
    public final String b() {
        // b(), g() and toString() each flatten every segment into a fresh array on every call.
        return new j_2(j()).b();
    }

    @Override
    public final byte[] c() {
        return j();
    }

    @Override
    public final byte d(int pos) {
        r6.b_2.i(g[f.length - 1], pos, 1L);
        int segment = o6.b_2.b(this, pos);
        // A segment starts where the previous cumulative end was. Example: ends {3, 8}, pos 4
        // falls in segment 1, so the index is 4 - 3 + g[3].
        int segmentOffset = (segment == 0) ? 0 : g[segment - 1];
        int segmentPos = g[f.length + segment];
        return f[segment][(pos - segmentOffset) + segmentPos];
    }

    @Override
    public final boolean e(int offset, byte[] other, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // The bounds are tested by subtraction, so offset + byteCount is not formed until the
        // range passes. Out-of-range requests return false instead of throwing.
        if (offset < 0 || offset > a() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) return false;
        int end = offset + byteCount;
        for (int s = o6.b_2.b(this, offset); offset < end; s++) {
            int segmentOffset = s == 0 ? 0 : g[s - 1];
            int segmentSize = g[s] - segmentOffset;
            byte[][] segment = f;
            int segmentPos = g[segment.length + s];
            // Each step stops at the range end or at the segment end. Example: ends {3, 8}, offset
            // 2, byteCount 4 gives a step of 1, then a step of 3.
            int stepSize = Math.min(end, segmentOffset + segmentSize) - offset;
            if (!r6.b_2.a(segmentPos + (offset - segmentOffset), otherOffset, stepSize, segment[s], other)) return false;
            otherOffset += stepSize;
            offset += stepSize;
        }
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof j_2) {
            j_2 byteString = (j_2) other;
            // Lengths are compared first, so f only runs with a count both strings hold.
            if (byteString.a() == a() && f(byteString, a())) return true;
        }
        return false;
    }

    // Compares the first byteCount bytes of this string with those of other.
    @Override
    public final boolean f(j_2 other, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // A count larger than this string's length returns false.
        if (a() - byteCount < 0) return false;
        int segment = o6.b_2.b(this, 0);
        for (int position = 0; position < byteCount; ) {
            int segmentOffset = segment == 0 ? 0 : g[segment - 1];
            int segmentSize = g[segment] - segmentOffset;
            byte[][] directory = f;
            int segmentPos = g[directory.length + segment];
            // This steps through segments the same way as e(), offering each chunk to other.e at
            // its matching position.
            int stepSize = Math.min(byteCount, segmentOffset + segmentSize) - position;
            if (!other.e(position, directory[segment], (position - segmentOffset) + segmentPos, stepSize))
                return false;
            position += stepSize;
            segment++;
        }
        return true;
    }

    @Override
    public final j_2 g() {
        return new j_2(j()).g();
    }

    @Override
    public final int hashCode() {
        // Zero means the hash has not been computed, so a string whose hash is 0 is recomputed on
        // every call.
        int cached = this.c;
        if (cached != 0) {
            return cached;
        }
        int result = 1;
        byte[][] segments = f;
        int length = segments.length;
        int s = 0;
        int segmentStart = 0;
        while (s < length) {
            int[] directory = this.g;
            int pos = directory[length + s];
            int segmentEnd = directory[s];
            byte[] data = segments[s];
            int limit = (segmentEnd - segmentStart) + pos;
            while (pos < limit) {
                // This gives the same result as java.util.Arrays.hashCode over the flattened
                // bytes: start at 1, then multiply by 31 and add each signed byte.
                result = (result * 31) + data[pos];
                pos++;
            }
            s++;
            segmentStart = segmentEnd;
        }
        this.c = result;
        return result;
    }

    // Appends the first byteCount bytes to the buffer as shared segments, without copying.
    @Override
    public final void i(g_2 buffer, int byteCount) {
        int pos = 0;
        int segment = o6.b_2.b(this, 0);
        while (pos < byteCount) {
            int segmentOffset = segment == 0 ? 0 : g[segment - 1];
            int segmentSize = g[segment] - segmentOffset;
            byte[][] directory = f;
            int segmentPos = g[directory.length + segment];
            int stepSize = Math.min(byteCount, segmentOffset + segmentSize) - pos;
            int start = (pos - segmentOffset) + segmentPos;
            byte[] data = directory[segment];
            r_2 newSegment = new r_2(data, start, start + stepSize, true);
            r_2 head = buffer.b;
            // With an empty buffer, the new segment becomes a one-element ring that points to
            // itself both ways.
            if (head == null) {
                newSegment.g = newSegment;
                newSegment.f = newSegment;
                buffer.b = newSegment;
            } else {
                // head.g is taken as the tail.
                r_2 tail = head.g;
                Intrinsics.checkNotNull(tail);
                tail.b(newSegment);
            }
            pos += stepSize;
            segment++;
        }
        // buffer.c grows by byteCount once, after every segment is linked.
        buffer.c += (long) byteCount;
    }

    // Copies all segments into one new array.
    public final byte[] j() {
        byte[] data = new byte[a()];
        byte[][] directory = f;
        int length = directory.length;
        int pos = 0;
        for (int index = 0; index < length; ++index) {
            int segmentPos = g[length + index];
            int segmentSize = g[index];
            byte[] segment = directory[index];
            // g[index] is a cumulative end, so the length is that end minus the previous end held
            // in pos.
            int size = segmentSize - pos;
            ArraysKt.copyInto(segment, data, pos, segmentPos, segmentPos + size);
            pos = segmentSize;
        }
        return data;
    }

    @Override
    public final String toString() {
        return new j_2(j()).toString();
    }
}
