package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.net.URL;

/**
 * {@link Runnable} passing two captured arguments to a static helper,
 * selected by {@code kind}:
 * <ul>
 *   <li>0 — {@link NativeUpdatePrompt#showMessage}</li>
 *   <li>1 — {@link CapacitorUpdaterPlugin#runAfterDelay}</li>
 *   <li>2 — {@link CapacitorUpdaterPlugin#handleServerUrl}</li>
 *   <li>3 — {@link CapgoUpdater#attachObserver}</li>
 *   <li>4 — {@link ShakeMenu#setDialogMessage}</li>
 *   <li>5 — {@link ShakeMenu#showError}</li>
 *   <li>anything else — {@link ShakeMenu#dismissDialogs}</li>
 * </ul>
 */
public final class MultiActionRunnable implements Runnable {

    /** Which static helper this runnable dispatches to. */
    public final int kind;

    /** First captured argument. */
    public final Object target;

    /** Second captured argument. */
    public final Object payload;

    /**
     * target and payload must match the types the chosen kind casts to. A mismatch shows up as
     * ClassCastException only when run executes, not at construction.
     */
    public MultiActionRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                NativeUpdatePrompt.showMessage((NativeUpdatePrompt) target, (String) payload);
                break;
            case 1:
                // Here target is a Number rather than an owning object, and it is passed together
                // with the Runnable held in payload.
                CapacitorUpdaterPlugin.runAfterDelay((Number) target, (Runnable) payload);
                break;
            case 2:
                CapacitorUpdaterPlugin.handleServerUrl((CapacitorUpdaterPlugin) target, (URL) payload);
                break;
            case 3:
                // Kind 3 and the default branch both expect payload to be an array, Observer[] and
                // AlertDialog[] respectively.
                CapgoUpdater.attachObserver((LiveData) target, (Observer[]) payload);
                break;
            case 4:
                ShakeMenu.setDialogMessage((AlertDialog) target, (String) payload);
                break;
            case 5:
                ShakeMenu.showError((ShakeMenu) target, (Exception) payload);
                break;
            default:
                // Any kind above 5 or below 0 lands here.
                ShakeMenu.dismissDialogs((ShakeMenu) target, (AlertDialog[]) payload);
                break;
        }
    }
}
