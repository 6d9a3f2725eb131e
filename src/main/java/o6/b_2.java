package o6;

import java.util.Arrays;

import n6.t_2;

/** Segment lookup of a segmented byte string. */
public final class b_2 {
    private b_2() {
    }

    // The index of the segment of s that holds byte pos: the first cumulative end above pos.
    public static int b(t_2 s, int pos) {
        int i = Arrays.binarySearch(s.g, 0, s.f.length, pos + 1);
        return i >= 0 ? i : ~i;
    }
}
