/*
 * Connects the web app to the update engine and to the store's app update service. When auto
 * update is on, each load and resume starts a background check that asks the server for the newest
 * bundle, retries failed requests and downloads a version not already held. A finished download is
 * recorded as the next bundle, which is handed on when the app is paused. Plugin methods let the
 * web side switch, list and reload bundles, change channel, and query or start a store update.
 * Bundle switches and reloads end on the UI thread because they touch the WebView and show
 * dialogs.
 */
package ee.talteza.capacitor_updater;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Live updates of the web app: the newest bundle from the update server, downloaded and switched to. */
@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin {
    /** The ISO-8601 UTC format of BundleInfo.downloaded, one per thread. */
    static final PluginThreadLocal DATE_FORMAT = new PluginThreadLocal(new PluginSupplier());
    /**
     * At most three requests per background check; the n-th waits RETRY_DELAY_MS times (n-1)
     * before it starts, so the waits are 0, 1000 and 2000 ms.
     */
    static final int ATTEMPTS = 3;
    static final long RETRY_DELAY_MS = 1000;

    PluginCapgoUpdater implementation;
    AppUpdateManager store;
    ShakeMenu shakeMenu;
    private boolean autoUpdate;

    /**
     * Builds one UTC ISO-8601 formatter; SimpleDateFormat keeps mutable state while it formats,
     * which is why each thread gets its own instead of sharing one.
     */
    public static Object createThreadLocalValue() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public void load() {
        PluginConfig config = getConfig();
        implementation = new PluginCapgoUpdater(this, getContext(),
            config.getString("updateUrl", "http://127.0.0.1:8765/updates"),
            config.getString("channelUrl", "http://127.0.0.1:8765/channel"));
        autoUpdate = config.getBoolean("autoUpdate", false);
        store = AppUpdateManager.create(getContext());
        if (config.getBoolean("shakeMenu", false)) shakeMenu = new ShakeMenu(getActivity(), implementation, getBridge());
        if (config.getBoolean("nativeUpdatePrompt", false)) new NativeUpdatePrompt(getActivity(), store).check();
        // When the current bundle is a downloaded one, it is loaded into the WebView at startup;
        // the builtin bundle triggers no reload here.
        if (!implementation.getCurrentBundle().isBuiltin()) reload();
        if (autoUpdate) startUpdateCheck(this);
    }

    /**
     * Copies each answer entry unchanged into a JSObject; nested JSON values stay JSON objects, so
     * the result can be resolved to the web side directly.
     */
    static JSObject toJS(Map<String, Object> data) {
        JSObject js = new JSObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) js.put(entry.getKey(), entry.getValue());
        return js;
    }

    void notify(String event, JSObject data) {
        notifyListeners(event, data);
    }

    /**
     * Each check gets a new thread and the current bundle's version at the time of the call, so
     * resume and channel changes can start checks that overlap.
     */
    private static void startUpdateCheck(CapacitorUpdaterPlugin p) {
        new Thread(new PluginActionRunnable(p, p.implementation.getCurrentBundle().version, 0)).start();
    }

    @Override
    public void handleOnResume() {
        if (autoUpdate) startUpdateCheck(this);
    }

    @Override
    public void handleOnPause() {
        // The next bundle, if one is recorded, is handed by id to a new thread when the app goes
        // to the background.
        BundleInfo next = implementation.getNextBundle();
        if (next != null) new Thread(new PluginActionRunnable(this, next.id, 1)).start();
    }

    @Override
    public void handleOnDestroy() {
        if (shakeMenu != null) shakeMenu.stop();
    }

    // ---- automatic update

    static void runBackgroundDownload(CapacitorUpdaterPlugin p, String currentVersion) {
        // The fetch step carries ref and semaphore, which runRetryStep reads back as its extra and
        // payload; the retry step runs synchronously on this thread, so ref holds the last answer
        // once it returns.
        AtomicReference<Map<String, Object>> ref = new AtomicReference<>();
        Semaphore semaphore = new Semaphore(0);
        int[] attempts = {0};
        MultiTaskRunnable step = new MultiTaskRunnable(p, ref, semaphore, 5);
        new MultiTaskRunnable(p, attempts, step, 7).run();
        Map<String, Object> answer = ref.get();
        // Gives up silently on no answer, on any error, or when the version is missing or is not a
        // string.
        if (answer == null || answer.containsKey("error") || !(answer.get("version") instanceof String)) return;
        String version = (String) answer.get("version");
        // The version check and the start of the download happen inside one lock on
        // implementation, so two overlapping checks cannot both start the same version.
        synchronized (p.implementation) {
            if (version.equals(currentVersion) || p.implementation.hasVersion(version)) return;
            p.implementation.download((String) answer.get("url"), version, new NativeUpdatePromptHandler(p));
        }
    }

    /** A failed request (no answer from the server) is tried again. */
    private static boolean isFailedRequest(Map<?, ?> answer) {
        // With CapgoUpdater.request, a non-200 status also comes back as request_failed and is
        // retried, while an error the server sends inside a 200 answer ends the retries.
        return answer == null || "request_failed".equals(answer.get("error")) || "timeout".equals(answer.get("error"));
    }

    @SuppressWarnings("unchecked")
    static void runRetryStep(CapacitorUpdaterPlugin p, int[] attempts, MultiTaskRunnable step) {
        AtomicReference<Map<String, Object>> ref = (AtomicReference<Map<String, Object>>) step.extra;
        Semaphore semaphore = (Semaphore) step.payload;
        // Example: the first pass has attempts 0 and delay 0, the next ones 1000 and 2000 ms; the
        // loop also ends as soon as ref holds an answer that is not a failed request.
        while (attempts[0] < ATTEMPTS && isFailedRequest(ref.get())) {
            long delay = RETRY_DELAY_MS * attempts[0];
            attempts[0]++;
            new Thread(new MultiActionRunnable(1, delay, step)).start();
            try {
                // The wait is the delay plus 30 s, longer than the 20 s limit fetchWithSemaphore's
                // worker waits for an answer; if the wait still runs out, the loop simply tries
                // again.
                semaphore.tryAcquire(delay + 30000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying, leaving ref with whatever it
                // already holds.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Sleeps, then runs r on the calling thread; an interrupt during the sleep drops r instead of
     * running it early.
     */
    static void runAfterDelay(Number delay, Runnable r) {
        try {
            Thread.sleep(delay.longValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        r.run();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void fetchWithSemaphore(CapacitorUpdaterPlugin p, AtomicReference ref, Semaphore semaphore) {
        // The answer is stored before the permit is released, so a thread woken by the semaphore
        // reads it.
        ref.set(new HeadlessUpdateWorker(p.implementation).getLatest());
        semaphore.release();
    }

    /** A failed download needs nothing more: CapgoUpdater has sent "downloadFailed". */
    static void onDownloadResult(CapacitorUpdaterPlugin p, Map<String, Object> info) {
        if (info.containsKey("error")) return;
        // The download answer carries the bundle as JSON; its id is looked up again to get the
        // stored record, which becomes the next bundle that handleOnPause picks up.
        BundleInfo bundle = p.implementation.getBundle(((JSONObject) info.get("bundle")).optString("id"));
        p.implementation.setNextBundle(bundle.id);
        p.getActivity().runOnUiThread(new MultiTaskRunnable(6, p, bundle, "updateAvailable"));
    }

    /**
     * Sends the event to the web listeners with the bundle as its only field.
     */
    static void handleBundleEvent(CapacitorUpdaterPlugin p, BundleInfo bundle, String event) {
        p.notifyListeners(event, new JSObject().put("bundle", bundle.toJSON()));
    }

    static void runDelayedUpdate(CapacitorUpdaterPlugin p, String id) {
        // The next mark is cleared even when the switch fails, so a bundle that cannot be set is
        // not tried again on every pause; only a real switch goes on to the UI thread.
        boolean switched = p.implementation.set(id);
        p.implementation.setNextBundle(null);
        if (switched) p.getActivity().runOnUiThread(new PluginActionRunnable(p, id, 2));
    }

    static void runReloadForVersion(CapacitorUpdaterPlugin p, String id) {
        p.reload();
        p.getActivity().runOnUiThread(new PluginActionRunnable(p, id, 3));
    }

    static void runNotifyForVersion(CapacitorUpdaterPlugin p, String id) {
        BundleInfo bundle = p.implementation.getBundle(id);
        // AlertDialog needs the UI thread; the "set" event is sent as soon as the dialog is shown,
        // not when it is dismissed.
        new AlertDialog.Builder(p.getActivity())
            .setTitle("Update")
            .setMessage("Updated to version " + bundle.version)
            .setPositiveButton("OK", new NativeDialogClickListener(1))
            .show();
        handleBundleEvent(p, bundle, "set");
    }

    static void onUpdateDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // ---- reloading the WebView

    /** Loads the current bundle in the WebView; false when its URL is not valid. */
    private boolean reload() {
        // The URL is built here, so a malformed path fails before anything is posted; true only
        // means the load was posted, since it runs later on the UI thread.
        try {
            getActivity().runOnUiThread(new MultiActionRunnable(2, this, new URL(implementation.getCurrentUrl())));
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    static void handleServerUrl(CapacitorUpdaterPlugin p, URL url) {
        WebView webView = p.getBridge().getWebView();
        // The WebView runs posted tasks in posting order, so the LOAD_NO_CACHE cache mode is in
        // place before the URL load starts.
        webView.post(new WebViewRunnable(WebSettings.LOAD_NO_CACHE, 1, p, webView));
        webView.post(new MultiTaskRunnable(3, p, webView, url.toString()));
    }

    static void applyWebViewState(CapacitorUpdaterPlugin p, WebView webView, int mode) {
        webView.getSettings().setCacheMode(mode);
    }

    static void loadUrlInWebView(CapacitorUpdaterPlugin p, WebView webView, String url) {
        webView.loadUrl(url);
    }

    // ---- plugin methods

    @PluginMethod
    public void set(PluginCall call) {
        // A missing id is rejected at once; the switch itself runs on a new thread because it
        // reads preferences and commits them to disk.
        String id = call.getString("id");
        if (id == null) {
            call.reject("Missing id");
            return;
        }
        new Thread(new MultiTaskRunnable(4, this, call, id)).start();
    }

    static void runCallForVersion(CapacitorUpdaterPlugin p, String id, PluginCall call) {
        // The call is resolved before the reload is posted, so the web side gets its answer while
        // the old bundle is still loaded.
        if (p.implementation.set(id)) {
            call.resolve();
            p.getActivity().runOnUiThread(new PluginActionRunnable(p, id, 2));
        } else {
            call.reject("Bundle " + id + " is not available");
        }
    }

    @PluginMethod
    public void reload(PluginCall call) {
        boolean posted = reload();
        // The call is settled on the UI thread with the flag that reload returned.
        getActivity().runOnUiThread(new MultiTaskRunnable(this, call, Boolean.valueOf(posted), 2));
    }

    /**
     * A false flag means the current bundle's URL was malformed.
     */
    static void resolveCallWithFlag(CapacitorUpdaterPlugin p, PluginCall call, Boolean flag) {
        if (flag) call.resolve();
        else call.reject("Reload failed");
    }

    @PluginMethod
    @SuppressWarnings("unchecked")
    public void list(PluginCall call) {
        List<JSObject> bundles = new ArrayList<>();
        // Each record becomes its JSON form, then compareJsObjects orders them newest download
        // first.
        for (BundleInfo info : implementation.list()) bundles.add(info.toJSON());
        bundles.sort(new JSObjectComparator());
        call.resolve(new JSObject().put("bundles", new JSONArray(bundles)));
    }

    /** Newer "downloaded" first. */
    static int compareJsObjects(JSObject a, JSObject b) {
        // The fixed-width UTC format puts the most significant field first, so comparing the
        // strings compares the times; b before a gives newest first, and an empty date sorts last.
        return b.optString("downloaded").compareTo(a.optString("downloaded"));
    }

    @PluginMethod
    public void setChannel(PluginCall call) {
        String channel = call.getString("channel");
        if (channel == null) {
            call.reject("Missing channel");
            return;
        }
        // triggerAutoUpdate defaults to false when the call omits it.
        implementation.setChannel(channel, new CallbackAdapter(this, call, call.getBoolean("triggerAutoUpdate", false), 0));
    }

    /**
     * A failed request rejects with its message; on success the whole server answer is resolved,
     * and only after that, when asked, a new update check starts.
     */
    static void onCallResult(CapacitorUpdaterPlugin p, PluginCall call, Boolean trigger, Map<String, Object> info) {
        if (info.containsKey("error")) {
            call.reject(String.valueOf(info.get("message")));
            return;
        }
        call.resolve(toJS(info));
        if (trigger) startUpdateCheck(p);
    }

    @PluginMethod
    public void getAppUpdateInfo(PluginCall call) {
        PluginResultHandler handler = new PluginResultHandler(1, this, call);
        // One handler is registered for both outcomes of the store task.
        store.getAppUpdateInfo().addOnSuccessListener(handler).addOnFailureListener(handler);
    }

    @PluginMethod
    public void startAppUpdate(PluginCall call) {
        PluginResultHandler handler = new PluginResultHandler(0, this, call);
        store.startUpdate(getActivity()).addOnSuccessListener(handler).addOnFailureListener(handler);
    }

    static void onUpdateInfoLoaded(CapacitorUpdaterPlugin p, PluginCall call, AppUpdateInfo info) {
        call.resolve(new JSObject()
            .put("currentVersionCode", info.currentVersionCode)
            .put("availableVersionCode", info.availableVersionCode)
            .put("updateAvailable", info.updateAvailable()));
    }

    static void onUpdateInfoFailed(CapacitorUpdaterPlugin p, PluginCall call, Exception e) {
        call.reject("Could not get the update info", e);
    }

    static void onUpdateStartFailed(CapacitorUpdaterPlugin p, PluginCall call, Exception e) {
        call.reject("Could not start the update", e);
    }
}
