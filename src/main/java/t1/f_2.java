package t1;

/** Platform error checks. */
public final class f_2 {
    private f_2() {
    }

    // True for the platform's known failure when closing a socket: getsockname failed.
    public static boolean w(AssertionError e) {
        return e.getCause() != null && e.getMessage() != null && e.getMessage().contains("getsockname failed");
    }
}
