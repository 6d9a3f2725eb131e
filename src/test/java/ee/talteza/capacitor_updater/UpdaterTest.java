/*
 * Drives the live-update plugin under Robolectric against a local update server built from zip
 * bundles in a temporary folder. setUp writes three bundles, starts the server and routes the
 * plugin's settings through PluginConfig.overrides. Tests then either use the updater engine
 * directly through callback helpers, or start the activity and call plugin methods over the
 * bridge. await pumps the main looper between polls so work queued there runs while a test waits.
 * Listener events collect as strings in a shared list that tests search by prefix.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.sun.net.httpserver.HttpServer;

import net.peldazo.raad.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

/** The live-update features, through MainActivity, the bridge's call path and the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so zips written in one
     * test are gone by the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The server serves bundles from here; tests rename, delete or add entries under it to change
     * what the server offers mid-test.
     */
    private File root;
    private UpdateServer server;
    private Context app;
    private ActivityController<MainActivity> controller;
    private CapacitorUpdaterPlugin plugin;
    /**
     * Copy-on-write lets sent() stream over the list while listeners keep adding to it, without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Filled in setUp; tests add their own keys, such as autoUpdate or shakeMenu, before the
     * activity is built.
     */
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = folder.newFolder();
        // Two production versions and one beta. The tests expect channels beta and production with
        // latest versions 1.1.0 and 2.0.0, matching these paths.
        for (String bundle : new String[] {"production/1.0.5", "production/1.1.0", "beta/2.0.0"}) {
            File zip = new File(root, bundle + ".zip");
            // Creates the production or beta directory first, because FileOutputStream cannot
            // create a file in a missing directory.
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("index.html"));
                out.write(("<h1>" + bundle + "</h1>").getBytes(StandardCharsets.UTF_8));
            }
        }
        // url() reads the port back from server.port(), so no fixed port is assumed anywhere.
        server = new UpdateServer(root, 0);
        config.put("updateUrl", url("/updates"));
        config.put("channelUrl", url("/channel"));
        // Keyed by plugin name; cleared in tearDown so one test's settings never reach the next.
        PluginConfig.overrides.put("CapacitorUpdater", config);
        // Gives every test the same starting AppUpdateManager state; tests that need other answers
        // call setForTest again.
        AppUpdateManager.setForTest(-1, null, null);
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the overrides lets the next setUp start from scratch.
        server.stop();
        PluginConfig.overrides.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    private void start() {
        // setup() runs the activity through create, start and resume before the plugin is fetched
        // from the bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = (CapacitorUpdaterPlugin) controller.get().getBridge().getPlugin("CapacitorUpdater");
        // Listeners are added only after setup(), so events fired during activity startup are not
        // recorded.
        for (String event : new String[] {"download", "updateAvailable", "downloadComplete", "downloadFailed", "set"}) {
            // Each event is stored as "name data". That is why sent("download {\"id\"") tells the
            // download event apart from downloadComplete and downloadFailed, which share the
            // prefix.
            plugin.addListener(event, data -> events.add(event + " " + data));
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round first idles the main looper so
        // tasks posted to it run while the test thread waits.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Re-checks once more, so a condition still false after the last round fails the test at
        // this call.
        assertTrue(done.getAsBoolean());
    }

    private boolean sent(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private PluginCall call(String method, String options) throws Exception {
        // The options string becomes the call's JSON data, as if sent from JavaScript.
        PluginCall call = new PluginCall(new JSObject(options));
        controller.get().getBridge().callPluginMethod("CapacitorUpdater", method, call);
        // Either field ends the wait: callers read errorMessage for rejections and result for
        // success.
        await(() -> call.result != null || call.errorMessage != null);
        return call;
    }

    private Map<String, Object> answer(CapgoUpdater u, java.util.function.Consumer<Callback> request) throws Exception {
        // The one-slot array is a holder the lambda can write into. A callback answering null
        // would keep the wait going until await fails.
        Map<String, Object>[] got = new Map[1];
        request.accept(info -> got[0] = info);
        await(() -> got[0] != null);
        return got[0];
    }

    private String download(CapgoUpdater u, String bundle) throws Exception {
        // For "production/1.1.0" this requests /download/production/1.1.0.zip and passes version
        // "1.1.0", taken from split("/")[1].
        Map<String, Object> info = answer(u, cb -> u.download(url("/download/" + bundle + ".zip"), bundle.split("/")[1], cb));
        // Requires a successful download and returns the bundle id the engine assigned, which
        // tests then use instead of the version.
        assertEquals("success", ((JSONObject) info.get("bundle")).getString("status"));
        return ((JSONObject) info.get("bundle")).getString("id");
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    private String loaded() {
        // Robolectric's shadow records the last URL passed to loadUrl on this WebView.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    @Test
    public void engineDownloadsListsSwitchesAndResets() throws Exception {
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Overrides notifyDownload only to capture the reported percentages.
        CapgoUpdater u = new CapgoUpdater(app, url("/updates"), url("/channel")) {
            @Override
            public void notifyDownload(String id, int percent) {
                progress.add(percent);
            }
        };
        Map<String, Object> latest = answer(u, u::getLatest);
        assertEquals("1.1.0", latest.get("version"));
        String id = download(u, "production/1.1.0");
        assertFalse(progress.isEmpty());
        // The zip must be unpacked under versions/<id>, and the downloads directory must be left
        // empty afterwards.
        assertTrue(new File(app.getFilesDir(), "versions/" + id + "/index.html").isFile());
        assertEquals(0, new File(app.getFilesDir(), "downloads").list().length);
        assertEquals(id, u.list().get(0).id);
        // An id that was never downloaded is refused, and set returns false.
        assertFalse(u.set("unknown"));
        assertTrue(u.set(id));
        assertTrue(u.getCurrentUrl().endsWith("/versions/" + id + "/index.html"));
        // Once 1.1.0 is current, the server has nothing newer to offer on production.
        assertEquals("no_new_version_available", answer(u, u::getLatest).get("error"));
        u.reset();
        assertEquals(CapgoUpdater.BUILTIN_URL, u.getCurrentUrl());
    }

    @Test
    public void engineAnswersWhatTheServerSays() throws Exception {
        CapgoUpdater u = new CapgoUpdater(app, url("/updates"), url("/channel"));
        // Channels are expected in sorted order, matching the two directories under root.
        assertEquals("[\"beta\",\"production\"]", answer(u, u::listChannels).get("channels").toString());
        assertEquals("ok", answer(u, cb -> u.setChannel("beta", cb)).get("status"));
        assertEquals("beta", u.getChannel());
        // The synchronous worker must see the channel change made through the callback API.
        assertEquals("2.0.0", new HeadlessUpdateWorker(u).getLatest().get("version"));
        // A rejected channel leaves the previously chosen beta in place.
        assertEquals("channel_not_found", answer(u, cb -> u.setChannel("nope", cb)).get("error"));
        assertEquals("beta", u.getChannel());
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // gate::join occupies the engine's executor; the test relies on this keeping the worker's
        // request from finishing within 50 ms.
        u.executor.execute(gate::join);
        HeadlessUpdateWorker worker = new HeadlessUpdateWorker(u);
        worker.timeoutMillis = 50;
        assertEquals("timeout", worker.getLatest().get("error"));
        // Releases the executor before the server is stopped, so the next request actually reaches
        // the connection attempt and fails as request_failed.
        gate.complete(null);
        server.stop();
        assertEquals("request_failed", answer(u, u::getLatest).get("error"));
    }

    @Test
    public void pluginStartCleansUpAndShowsCurrentBundle() throws Exception {
        android.content.SharedPreferences prefs = app.getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE);
        // Seeds three stored bundles: a failed one, one still pending and a successful one that is
        // current.
        prefs.edit().putString("bundle:bad", new BundleInfo("bad", "1", "error", "").toJSON().toString())
            .putString("bundle:cut", new BundleInfo("cut", "2", "pending", "").toJSON().toString())
            .putString("bundle:good", new BundleInfo("good", "3", "success", "").toJSON().toString())
            .putString("current", "good").commit();
        File failed = new File(app.getFilesDir(), "versions/bad");
        // A leftover .tmp file stands for the interrupted download of the pending bundle "cut".
        File partial = new File(app.getFilesDir(), "downloads/cut.zip.tmp");
        failed.mkdirs();
        new File(app.getFilesDir(), "versions/good").mkdirs();
        partial.getParentFile().mkdirs();
        partial.createNewFile();
        start();
        await(() -> loaded().endsWith("/versions/good/index.html"));
        // Waiting on an empty task lets cleanup queued earlier on the executor proceed before the
        // file checks.
        plugin.implementation.executor.submit(() -> { }).get();
        assertFalse(failed.exists() || partial.exists());
        // The pending bundle whose download was cut off is expected to be marked as error.
        assertEquals("error", plugin.implementation.getBundle("cut").status);
    }

    @Test
    public void autoUpdateDownloadsAnnouncesAndAppliesInBackground() throws Exception {
        config.put("autoUpdate", true);
        File production = new File(root, "production");
        File hidden = new File(root, ".production");
        // Hides the production directory while the activity starts, so the first update check
        // finds nothing to download.
        production.renameTo(hidden);
        start();
        hidden.renameTo(production);
        // Pausing and resuming after the directory is restored must trigger a fresh check, which
        // now finds 1.1.0.
        controller.pause().resume();
        await(() -> sent("updateAvailable"));
        assertTrue(events.toString(), sent("download {\"id\"") && sent("downloadComplete"));
        String id = plugin.implementation.getNextBundle().id;
        assertEquals("1.1.0", plugin.implementation.getNextBundle().version);
        // Going to the background is when the downloaded next bundle gets applied, producing the
        // set event.
        controller.pause();
        await(() -> sent("set"));
        assertTrue(loaded().endsWith("/versions/" + id + "/index.html"));
        // The WebView must skip its cache, so the new bundle's files are not served from an older
        // load.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView().getSettings().getCacheMode());
        // After applying, no next bundle remains, and only the applied bundle is listed.
        assertNull(plugin.implementation.getNextBundle());
        assertEquals(1, plugin.implementation.list().size());
        // A directory named like a zip makes 1.2.0 visible to the server, but its download cannot
        // succeed.
        new File(root, "production/1.2.0.zip").mkdirs();
        controller.resume();
        await(() -> sent("downloadFailed"));
        // Drains the executor and the main looper so any duplicate failure event would have
        // arrived before the count.
        plugin.implementation.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.stream().filter(e -> e.startsWith("downloadFailed")).count());
    }

    @Test
    public void autoUpdateGivesUpAfterRetriesWhenServerFails() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Binds to a free loopback port and answers every request with HTTP 500; -1 means no
        // response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        config.put("updateUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/updates");
        config.put("autoUpdate", true);
        // create() alone is enough for auto-update to start its requests; the activity is not
        // resumed.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        await(() -> requests.get() >= 3);
        // Waits two full retry delays plus margin so a fourth request, if there were one, would be
        // counted.
        Thread.sleep(2 * CapacitorUpdaterPlugin.RETRY_DELAY_MS + 500);
        failing.stop(0);
        assertEquals(3, requests.get());
    }

    @Test
    public void setReloadAndListThroughBridge() throws Exception {
        start();
        String older = download(plugin.implementation, "production/1.0.5");
        String newer = download(plugin.implementation, "production/1.1.0");
        // The older bundle is set even though a newer one was downloaded after it.
        assertNull(call("set", "{\"id\":\"" + older + "\"}").errorMessage);
        await(() -> sent("set") && loaded().endsWith(older + "/index.html"));
        assertEquals("Bundle nope is not available", call("set", "{\"id\":\"nope\"}").errorMessage);
        assertEquals("Missing id", call("set", "{}").errorMessage);
        // Loading a blank page first shows that reload brings back the current bundle, not
        // whatever was loaded last.
        webView().loadUrl("about:blank");
        assertNull(call("reload", "{}").errorMessage);
        await(() -> loaded().endsWith(older + "/index.html"));
        JSONArray bundles = call("list", "{}").result.getJSONArray("bundles");
        // The bundle downloaded later is expected first in the list.
        assertEquals(newer, bundles.getJSONObject(0).getString("id"));
        assertEquals(older, bundles.getJSONObject(1).getString("id"));
    }

    @Test
    public void setChannelResolvesRejectsAndTriggersUpdate() throws Exception {
        start();
        // triggerAutoUpdate makes the switch also start an update check on the new channel.
        JSObject switched = call("setChannel", "{\"channel\":\"beta\",\"triggerAutoUpdate\":true}").result;
        assertEquals("beta", switched.getString("channel"));
        await(() -> sent("updateAvailable"));
        // The beta channel's latest, 2.0.0, becomes the next bundle.
        assertEquals("2.0.0", plugin.implementation.getNextBundle().version);
        assertEquals("Channel nope does not exist", call("setChannel", "{\"channel\":\"nope\"}").errorMessage);
        assertEquals("Missing channel", call("setChannel", "{}").errorMessage);
    }

    @Test
    public void storeUpdateInfoAndStartThroughStandIn() throws Exception {
        start();
        JSObject info = call("getAppUpdateInfo", "{}").result;
        // With the state from setUp, no update is offered, and the available code equals the
        // current one.
        assertFalse(info.getBoolean("updateAvailable"));
        assertEquals(info.getInt("currentVersionCode"), info.getInt("availableVersionCode"));
        // Version code 5 with two errors: the first makes getting info fail, the second makes
        // starting the update fail.
        AppUpdateManager.setForTest(5, new Exception("offline"), new Exception("denied"));
        assertEquals("Could not get the update info", call("getAppUpdateInfo", "{}").errorMessage);
        assertEquals("Could not start the update", call("startAppUpdate", "{}").errorMessage);
        AppUpdateManager.setForTest(5, null, null);
        assertEquals(5, call("startAppUpdate", "{}").result.getInt("availableVersionCode"));
        // Exactly one update start has been recorded: the failed attempt above added none.
        assertEquals(1, AppUpdateManager.startedUpdates.size());
    }

    @Test
    public void nativePromptOffersNewerVersionOnce() throws Exception {
        config.put("nativeUpdatePrompt", true);
        start();
        shadowOf(Looper.getMainLooper()).idle();
        // With the state from setUp nothing newer exists, so starting the activity shows no
        // prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppUpdateManager.setForTest(7, null, null);
        // Builds a second prompt over the plugin's store to drive check() directly.
        NativeUpdatePrompt prompt = new NativeUpdatePrompt(controller.get(), plugin.store);
        prompt.check();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Version 7"));
        // Accepting starts the store update and shows one confirmation toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppUpdateManager.startedUpdates.size());
        assertEquals("Update started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        prompt.check();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining dismisses the dialog and clears the prompt's dialog field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(prompt.dialog);
        // A failure to get the update info is shown as a toast carrying the error's message.
        AppUpdateManager.setForTest(7, new Exception("store offline"), null);
        prompt.check();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("store offline", ShadowToast.getTextOfLatestToast());
    }

    // ---- shake menu

    private SensorManager sensors;

    private void startWithShakeMenu() {
        config.put("shakeMenu", true);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start() so it already exists when the activity is set
        // up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
    }

    private AlertDialog shake() {
        shadowOf(Looper.getMainLooper()).idle();
        // A single reading of 40 on the x axis is treated as a shake in these tests.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
            sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {40f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog, which is still the earlier one when the shake opened nothing
        // new.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog awaitDialog(String title) throws InterruptedException {
        // Waits for a dialog whose title starts with the given text, since titles also carry
        // version and channel details.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's message as shown: null when its message view is not on screen. */
    private static String message(AlertDialog d) {
        TextView view = d.findViewById(android.R.id.message);
        return view != null && view.isShown() ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void shakeMenuSwitchesChannelDownloadsAndReopens() throws Exception {
        File missing = new File(root, "beta/2.1.0.zip");
        // A directory named like a zip makes beta's newest version, 2.1.0, visible but impossible
        // to download.
        missing.mkdirs();
        startWithShakeMenu();
        AlertDialog menu = shake();
        assertTrue(String.valueOf(shadowOf(menu).getTitle()).endsWith("channel production"));
        // A second shake while the menu is open returns the same dialog, so no second menu is
        // shown.
        assertEquals(menu, shake());
        // Item 0 of the menu opens the channel list; item 0 there is beta.
        shadowOf(menu).clickOnItem(0);
        shadowOf(awaitDialog("Channels")).clickOnItem(0);
        AlertDialog failed = awaitDialog("Error");
        await(() -> "Download of version 2.1.0 failed".equals(message(failed)));
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With 2.1.0 gone, beta's latest is 2.0.0 and the switch can succeed.
        missing.delete();
        shadowOf(shake()).clickOnItem(0);
        shadowOf(awaitDialog("Channels")).clickOnItem(0);
        AlertDialog result = awaitDialog("Result");
        await(() -> "Switched to channel beta, version 2.0.0.".equals(message(result)));
        String beta = plugin.implementation.getCurrentBundle().id;
        await(() -> loaded().endsWith(beta + "/index.html"));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The menu title now names the running version and channel.
        shadowOf(awaitDialog("Version 2.0.0 · channel beta")).clickOnItem(0);
        shadowOf(awaitDialog("Channels")).clickOnItem(1);
        await(() -> "Switched to channel production, version 1.1.0.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        awaitDialog("Result").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(awaitDialog("Version 1.1.0 · channel production")).clickOnItem(0);
        shadowOf(awaitDialog("Channels")).clickOnItem(0);
        await(() -> "Switched to channel beta, version 2.0.0.".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        // Switching back to beta reuses the bundle already downloaded, so its id loads again.
        await(() -> loaded().endsWith(beta + "/index.html"));
        // Only two bundles exist, 2.0.0 and 1.1.0, because the second switch to beta downloaded
        // nothing new.
        assertEquals(2, plugin.implementation.list().size());
    }

    @Test
    public void shakeMenuSelectsBundleReloadsAndResets() throws Exception {
        startWithShakeMenu();
        // Item 1 of the menu opens bundle selection; with nothing downloaded it shows a message
        // instead of a list.
        shadowOf(shake()).clickOnItem(1);
        assertEquals("No downloaded bundles", message(awaitDialog("Select bundle")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String id = download(plugin.implementation, "production/1.0.5");
        shadowOf(shake()).clickOnItem(1);
        shadowOf(awaitDialog("Select bundle")).clickOnItem(0);
        await(() -> loaded().endsWith(id + "/index.html"));
        await(() -> "Switched to version 1.0.5".equals(ShadowToast.getTextOfLatestToast()));
        webView().loadUrl("about:blank");
        // The positive button reloads the current bundle into the WebView.
        shake().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> loaded().endsWith(id + "/index.html"));
        // The neutral button asks for confirmation; confirming resets to the built-in bundle.
        shake().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitDialog("Reset").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> CapgoUpdater.BUILTIN_URL.equals(loaded()));
        assertTrue(plugin.implementation.getCurrentBundle().isBuiltin());
        int shown = ShadowDialog.getShownDialogs().size();
        // After recreation, one shake must add exactly one dialog, so the old activity's menu does
        // not also open.
        controller.recreate();
        shake();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shakeMenuShowsErrorsAndDropsCancelledAnswers() throws Exception {
        // Points update checks at a path the server does not serve, so they answer HTTP 404.
        config.put("updateUrl", url("/missing"));
        startWithShakeMenu();
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // Blocks the executor so the channel request stays pending while its progress dialog is
        // cancelled.
        plugin.implementation.executor.execute(gate::join);
        shadowOf(shake()).clickOnItem(0);
        AlertDialog progress = awaitDialog("Switch channel");
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gate.complete(null);
        plugin.implementation.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the request finishes, no new dialog replaces the cancelled one, because the late
        // answer is dropped.
        assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(shake()).clickOnItem(0);
        AlertDialog list = awaitDialog("Channels");
        CompletableFuture<Void> held = new CompletableFuture<>();
        plugin.implementation.executor.execute(held::join);
        shadowOf(list).clickOnItem(0);
        // Picking a channel closes the list at once and shows a waiting message while the executor
        // is held.
        assertFalse(list.isShowing());
        await(() -> "Asking the server…".equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        held.complete(null);
        assertEquals("HTTP 404", message(awaitDialog("Error")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(shake()).clickOnItem(0);
        list = awaitDialog("Channels");
        // Removing beta's only zip and then its directory makes the server no longer know that
        // channel.
        new File(root, "beta/2.0.0.zip").delete();
        new File(root, "beta").delete();
        shadowOf(list).clickOnItem(0);
        assertEquals("Could not switch to beta: Channel beta does not exist", message(awaitDialog("Error")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the server down, the error dialog shows the connection failure text.
        server.stop();
        shadowOf(shake()).clickOnItem(0);
        assertTrue(message(awaitDialog("Error")).contains("Connection refused"));
    }
}
