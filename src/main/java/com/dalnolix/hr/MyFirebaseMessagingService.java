/*
 * Keeps the device's messaging token and a queue of received messages in static fields, so every
 * instance of the service shares them. The constructor loads the last token from devicetoken.txt
 * through the static context, then asks the messaging library for the current one and writes it
 * back once it arrives; onNewToken rewrites the file as well. Each received message becomes a
 * commonObject pushed onto the queue, which getContent hands over as a string and empties. context
 * must be set before an instance is built, since the file is opened through it.
 */
package com.dalnolix.hr;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService
  extends FirebaseMessagingService
{
    public static Context context;

    // One queue for the process: Android makes a new service for each delivery, and messages not
    // yet read stay queued.
    private static commonObject contentQueue = new commonObject();
    private static String savedToken = "";

    public MyFirebaseMessagingService() {
        MyFile fi = MyFile.open(MyFirebaseMessagingService.context, "devicetoken.txt", MyFile.ModeEnum.read);
        if (fi == null)
        {
            savedToken = "";
        }
        else
        {
            // The file holds the layout that writeString4 writes, so it is read back with
            // readString4.
            savedToken = fi.readString4();
            fi.close();
        }
        // The result arrives later on a listener, so token() may return the file's value, or an
        // empty string, right after construction.
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                boolean bError = false;
                try {
                    savedToken = task.getResult().toString();
                }
                catch (Exception e) {
                    // A failed task clears the token, so token() then gives an empty string
                    // instead of the value from the file.
                    savedToken = "";
                    bError = true;
                }
                if (!bError) {
                    MyFile fo = MyFile.open(MyFirebaseMessagingService.context, "devicetoken.txt", MyFile.ModeEnum.write);
                    if (fo != null)
                    {
                        fo.writeString4(savedToken);
                        fo.close();
                    }

                    Log.i("ContentValues", savedToken);
                }
            }
        });
        tokenTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    public String token()
    {
        return savedToken;
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        savedToken = newToken;
        MyFile fo = MyFile.open(MyFirebaseMessagingService.context, "devicetoken.txt", MyFile.ModeEnum.write);
        fo.writeString4(savedToken);
        fo.close();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        commonObject newContent = new commonObject();
        newContent.setS("messageid", remoteMessage.getMessageId());
        newContent.setS("messagetype", remoteMessage.getMessageType());
        newContent.setS("from", remoteMessage.getFrom());
        newContent.setI("originalPriority", remoteMessage.getOriginalPriority());
        newContent.setI("deliveredPriority", remoteMessage.getPriority());
        newContent.setS("senderid", remoteMessage.getSenderId());
        // The sent time is in milliseconds and is stored as whole seconds.
        newContent.setI("time", (int)(remoteMessage.getSentTime() / 1000L));
        newContent.setI("ttl", remoteMessage.getTtl());

        Map<String, String> messageData = remoteMessage.getData();

        Object[] keys = messageData.keySet().toArray();
        boolean bAlert = false;

        commonObject datas = new commonObject();
        if (keys.length > 0)
        {
            for (int idx = 0; idx < keys.length; idx++)
            {
                String item = messageData.get(keys[idx]).toString();
                // A data entry type=alert marks the message as one that brings the app forward.
                if ((keys[idx].equals("type")) && (item.equals("alert"))) {
                    bAlert = true;
                }
                datas.setS(keys[idx].toString(), item);
            }
        }
        newContent.set("data", datas);
        contentQueue.push(newContent);

        // Starts the activity only when a context exists and the app is not resumed (status 0 or
        // 2); NEW_TASK is needed because a service has no task of its own.
        if ((bAlert) && (MyFirebaseMessagingService.context != null) && (MainActivity.status != 1))
        {
            Intent startIntent = new Intent(this, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public String getContent()
    {
        String result = contentQueue.toString();
        // Replacing the queue after reading it means each message is returned only once.
        contentQueue = new commonObject();
        return result;
    }
}
