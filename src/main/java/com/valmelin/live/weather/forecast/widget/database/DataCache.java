package com.valmelin.live.weather.forecast.widget.database;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide store with three lookups: by runtime class, by integer code, and by string key.
 * Each map is created by its first push. A get or pop before that push throws a
 * NullPointerException.
 */
public class DataCache {
    private static DataCache instance = null;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> dataListMap;
    private Map<String, Object> dataListMap2;

    public static DataCache getInstance(){
        if(instance == null){
            synchronized (DataCache.class){
                if(instance == null){
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public <T> T get(Class clazz) {
        return (T) dataMap.get(clazz);
    }

    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * Removes the entry while reading it, so a second pop returns null.
     */
    public <T> T pop(Class clazz) {
        T t = (T) dataMap.get(clazz);
        dataMap.remove(clazz);
        return t;
    }

    /**
     * The key is the runtime class of the object, so pushing a second object of the same class
     * replaces the first. A null argument throws.
     */
    public <T> void push(T type) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(type.getClass(), type);
    }

    public <T> T get(int code) {
        return (T) dataListMap.get(code);
    }

    public <T> T get(String key) {
        return (T) dataListMap2.get(key);
    }

    public <T> T pop(int code) {
        T t = (T) dataListMap.get(code);
        dataListMap.remove(code);
        return t;
    }

    public <T> void push(int code, T type) {
        if (dataListMap == null) {
            dataListMap = new HashMap<>();
        }
        dataListMap.put(code, type);
    }

    public <T> T pop(String key) {
        T t = (T) dataListMap2.get(key);
        dataListMap2.remove(key);
        return t;
    }

    public <T> void push(String key, T type) {
        if (dataListMap2 == null) {
            dataListMap2 = new HashMap<>();
        }
        dataListMap2.put(key, type);
    }

}
