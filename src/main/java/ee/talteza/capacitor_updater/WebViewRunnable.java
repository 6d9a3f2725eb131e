package ee.talteza.capacitor_updater;

import android.webkit.WebView;

/**
 * {@link Runnable} passing two captured objects and an int to a static
 * helper, selected by {@code kind}:
 * <ul>
 *   <li>0 — {@link PluginCapgoUpdater#dispatchWithCode(PluginCapgoUpdater, String, int)}</li>
 *   <li>anything else — {@link CapacitorUpdaterPlugin#applyWebViewState(CapacitorUpdaterPlugin, WebView, int)}</li>
 * </ul>
 */
public final class WebViewRunnable implements Runnable {

    /** Which static helper this runnable dispatches to. */
    public final int kind;

    /** First captured argument. */
    public final Object target;

    /** Second captured argument. */
    public final Object payload;

    /** Int argument passed through to the helper. */
    public final int value;

    /**
     * The int comes first, before kind, unlike the other runnables. Swapping value and kind still
     * compiles because both are ints.
     */
    public WebViewRunnable(int value, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // For kind 0, payload must be a String and target a PluginCapgoUpdater. For
                // any other kind they must be a WebView and a CapacitorUpdaterPlugin.
                PluginCapgoUpdater.dispatchWithCode((PluginCapgoUpdater) target, (String) payload, this.value);
                break;
            default:
                CapacitorUpdaterPlugin.applyWebViewState((CapacitorUpdaterPlugin) target, (WebView) payload, this.value);
                break;
        }
    }
}
