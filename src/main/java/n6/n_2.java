package n6;

import java.util.logging.Logger;

/** The fragment's logger. */
public final class n_2 {
    public static final Logger a = Logger.getLogger("n6");

    private n_2() {
    }
}
