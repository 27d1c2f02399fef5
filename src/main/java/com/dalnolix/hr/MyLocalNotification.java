/*
 * Posts local notifications on a channel set up once, and keeps a static list of callback entries
 * for the page to collect later. setContext has to run first, then createNotificationChannel,
 * before notify or notifyFromObj, because those read the manager and the channel id. Each
 * notification takes the next id from a shared counter. A tap on a notification from notify goes
 * to MyLocalNotificationIntent, which records its callback index through setCallback, and
 * MainActivity queues permission results the same way. getCallbackIndexList returns the queued
 * entries and starts a new list.
 */
package com.dalnolix.hr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyLocalNotification {
    private static Context context;
    private static NotificationManagerCompat notificationManager;
    private static NotificationChannel channel;
    private static String channelString;
    private static commonObject callbackList = new commonObject();

    public static void setContext(Context _context)
    {
        MyLocalNotification.context = _context;
        MyLocalNotification.notificationManager = NotificationManagerCompat.from(context);
    }

    public static void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "notificationChannel";
            String description = "Test Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            MyLocalNotification.channel = new NotificationChannel("com.dalnolix.carddone.notification", name, importance);
            MyLocalNotification.channel.setShowBadge(true);
            MyLocalNotification.channel.setDescription(description);
            MyLocalNotification.channel.enableVibration(true);
            MyLocalNotification.channel.enableLights(true);
            MyLocalNotification.channel.setVibrationPattern(new long[]{400, 200, 400});
            // This second setDescription replaces the first one.
            MyLocalNotification.channel.setDescription("testchannel");
            MyLocalNotification.notificationManager.createNotificationChannel(channel);
            // The channel id is kept as channelString, which every builder is given.
            MyLocalNotification.channelString = MyLocalNotification.channel.getId();
        } else {
            // Before Oreo there are no channels; the builder still takes an id, and this fixed one
            // is passed.
            MyLocalNotification.channelString = "miscellaneous";
        }
    }

    /**
     * Shared by notify and notifyFromObj, so the first notification gets id 101.
     */
    private static int notificationCount = 100;

    public static int notify(String title, String body, int cbIndex) {
        notificationCount += 1;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyLocalNotification.channelString);
        Intent aIntent = new Intent(context, MyLocalNotificationIntent.class);
        aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aIntent.putExtra("notificationid", notificationCount);
        aIntent.putExtra("callbackIndex", cbIndex);
        // The counter doubles as the request code, so each pending intent is distinct and keeps
        // its own extras; FLAG_ONE_SHOT allows it to be used once.
        PendingIntent pendingIntent = PendingIntent.getService(context, notificationCount, aIntent, PendingIntent.FLAG_ONE_SHOT);
        // Before Oreo, vibration and lights are set on each notification; from Oreo the channel
        // supplies them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder
                    .setVibrate(new long[]{400, 200, 400})
                    .setLights(0xFFFFFFFF, 500, 2000)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setVibrate(new long[]{400, 200, 400})
            ;
        }
        builder
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
        ;

        MyLocalNotification.notificationManager.notify(MyLocalNotification.notificationCount, builder.build());

        return MyLocalNotification.notificationCount;
    }

    public static int notifyFromObj(String name, commonObject content, int cbIndex) {
        // Unlike notify, no content intent is attached, so a tap does not reach
        // MyLocalNotificationIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyLocalNotification.channelString);
        MyLocalNotification.notificationCount += 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder
                    .setVibrate(new long[]{400, 200, 400})
                    .setLights(0xFFFFFFFF, 500, 2000)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setVibrate(new long[]{400, 200, 400})
            ;
        }
        builder
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(name)
                .setContentText("test")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        ;

        MyLocalNotification.notificationManager.notify(MyLocalNotification.notificationCount, builder.build());

        return MyLocalNotification.notificationCount;
    }

    public static void setCallback(int index, String content)
    {
        commonObject item = new commonObject();
        item.setI("index",index);
        item.setS("content",content);
        // -1 means no callback, so such entries are dropped; MyLocalNotificationIntent uses -1 as
        // its default.
        if (index != -1)
            callbackList.push(item);
    }

    public static commonObject getCallbackIndexList()
    {
        // Returns the live list and replaces it only when it is non-empty, so an empty result may
        // be the same object that later fills up.
        commonObject result = callbackList;
        if (result.length() > 0)
            callbackList = new commonObject();
        return result;
    }
}
