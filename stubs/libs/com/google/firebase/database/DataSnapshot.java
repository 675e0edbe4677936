// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one node's value.
package com.google.firebase.database;

import com.google.gson.Gson;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The stored object if it is a {@code type}, else the stored map or bean converted with Gson. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(value), type);
    }

    public boolean hasChild(String key) {
        // Direct keys only; the real hasChild also accepts slash paths.
        return value instanceof Map && ((Map<?, ?>) value).containsKey(key);
    }
}
