/*
 * Single-method hook through which answers come back as a map.
 */
package ee.talteza.capacitor_updater;

import java.util.Map;

/** The answer of an asynchronous request; a failure holds "error" and "message". */
public interface Callback {
    void callback(Map<String, Object> info);
}
