/*
 * Checks a plain start: the bundled index.html is loaded, the androidHost bridge is registered,
 * getVer reports 2 with the server bound, and the server answers 200 on loopback port 8080.
 */
package com.dalnolix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class StartTest extends AppHost {
    @Test
    public void startLoadsThePageRegistersTheBridgeAndServes() throws Exception {
        start(null);

        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("index.html"));
        assertNotNull(host);
        assertEquals(2, host.getVer());
        assertEquals("active", host.getAppStatus());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        assertEquals(200, connection.getResponseCode());
    }
}
