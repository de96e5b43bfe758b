/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the value of one node
 * at one moment.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values through Gson, which reads fields directly. The Firebase client maps through
 * getters, setters and public fields.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return value != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(type)) {
            Number number = (Number) value;
            return (T) (type == Long.class ? (Object) number.longValue()
                    : type == Integer.class ? (Object) number.intValue() : (Object) number.doubleValue());
        }
        return (T) convert(type);
    }

    public <T> T getValue(GenericTypeIndicator<T> type) {
        return value == null ? null : convert(type.getType());
    }

    private <T> T convert(Type type) {
        Gson gson = FirebaseDatabase.gson;
        return gson.fromJson(gson.toJsonTree(plain(value)), type);
    }

    /** Maps whose keys are 0, 1, 2 ... are lists, as the database reads them back. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.asMap(node).entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        List<Object> list = new ArrayList<>();
        // Only gapless keys from 0 make a list here. The Firebase client also reads mostly filled
        // integer keys as a list with nulls.
        while (map.containsKey(String.valueOf(list.size()))) {
            list.add(map.get(String.valueOf(list.size())));
        }
        return list.size() == map.size() ? list : map;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
