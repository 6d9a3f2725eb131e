/*
 * Holds one shared logger named n6; the private constructor prevents instances.
 */
package n6;

import java.util.logging.Logger;

/** The fragment's logger. */
public final class Logging {
    public static final Logger logger = Logger.getLogger("n6");

    private Logging() {
    }
}
