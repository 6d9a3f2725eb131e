/*
 * Adapts the Callback interface to one of two static result handlers, chosen by kind at
 * construction. The three captured values are stored untyped and cast to the handler's parameter
 * types only when callback fires.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.PluginCall;

import java.io.Serializable;
import java.util.Map;

/**
 * {@link Callback} that forwards the result together with three captured
 * values:
 * <ul>
 *   <li>0 — {@link CapacitorUpdaterPlugin#onCallResult}</li>
 *   <li>anything else — {@link ShakeMenu#onActionResult}</li>
 * </ul>
 */
public final class CallbackAdapter implements Callback {

    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Holds a Boolean for kind 0 but a boolean[] for any other kind; a mismatch surfaces only as a
     * ClassCastException inside callback.
     */
    public final Serializable extra;

    public CallbackAdapter(Object target, Object payload, Serializable extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void callback(Map<String, Object> info) {
        switch (kind) {
            case 0:
                CapacitorUpdaterPlugin.onCallResult((CapacitorUpdaterPlugin) target, (PluginCall) payload, (Boolean) extra, info);
                break;
            default:
                ShakeMenu.onActionResult((ShakeMenu) target, (AlertDialog) payload, (boolean[]) extra, info);
                break;
        }
    }
}
