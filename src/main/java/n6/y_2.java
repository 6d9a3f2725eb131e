package n6;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * How long an operation may take: a timeout (c, in nanoseconds, 0 = none) and an optional deadline
 * (a, b as System.nanoTime).
 */
public class y_2 {
    public boolean a;
    public long b;
    public long c;

    // Sets the timeout in nanoseconds.
    public y_2 d(long timeoutNanos) {
        if (timeoutNanos < 0) throw new IllegalArgumentException("timeout < 0: " + timeoutNanos);
        c = timeoutNanos;
        return this;
    }

    // Throws when the thread was interrupted or the deadline has passed.
    public void f() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("interrupted");
        if (a && b - System.nanoTime() <= 0) throw new InterruptedIOException("deadline reached");
    }

    // Sets the deadline to millis from now.
    public y_2 g(long millis) {
        a = true;
        b = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        return this;
    }
}
