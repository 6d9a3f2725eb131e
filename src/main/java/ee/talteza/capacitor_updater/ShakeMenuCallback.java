/*
 * Captures a shake-menu dialog, bridge, updater and string. When a result map arrives, it forwards
 * all of them to one of two static ShakeMenu handlers. The two public constructors take the same
 * types and differ only in whether the String or the updater comes third, and that order alone
 * selects the kind.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

import com.getcapacitor.Bridge;

import java.util.Map;

/**
 * {@link Callback} forwarding a result, together with the dialog, bridge,
 * updater and text captured at creation, to {@link ShakeMenu}.
 */
public final class ShakeMenuCallback implements Callback {

    public final int kind;
    public final ShakeMenu menu;
    public final AlertDialog dialog;
    public final CapgoUpdater updater;
    public final String text;
    public final Bridge bridge;

    /** Forwards to {@link ShakeMenu#onBundleSelectResult}. */
    public ShakeMenuCallback(ShakeMenu menu, AlertDialog listAlertDialog, String version, CapgoUpdater updater, Bridge bridge) {
        this(0, menu, listAlertDialog, version, updater, bridge);
    }

    /** Forwards to {@link ShakeMenu#onChannelSelectResult}. */
    public ShakeMenuCallback(ShakeMenu menu, AlertDialog listAlertDialog, CapgoUpdater updater, String text, Bridge bridge) {
        // Placing updater before text selects kind 1; the text goes into the private constructor's
        // version slot.
        this(1, menu, listAlertDialog, text, updater, bridge);
    }

    private ShakeMenuCallback(
        int kind,
        ShakeMenu menu,
        AlertDialog dialog,
        String version,
        CapgoUpdater updater,
        Bridge bridge
    ) {
        this.kind = kind;
        this.menu = menu;
        this.dialog = dialog;
        // Holds the version for kind 0 and the text argument for kind 1; both handlers receive it
        // fifth.
        this.text = version;
        this.updater = updater;
        this.bridge = bridge;
    }

    @Override
    public final void callback(Map<String, Object> info) {
        switch (kind) {
            case 0:
                ShakeMenu.onBundleSelectResult(dialog, bridge, updater, menu, text, info);
                break;
            default:
                ShakeMenu.onChannelSelectResult(dialog, bridge, updater, menu, text, info);
                break;
        }
    }
}
