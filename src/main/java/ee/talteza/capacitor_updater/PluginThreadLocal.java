package ee.talteza.capacitor_updater;

/**
 * {@link ThreadLocal} whose initial value comes from a {@link PluginSupplier}.
 */
public final class PluginThreadLocal extends ThreadLocal<Object> {

    public final PluginSupplier supplier;

    public PluginThreadLocal(PluginSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public final Object initialValue() {
        return supplier.get();
    }
}
