/*
 * Recognizes one assertion failure from closing a socket. It needs a cause as well as the
 * getsockname message, so an AssertionError without a cause never matches.
 */
package n6;

/** Platform error checks. */
public final class SocketErrors {
    private SocketErrors() {
    }

    // True for the platform's known failure when closing a socket: getsockname failed.
    public static boolean isAndroidGetsocknameError(AssertionError e) {
        return e.getCause() != null && e.getMessage() != null && e.getMessage().contains("getsockname failed");
    }
}
