/*
 * Checks the bridge jobs that act on the activity and the page rather than on files: the file
 * chooser, lifecycle status, intents queued as tasks or params, key hooks and back presses, store
 * and home intents, navigation, and the version answers. Most tests act through Robolectric's
 * controller or shadows, then read the outcome back through host getters. Several of those getters
 * are expected to empty their queue when read. The chooser test adds a shadow for
 * FileChooserParams so that the picked result can be turned into Uris.
 */
package com.dalnolix.hr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class PageJobsTest extends AppHost {
    // Robolectric has no WebView provider, which a device's WebView package gives: this answers
    // parseResult as that provider does for a single pick.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            // A cancel, a missing intent and missing data all give null, which is then expected to
            // reach the page's callback as no pick.
            if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) return null;
            return new Uri[] {intent.getData()};
        }
    }

    /**
     * Parameters for picking one file of any type; createIntent gives a GET_CONTENT intent, the
     * action the test then expects on the started activity.
     */
    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsThePickedUriOrNullToThePage() {
        start(null);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;

        // Returning true tells WebView that the app takes over the pick and will call the callback
        // itself.
        assertTrue(client.onShowFileChooser(webView, callback, chooserParams()));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri picked = Uri.parse("content://files/report.pdf");
        // Robolectric runs no picker, so the result goes straight to onActivityResult under the
        // request code the activity used.
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received.get(0));

        // A second chooser that ends in a cancel must still call the callback, with null, so
        // received grows to two entries.
        client.onShowFileChooser(webView, callback, chooserParams());
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void appStatusFollowsPauseAndResume() {
        start(null);
        // Pause and resume are expected to change both the text the page reads and MainActivity's
        // static status: 2 for inactive, 1 for active.
        controller.pause();
        assertEquals("inactive", host.getAppStatus());
        assertEquals(2, MainActivity.status);
        controller.resume();
        assertEquals("active", host.getAppStatus());
        assertEquals(1, MainActivity.status);
    }

    @Test
    public void newIntentExtrasAreQueuedAsTasksOnce() {
        start(null);
        // Only the intent that has extras is expected to add a task; the empty intent after it
        // adds nothing.
        controller.newIntent(new Intent().putExtra("task", "open-report"));
        controller.newIntent(new Intent());

        commonObject task = new commonObject();
        task.setS("task", "open-report");
        commonObject expected = new commonObject();
        expected.push(task);
        assertEquals(expected.toString(), host.getTaskList());
        // getTaskList empties the queue, and the second call gives an empty string rather than an
        // empty array.
        assertEquals("", host.getTaskList());
    }

    @Test
    public void launchExtrasAreTheParams() {
        // Only the string extra shows up in the params; the int count is expected to be left out.
        start(new Intent().putExtra("employee", "kim").putExtra("count", 3));
        commonObject expected = new commonObject();
        expected.setS("employee", "kim");
        assertEquals(expected.toString(), host.getParamsList());
    }

    @Test
    public void hookedBackKeyIsQueuedOnce() {
        start(null);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        try {
            // The hook list is a JSON array of key names; with back hooked, onKeyUp returns false
            // and queues the key code.
            host.setKeyHook("[\"back\"]");
            assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
            commonObject expected = new commonObject();
            expected.pushI(KeyEvent.KEYCODE_BACK);
            assertEquals(expected.toString(), host.getButtonsQueue());
            // Reading the queue empties it.
            assertEquals(new commonObject().toString(), host.getButtonsQueue());
            // A new list that still holds back replaces the old one, and each press is still
            // queued once.
            host.setKeyHook("[\"menu\", \"back\"]");
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, up);
            assertEquals(expected.toString(), host.getButtonsQueue());
        } finally {
            // Reset in finally so the hook is cleared even when an assertion above fails.
            host.setKeyHook("[]");
        }
        // With no hook, a back press queues nothing.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, up);
        assertEquals(new commonObject().toString(), host.getButtonsQueue());
    }

    @Test
    public void backPressIsReportedOnceAndLeavesTheActivity() {
        start(null);
        // isBackPressed is true once per press and then resets, and the press does not finish the
        // activity.
        activity.onBackPressed();
        assertTrue(host.isBackPressed());
        assertFalse(host.isBackPressed());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storeOpensMarketOrFallsBackToHttps() {
        start(null);
        // By default the shadow does not check for a handler, so the market intent is started as
        // it is.
        host.openStore();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dalnolix.hr", market.getDataString());

        // checkActivities(true) makes startActivity throw when nothing handles the intent, so the
        // market link fails and openStore is expected to fall back to the https page that is
        // registered here.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalnolix.hr"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(https, new android.content.pm.ResolveInfo());
        host.openStore();
        assertEquals(https.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeAndNavigate() {
        start(null);
        // backToHome is expected to start the home screen rather than finish the activity.
        host.backToHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        host.setUrl("https://example.org/staff");
        // The load is expected only after the main looper runs its posted work.
        idleMain();
        assertEquals("https://example.org/staff", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void versionIsOneWhenTheServerCannotBind() throws Exception {
        // Holding port 8080 keeps the bridge's server from binding, and getVer is then expected to
        // answer 1 instead of the 2 that StartTest sees.
        try (ServerSocket taken = new ServerSocket(8080)) {
            start(null);
            assertEquals(1, host.getVer());
        }
        // Checked after the port is freed, since these answers do not depend on the server.
        assertEquals(37, host.buildVer());
        assertFalse(host.releaseMode());
    }
}
