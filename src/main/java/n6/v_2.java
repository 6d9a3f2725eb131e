package n6;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * A timeout that closes its socket when it fires.
 */
public final class v_2 extends e_2 {
    public final Socket m;

    public v_2(Socket m) {
        this.m = m;
    }

    @Override
    public final void j() {
        Socket socket = this.m;
        try {
            // Failures to close are logged and not rethrown.
            socket.close();
        } catch (Exception e) {
            n_2.a.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
        } catch (AssertionError e) {
            // Only AssertionErrors accepted by t1.f_2.w are logged; all others propagate.
            if (t1.f_2.w(e)) {
                n_2.a.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
            } else {
                throw e;
            }
        }
    }

    public final IOException k(IOException cause) {
        // Always returns a SocketTimeoutException. The cause is attached only when it is non-null.
        SocketTimeoutException ioe = new SocketTimeoutException("timeout");
        if (cause != null) {
            ioe.initCause(cause);
        }
        return ioe;
    }
}
