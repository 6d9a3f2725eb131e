package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

/**
 * {@link Runnable} passing a dialog, its {@link ShakeMenu} and a text to
 * a static helper:
 *
 * <ul>
 *   <li>{@code 0} — {@link ShakeMenu#updateDialogTitle}.</li>
 *   <li>{@code 1} — {@link ShakeMenu#updateDialogStatus}.</li>
 *   <li>{@code 2} — {@link ShakeMenu#updateDialogProgress}.</li>
 *   <li>{@code 3} — {@link ShakeMenu#updateDialogError}.</li>
 *   <li>anything else — {@link ShakeMenu#updateDialogText}.</li>
 * </ul>
 */
public final class ShakeMenuTextRunnable implements Runnable {

    public final int kind;
    public final ShakeMenu menu;
    public final String text;
    public final AlertDialog dialog;

    /**
     * This overload always uses kind 4, updateDialogText, and takes the dialog before the menu.
     * The other constructor takes kind explicitly.
     */
    public ShakeMenuTextRunnable(AlertDialog dialog, ShakeMenu menu, String text) {
        this.kind = 4;
        this.menu = menu;
        this.text = text;
        this.dialog = dialog;
    }

    /**
     * Passing 4 here matches the three-argument constructor. Any value outside 0 to 3 also ends up
     * at updateDialogText.
     */
    public ShakeMenuTextRunnable(ShakeMenu menu, AlertDialog dialog, String text, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public final void run() {
        // Every helper receives dialog, menu and text in that order, whichever constructor built
        // the runnable.
        switch (kind) {
            case 0:
                ShakeMenu.updateDialogTitle(dialog, menu, text);
                break;
            case 1:
                ShakeMenu.updateDialogStatus(dialog, menu, text);
                break;
            case 2:
                ShakeMenu.updateDialogProgress(dialog, menu, text);
                break;
            case 3:
                ShakeMenu.updateDialogError(dialog, menu, text);
                break;
            default:
                ShakeMenu.updateDialogText(dialog, menu, text);
                break;
        }
    }
}
