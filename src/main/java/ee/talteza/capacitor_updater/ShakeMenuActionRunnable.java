package ee.talteza.capacitor_updater;

/**
 * {@link Runnable} invoking a static {@link ShakeMenu} helper that takes
 * only the menu.
 *
 * <p>Kinds:
 * <ul>
 *   <li>0 — {@link ShakeMenu#openMenu}</li>
 *   <li>1 — {@link ShakeMenu#reloadApp}</li>
 *   <li>2 — {@link ShakeMenu#resetApp}</li>
 *   <li>3 — {@link ShakeMenu#refreshMenu}</li>
 *   <li>anything else — {@link ShakeMenu#closeMenu}</li>
 * </ul>
 */
public final class ShakeMenuActionRunnable implements Runnable {

    public final int kind;
    public final ShakeMenu menu;

    /**
     * Only the menu is captured, so all five helpers receive the same single argument and differ
     * only by kind.
     */
    public ShakeMenuActionRunnable(ShakeMenu menu, int kind) {
        this.kind = kind;
        this.menu = menu;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ShakeMenu.openMenu(menu);
                break;
            case 1:
                ShakeMenu.reloadApp(menu);
                break;
            case 2:
                ShakeMenu.resetApp(menu);
                break;
            case 3:
                ShakeMenu.refreshMenu(menu);
                break;
            // Every kind outside 0 to 3 closes the menu, so a new helper needs its own case before
            // this default.
            default:
                ShakeMenu.closeMenu(menu);
                break;
        }
    }
}
