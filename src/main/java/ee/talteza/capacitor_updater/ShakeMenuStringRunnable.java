package ee.talteza.capacitor_updater;

/**
 * {@link Runnable} passing a captured String to a static {@link ShakeMenu} helper.
 *
 * <p>Kinds:
 * <ul>
 *   <li>0 — {@link ShakeMenu#showToast}</li>
 *   <li>1 — {@link ShakeMenu#switchChannel}</li>
 *   <li>anything else — {@link ShakeMenu#selectBundle}</li>
 * </ul>
 */
public final class ShakeMenuStringRunnable implements Runnable {

    /** Which static helper this runnable dispatches to. */
    public final int kind;

    public final ShakeMenu menu;

    /** Captured argument. */
    public final String text;

    /**
     * kind is the last argument, and the same menu and text reach the helper each time run
     * executes.
     */
    public ShakeMenuStringRunnable(ShakeMenu menu, String text, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kinds other than 0 and 1, negatives included, call selectBundle with text.
        switch (kind) {
            case 0:
                ShakeMenu.showToast(menu, text);
                break;
            case 1:
                ShakeMenu.switchChannel(menu, text);
                break;
            default:
                ShakeMenu.selectBundle(menu, text);
                break;
        }
    }
}
