package ee.talteza.capacitor_updater;

import android.app.AlertDialog;

/**
 * {@link Runnable} acting on a captured {@link AlertDialog} of a {@link ShakeMenu}:
 *
 * <ul>
 *   <li>{@code 0} — {@link ShakeMenu#showDialog}.</li>
 *   <li>anything else — {@link ShakeMenu#hideDialog}.</li>
 * </ul>
 */
public final class ShakeMenuAlertRunnable implements Runnable {

    public final int kind;
    public final ShakeMenu menu;
    /**
     * The same menu and alert pair is passed every time run executes, so reposting this runnable
     * repeats the call on that dialog.
     */
    public final AlertDialog alert;

    public ShakeMenuAlertRunnable(ShakeMenu menu, AlertDialog alert, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.alert = alert;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ShakeMenu.showDialog(menu, alert);
                break;
            default:
                ShakeMenu.hideDialog(menu, alert);
                break;
        }
    }
}
