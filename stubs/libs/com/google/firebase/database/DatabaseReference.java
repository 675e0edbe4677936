// Stand-in for Firebase Realtime Database's DatabaseReference: the tree lives in this JVM (maps
// of children under slash paths) and listeners are called on the main looper, as the real one does.
// Removing the root clears the tree and detaches every listener (the app never does; tests reset so).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatabaseReference {
    private static final Map<String, Object> ROOT = new LinkedHashMap<>();
    private static final Map<ValueEventListener, String> LISTENERS = new LinkedHashMap<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(path.isEmpty() ? key : path + "/" + key);
    }

    /**
     * Stores the object as given and returns nothing; the real setValue converts it to plain data
     * and returns a Task.
     */
    public void setValue(Object value) {
        List<ValueEventListener> changed = new ArrayList<>();
        synchronized (ROOT) {
            if (Objects.equals(read(path), value)) return;
            String[] keys = path.split("/");
            Map<String, Object> node = ROOT;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) node.put(keys[i], next = new LinkedHashMap<String, Object>());
                node = cast(next);
            }
            if (value == null) node.remove(keys[keys.length - 1]);
            else node.put(keys[keys.length - 1], value);
            for (Map.Entry<ValueEventListener, String> e : LISTENERS.entrySet()) {
                if (within(e.getValue(), path) || within(path, e.getValue())) changed.add(e.getKey());
            }
        }
        for (ValueEventListener listener : changed) post(listener, true);
    }

    /**
     * Returns nothing, where the real removeValue returns a Task.
     */
    public void removeValue() {
        if (path.isEmpty()) {
            synchronized (ROOT) {
                ROOT.clear();
                LISTENERS.clear();
            }
        } else {
            setValue(null);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        post(listener, false);
    }

    /** Calls the listener now and again after every change at or beneath this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (ROOT) {
            LISTENERS.put(listener, path);
        }
        post(listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (ROOT) {
            LISTENERS.remove(listener);
        }
    }

    private void post(ValueEventListener listener, boolean attached) {
        DataSnapshot snapshot;
        synchronized (ROOT) {
            String at = attached ? LISTENERS.get(listener) : path;
            if (at == null) return;
            snapshot = new DataSnapshot(copy(read(at)));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean live;
            synchronized (ROOT) {
                live = !attached || LISTENERS.containsKey(listener);
            }
            if (live) listener.onDataChange(snapshot);
        });
    }

    private static Object read(String at) {
        Object node = ROOT;
        if (at.isEmpty()) return node;
        for (String key : at.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<Object, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }

    private static boolean within(String outer, String inner) {
        return outer.isEmpty() || inner.equals(outer) || inner.startsWith(outer + "/");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
