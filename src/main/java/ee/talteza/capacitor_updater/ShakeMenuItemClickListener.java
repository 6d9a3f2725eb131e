package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * {@link android.widget.AdapterView.OnItemClickListener} for {@link ShakeMenu}
 * list rows; passes the item list and dialog on to
 * {@link ShakeMenu#onBundleItemClick} (kind 0) or
 * {@link ShakeMenu#onChannelItemClick} (any other kind).
 */
public final class ShakeMenuItemClickListener implements AdapterView.OnItemClickListener {

    public final int kind;
    public final ShakeMenu menu;
    /**
     * The list reference is stored as given, so later changes to that list are visible to the
     * click handlers.
     */
    public final ArrayList items;
    public final AlertDialog dialog;

    public ShakeMenuItemClickListener(ShakeMenu menu, ArrayList items, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each AdapterView argument is forwarded unchanged after menu, items and dialog. Any kind
        // other than 0 uses the channel handler.
        switch (kind) {
            case 0:
                ShakeMenu.onBundleItemClick(menu, items, dialog, parent, view, position, id);
                break;
            default:
                ShakeMenu.onChannelItemClick(menu, items, dialog, parent, view, position, id);
                break;
        }
    }
}
