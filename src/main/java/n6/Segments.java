/*
 * Maps a byte position to its segment by binary search over cumulative ends; with ends {2, 6},
 * position 2 searches 3, misses, and lands in segment 1.
 */
package n6;

import java.util.Arrays;

/** Segment lookup of a segmented byte string. */
public final class Segments {
    private Segments() {
    }

    // The index of the segment of s that holds byte pos: the first cumulative end above pos.
    public static int segment(SegmentedByteString s, int pos) {
        int i = Arrays.binarySearch(s.directory, 0, s.segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }
}
