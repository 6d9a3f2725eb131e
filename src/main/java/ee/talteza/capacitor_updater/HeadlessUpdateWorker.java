/*
 * Blocks the calling thread until the updater's newest-bundle answer arrives or the timeout
 * passes.
 */
package ee.talteza.capacitor_updater;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Turns the asynchronous newest-bundle request into a synchronous answer for a background thread. */
public final class HeadlessUpdateWorker {
    private final CapgoUpdater updater;
    /**
     * Wait limit in milliseconds; it is package-visible, so it can be changed before getLatest is
     * called.
     */
    long timeoutMillis = 20000;

    public HeadlessUpdateWorker(CapgoUpdater updater) {
        this.updater = updater;
    }

    /** The server's answer, or {error: "timeout"} when none came in time. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getLatest() {
        AtomicReference<Object> ref = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // The request runs on the updater's single executor, so calling this from that executor
        // would always wait out the whole timeout.
        updater.getLatest(new PluginResultHandler(0, ref, latch));
        try {
            if (latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) return (Map<String, Object>) ref.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, Object> timeout = new HashMap<>();
        timeout.put("error", "timeout");
        timeout.put("message", "No answer from the update server");
        return timeout;
    }

    static void storeResultAndRelease(AtomicReference<Object> ref, CountDownLatch latch, Map<String, Object> info) {
        // The answer is stored before the latch opens, so the waiter reads it once await returns
        // true.
        ref.set(info);
        latch.countDown();
    }
}
