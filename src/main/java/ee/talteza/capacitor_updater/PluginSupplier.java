/*
 * Supplies values by calling a static plugin factory on every get, holding no state of its own.
 */
package ee.talteza.capacitor_updater;

import java.util.function.Supplier;

/**
 * {@link Supplier} delegating to {@link CapacitorUpdaterPlugin#createThreadLocalValue()}.
 */
public final class PluginSupplier implements Supplier<Object> {

    @Override
    public final Object get() {
        return CapacitorUpdaterPlugin.createThreadLocalValue();
    }
}
