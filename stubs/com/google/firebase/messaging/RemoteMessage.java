// Stand-in for Firebase Cloud Messaging's message: each getter reads the extra named after it
// (messageId, messageType, from, senderId, priority, originalPriority, sentTime, ttl); getData()
// is every other string extra.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a push's fields from the extras FirebaseMessagingService passes; a null bundle becomes
 * empty, so getters give null or zero, and getData drops non-string extras.
 */
public class RemoteMessage {
    private static final List<String> NAMED = Arrays.asList("messageId", "messageType", "from",
            "senderId", "priority", "originalPriority", "sentTime", "ttl");

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getMessageId() { return extras.getString("messageId"); }

    public String getMessageType() { return extras.getString("messageType"); }

    public String getFrom() { return extras.getString("from"); }

    public String getSenderId() { return extras.getString("senderId"); }

    public int getPriority() { return extras.getInt("priority"); }

    public int getOriginalPriority() { return extras.getInt("originalPriority"); }

    public long getSentTime() { return extras.getLong("sentTime"); }

    public int getTtl() { return extras.getInt("ttl"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!NAMED.contains(key) && value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
