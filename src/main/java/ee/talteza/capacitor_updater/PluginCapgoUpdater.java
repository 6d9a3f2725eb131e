/*
 * Overrides the updater's download-progress and event callbacks to forward them to the plugin,
 * queuing each on the activity's UI thread first. The two dispatch methods build the JavaScript
 * payload: a download event carrying id and percent, or any named event with its data map
 * converted by toJS.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.Map;

/** The plugin's engine: its download progress and events go to the plugin's listeners. */
public final class PluginCapgoUpdater extends CapgoUpdater {
    final CapacitorUpdaterPlugin plugin;

    PluginCapgoUpdater(CapacitorUpdaterPlugin plugin, Context context, String updateUrl, String channelUrl) {
        super(context, updateUrl, channelUrl);
        this.plugin = plugin;
    }

    @Override
    public void notifyDownload(String id, int percent) {
        // Each progress report is queued on the UI thread rather than delivered on the caller's
        // thread.
        plugin.getActivity().runOnUiThread(new WebViewRunnable(percent, 0, this, id));
    }

    @Override
    public void notifyListeners(String event, Map<String, Object> data) {
        plugin.getActivity().runOnUiThread(new MultiTaskRunnable(0, this, data, event));
    }

    static void dispatchWithCode(PluginCapgoUpdater self, String id, int percent) {
        // Every progress report uses the event name download, for example {id: "abc", percent:
        // 40}.
        self.plugin.notify("download", new JSObject().put("id", id).put("percent", percent));
    }

    static void dispatchWithData(PluginCapgoUpdater self, String event, Map<String, Object> data) {
        // The event name passes through unchanged; only the data map is converted.
        self.plugin.notify(event, CapacitorUpdaterPlugin.toJS(data));
    }
}
