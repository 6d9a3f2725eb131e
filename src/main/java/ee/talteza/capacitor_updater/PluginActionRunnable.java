package ee.talteza.capacitor_updater;

/**
 * {@link Runnable} that passes a single String to one of the static
 * helpers on {@link CapacitorUpdaterPlugin}, selected by {@code kind}.
 */
public final class PluginActionRunnable implements Runnable {

    /**
     * 0 = {@code runBackgroundDownload}, 1 = {@code runDelayedUpdate},
     * 2 = {@code runReloadForVersion}, anything else = {@code runNotifyForVersion}.
     */
    public final int kind;
    /**
     * plugin and arg reach the chosen helper unchanged and in this order.
     */
    public final CapacitorUpdaterPlugin plugin;
    public final String arg;

    public PluginActionRunnable(CapacitorUpdaterPlugin plugin, String arg, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Values outside 0 to 2, negatives included, all run runNotifyForVersion, so an unlisted
        // kind still runs a helper rather than throwing.
        switch (kind) {
            case 0:
                CapacitorUpdaterPlugin.runBackgroundDownload(plugin, arg);
                break;
            case 1:
                CapacitorUpdaterPlugin.runDelayedUpdate(plugin, arg);
                break;
            case 2:
                CapacitorUpdaterPlugin.runReloadForVersion(plugin, arg);
                break;
            default:
                CapacitorUpdaterPlugin.runNotifyForVersion(plugin, arg);
                break;
        }
    }
}
