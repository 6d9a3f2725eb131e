package ee.talteza.capacitor_updater;

/**
 * {@link Runnable} invoking a static helper on {@link CapgoUpdater}:
 * <ul>
 *   <li>0 — {@link CapgoUpdater#runPendingTask}</li>
 *   <li>anything else — {@link CapgoUpdater#runCleanupTask}</li>
 * </ul>
 */
public final class CapgoUpdaterRunnable implements Runnable {

    /** Which {@link CapgoUpdater} helper this runnable invokes. */
    public final int kind;
    public final CapgoUpdater updater;

    public CapgoUpdaterRunnable(CapgoUpdater updater, int kind) {
        this.kind = kind;
        this.updater = updater;
    }

    @Override
    public final void run() {
        // Any kind other than 0, negatives included, runs runCleanupTask with the same captured
        // updater.
        switch (kind) {
            case 0:
                CapgoUpdater.runPendingTask(updater);
                break;
            default:
                CapgoUpdater.runCleanupTask(updater);
                break;
        }
    }
}
