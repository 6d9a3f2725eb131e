package n6;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A timeout that fires: between h() and i(), a watchdog thread calls j() once the timeout or
 * deadline has passed.
 */
public class e_2 extends y_2 {
    private static final ScheduledExecutorService l = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "n6 watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduledFuture<?> n;
    private volatile boolean o;

    // Starts a guarded operation.
    public final void h() {
        long nanos = c;
        if (a) nanos = nanos == 0 ? b - System.nanoTime() : Math.min(nanos, b - System.nanoTime());
        else if (nanos == 0) return;
        o = false;
        n = l.schedule(this::p, Math.max(0, nanos), TimeUnit.NANOSECONDS);
    }

    private void p() {
        o = true;
        j();
    }

    // Ends the guarded operation; true when the timeout fired during it.
    public final boolean i() {
        ScheduledFuture<?> current = n;
        n = null;
        if (current == null) return false;
        current.cancel(false);
        return o;
    }

    // Called on the watchdog thread when the timeout fires.
    public void j() {
    }

    // The exception a timed-out operation throws.
    public IOException k(IOException cause) {
        InterruptedIOException e = new InterruptedIOException("timeout");
        if (cause != null) e.initCause(cause);
        return e;
    }
}
