package com.dalnolix.hr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Starts the app as Robolectric's host does and plays the page's part through the androidHost
// bridge; stops the bridge's server after each test so the next one can bind port 8080.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected WebViewJavaScriptInterface host;

    protected void start(Intent launchIntent) {
        attach(Robolectric.buildActivity(MainActivity.class, launchIntent).setup());
    }

    protected void attach(ActivityController<MainActivity> built) {
        controller = built;
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Null when no bridge is registered under "androidHost"; the cast expects the app's own
        // interface class.
        host = (WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("androidHost");
    }

    protected static void idleMain() {
        // Runs what the app has posted to the main thread, such as page loads and location fixes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for one of the file threads, at most ten seconds.
    protected static void await(BooleanSupplier ready) throws InterruptedException {
        // 1000 tries of 10 ms make the ten seconds. A timeout returns quietly, so callers must
        // assert readiness themselves.
        for (int i = 0; i < 1000 && !ready.getAsBoolean(); i++) Thread.sleep(10);
    }

    @After
    public void stopServer() {
        // Null when start failed before attach, and then there is no server to stop.
        if (host != null) host.stop();
    }
}
