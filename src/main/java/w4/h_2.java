package w4;

/** Array copies. */
public final class h_2 {
    private h_2() {
    }

    // Copies source[startIndex, endIndex) into destination at destinationOffset.
    public static void G(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
