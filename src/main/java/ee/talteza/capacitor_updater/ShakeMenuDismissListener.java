package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

/**
 * {@link DialogInterface.OnDismissListener} dispatching to a static
 * dismiss handler selected by {@code kind}:
 * <ul>
 *   <li>{@code 0} — {@link ShakeMenu#onMenuDismissed}</li>
 *   <li>{@code 1} — {@link ShakeMenu#onChannelDialogDismissed}</li>
 *   <li>{@code 2} — {@link ShakeMenu#onBundleDialogDismissed}</li>
 *   <li>{@code 3} — {@link ShakeMenu#onProgressDismissed}</li>
 *   <li>{@code 4} — {@link ShakeMenu#onResultDismissed}</li>
 *   <li>{@code 5} — {@link ShakeMenu#onErrorDismissed}</li>
 *   <li>anything else — {@link NativeUpdatePrompt#onPromptDismissed}</li>
 * </ul>
 */
public final class ShakeMenuDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;
    /**
     * For kinds 0 to 5, menu must be a ShakeMenu, and every other kind casts it to
     * NativeUpdatePrompt. A wrong type throws when the dialog is dismissed.
     */
    public final Object menu;

    public ShakeMenuDismissListener(int kind, Object menu) {
        this.kind = kind;
        this.menu = menu;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0:
                ShakeMenu.onMenuDismissed((ShakeMenu) menu, d);
                break;
            case 1:
                ShakeMenu.onChannelDialogDismissed((ShakeMenu) menu, d);
                break;
            case 2:
                ShakeMenu.onBundleDialogDismissed((ShakeMenu) menu, d);
                break;
            case 3:
                ShakeMenu.onProgressDismissed((ShakeMenu) menu, d);
                break;
            case 4:
                ShakeMenu.onResultDismissed((ShakeMenu) menu, d);
                break;
            case 5:
                ShakeMenu.onErrorDismissed((ShakeMenu) menu, d);
                break;
            // Kinds above 5 or below 0 go here. A new ShakeMenu case must be numbered before this
            // default, or it will be routed to the prompt.
            default:
                NativeUpdatePrompt.onPromptDismissed((NativeUpdatePrompt) menu, d);
                break;
        }
    }
}
