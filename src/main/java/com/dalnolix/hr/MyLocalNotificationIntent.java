/*
 * Runs on a worker thread when a notification from MyLocalNotification.notify is tapped, logs its
 * ids and queues its callback index; a missing index reads as -1 and queues nothing.
 */
package com.dalnolix.hr;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MyLocalNotificationIntent extends IntentService {
        public MyLocalNotificationIntent() {
            super("MyLocalNotificationIntent");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            int notificationid = intent.getIntExtra("notificationid", -1);
            int cbIndex = intent.getIntExtra("callbackIndex", -1);

            Log.i("ContentValues", "Local notification tapped");
            Log.i("ContentValues", new Integer(notificationid).toString());
            Log.i("ContentValues", new Integer(cbIndex).toString());

            if (cbIndex != -1)
                MyLocalNotification.setCallback(cbIndex,"");
        }
}
