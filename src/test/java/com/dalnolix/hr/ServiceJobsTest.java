/*
 * Checks the jobs that reach outside the page: local notifications and their taps, runtime
 * permissions, location fixes, and Firebase push tokens and messages. Each test drives the source
 * by hand and then reads the queue that the page would poll. The source is either a Robolectric
 * shadow, for notifications, permissions and locations, or a notification IntentService or
 * FirebaseMessagingService built with a hand-made intent. Queues are expected to empty when read,
 * which is why comparisons with EMPTY follow a first read.
 */
package com.dalnolix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

public class ServiceJobsTest extends AppHost {
    /**
     * Text of an empty commonObject, which is what a drained queue is expected to read as.
     */
    private static final String EMPTY = new commonObject().toString();

    /**
     * Finds a posted notification by the id the bridge returned.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Builds the expected callback queue text: one entry holding the page's callback index and its
     * content.
     */
    private static String callback(int index, String content) {
        commonObject item = new commonObject();
        item.setI("index", index);
        item.setS("content", content);
        commonObject list = new commonObject();
        list.push(item);
        return list.toString();
    }

    /**
     * Robolectric fires no PendingIntent on a tap, so this takes the saved intent, checks its
     * target and calls onHandleIntent on a built service directly.
     */
    private void tap(Notification notification) {
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyLocalNotificationIntent.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildIntentService(MyLocalNotificationIntent.class, tapped).get().onHandleIntent(tapped);
    }

    /**
     * Reads the token file back through MyFile, the way the app's stored token is expected to be
     * found.
     */
    private static String storedToken(Context context) {
        MyFile file = MyFile.open(context, "devicetoken.txt", MyFile.ModeEnum.read);
        String token = file.readString4();
        file.close();
        return token;
    }

    /**
     * Creates the messaging service with the intent and runs one start command, as a delivery
     * would.
     */
    private void deliver(Intent push) {
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void localNotificationTapQueuesItsCallbackOnce() {
        start(null);
        // A tap is expected to queue callback index 5; -1 means no callback, and ids are handed
        // out one after another.
        int id = host.localStringNotify("Leave approved", "From 3 to 5 May", 5);
        int silent = host.localStringNotify("Reminder", "No callback", -1);

        assertEquals(id + 1, silent);
        Notification notification = posted(id);
        assertEquals("Leave approved", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From 3 to 5 May", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.dalnolix.carddone.notification", notification.getChannelId());
        // Both notifications are tapped, but only the one with an index queues a callback, with
        // empty content for a string notification.
        tap(notification);
        tap(posted(silent));
        assertEquals(callback(5, ""), host.getCallbackList());
        assertEquals(EMPTY, host.getCallbackList());
    }

    @Test
    public void objectNotificationHasItsTitle() {
        start(null);
        // The content is a JSON text; only the title is checked.
        int id = host.localObjectNotify("Payroll", "{\"month\":5}", 2);
        assertEquals("Payroll", posted(id).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void permissionResultsAreQueuedUnderTheCallbackIndex() {
        start(null);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // The request is JSON holding the permission names and a callback index, and that index is
        // also expected as the request code.
        host.requestPermission("{\"permissions\":[\"" + fine + "\"],\"callbackIndex\":7}");
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(fine, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric grants nothing on a request alone.
        assertFalse(host.checkPermission(fine));

        // The system's answer is given by granting on the shadow and then calling
        // onRequestPermissionsResult by hand.
        shadowOf(activity.getApplication()).grantPermissions(fine);
        activity.onRequestPermissionsResult(7, new String[] {fine}, new int[] {PackageManager.PERMISSION_GRANTED});
        commonObject result = new commonObject();
        result.setS("permissions", fine);
        // Each result names the permission as a string together with its grant code, 0 for
        // granted, and the list is queued under index 7.
        result.setI("result", PackageManager.PERMISSION_GRANTED);
        commonObject results = new commonObject();
        results.push(result);
        assertEquals(callback(7, results.toString()), host.getCallbackList());
        assertTrue(host.checkPermission(fine));
    }

    @Test
    public void locationNeedsPermissionIgnoresMockFixesAndReportsARealOne() {
        start(null);
        // requestLocation refuses with false while the fine location permission is missing.
        assertFalse(host.requestLocation());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(host.requestLocation());
        // Until a fix is accepted, the value reads notready# with nothing after the #.
        assertEquals("notready#", host.getLocationValue());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        fix.setAccuracy(4f);
        fix.setTime(1_800_000_000_000L);
        // The mock copy is taken before the elapsed time is set on fix, so it carries the mock
        // flag and a zero elapsed time.
        Location mock = new Location(fix);
        mock.setMock(true);
        fix.setElapsedRealtimeNanos(6_000_000_000L);
        locations.simulateLocation(mock);
        // Fixes are delivered on the main looper, so it is idled after each one.
        idleMain();
        assertEquals("notready#", host.getLocationValue());
        locations.simulateLocation(fix);
        idleMain();

        commonObject expected = new commonObject();
        expected.setF("latitude", 37.5);
        expected.setF("longitude", 127.25);
        expected.setF("accuracy", 4f);
        // time is in whole seconds: 1_800_000_000_000 ms becomes 1_800_000_000.
        expected.setI("time", 1_800_000_000);
        assertEquals("ok#" + expected, host.getLocationValue());
        // After one accepted fix the request is expected to stop listening.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pushTokenIsKeptAndReplacedByANewOne() {
        start(null);
        // Lets the token task's result reach the app before the token is read.
        idleMain();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, host.getDeviceToken());
        assertEquals(token, storedToken(activity));

        // A new-token delivery is expected to replace both the token the page reads and the stored
        // file.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "renewed-7f3a"));
        assertEquals("renewed-7f3a", host.getDeviceToken());
        assertEquals("renewed-7f3a", storedToken(activity));

        // Frees port 8080 so the fresh activity's server can bind it.
        host.stop();
        attach(Robolectric.buildActivity(MainActivity.class).create());
        // Before idling, the new activity is expected to report the stored renewed token; after
        // idling, the token task's result replaces it.
        assertEquals("renewed-7f3a", host.getDeviceToken());
        idleMain();
        assertEquals(token, host.getDeviceToken());
    }

    @Test
    public void pushMessagesAreQueuedAndAnAlertBringsTheAppBack() {
        start(null);
        // The same alert is delivered twice while the app is resumed: both copies are queued and
        // no activity is started.
        Intent alert = new Intent().putExtra("messageId", "m-1").putExtra("from", "hr-server")
                .putExtra("sentTime", 1_800_000_000_000L).putExtra("type", "alert");
        deliver(alert);
        deliver(alert);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        commonObject message = new commonObject();
        message.setS("messageid", "m-1");
        // Fields that the intent lacks are expected as null strings and zero numbers, and sentTime
        // in milliseconds becomes time in seconds.
        message.setS("messagetype", null);
        message.setS("from", "hr-server");
        message.setI("originalPriority", 0);
        message.setI("deliveredPriority", 0);
        message.setS("senderid", null);
        message.setI("time", 1_800_000_000);
        message.setI("ttl", 0);
        commonObject data = new commonObject();
        data.setS("type", "alert");
        message.set("data", data);
        commonObject queue = new commonObject();
        queue.push(message);
        queue.push(message);
        assertEquals(queue.toString(), host.getFirebaseMessages());
        assertEquals(EMPTY, host.getFirebaseMessages());

        // Once the activity is paused, an alert is expected to start MainActivity again, and the
        // message is still queued.
        controller.pause();
        deliver(alert);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Parses the queue text and counts its array: one message, from the third delivery.
        assertEquals(1, ((commonObject) commonObject.fromString(host.getFirebaseMessages()).value).length());
    }
}
