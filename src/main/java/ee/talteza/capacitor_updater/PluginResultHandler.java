package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the success, failure and {@link Callback} listener types in
 * one class. Only the failure path depends on {@code kind}.
 */
public final class PluginResultHandler implements m3.f_2, m3.e_2, Callback {

    /** Failure path: 1 = {@code onUpdateInfoFailed}, anything else = {@code onUpdateStartFailed}. */
    public final int kind;
    /**
     * The types of target and payload depend on which listener method is used. callback needs an
     * AtomicReference and a CountDownLatch, while g and p need a CapacitorUpdaterPlugin and a
     * PluginCall. Any other pairing throws ClassCastException.
     */
    public final Object target;
    public final Object payload;

    public PluginResultHandler(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void callback(Map<String, Object> info) {
        @SuppressWarnings("unchecked")
        AtomicReference<Object> result = (AtomicReference<Object>) target;
        CountDownLatch latch = (CountDownLatch) payload;
        // The map goes to storeResultAndRelease together with the reference and latch this handler
        // was built with.
        HeadlessUpdateWorker.storeResultAndRelease(result, latch, info);
    }

    @Override
    public void g(Object resultObj) {
        // Ignores kind, so success always goes to onUpdateInfoLoaded.
        n3.a_2 result = (n3.a_2) resultObj;
        CapacitorUpdaterPlugin.onUpdateInfoLoaded((CapacitorUpdaterPlugin) target, (PluginCall) payload, result);
    }

    @Override
    public void p(Exception e) {
        switch (kind) {
            case 1:
                CapacitorUpdaterPlugin.onUpdateInfoFailed((CapacitorUpdaterPlugin) target, (PluginCall) payload, e);
                break;
            default:
                CapacitorUpdaterPlugin.onUpdateStartFailed((CapacitorUpdaterPlugin) target, (PluginCall) payload, e);
                break;
        }
    }
}
