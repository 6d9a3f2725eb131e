package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

/**
 * {@link DialogInterface.OnClickListener} for {@link ShakeMenu} buttons:
 *
 * <ul>
 *   <li>{@code 0} — {@link ShakeMenu#onRunActionClick} with a {@link Runnable}.</li>
 *   <li>anything else — {@link ShakeMenu#onFlagClick} with a {@code boolean[]}.</li>
 * </ul>
 */
public final class ShakeMenuButtonListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final ShakeMenu menu;
    /**
     * arg must be a Runnable for kind 0 and a boolean[] otherwise. The cast runs on each click, so
     * a mismatch throws only when the button is pressed.
     */
    public final Object arg;

    public ShakeMenuButtonListener(ShakeMenu menu, Object arg, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.arg = arg;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // The dialog and the clicked button are forwarded after menu and arg.
        switch (kind) {
            case 0:
                ShakeMenu.onRunActionClick(menu, (Runnable) arg, d, w);
                break;
            default:
                ShakeMenu.onFlagClick(menu, (boolean[]) arg, d, w);
                break;
        }
    }
}
