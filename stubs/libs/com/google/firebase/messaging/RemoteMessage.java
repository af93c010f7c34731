// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): one received push with its data payload.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The data payload: every string value of the message, by key.
     */
    public Map<String, String> getData() {
        ArrayMap<String, String> data = new ArrayMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
