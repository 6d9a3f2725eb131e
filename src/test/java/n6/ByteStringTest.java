/*
 * Checks that a SegmentedByteString over two arrays agrees with a plain ByteString and that
 * writing it into a Buffer reuses those arrays. It also covers how SocketAsyncTimeout closes its
 * socket and handles close failures, and that NoTimeout ignores its settings while Timeout's
 * deadline fires.
 */
package n6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class ByteStringTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // "HellO!" as "He" (from index 1 of the first array) and "llO!" (from index 0 of the second).
    private final byte[][] arrays = {bytes("xHe"), bytes("llO!?")};
    /**
     * The first two directory entries are cumulative ends (2, 6); the last two are start offsets
     * in each array (1, 0). Byte 2 therefore searches 3, gets segment 1 and reads arrays[1][0],
     * 'l'.
     */
    private final SegmentedByteString segmented = new SegmentedByteString(arrays, new int[] {2, 6, 1, 0});
    private final ByteString plain = new ByteString(bytes("HellO!"));

    @Test
    public void segmentedAgreesWithPlainByteString() {
        assertEquals(6, segmented.size());
        assertEquals('e', segmented.getByte(1));
        assertEquals('l', segmented.getByte(2));
        // Index 6 equals the size, so it is just past the end.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> segmented.getByte(6));
        assertTrue(segmented.rangeEquals(1, bytes("-ellO"), 1, 4));
        assertFalse(segmented.rangeEquals(1, bytes("-elLO"), 1, 4));
        // Four plus three runs past size 6, so the answer is false rather than an exception.
        assertFalse(segmented.rangeEquals(4, bytes("O!?"), 0, 3));
        // Offset 1 plus two bytes runs past the other array's end, so this is also false.
        assertFalse(segmented.rangeEquals(0, bytes("He"), 1, 2));
        assertTrue(segmented.prefixEquals(new ByteString(bytes("HellX")), 4));
        // A prefix longer than the six bytes held cannot match.
        assertFalse(segmented.prefixEquals(plain, 7));
        assertTrue(segmented.equals(plain) && plain.equals(segmented));
        assertFalse(segmented.equals(new ByteString(bytes("HellO?"))));
        assertEquals(plain.hashCode(), segmented.hashCode());
        assertEquals("48656c6c4f21", segmented.hex());
        assertEquals(new ByteString(bytes("hello!")), segmented.toAsciiLowercase());
        ByteString lower = segmented.toAsciiLowercase();
        // Lowercasing an already-lowercase string is expected to return the same instance.
        assertSame(lower, lower.toAsciiLowercase());
        assertEquals(plain.toString(), segmented.toString());
        assertEquals("HellO!", new String(segmented.toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void appendSharesSegmentsWithoutCopying() {
        Buffer empty = new Buffer();
        // Writes the first four bytes: two from arrays[0] starting at index 1, then two from
        // arrays[1] ending at limit 2.
        segmented.write(empty, 4);
        assertEquals(4, empty.size);
        assertSame(arrays[0], empty.head.data);
        assertEquals(1, empty.head.pos);
        assertSame(arrays[1], empty.head.next.data);
        assertEquals(2, empty.head.next.limit);
        // The segments must be marked shared, and the two must link into a circular list.
        assertTrue(empty.head.next.shared && empty.head.prev == empty.head.next && empty.head.next.next == empty.head);
        Buffer buffer = new Buffer();
        plain.write(buffer, 6);
        segmented.write(buffer, 3);
        assertEquals(9, buffer.size);
        assertSame(arrays[1], buffer.head.prev.data);
        // After six plain bytes, the three segmented bytes span the last two segments: "He" and
        // then "l".
        assertEquals(3, buffer.head.prev.limit - buffer.head.prev.pos + buffer.head.prev.prev.limit - buffer.head.prev.prev.pos);
    }

    @Test
    public void socketTimeoutClosesItsSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            SocketAsyncTimeout timeout = new SocketAsyncTimeout(socket);
            // 100 ms in nanoseconds. The read blocks because the server never writes, until the
            // firing timeout closes the socket.
            timeout.timeout(100_000_000L);
            timeout.enter();
            assertThrows(IOException.class, () -> socket.getInputStream().read());
            // exit reports true because the timeout fired during the read.
            assertTrue(timeout.exit());
            assertTrue(socket.isClosed());
        }
        // An unconnected socket is enough, since newTimeoutException never touches the socket.
        IOException made = new SocketAsyncTimeout(new Socket()).newTimeoutException(new IOException("read"));
        assertTrue(made instanceof SocketTimeoutException);
        assertEquals("timeout", made.getMessage());
    }

    @Test
    public void closeFailuresAreLoggedOrThrown() {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logging.logger.addHandler(handler);
        Error[] failure = {null};
        SocketAsyncTimeout timeout = new SocketAsyncTimeout(new Socket() {
            @Override
            public synchronized void close() throws IOException {
                // close throws the stored Error when one is set, and an IOException otherwise.
                if (failure[0] != null) throw (Error) failure[0];
                throw new IOException("close failed");
            }
        });
        timeout.timedOut();
        failure[0] = new AssertionError("getsockname failed", new IOException("EBADF"));
        timeout.timedOut();
        // The IOException and the getsockname AssertionError, which has a cause, are each logged
        // once.
        assertEquals(2, logged.size());
        // This AssertionError has neither the message nor a cause, so timedOut rethrows it.
        failure[0] = new AssertionError("other");
        assertThrows(AssertionError.class, timeout::timedOut);
        Logging.logger.removeHandler(handler);
    }

    @Test
    public void noTimeoutIgnoresSettingsAndNeverFires() throws Exception {
        NoTimeout none = new NoTimeout();
        // NoTimeout is expected to return itself from both setters, and never to throw from
        // throwIfReached.
        assertSame(none, none.timeout(1).deadline(0));
        none.throwIfReached();
        // By contrast, a plain Timeout with deadline(0) throws at once.
        assertThrows(InterruptedIOException.class, () -> new Timeout().deadline(0).throwIfReached());
    }
}
