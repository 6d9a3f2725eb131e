package ee.talteza.capacitor_updater;

/**
 * {@link Runnable} passing a captured String to a static {@link CapgoUpdater} helper.
 *
 * <p>Kinds:
 * <ul>
 *   <li>0 — {@link CapgoUpdater#runTaskForId}</li>
 *   <li>anything else — {@link CapgoUpdater#runFollowUpForId}</li>
 * </ul>
 */
public final class CapgoUpdaterStringRunnable implements Runnable {

    /** Which {@link CapgoUpdater} helper this runnable dispatches to. */
    public final int kind;

    public final CapgoUpdater updater;

    /** Captured argument. */
    public final String text;

    /**
     * text is passed unchanged as the second argument to either helper.
     */
    public CapgoUpdaterStringRunnable(CapgoUpdater updater, String text, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CapgoUpdater.runTaskForId(updater, text);
                break;
            // Any kind other than 0 runs runFollowUpForId, so a mistyped kind still runs a helper
            // rather than throwing.
            default:
                CapgoUpdater.runFollowUpForId(updater, text);
                break;
        }
    }
}
