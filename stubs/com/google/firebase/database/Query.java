// Stand-in for Firebase's Realtime Database client. A query reads, when it is asked, the JSON file
// named by the system property firebase.database.json (no file named: an empty database), takes
// the node at its path, orders the children by one child's number and keeps a range of them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Query {
    final List<String> path;
    private final String orderByChild;
    private final Double startAt;
    private final int limit;
    /** Listeners whose answer is posted but not yet delivered. */
    private final Set<ValueEventListener> pending = new HashSet<>();

    Query(List<String> path, String orderByChild, Double startAt, int limit) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, startAt, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderByChild, value, limit);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, orderByChild, startAt, limit);
    }

    /**
     * Reads the file on a thread of its own, as the real client waits for its server, and posts
     * the answer to the main thread.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        pending.add(listener);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                DataSnapshot snapshot = null;
                try {
                    snapshot = read();
                } catch (Exception e) {
                    Log.w("FirebaseDatabase", "cannot read the database file", e);
                }
                final DataSnapshot answer = snapshot;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pending.remove(listener)) {
                            if (answer != null) {
                                listener.onDataChange(answer);
                            } else {
                                listener.onCancelled(new DatabaseError());
                            }
                        }
                    }
                });
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Drops an answer not yet delivered to this listener. */
    public void removeEventListener(ValueEventListener listener) {
        pending.remove(listener);
    }

    private DataSnapshot read() throws Exception {
        String file = System.getProperty("firebase.database.json");
        Object node = file == null ? null
                : new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (String key : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                children.add(new DataSnapshot(key, object.get(key), null));
            }
        }
        Collections.sort(children, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot a, DataSnapshot b) {
                Double first = orderValue(a);
                Double second = orderValue(b);
                if (first == null) {
                    return second == null ? a.key.compareTo(b.key) : -1;
                }
                if (second == null) {
                    return 1;
                }
                int order = first.compareTo(second);
                return order != 0 ? order : a.key.compareTo(b.key);
            }
        });
        List<DataSnapshot> kept = new ArrayList<>();
        for (DataSnapshot child : children) {
            Double value = orderValue(child);
            if (kept.size() < limit && (startAt == null || (value != null && value >= startAt))) {
                kept.add(child);
            }
        }
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node, kept);
    }

    /** The number under the ordering child, or null where there is none. */
    private Double orderValue(DataSnapshot child) {
        if (orderByChild == null || !(child.value instanceof JSONObject)) {
            return null;
        }
        Object value = ((JSONObject) child.value).opt(orderByChild);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }
}
