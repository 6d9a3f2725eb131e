/*
 * Keeps every Timeout setting from taking effect by returning this from the setters, and makes
 * throwIfReached do nothing.
 */
package n6;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

/**
 * A timeout that ignores every setting and never fires.
 */
public final class NoTimeout extends Timeout {
    /**
     * Every setter returns this unchanged, so settings have no effect.
     */
    @Override
    public final Timeout timeout(long timeoutNanos) {
        return this;
    }

    /**
     * The body is empty, so calling it never throws.
     */
    @Override
    public final void throwIfReached() {
    }

    @Override
    public final Timeout deadline(long duration) {
        // The null check is made on a constant unit, so it never fails, and duration is ignored.
        Intrinsics.checkNotNullParameter(TimeUnit.MILLISECONDS, "unit");
        return this;
    }
}
