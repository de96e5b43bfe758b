/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path with an optional
 * ordering child and a limit to the last children, which its listeners follow.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Equal values, missing ones and any two object values keep their earlier order, since List.sort
 * is stable; Firebase breaks such ties by key.
 */
public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final int limit;

    Query(FirebaseDatabase database, String path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limit);
    }

    public Query limitToLast(int count) {
        return new Query(database, path, orderBy, count);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    String key() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The children in this query's window, in its order. */
    private Map<String, Object> window() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            children.addAll(FirebaseDatabase.asMap(node).entrySet());
        }
        // Without orderByChild the children stay in the order the stored map gives them, where
        // Firebase orders them by key.
        if (orderBy != null) {
            children.sort(Comparator.comparing((Map.Entry<String, Object> child) ->
                    child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderBy) : null,
                    Query::compareValues));
        }
        Map<String, Object> window = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.subList(Math.max(0, children.size() - limit), children.size())) {
            window.put(child.getKey(), child.getValue());
        }
        return window;
    }

    /** The database's order: missing, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? ((Boolean) value ? 2 : 1)
                : value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    /** A listener and what it was last told; update() posts what changed since. */
    final class Registration {
        final Object listener;
        private Object value;
        private Map<String, Object> window = new LinkedHashMap<>();
        private boolean told;

        Registration(Object listener) {
            this.listener = listener;
        }

        void update() {
            if (listener instanceof ValueEventListener) {
                // A value listener gets the whole node at the path, ignoring orderByChild and
                // limitToLast, which Firebase applies to value events as well.
                Object now = database.get(path);
                if (told && Objects.equals(now, value)) {
                    return;
                }
                told = true;
                value = now;
                DataSnapshot snapshot = new DataSnapshot(key(), now);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
                return;
            }
            ChildEventListener children = (ChildEventListener) listener;
            Map<String, Object> now = window();
            for (Map.Entry<String, Object> old : window.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                    post(() -> children.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                String before = previous;
                if (!window.containsKey(child.getKey())) {
                    post(() -> children.onChildAdded(snapshot, before));
                } else if (!Objects.equals(window.get(child.getKey()), child.getValue())) {
                    post(() -> children.onChildChanged(snapshot, before));
                }
                // No onChildMoved is ever posted here: a child that only changes place posts
                // nothing, unlike Firebase.
                previous = child.getKey();
            }
            window = now;
        }

        private void post(Runnable event) {
            FirebaseDatabase.post(() -> {
                if (database.isRegistered(this)) {
                    event.run();
                }
            });
        }
    }
}
