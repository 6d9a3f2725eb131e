/*
 * Stateless static helpers for bounds checks and byte-by-byte comparison of arrays.
 */
package n6;

/** Range checks and comparisons of byte arrays. */
public final class Util {
    private Util() {
    }

    // Throws when [offset, offset + byteCount) is not inside [0, size).
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative when either one is. Writing the check as size -
        // offset < byteCount avoids overflow in offset + byteCount. For example, size 6, offset 4,
        // byteCount 3 gives 2 < 3, so it throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    // Whether a[aOffset..] and b[bOffset..] hold the same byteCount bytes.
    public static boolean arrayRangeEquals(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        for (int i = 0; i < byteCount; i++) {
            if (a[aOffset + i] != b[bOffset + i]) return false;
        }
        return true;
    }
}
