/*
 * Keeps bundle records, the current and next bundle, the channel and a device id in one
 * SharedPreferences file, with each bundle record stored as JSON under "bundle:" plus its id.
 * Unpacked bundles live in a versions folder and zips in a downloads folder under the app's files
 * folder. One single-thread executor runs the startup repairs, every server request and the steps
 * after a download, so these never overlap. A download saves a pending record and runs as work
 * whose state is watched on the main thread; when it ends, the zip is unpacked, the record set to
 * success or error and the caller's Callback answered.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The live-update engine: bundle bookkeeping, update server requests and downloads. */
public class CapgoUpdater {
    static final String BUILTIN_URL = "file:///android_asset/public/index.html";

    final Context context;
    final SharedPreferences prefs;
    final File versionsDir;
    final File downloadsDir;
    final String updateUrl;
    final String channelUrl;
    /**
     * Runs its tasks one at a time in order; a task that blocks waiting for a later task's result
     * would stall it.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler, needed because LiveData observers can only be added on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final DownloadWorkerManager workers = new DownloadWorkerManager();
    /** The Callbacks of running downloads, by version. */
    final Map<String, Callback> downloads = new ConcurrentHashMap<>();

    public CapgoUpdater(Context context, String updateUrl, String channelUrl) {
        this.context = context;
        this.prefs = context.getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        this.versionsDir = new File(context.getFilesDir(), "versions");
        this.downloadsDir = new File(context.getFilesDir(), "downloads");
        this.updateUrl = updateUrl;
        this.channelUrl = channelUrl;
        versionsDir.mkdirs();
        downloadsDir.mkdirs();
        // Queued before anything else, so both repairs finish before any request or download step
        // queued later on this executor.
        executor.execute(new CapgoUpdaterRunnable(this, 0));
        executor.execute(new CapgoUpdaterRunnable(this, 1));
    }

    public void notifyDownload(String id, int percent) {
    }

    public void notifyListeners(String event, Map<String, Object> data) {
    }

    // ---- bundle bookkeeping

    private List<BundleInfo> stored() {
        List<BundleInfo> out = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // 7 is the length of "bundle:", so the key "bundle:ab12cd34" gives the id ab12cd34.
            if (entry.getKey().startsWith("bundle:")) out.add(getBundle(entry.getKey().substring(7)));
        }
        return out;
    }

    void save(BundleInfo info) {
        // commit writes synchronously, so the record is on disk before the next step reads it.
        prefs.edit().putString("bundle:" + info.id, info.toJSON().toString()).commit();
    }

    static void runPendingTask(CapgoUpdater u) {
        for (BundleInfo info : u.stored()) {
            // Records still pending at startup become error records, keeping their id, version and
            // date.
            if ("pending".equals(info.status)) u.save(new BundleInfo(info.id, info.version, "error", info.downloaded));
        }
    }

    static void runCleanupTask(CapgoUpdater u) {
        // Removes leftover partial files from the downloads folder first, then the folders of
        // error bundles, keeping their records; runPendingTask runs earlier, so bundles it just
        // marked error are cleaned now as well.
        File[] partial = u.downloadsDir.listFiles(new FilenameFilterAdapter(1));
        for (File file : partial == null ? new File[0] : partial) file.delete();
        for (BundleInfo info : u.stored()) {
            if ("error".equals(info.status)) delete(new File(u.versionsDir, info.id));
        }
    }

    /**
     * Depth first: children are deleted before their folder, because File.delete fails on a folder
     * that still has contents.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }

    /**
     * Accepts visible subfolders only; names starting with a dot are skipped.
     */
    public static boolean acceptBundleFile(File dir, String name) {
        return new File(dir, name).isDirectory() && !name.startsWith(".");
    }

    /** The downloaded bundles. */
    public List<BundleInfo> list() {
        List<BundleInfo> out = new ArrayList<>();
        // Only folders with a readable record are listed; a folder without one is left out.
        String[] names = versionsDir.list(new FilenameFilterAdapter(0));
        for (String name : names == null ? new String[0] : names) {
            BundleInfo info = getBundle(name);
            if (info != null) out.add(info);
        }
        return out;
    }

    public BundleInfo getBundle(String id) {
        // builtin has no stored record; it is built on demand with the app's version name (empty
        // if the package is not found), status success and an empty date.
        if (BundleInfo.BUILTIN.equals(id)) {
            String versionName;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "";
            }
            return new BundleInfo(BundleInfo.BUILTIN, versionName, "success", "");
        }
        String json = prefs.getString("bundle:" + id, null);
        try {
            // Null for an unknown id or for a record that is not valid JSON.
            return json == null ? null : BundleInfo.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public BundleInfo getCurrentBundle() {
        // Defaults to builtin when no current bundle has been set.
        return getBundle(prefs.getString("current", BundleInfo.BUILTIN));
    }

    /** Makes id the current bundle; false unless it is downloaded ("builtin" allowed). */
    public boolean set(String id) {
        BundleInfo info = getBundle(id);
        // Only success bundles can become current; builtin always passes because getBundle reports
        // it as success.
        if (info == null || !"success".equals(info.status)) return false;
        prefs.edit().putString("current", id).commit();
        return true;
    }

    public void reset() {
        prefs.edit().putString("current", BundleInfo.BUILTIN).commit();
    }

    public void setNextBundle(String id) {
        if (id == null) prefs.edit().remove("next").commit();
        else prefs.edit().putString("next", id).commit();
    }

    public BundleInfo getNextBundle() {
        String id = prefs.getString("next", null);
        return id == null ? null : getBundle(id);
    }

    public String getCurrentUrl() {
        BundleInfo current = getCurrentBundle();
        if (current == null || current.isBuiltin()) return BUILTIN_URL;
        return "file://" + new File(new File(versionsDir, current.id), "index.html").getAbsolutePath();
    }

    public String getChannel() {
        // production is only a default for reading; getLatest sends a channel just when one was
        // stored.
        return prefs.getString("channel", "production");
    }

    /** Whether a bundle of this version is downloaded or being downloaded. */
    boolean hasVersion(String version) {
        // A running download or any record that is not an error counts, so pending and success
        // versions are not fetched again.
        if (downloads.containsKey(version)) return true;
        for (BundleInfo info : stored()) {
            if (info.version.equals(version) && !"error".equals(info.status)) return true;
        }
        return false;
    }

    private String deviceId() {
        // Created once and stored, so every request from this install carries the same id.
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    // ---- update server

    public void getLatest(Callback callback) {
        executor.execute(() -> {
            // The body is built inside the task, so it uses the current bundle as it is when the
            // request runs.
            JSObject body = new JSObject().put("device_id", deviceId()).put("version_name", getCurrentBundle().version);
            if (prefs.contains("channel")) body.put("channel", getChannel());
            callback.callback(request(updateUrl, body));
        });
    }

    public void listChannels(Callback callback) {
        executor.execute(() -> callback.callback(request(channelUrl, null)));
    }

    public void setChannel(String channel, Callback callback) {
        executor.execute(() -> {
            Map<String, Object> answer = request(channelUrl, new JSObject().put("device_id", deviceId()).put("channel", channel));
            // The channel is stored only after the server accepted it.
            if (!answer.containsKey("error")) prefs.edit().putString("channel", channel).commit();
            callback.callback(answer);
        });
    }

    /** GET url, or POST body to it; the answer's JSON as a map, or {error, message}. */
    static Map<String, Object> request(String url, JSONObject body) {
        try {
            // Both connecting and reading time out after 10 s.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A body turns it into a JSON POST; null leaves it a GET.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Any status other than 200 becomes request_failed with the code, such as HTTP
                // 404, without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failure("request_failed", "HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            } finally {
                // disconnect runs on every path, after the body has been read.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            // Network and JSON parse errors both come back as request_failed; a null exception
            // message becomes the text null.
            return failure("request_failed", String.valueOf(e.getMessage()));
        }
    }

    static Map<String, Object> failure(String error, String message) {
        Map<String, Object> info = new HashMap<>();
        info.put("error", error);
        info.put("message", message);
        return info;
    }

    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Only the top level is converted; nested objects and arrays stay JSON values, and an
            // explicit JSON null is JSONObject.NULL.
            map.put(key, json.opt(key));
        }
        return map;
    }

    // ---- downloads

    public void download(String url, String version, Callback callback) {
        // Keyed by version and stored before the task is queued, so hasVersion sees it at once; a
        // second download of the same version replaces the first Callback, and only the latest is
        // answered.
        downloads.put(version, callback);
        executor.execute(new MultiTaskRunnable(8, this, url, version));
    }

    static void handleVersionPair(CapgoUpdater u, String version, String url) {
        // The id is the first 8 hex characters of a random UUID; the record is saved as pending
        // before the work starts, so hasVersion and runPendingTask can see it.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String now = ((SimpleDateFormat) CapacitorUpdaterPlugin.DATE_FORMAT.get()).format(new Date());
        u.save(new BundleInfo(id, version, "pending", now));
        MutableLiveData<WorkInfo> work = u.workers.enqueue(id, url, new File(u.downloadsDir, id + ".zip"));
        // A one-slot array lets the observer lambda remove itself when the work ends; registration
        // is posted to the main thread, where observeForever must be called.
        Observer[] holder = new Observer[1];
        u.main.post(new MultiTaskRunnable(u, work, holder, 9));
    }

    @SuppressWarnings("unchecked")
    static void registerObserver(CapgoUpdater u, MutableLiveData work, Observer[] holder) {
        holder[0] = (Observer<WorkInfo>) info -> {
            // postValue from the worker thread can merge fast updates, so only some percents reach
            // here, while the last posted state is delivered.
            if (info.state == WorkInfo.State.RUNNING) {
                u.notifyDownload(info.id, info.percent);
            } else if (DownloadWorkerManager.isFinishedWork(info)) {
                // The observer is removed at the first finished state, so the follow-up is queued
                // only once per download.
                work.removeObserver(holder[0]);
                u.executor.execute(new CapgoUpdaterStringRunnable(u, info.id, 0));
            }
        };
        work.observeForever(holder[0]);
    }

    static void runTaskForId(CapgoUpdater u, String id) {
        BundleInfo info = u.getBundle(id);
        File zip = new File(u.downloadsDir, id + ".zip");
        String status = "error";
        // A missing zip, as after a failed transfer, leaves status error; a failed unzip deletes
        // the half-made folder, and the zip is removed either way.
        if (zip.exists()) {
            try {
                DownloadService.unzip(zip, new File(u.versionsDir, id));
                status = "success";
            } catch (IOException e) {
                delete(new File(u.versionsDir, id));
            }
            zip.delete();
        }
        // The record keeps its version and date; only the status changes.
        u.save(new BundleInfo(id, info.version, status, info.downloaded));
        u.executor.execute(new CapgoUpdaterStringRunnable(u, id, 1));
    }

    static void runFollowUpForId(CapgoUpdater u, String id) {
        BundleInfo info = u.getBundle(id);
        boolean success = "success".equals(info.status);
        // Both answers carry the bundle; a failure also has error download_failed, in the shape of
        // the other failure maps.
        Map<String, Object> answer = success ? new HashMap<>() : failure("download_failed", "Download of version " + info.version + " failed");
        answer.put("bundle", info.toJSON());
        Map<String, Object> event = new HashMap<>();
        event.put("bundle", info.toJSON());
        u.notifyListeners(success ? "downloadComplete" : "downloadFailed", event);
        // Removed before it is called, so the version stops counting as running in hasVersion; the
        // record has already been saved by then.
        Callback callback = u.downloads.remove(info.version);
        if (callback != null) callback.callback(answer);
    }

    @SuppressWarnings("unchecked")
    static void attachObserver(LiveData liveData, Observer[] holder) {
        liveData.observeForever(holder[0]);
    }
}
