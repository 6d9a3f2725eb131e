package n6;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

/**
 * A timeout that ignores every setting and never fires.
 */
public final class x extends y_2 {
    /**
     * Every setter returns this unchanged, so settings have no effect.
     */
    @Override
    public final y_2 d(long timeoutNanos) {
        return this;
    }

    /**
     * The body is empty, so calling it never throws.
     */
    @Override
    public final void f() {
    }

    @Override
    public final y_2 g(long duration) {
        Intrinsics.checkNotNullParameter(TimeUnit.MILLISECONDS, "unit");
        return this;
    }
}
