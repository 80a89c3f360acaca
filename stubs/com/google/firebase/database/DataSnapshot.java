// Stand-in for Firebase's Realtime Database client: one node of the JSON file, with the children
// that its query kept, in the query's order (see Query).
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {
    final String key;
    final Object value;
    private final List<DataSnapshot> children;

    DataSnapshot(String key, Object value, List<DataSnapshot> children) {
        this.key = key;
        this.value = value;
        this.children = children != null ? children : Collections.<DataSnapshot>emptyList();
    }

    public long getChildrenCount() {
        return children.size();
    }

    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    /**
     * Makes an instance with the no-argument constructor and sets each key of this node through
     * the public setter of that name (fileName: setFileName); keys with no setter are skipped.
     */
    public <T> T getValue(Class<T> type) {
        try {
            T instance = type.getConstructor().newInstance();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                        method.invoke(instance, convert(object.get(name), method.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return instance;
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new IllegalStateException("cannot convert " + key + " to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return String.valueOf(value);
        }
        Number number = (Number) value;
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return value;
    }
}
