/*
 * A process-wide singleton with three separate object stores: one keyed by class, one by int code
 * and one by string key. Each push creates its map on first use. pop returns a value and removes
 * it, while get leaves it in place. Values pushed without a key are stored under their runtime
 * class. A List pushed as an ArrayList is only found with ArrayList.class.
 */
package com.valmelin.live.weather.forecast.widget.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance = null;
    private Map<Class<?>, Object> classMap;
    private Map<Integer, Object> codeMap;
    private Map<String, Object> keyMap;

    public static DataCache getInstance(){
        if(instance == null){
            // Double-checked creation: the lock is taken only while no instance exists yet. After
            // that, each call returns the same instance without locking.
            synchronized (DataCache.class){
                if(instance == null){
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public <T> T get(Class clazz) {
        return (T) classMap.get(clazz);
    }

    public Map<String, Object> getKeyMap() {
        return keyMap;
    }

    public <T> T pop(Class clazz) {
        T t = (T) classMap.get(clazz);
        classMap.remove(clazz);
        return t;
    }

    public <T> void push(T value) {
        if (classMap == null) {
            classMap = new HashMap<>();
        }
        // A second push of the same runtime class replaces the earlier value.
        classMap.put(value.getClass(), value);
    }

    public <T> T get(int code) {
        return (T) codeMap.get(code);
    }

    public <T> T get(String key) {
        return (T) keyMap.get(key);
    }

    public <T> T pop(int code) {
        T t = (T) codeMap.get(code);
        codeMap.remove(code);
        return t;
    }

    public <T> void push(int code, T value) {
        if (codeMap == null) {
            codeMap = new HashMap<>();
        }
        codeMap.put(code, value);
    }

    public <T> T pop(String key) {
        T t = (T) keyMap.get(key);
        keyMap.remove(key);
        return t;
    }

    public <T> void push(String key, T value) {
        if (keyMap == null) {
            keyMap = new HashMap<>();
        }
        keyMap.put(key, value);
    }

}
