/*
 * Runs a watchdog that calls timedOut() when a guarded operation outlasts its timeout or deadline.
 * enter() schedules one task on a shared daemon thread, and exit() cancels it and reports whether
 * it had fired. Calls pair as enter() then exit() on the same instance, since scheduled holds only
 * one pending task.
 */
package n6;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A timeout that fires: between enter() and exit(), a watchdog thread calls timedOut() once the
 * timeout or deadline has passed.
 */
public class AsyncTimeout extends Timeout {
    /**
     * One daemon thread serves every instance, so a slow timedOut() delays other timeouts, and the
     * thread never keeps the JVM alive.
     */
    private static final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "n6 watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduledFuture<?> scheduled;
    private volatile boolean fired;

    // Starts a guarded operation.
    public final void enter() {
        long nanos = timeoutNanos;
        // With both set, the earlier one wins. Example: a 5 s timeout and a deadline 2 s away give
        // 2 s; a passed deadline gives a negative value, which is clamped to 0 so the task fires
        // at once.
        if (hasDeadline) nanos = nanos == 0 ? deadlineNanoTime - System.nanoTime()
            : Math.min(nanos, deadlineNanoTime - System.nanoTime());
        else if (nanos == 0) return;
        fired = false;
        scheduled = watchdog.schedule(this::fire, Math.max(0, nanos), TimeUnit.NANOSECONDS);
    }

    private void fire() {
        fired = true;
        timedOut();
    }

    // Ends the guarded operation; true when the timeout fired during it.
    public final boolean exit() {
        ScheduledFuture<?> current = scheduled;
        scheduled = null;
        if (current == null) return false;
        // cancel(false) does not interrupt a fire() already running, and fired is read after
        // cancelling, so a timeout that raced with exit() still counts.
        current.cancel(false);
        return fired;
    }

    // Called on the watchdog thread when the timeout fires.
    public void timedOut() {
    }

    // The exception a timed-out operation throws.
    public IOException newTimeoutException(IOException cause) {
        InterruptedIOException e = new InterruptedIOException("timeout");
        // The cause is attached only when one is given.
        if (cause != null) e.initCause(cause);
        return e;
    }
}
