// Stand-in for the Google Play services Wearable library (play-services-wearable): the key/value
// map a data item carries. Values are kept as given; getters return the type's default (or null)
// for a missing key or a value of another type.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the real DataMap, this stub has no putAll, no toByteArray or fromByteArray, and no Bundle
 * conversion, and it stores only the value types shown here.
 */
public class DataMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataMap() {
    }

    /** A deep copy (nested DataMaps and their lists are copied too). */
    DataMap copy() {
        DataMap out = new DataMap();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DataMap) {
                v = ((DataMap) v).copy();
            } else if (v instanceof ArrayList) {
                ArrayList<Object> list = new ArrayList<>();
                for (Object item : (ArrayList<?>) v) {
                    list.add(item instanceof DataMap ? ((DataMap) item).copy() : item);
                }
                v = list;
            }
            out.values.put(e.getKey(), v);
        }
        return out;
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public void clear() {
        values.clear();
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public String getString(String key, String defaultValue) {
        String v = getString(key);
        return v == null ? defaultValue : v;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    public double getDouble(String key, double defaultValue) {
        Object v = values.get(key);
        return v instanceof Double ? (Double) v : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public void putDataMap(String key, DataMap value) {
        values.put(key, value);
    }

    public DataMap getDataMap(String key) {
        Object v = values.get(key);
        return v instanceof DataMap ? (DataMap) v : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value == null ? null : new ArrayList<Object>(value));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object v = values.get(key);
        if (!(v instanceof ArrayList)) {
            return null;
        }
        ArrayList<DataMap> out = new ArrayList<>();
        for (Object item : (ArrayList<Object>) v) {
            if (!(item instanceof DataMap)) {
                return null;
            }
            out.add((DataMap) item);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && values.equals(((DataMap) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
