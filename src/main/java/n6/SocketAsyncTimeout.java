/*
 * Ties an AsyncTimeout to one socket. When the timeout fires, timedOut closes the socket, so a
 * read or write blocked on it fails. newTimeoutException builds a SocketTimeoutException around a
 * given cause.
 */
package n6;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

/**
 * A timeout that closes its socket when it fires.
 */
public final class SocketAsyncTimeout extends AsyncTimeout {
    /**
     * Fixed at construction; timedOut acts on this socket and no other.
     */
    public final Socket socket;

    public SocketAsyncTimeout(Socket socket) {
        this.socket = socket;
    }

    @Override
    public final void timedOut() {
        try {
            // Failures to close are logged and not rethrown.
            socket.close();
        } catch (Exception e) {
            // Catching Exception keeps a failed close from escaping timedOut. The socket's string
            // goes into the message so the log shows which socket it was.
            Logging.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
        } catch (AssertionError e) {
            // Only AssertionErrors accepted by SocketErrors.isAndroidGetsocknameError are logged;
            // all others propagate.
            if (SocketErrors.isAndroidGetsocknameError(e)) {
                Logging.logger.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
            } else {
                throw e;
            }
        }
    }

    public final IOException newTimeoutException(IOException cause) {
        // Always returns a SocketTimeoutException. The cause is attached only when it is non-null.
        SocketTimeoutException ioe = new SocketTimeoutException("timeout");
        if (cause != null) {
            ioe.initCause(cause);
        }
        return ioe;
    }
}
