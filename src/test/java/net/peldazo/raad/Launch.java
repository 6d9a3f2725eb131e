/*
 * A single test used as a runner. It builds the launch intent from a system property, drives
 * MainActivity to resumed, and writes to standard output what the bridge and WebView hold
 * afterwards. It asserts nothing.
 */
package net.peldazo.raad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: launches MainActivity under Robolectric (with -DopenTab=… as the launch intent's
 * extra, which is then also handed in as a new intent, as a tapped notification does) and prints
 * what it loaded. Run it with: mvn -B test -Dtest=Launch -DopenTab=alerts
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An empty property adds no extra and sends no new intent, so the output says none for
        // window events.
        String tab = System.getProperty("openTab", "");
        if (!tab.isEmpty()) intent.putExtra("openTab", tab);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Sends the same intent again, so the tab also goes through the new-intent path that sends
        // the window event.
        if (!tab.isEmpty()) activity.onNewIntent(intent);
        // Runs work posted to the main looper before the WebView state is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Plugins: " + activity.getBridge().getPlugins().keySet());
        String event = shadowOf(webView).getLastEvaluatedJavascript();
        System.out.println("Window events: " + (event == null ? "none" : event));
    }
}
