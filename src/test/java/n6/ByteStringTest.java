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
    private final t_2 segmented = new t_2(arrays, new int[] {2, 6, 1, 0});
    private final j_2 plain = new j_2(bytes("HellO!"));

    @Test
    public void segmentedAgreesWithPlainByteString() {
        assertEquals(6, segmented.a());
        assertEquals('e', segmented.d(1));
        assertEquals('l', segmented.d(2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> segmented.d(6));
        assertTrue(segmented.e(1, bytes("-ellO"), 1, 4));
        assertFalse(segmented.e(1, bytes("-elLO"), 1, 4));
        assertFalse(segmented.e(4, bytes("O!?"), 0, 3));
        assertFalse(segmented.e(0, bytes("He"), 1, 2));
        assertTrue(segmented.f(new j_2(bytes("HellX")), 4));
        assertFalse(segmented.f(plain, 7));
        assertTrue(segmented.equals(plain) && plain.equals(segmented));
        assertFalse(segmented.equals(new j_2(bytes("HellO?"))));
        assertEquals(plain.hashCode(), segmented.hashCode());
        assertEquals("48656c6c4f21", segmented.b());
        assertEquals(new j_2(bytes("hello!")), segmented.g());
        j_2 lower = segmented.g();
        assertSame(lower, lower.g());
        assertEquals(plain.toString(), segmented.toString());
        assertEquals("HellO!", new String(segmented.c(), StandardCharsets.US_ASCII));
    }

    @Test
    public void appendSharesSegmentsWithoutCopying() {
        g_2 empty = new g_2();
        segmented.i(empty, 4);
        assertEquals(4, empty.c);
        assertSame(arrays[0], empty.b.a);
        assertEquals(1, empty.b.b);
        assertSame(arrays[1], empty.b.f.a);
        assertEquals(2, empty.b.f.c);
        assertTrue(empty.b.f.d && empty.b.g == empty.b.f && empty.b.f.f == empty.b);
        g_2 buffer = new g_2();
        plain.i(buffer, 6);
        segmented.i(buffer, 3);
        assertEquals(9, buffer.c);
        assertSame(arrays[1], buffer.b.g.a);
        assertEquals(3, buffer.b.g.c - buffer.b.g.b + buffer.b.g.g.c - buffer.b.g.g.b);
    }

    @Test
    public void socketTimeoutClosesItsSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            v_2 timeout = new v_2(socket);
            timeout.d(100_000_000L);
            timeout.h();
            assertThrows(IOException.class, () -> socket.getInputStream().read());
            assertTrue(timeout.i());
            assertTrue(socket.isClosed());
        }
        IOException made = new v_2(new Socket()).k(new IOException("read"));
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
        n_2.a.addHandler(handler);
        Error[] failure = {null};
        v_2 timeout = new v_2(new Socket() {
            @Override
            public synchronized void close() throws IOException {
                if (failure[0] != null) throw (Error) failure[0];
                throw new IOException("close failed");
            }
        });
        timeout.j();
        failure[0] = new AssertionError("getsockname failed", new IOException("EBADF"));
        timeout.j();
        assertEquals(2, logged.size());
        failure[0] = new AssertionError("other");
        assertThrows(AssertionError.class, timeout::j);
        n_2.a.removeHandler(handler);
    }

    @Test
    public void timeoutXIgnoresSettingsAndNeverFires() throws Exception {
        x none = new x();
        assertSame(none, none.d(1).g(0));
        none.f();
        assertThrows(InterruptedIOException.class, () -> new y_2().g(0).f());
    }
}
