/*
 * Routes dialog button clicks to one of two static handlers chosen by kind, passing the dialog and
 * the clicked button's which value through unchanged.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

/**
 * {@link DialogInterface.OnClickListener} for update dialog buttons.
 */
public final class NativeDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 = {@link NativeUpdatePrompt#onDismissButtonClick}, anything else =
     * {@link CapacitorUpdaterPlugin#onUpdateDialogClick}.
     */
    public final int kind;

    public NativeDialogClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                NativeUpdatePrompt.onDismissButtonClick(dialog, which);
                break;
            // Every kind other than 0, including negatives, goes to the plugin's update-dialog
            // handler.
            default:
                CapacitorUpdaterPlugin.onUpdateDialogClick(dialog, which);
                break;
        }
    }
}
