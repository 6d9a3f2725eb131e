package ee.talteza.capacitor_updater;

import com.getcapacitor.PluginCall;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the success, failure and {@link Callback} listener types in
 * one class. Only the failure path depends on {@code kind}.
 */
public final class PluginResultHandler implements OnSuccessListener, OnFailureListener, Callback {

    /** Failure path: 1 = {@code onUpdateInfoFailed}, anything else = {@code onUpdateStartFailed}. */
    public final int kind;
    /**
     * The types of target and payload depend on which listener method is used. callback needs an
     * AtomicReference and a CountDownLatch, while onSuccess and onFailure need a CapacitorUpdaterPlugin
     * and a PluginCall. Any other pairing throws ClassCastException.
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
    public void onSuccess(Object resultObj) {
        // Ignores kind, so success always goes to onUpdateInfoLoaded.
        AppUpdateInfo result = (AppUpdateInfo) resultObj;
        CapacitorUpdaterPlugin.onUpdateInfoLoaded((CapacitorUpdaterPlugin) target, (PluginCall) payload, result);
    }

    @Override
    public void onFailure(Exception e) {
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
