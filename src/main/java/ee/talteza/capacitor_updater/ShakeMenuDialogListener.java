package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

/**
 * {@link DialogInterface.OnClickListener} dispatching to a static click
 * handler selected by {@code kind}:
 * <ul>
 *   <li>{@code 0} — {@link ShakeMenu#onMenuItemClick}</li>
 *   <li>{@code 1} — {@link ShakeMenu#onReloadClick}</li>
 *   <li>{@code 2} — {@link ShakeMenu#onCancelClick}</li>
 *   <li>{@code 3} — {@link ShakeMenu#onResetClick}</li>
 *   <li>{@code 4} — {@link ShakeMenu#onCloseClick}</li>
 *   <li>anything else — {@link NativeUpdatePrompt#onConfirmButtonClick}</li>
 * </ul>
 */
public final class ShakeMenuDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    /**
     * menu is a ShakeMenu for kinds 0 to 4 but must be a NativeUpdatePrompt for any other kind.
     * The cast runs on click, so a wrong pairing throws ClassCastException at that point.
     */
    public final Object menu;

    public ShakeMenuDialogListener(int kind, Object menu) {
        this.kind = kind;
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0:
                ShakeMenu.onMenuItemClick((ShakeMenu) menu, d, w);
                break;
            case 1:
                ShakeMenu.onReloadClick((ShakeMenu) menu, d, w);
                break;
            case 2:
                ShakeMenu.onCancelClick((ShakeMenu) menu, d, w);
                break;
            case 3:
                ShakeMenu.onResetClick((ShakeMenu) menu, d, w);
                break;
            case 4:
                ShakeMenu.onCloseClick((ShakeMenu) menu, d, w);
                break;
            // Any kind outside 0 to 4 reaches the prompt's confirm handler, so a new ShakeMenu
            // case needs its own number before this default.
            default:
                NativeUpdatePrompt.onConfirmButtonClick((NativeUpdatePrompt) menu, d, w);
                break;
        }
    }
}
