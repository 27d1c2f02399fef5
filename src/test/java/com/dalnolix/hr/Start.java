package com.dalnolix.hr;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric, its host here: `mvn -B test -Dtest=Start` builds MainActivity
// from its launch intent and prints what the page sees. Surefire's normal run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup runs the activity through create, start and resume, as a launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewJavaScriptInterface host =
                (WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("androidHost");
        try {
            System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("androidHost registered: " + (host != null));
            System.out.println("getVer(): " + host.getVer());
            System.out.println("getAppStatus(): " + host.getAppStatus());
        } finally {
            // Stops the bridge's server, even after a failed print, so later tests in the same JVM
            // can bind 8080.
            if (host != null) host.stop();
        }
    }
}
