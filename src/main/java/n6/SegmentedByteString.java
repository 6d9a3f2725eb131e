/*
 * Presents bytes held in several arrays as one ByteString without joining them. Every positional
 * method finds its starting segment through Segments.segment and maps positions with the
 * directory. hex(), toAsciiLowercase() and toString() flatten the segments with copyBytes() and
 * hand the work to a plain ByteString.
 */
package n6;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Byte string split across several arrays. {@code directory} holds the cumulative end of each
 * segment, followed by the start offset of that segment inside the matching array of
 * {@code segments}.
 */
public final class SegmentedByteString extends ByteString {
    public final transient byte[][] segments;
    public final transient int[] directory;

    /**
     * The arrays are kept as given, not copied. For n segments, directory holds 2n entries: n
     * cumulative ends, then n start offsets.
     */
    public SegmentedByteString(byte[][] segments, int[] directory) {
        // The superclass gets the empty array, so data and its length do not describe this string;
        // size() and the overrides use segments and directory instead.
        super(ByteString.EMPTY.data);
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final int size() {
        // The last cumulative end is the total length. With no segments, this index is -1 and
        // throws ArrayIndexOutOfBoundsException.
        return directory[segments.length - 1];
    }

    @Override
    public final String hex() {
        // hex(), toAsciiLowercase() and toString() each flatten every segment into a fresh array on
        // every call.
        return new ByteString(copyBytes()).hex();
    }

    @Override
    public final byte[] toByteArray() {
        return copyBytes();
    }

    @Override
    public final byte getByte(int pos) {
        // pos is checked against the total length before any segment is looked up.
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1L);
        int segment = Segments.segment(this, pos);
        // A segment starts where the previous cumulative end was. Example: ends {3, 8}, pos 4
        // falls in segment 1, so the index is 4 - 3 + directory[3].
        int segmentOffset = (segment == 0) ? 0 : directory[segment - 1];
        // The second half of directory holds the start offsets in the arrays, indexed by the
        // segment count plus the segment.
        int segmentPos = directory[segments.length + segment];
        return segments[segment][(pos - segmentOffset) + segmentPos];
    }

    @Override
    public final boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // The bounds are tested by subtraction, so offset + byteCount is not formed until the
        // range passes. Out-of-range requests return false instead of throwing.
        if (offset < 0 || offset > size() - byteCount || otherOffset < 0 || otherOffset > other.length - byteCount) return false;
        int end = offset + byteCount;
        // The loop starts at the segment that holds offset and moves one segment forward per step.
        for (int s = Segments.segment(this, offset); offset < end; s++) {
            int segmentOffset = s == 0 ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            int segmentPos = directory[segments.length + s];
            // Each step stops at the range end or at the segment end. Example: ends {3, 8}, offset
            // 2, byteCount 4 gives a step of 1, then a step of 3.
            int stepSize = Math.min(end, segmentOffset + segmentSize) - offset;
            // Inside the array, the index is the segment's start offset plus how far offset lies
            // into the segment.
            if (!Util.arrayRangeEquals(segmentPos + (offset - segmentOffset), otherOffset, stepSize, segments[s], other)) return false;
            otherOffset += stepSize;
            offset += stepSize;
        }
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof ByteString) {
            ByteString byteString = (ByteString) other;
            // Lengths are compared first, so prefixEquals only runs with a count both strings hold.
            if (byteString.size() == size() && prefixEquals(byteString, size())) return true;
        }
        return false;
    }

    // Compares the first byteCount bytes of this string with those of other.
    @Override
    public final boolean prefixEquals(ByteString other, int byteCount) {
        Intrinsics.checkNotNullParameter(other, "other");
        // A count larger than this string's length returns false.
        if (size() - byteCount < 0) return false;
        int segment = Segments.segment(this, 0);
        for (int position = 0; position < byteCount; ) {
            int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
            int segmentSize = directory[segment] - segmentOffset;
            int segmentPos = directory[segments.length + segment];
            // This steps through segments the same way as rangeEquals(), offering each chunk to
            // other.rangeEquals at its matching position.
            int stepSize = Math.min(byteCount, segmentOffset + segmentSize) - position;
            // Here this string supplies the bytes: other is read at position, and this array at
            // the mapped index.
            if (!other.rangeEquals(position, segments[segment], (position - segmentOffset) + segmentPos, stepSize))
                return false;
            position += stepSize;
            // Each step finishes a segment unless byteCount ends inside it, which also ends the
            // loop.
            segment++;
        }
        return true;
    }

    @Override
    public final ByteString toAsciiLowercase() {
        return new ByteString(copyBytes()).toAsciiLowercase();
    }

    @Override
    public final int hashCode() {
        // Zero means the hash has not been computed, so a string whose hash is 0 is recomputed on
        // every call.
        int cached = this.hash;
        if (cached != 0) {
            return cached;
        }
        int result = 1;
        int length = segments.length;
        int s = 0;
        int segmentStart = 0;
        while (s < length) {
            int pos = directory[length + s];
            int segmentEnd = directory[s];
            byte[] data = segments[s];
            // Example: ends {3, 8} with offsets {0, 2}; segment 1 reads array indices 2 through 6.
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
        this.hash = result;
        return result;
    }

    // Appends the first byteCount bytes to the buffer as shared segments, without copying.
    @Override
    public final void write(Buffer buffer, int byteCount) {
        int pos = 0;
        int segment = Segments.segment(this, 0);
        while (pos < byteCount) {
            int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
            int segmentSize = directory[segment] - segmentOffset;
            int segmentPos = directory[segments.length + segment];
            int stepSize = Math.min(byteCount, segmentOffset + segmentSize) - pos;
            // Example: ends {3, 8}, offsets {0, 2}, byteCount 5: the first segment covers array 0
            // [0, 3) and the second covers array 1 [2, 4).
            int start = (pos - segmentOffset) + segmentPos;
            byte[] data = segments[segment];
            // Marked shared because it points into arrays that this string also holds.
            Segment newSegment = new Segment(data, start, start + stepSize, true);
            Segment head = buffer.head;
            // With an empty buffer, the new segment becomes a one-element ring that points to
            // itself both ways.
            if (head == null) {
                newSegment.prev = newSegment;
                newSegment.next = newSegment;
                buffer.head = newSegment;
            } else {
                // head.prev is taken as the tail.
                Segment tail = head.prev;
                // A head with a null prev means the ring is broken, and this check throws.
                Intrinsics.checkNotNull(tail);
                tail.push(newSegment);
            }
            pos += stepSize;
            segment++;
        }
        // buffer.size grows by byteCount once, after every segment is linked.
        buffer.size += byteCount;
    }

    // Copies all segments into one new array.
    public final byte[] copyBytes() {
        // size() comes from the directory, so the new array fits exactly.
        byte[] data = new byte[size()];
        int length = segments.length;
        int pos = 0;
        for (int index = 0; index < length; ++index) {
            int segmentPos = directory[length + index];
            int segmentEnd = directory[index];
            byte[] segment = segments[index];
            // directory[index] is a cumulative end, so the length is that end minus the previous end
            // held in pos.
            int size = segmentEnd - pos;
            // Example: ends {3, 8}, offsets {0, 2}; indices 2 through 6 of array 1 go to positions
            // 3 through 7.
            ArraysKt.copyInto(segment, data, pos, segmentPos, segmentPos + size);
            pos = segmentEnd;
        }
        return data;
    }

    @Override
    public final String toString() {
        return new ByteString(copyBytes()).toString();
    }
}
