/*
 * Asks the store for update info and, when a newer version is available, shows a dialog offering
 * it. check() starts the lookup, onUpdateInfoLoaded builds the dialog and keeps it in the dialog
 * field, and onPromptDismissed clears that field only while it still holds the dismissed dialog.
 * onConfirmButtonClick starts the store update and reports its outcome once as a toast. A failed
 * lookup passes its message on to the UI thread.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;

/** Offers the store's newer app version in a dialog: Update starts the store update, Later closes it. */
public final class NativeUpdatePrompt {
    final Activity activity;
    final AppUpdateManager store;
    AlertDialog dialog;

    public NativeUpdatePrompt(Activity activity, AppUpdateManager store) {
        this.activity = activity;
        this.store = store;
    }

    public void check() {
        // One handler object serves as both the success and the failure listener of the lookup
        // task.
        NativeUpdatePromptHandler handler = new NativeUpdatePromptHandler(this);
        store.getAppUpdateInfo().addOnSuccessListener(handler).addOnFailureListener(handler);
    }

    static void onUpdateInfoLoaded(NativeUpdatePrompt np, AppUpdateInfo info) {
        // With no update there is no dialog, and the dialog field keeps whatever it held before.
        if (!info.updateAvailable()) return;
        // show() both creates and displays the dialog, and its result is kept so that
        // onPromptDismissed can tell whether a dismissed dialog is the current one.
        np.dialog = new AlertDialog.Builder(np.activity)
            .setTitle("Update available")
            .setMessage("Version " + info.availableVersionCode + " of the app is available.")
            .setPositiveButton("Update", new ShakeMenuDialogListener(5, np))
            .setNegativeButton("Later", new NativeDialogClickListener(0))
            .setOnDismissListener(new ShakeMenuDismissListener(6, np))
            .show();
    }

    static void onUpdateInfoFailed(NativeUpdatePrompt np, Exception e) {
        np.activity.runOnUiThread(new MultiActionRunnable(0, np, e.getMessage()));
    }

    static void showMessage(NativeUpdatePrompt np, String message) {
        Toast.makeText(np.activity, message, Toast.LENGTH_LONG).show();
    }

    static void onConfirmButtonClick(NativeUpdatePrompt np, DialogInterface d, int w) {
        // The array gives both task listeners one mutable flag to share; handlePromptResult uses
        // such a flag so that only the first call shows its text.
        boolean[] handled = {false};
        // Both outcomes are posted with runOnUiThread: success with a fixed text, failure with the
        // error's message appended.
        np.store.startUpdate(np.activity)
            .addOnSuccessListener(result -> np.activity.runOnUiThread(new MultiTaskRunnable(1, np, handled, "Update started")))
            .addOnFailureListener(e -> np.activity.runOnUiThread(new MultiTaskRunnable(1, np, handled, "Update failed: " + e.getMessage())));
    }

    static void handlePromptResult(NativeUpdatePrompt np, boolean[] handled, String text) {
        // Once the flag is set, later calls with the same array show nothing.
        if (handled[0]) return;
        handled[0] = true;
        showMessage(np, text);
    }

    static void onDismissButtonClick(DialogInterface d, int w) {
        d.dismiss();
    }

    static void onPromptDismissed(NativeUpdatePrompt np, DialogInterface d) {
        // The comparison is by identity, so dismissing some other dialog does not clear the
        // reference to a newer one.
        if (np.dialog == d) np.dialog = null;
    }
}
