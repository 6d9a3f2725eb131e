/*
 * Listens to the accelerometer and, on a shake while no menu dialog is open, opens a tester menu
 * on the UI thread. The menu leads to channel switching, bundle selection, reload and reset. Each
 * step opens an AlertDialog through showDialog, which records it in the open list, and the
 * on*Dismissed methods remove it again through forget, so the shake check sees an empty list only
 * when no menu dialog is showing. Update work runs in updater callbacks or on new threads, and
 * dialog changes are posted back to the UI thread; channelDialog holds the status dialog of the
 * channel switch in progress.
 */
package ee.talteza.capacitor_updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A menu for testers, opened by shaking the device: reload, reset, switch channel, select bundle. */
public final class ShakeMenu implements SensorEventListener {
    /** Acceleration, in g, that counts as a shake. */
    static final float SHAKE_THRESHOLD = 2.7f;

    final Activity activity;
    final CapgoUpdater updater;
    final Bridge bridge;
    final SensorManager sensors;
    /** The menu's dialogs that are open. */
    final List<AlertDialog> open = new CopyOnWriteArrayList<>();
    /** The dialog that shows a channel switch's status, progress and errors. */
    AlertDialog channelDialog;

    public ShakeMenu(Activity activity, CapgoUpdater updater, Bridge bridge) {
        this.activity = activity;
        this.updater = updater;
        this.bridge = bridge;
        // getSystemService may return null; then no sensor is looked up and stop() skips
        // unregistering.
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A device without an accelerometer gets no listener, so the menu can never open by
        // shaking.
        Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives each axis in g; a device lying still reads about 1 in
        // total, so a shake needs more than 2.7 times that.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: readings of (20, 15, 10) m/s² give about (2.04, 1.53, 1.02) g and a magnitude
        // of about 2.75, just over the threshold. The empty check stops a second menu while any
        // menu dialog is showing.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && open.isEmpty()) {
            activity.runOnUiThread(new ShakeMenuActionRunnable(this, 0));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Stops listening for shakes, once the plugin is destroyed. */
    void stop() {
        if (sensors != null) sensors.unregisterListener(this);
    }

    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(activity);
    }

    private void post(Runnable r) {
        activity.runOnUiThread(r);
    }

    // ---- the menu

    static void openMenu(ShakeMenu m) {
        // The title reads the current bundle and channel when the menu opens, so refreshMenu's
        // reopening shows fresh values.
        AlertDialog d = m.builder()
            .setTitle("Version " + m.updater.getCurrentBundle().version + " · channel " + m.updater.getChannel())
            .setItems(new String[] {"Switch channel", "Select bundle"}, new ShakeMenuDialogListener(0, m))
            .setPositiveButton("Reload", new ShakeMenuDialogListener(1, m))
            .setNeutralButton("Reset", new ShakeMenuDialogListener(3, m))
            .setNegativeButton("Cancel", new ShakeMenuDialogListener(2, m))
            .setOnDismissListener(new ShakeMenuDismissListener(0, m))
            .create();
        // The created dialog is handed to a runnable posted to the UI thread rather than shown
        // here.
        m.post(new ShakeMenuAlertRunnable(m, d, 0));
    }

    static void onMenuItemClick(ShakeMenu m, DialogInterface d, int which) {
        // Item 0 is Switch channel; any other item is Select bundle.
        if (which == 0) {
            // onActionResult returns early once this flag is true, so a channel list that arrives
            // after Cancel is dropped.
            boolean[] cancelled = {false};
            AlertDialog progress = m.builder()
                .setTitle("Switch channel")
                .setMessage("Loading channels…")
                .setNegativeButton("Cancel", new ShakeMenuButtonListener(m, cancelled, 1))
                .setOnDismissListener(new ShakeMenuDismissListener(3, m))
                .create();
            // The progress dialog is shown before the request starts, so it is in the open list
            // while the channels load.
            showDialog(m, progress);
            m.updater.listChannels(new CallbackAdapter(m, progress, cancelled, 1));
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Each downloaded bundle gives a label of version and id, for example 1.2.0 (abc123), and
        // ids keeps the same order so a clicked position maps back to its id.
        for (BundleInfo info : m.updater.list()) {
            ids.add(info.id);
            labels.add(info.version + " (" + info.id + ")");
        }
        AlertDialog.Builder builder = m.builder().setTitle("Select bundle").setOnDismissListener(new ShakeMenuDismissListener(2, m));
        // With no bundles, the dialog gets a message instead of items. An AlertDialog built
        // without a message drops its message view, so a message must be set at build time for
        // text set after show() to appear.
        AlertDialog list = ids.isEmpty() ? builder.setMessage("").create() : builder.setItems(labels.toArray(new String[0]), null).create();
        // The item listener is attached to the list view after create(), which is when the list
        // exists; setItems was given no listener of its own.
        if (!ids.isEmpty()) list.getListView().setOnItemClickListener(new ShakeMenuItemClickListener(m, ids, list, 0));
        showDialog(m, list);
        if (ids.isEmpty()) m.post(new MultiActionRunnable(4, list, "No downloaded bundles"));
    }

    static void onActionResult(ShakeMenu m, AlertDialog d, boolean[] cancelled, Map<String, Object> info) {
        // A cancelled request returns without touching its dialog.
        if (cancelled[0]) return;
        // An error result is reported with its message field, and no list is built.
        if (info.containsKey("error")) {
            m.post(new MultiTaskRunnable(m, d, new Exception(String.valueOf(info.get("message"))), 12));
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        // A missing or wrongly typed channels value yields an empty list rather than an exception.
        JSONArray channels = info.get("channels") instanceof JSONArray ? (JSONArray) info.get("channels") : new JSONArray();
        for (int i = 0; i < channels.length(); i++) names.add(channels.optString(i));
        m.post(new ShakeMenuAlertRunnable(m, d, 1));
        // Building the list in a runnable posted after the previous one keeps both steps in order
        // on the UI thread.
        m.post(() -> {
            AlertDialog list = m.builder()
                .setTitle("Channels")
                .setItems(names.toArray(new String[0]), null)
                .setOnDismissListener(new ShakeMenuDismissListener(1, m))
                .create();
            list.getListView().setOnItemClickListener(new ShakeMenuItemClickListener(m, names, list, 1));
            showDialog(m, list);
        });
    }

    static void onChannelItemClick(ShakeMenu m, ArrayList items, AlertDialog d, AdapterView<?> parent, View view, int position, long id) {
        // The list closes first. channelDialog is set before the thread starts, and switchChannel
        // reads the dialog from that field.
        d.dismiss();
        m.channelDialog = m.builder()
            .setTitle("Switch channel")
            .setMessage("")
            .setNegativeButton("Close", null)
            .setOnDismissListener(new ShakeMenuDismissListener(3, m))
            .create();
        showDialog(m, m.channelDialog);
        // The chosen name goes to a runnable on a new thread, which keeps the work off the UI
        // thread.
        new Thread(new ShakeMenuStringRunnable(m, (String) items.get(position), 1)).start();
    }

    static void onBundleItemClick(ShakeMenu m, ArrayList items, AlertDialog d, AdapterView<?> parent, View view, int position, long id) {
        d.dismiss();
        // The same pattern as for channels, but with no status dialog; the bundle id is passed on.
        new Thread(new ShakeMenuStringRunnable(m, (String) items.get(position), 2)).start();
    }

    // ---- switching channel

    static void switchChannel(ShakeMenu m, String channel) {
        // Captured once, so every later update in this switch targets the same dialog even if
        // channelDialog is cleared or replaced.
        AlertDialog progress = m.channelDialog;
        // Both updates are queued before setChannel is called, so they reach the UI thread ahead
        // of anything its callback posts.
        m.post(new ShakeMenuTextRunnable(m, progress, "Switching to " + channel, 0));
        m.post(new ShakeMenuTextRunnable(m, progress, "Asking the server…", 1));
        m.updater.setChannel(channel, new ShakeMenuCallback(m, progress, m.updater, channel, m.bridge));
    }

    static void onChannelSelectResult(AlertDialog d, Bridge bridge, CapgoUpdater updater, ShakeMenu m, String channel, Map<String, Object> info) {
        // A failed switch stops here, and the reported message names the channel.
        if (info.containsKey("error")) {
            m.post(new ShakeMenuAlertRunnable(m, d, 1));
            m.post(new MultiTaskRunnable(11, m, new Exception(String.valueOf(info.get("message"))), "Could not switch to " + channel));
            return;
        }
        // After a successful switch, the latest bundle for the channel is fetched, and one of four
        // outcomes follows: error, an already downloaded bundle, nothing to download, or a
        // download.
        updater.getLatest(latest -> {
            Object version = latest.get("version");
            Object error = latest.get("error");
            // The errors no_new_version_available and no_bundle are treated as normal outcomes;
            // any other error is reported and ends the switch.
            if (error != null && !"no_new_version_available".equals(error) && !"no_bundle".equals(error)) {
                m.post(new MultiTaskRunnable(m, d, new Exception(String.valueOf(latest.get("message"))), 12));
                return;
            }
            // A downloaded bundle with the latest version and status success is activated directly
            // instead of being downloaded again.
            for (BundleInfo bundle : updater.list()) {
                if (bundle.version.equals(version) && "success".equals(bundle.status)) {
                    onBundleSelectResult(d, bridge, updater, m, bundle.version, Map.<String, Object>of("bundle", bundle.toJSON()));
                    return;
                }
            }
            // Nothing is downloaded when an accepted error came back, when the version is not a
            // string, or when hasVersion already reports it.
            if (error != null || !(version instanceof String) || updater.hasVersion((String) version)) {
                m.post(new ShakeMenuAlertRunnable(m, d, 1));
                showResult(m, "Switched to channel " + channel + "; no new bundle to download.");
                return;
            }
            // For each work that passes DownloadWorkerPredicate(0), its percent is posted as text
            // to the status dialog.
            Observer[] holder = {(Observer<List<WorkInfo>>) works -> {
                for (WorkInfo work : works) {
                    if (new DownloadWorkerPredicate(0).test(work)) m.post(new ShakeMenuTextRunnable(m, d, String.valueOf(work.percent), 2));
                }
            }};
            m.post(new MultiActionRunnable(3, updater.workers.works, holder));
            m.post(new ShakeMenuTextRunnable(m, d, "Downloading " + version, 0));
            // The download's callback is given the version and the same status dialog.
            updater.download((String) latest.get("url"), (String) version, new ShakeMenuCallback(m, d, (String) version, updater, bridge));
        });
    }

    static void onBundleSelectResult(AlertDialog d, Bridge bridge, CapgoUpdater updater, ShakeMenu m, String version, Map<String, Object> info) {
        if (info.containsKey("error")) {
            m.post(new MultiTaskRunnable(m, d, new Exception(String.valueOf(info.get("message"))), 12));
            return;
        }
        // The id is read from the bundle's JSON form, which is what onChannelSelectResult passes
        // from toJSON().
        updater.set(((JSONObject) info.get("bundle")).optString("id"));
        // finishDialog sets a flag like this one and dismisses the dialog.
        boolean[] done = {false};
        m.post(new MultiTaskRunnable(m, d, done, 10));
        m.post(new ShakeMenuActionRunnable(m, 1));
        // getChannel() is read after set(), giving the channel the updater reports at that point.
        showResult(m, "Switched to channel " + updater.getChannel() + ", version " + version + ".");
    }

    private static void showResult(ShakeMenu m, String text) {
        m.post(() -> {
            // Built inside the posted runnable, so it is created on the UI thread; the message is
            // set at build time so the text posted after show() has a view to appear in.
            AlertDialog result = m.builder()
                .setTitle("Result")
                .setMessage("")
                .setPositiveButton("Close", new ShakeMenuDialogListener(4, m))
                .setOnDismissListener(new ShakeMenuDismissListener(4, m))
                .create();
            showDialog(m, result);
            m.post(new ShakeMenuTextRunnable(result, m, text));
        });
    }

    // ---- selecting a bundle, reload and reset

    static void selectBundle(ShakeMenu m, String id) {
        // On a false result from set(), an error naming the id is posted and no reload is queued.
        if (m.updater.set(id)) {
            m.post(new ShakeMenuActionRunnable(m, 1));
            m.post(new ShakeMenuStringRunnable(m, "Switched to version " + m.updater.getCurrentBundle().version, 0));
        } else {
            m.post(new MultiActionRunnable(5, m, new Exception("Bundle " + id + " is not available")));
        }
    }

    static void reloadApp(ShakeMenu m) {
        // Reload means loading getCurrentUrl() again, so the page follows whatever the updater
        // reports as current at that moment.
        m.bridge.getWebView().loadUrl(m.updater.getCurrentUrl());
    }

    static void resetApp(ShakeMenu m) {
        // reset() runs before the reload, so the URL that reloadApp reads is the one after the
        // reset.
        m.updater.reset();
        reloadApp(m);
    }

    static void onReloadClick(ShakeMenu m, DialogInterface d, int w) {
        m.post(new ShakeMenuActionRunnable(m, 1));
    }

    static void onResetClick(ShakeMenu m, DialogInterface d, int w) {
        boolean[] flags = {false};
        AlertDialog confirm = m.builder()
            .setTitle("Reset")
            .setMessage("Go back to the built-in version?")
            .setPositiveButton("OK", new ShakeMenuButtonListener(m, new ShakeMenuActionRunnable(m, 2), 0))
            .setNegativeButton("Cancel", new ShakeMenuButtonListener(m, flags, 1))
            .setOnDismissListener(new ShakeMenuDismissListener(5, m))
            .create();
        showDialog(m, confirm);
    }

    static void onCancelClick(ShakeMenu m, DialogInterface d, int w) {
        d.dismiss();
    }

    static void onCloseClick(ShakeMenu m, DialogInterface d, int w) {
        m.post(new ShakeMenuActionRunnable(m, 4));
    }

    static void onRunActionClick(ShakeMenu m, Runnable r, DialogInterface d, int w) {
        d.dismiss();
        r.run();
    }

    static void onFlagClick(ShakeMenu m, boolean[] flags, DialogInterface d, int w) {
        // The flag is set before dismissing, so a channel result that arrives afterwards is
        // ignored by onActionResult.
        flags[0] = true;
        d.dismiss();
    }

    static void refreshMenu(ShakeMenu m) {
        // A snapshot array is dismissed, so removals from open do not change what is being
        // iterated; dialogs that are no longer showing are skipped.
        dismissDialogs(m, m.open.toArray(new AlertDialog[0]));
        openMenu(m);
    }

    static void closeMenu(ShakeMenu m) {
        // The snapshot is taken now, on the caller's thread, and only then passed to the UI
        // thread.
        m.post(new MultiActionRunnable(6, m, m.open.toArray(new AlertDialog[0])));
    }

    // ---- errors

    static void showError(ShakeMenu m, Exception e) {
        showFailure(m, null, e);
    }

    static void showFailure(ShakeMenu m, String text, Exception e) {
        AlertDialog error = m.builder()
            .setTitle("Error")
            .setMessage(text == null ? e.getMessage() : text + ": " + e.getMessage())
            .setPositiveButton("OK", null)
            .setOnDismissListener(new ShakeMenuDismissListener(5, m))
            .create();
        showDialog(m, error);
    }

    static void showDialogError(ShakeMenu m, AlertDialog d, Exception e) {
        m.post(new ShakeMenuTextRunnable(m, d, e.getMessage(), 3));
    }

    // ---- dialog helpers

    static void updateDialogTitle(AlertDialog d, ShakeMenu m, String text) {
        d.setTitle(text);
    }

    static void updateDialogStatus(AlertDialog d, ShakeMenu m, String text) {
        d.setMessage(text);
    }

    static void updateDialogProgress(AlertDialog d, ShakeMenu m, String text) {
        // Example: the text 45 becomes 45%.
        d.setMessage(text + "%");
    }

    static void updateDialogError(AlertDialog d, ShakeMenu m, String text) {
        d.setTitle("Error");
        d.setMessage(text);
    }

    static void updateDialogText(AlertDialog d, ShakeMenu m, String text) {
        d.setMessage(text);
    }

    static void setDialogMessage(AlertDialog d, String text) {
        d.setMessage(text);
    }

    static void showToast(ShakeMenu m, String text) {
        Toast.makeText(m.activity, text, Toast.LENGTH_SHORT).show();
    }

    static void finishDialog(ShakeMenu m, AlertDialog d, boolean[] done) {
        done[0] = true;
        d.dismiss();
    }

    static void dismissDialogs(ShakeMenu m, AlertDialog[] ds) {
        for (AlertDialog d : ds) {
            if (d.isShowing()) d.dismiss();
        }
    }

    static void showDialog(ShakeMenu m, AlertDialog d) {
        // Added before show(), so the shake check treats the dialog as open from this point.
        m.open.add(d);
        d.show();
    }

    static void hideDialog(ShakeMenu m, AlertDialog d) {
        d.dismiss();
    }

    private static void forget(ShakeMenu m, DialogInterface d) {
        // channelDialog is cleared only when it is this very dialog, so a newer status dialog
        // stays.
        m.open.remove(d);
        if (m.channelDialog == d) m.channelDialog = null;
    }

    static void onMenuDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
    }

    static void onChannelDialogDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
    }

    static void onBundleDialogDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
    }

    static void onProgressDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
    }

    static void onResultDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
        // Unlike the other dismiss handlers, this one also posts a menu action after forgetting
        // the dialog.
        m.post(new ShakeMenuActionRunnable(m, 3));
    }

    static void onErrorDismissed(ShakeMenu m, DialogInterface d) {
        forget(m, d);
    }
}
