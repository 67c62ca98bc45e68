/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging client), for
 * which no client usable with support-library code is served. A small replacement written for
 * the app's push service (com.global.MyFirebaseMessagingService): a data message, nothing more.
 * No network. It is not the original library.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    /** A message from a push's extras: the "from" entry is the sender, every other entry is data. */
    public RemoteMessage(Bundle extras) {
        String sender = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.equals("from"))
                    sender = value == null ? null : value.toString();
                else if (value != null)
                    data.put(key, value.toString());
            }
        }
        from = sender;
    }

    /** A message with this sender and these data entries. */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        if (data != null)
            this.data.putAll(data);
    }

    public String getFrom() {
        return from;
    }

    /** The data entries, never null. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }
}
