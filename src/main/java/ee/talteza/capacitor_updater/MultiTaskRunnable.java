/*
 * Wraps a call to one of thirteen static helpers across the plugin, updater, prompt and shake menu
 * as a Runnable. The kind fixed at construction picks the helper. Target, payload and extra are
 * kept as Object and cast to that helper's parameter types only when run executes, so a wrong
 * pairing fails there with a ClassCastException rather than at construction.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.webkit.WebView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link Runnable} passing three captured values to a static helper,
 * selected by {@code kind}:
 * <ul>
 *   <li>0 — {@link PluginCapgoUpdater#dispatchWithData}</li>
 *   <li>1 — {@link NativeUpdatePrompt#handlePromptResult}</li>
 *   <li>2 — {@link CapacitorUpdaterPlugin#resolveCallWithFlag}</li>
 *   <li>3 — {@link CapacitorUpdaterPlugin#loadUrlInWebView}</li>
 *   <li>4 — {@link CapacitorUpdaterPlugin#runCallForVersion}</li>
 *   <li>5 — {@link CapacitorUpdaterPlugin#fetchWithSemaphore}</li>
 *   <li>6 — {@link CapacitorUpdaterPlugin#handleBundleEvent}</li>
 *   <li>7 — {@link CapacitorUpdaterPlugin#runRetryStep}</li>
 *   <li>8 — {@link CapgoUpdater#handleVersionPair}</li>
 *   <li>9 — {@link CapgoUpdater#registerObserver}</li>
 *   <li>10 — {@link ShakeMenu#finishDialog}</li>
 *   <li>11 — {@link ShakeMenu#showFailure}</li>
 *   <li>anything else — {@link ShakeMenu#showDialogError}</li>
 * </ul>
 */
public final class MultiTaskRunnable implements Runnable {

    /** Which static helper this runnable dispatches to. */
    public final int kind;

    /** First captured argument. */
    public final Object target;

    /** Second captured argument. */
    public final Object payload;

    /** Third captured argument. */
    public final Object extra;

    /**
     * Fits only kinds whose extra is a String (0, 1, 3, 4, 6, 8 and 11); kinds 2, 5, 7, 9, 10 and
     * the default take another type in extra and must use the other constructor.
     */
    public MultiTaskRunnable(int kind, Object target, Object payload, String extra) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Parameter order differs from the other constructor: extra comes second, payload third and
     * kind last. Swapping the Object arguments stores values in the wrong fields without any
     * compile-time error.
     */
    public MultiTaskRunnable(Object target, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every branch passes target first, but the rest are not in field order: most pass extra
        // before payload, while kinds 1, 3 and 6 pass payload before extra.
        switch (kind) {
            case 0:
                PluginCapgoUpdater.dispatchWithData((PluginCapgoUpdater) target, (String) extra, (Map) payload);
                break;
            case 1:
                NativeUpdatePrompt.handlePromptResult((NativeUpdatePrompt) target, (boolean[]) payload, (String) extra);
                break;
            case 2:
                CapacitorUpdaterPlugin.resolveCallWithFlag((CapacitorUpdaterPlugin) target, (PluginCall) extra, (Boolean) payload);
                break;
            case 3:
                CapacitorUpdaterPlugin.loadUrlInWebView((CapacitorUpdaterPlugin) target, (WebView) payload, (String) extra);
                break;
            case 4:
                CapacitorUpdaterPlugin.runCallForVersion((CapacitorUpdaterPlugin) target, (String) extra, (PluginCall) payload);
                break;
            case 5:
                CapacitorUpdaterPlugin.fetchWithSemaphore((CapacitorUpdaterPlugin) target, (AtomicReference) extra, (Semaphore) payload);
                break;
            case 6:
                CapacitorUpdaterPlugin.handleBundleEvent((CapacitorUpdaterPlugin) target, (BundleInfo) payload, (String) extra);
                break;
            case 7:
                // Kind 7 gives the helper another MultiTaskRunnable as payload and an int[] as
                // extra.
                CapacitorUpdaterPlugin.runRetryStep((CapacitorUpdaterPlugin) target, (int[]) extra, (MultiTaskRunnable) payload);
                break;
            case 8:
                CapgoUpdater.handleVersionPair((CapgoUpdater) target, (String) extra, (String) payload);
                break;
            case 9:
                // Kind 9 expects an Observer[] array in payload, not a single Observer.
                CapgoUpdater.registerObserver((CapgoUpdater) target, (MutableLiveData) extra, (Observer[]) payload);
                break;
            case 10:
                ShakeMenu.finishDialog((ShakeMenu) target, (AlertDialog) extra, (boolean[]) payload);
                break;
            case 11:
                ShakeMenu.showFailure((ShakeMenu) target, (String) extra, (Exception) payload);
                break;
            // Kinds outside 0 to 11, negatives included, arrive here and need an AlertDialog in
            // extra and an Exception in payload.
            default:
                ShakeMenu.showDialogError((ShakeMenu) target, (AlertDialog) extra, (Exception) payload);
                break;
        }
    }
}
