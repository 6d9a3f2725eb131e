/*
 * Holds limits that callers set fluently and then poll. timeout only validates and records a
 * duration, deadline stamps an absolute nanoTime, and throwIfReached checks interruption before
 * the deadline.
 */
package n6;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * How long an operation may take: a timeout (timeoutNanos, 0 = none) and an optional deadline
 * (hasDeadline, deadlineNanoTime as System.nanoTime).
 */
public class Timeout {
    public boolean hasDeadline;
    public long deadlineNanoTime;
    public long timeoutNanos;

    // Sets the timeout in nanoseconds.
    public Timeout timeout(long timeoutNanos) {
        if (timeoutNanos < 0) throw new IllegalArgumentException("timeout < 0: " + timeoutNanos);
        this.timeoutNanos = timeoutNanos;
        return this;
    }

    // Throws when the thread was interrupted or the deadline has passed.
    public void throwIfReached() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("interrupted");
        // Comparing the difference with zero stays correct when nanoTime wraps. deadline(0) makes
        // this throw at once, because the difference can be at most zero.
        if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) throw new InterruptedIOException("deadline reached");
    }

    // Sets the deadline to millis from now.
    public Timeout deadline(long millis) {
        hasDeadline = true;
        deadlineNanoTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        return this;
    }
}
