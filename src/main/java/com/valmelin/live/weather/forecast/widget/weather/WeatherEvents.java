/*
 * Holds three separate registries, ConnectivityRegistry, CurrentWeatherCache and
 * HourlyForecastCache. Each is a static facade over its own private Registry, so an object
 * registered with one is unknown to the others. Every call goes through that Registry's
 * synchronized methods, so registering and unregistering may happen from any thread. Registrations
 * last until unregister or clear.
 */
package com.valmelin.live.weather.forecast.widget.weather;

import java.util.ArrayList;
import java.util.List;

/**
 * Registries of the screens, fragments and adapters that show weather. Each keeps the objects
 * registered with it until they unregister; clearing one drops every registration.
 */
public final class WeatherEvents {

    private WeatherEvents() {
    }

    static class Registry {
        private final List<Object> members = new ArrayList<>();

        synchronized void add(Object member) {
            // Null is ignored, and an object already held (equal by equals) is not added again, so
            // one unregister removes it however often it was registered.
            if (member != null && !members.contains(member)) {
                members.add(member);
            }
        }

        synchronized void remove(Object member) {
            // Removes the first equal entry; unregistering an object that was never registered
            // does nothing.
            members.remove(member);
        }

        synchronized void clear() {
            members.clear();
        }
    }

    public static class ConnectivityRegistry {
        private static final Registry REGISTRY = new Registry();

        public static void register(Object member) {
            REGISTRY.add(member);
        }

        public static void unregister(Object member) {
            REGISTRY.remove(member);
        }

        public static void clear() {
            REGISTRY.clear();
        }
    }

    public static class CurrentWeatherCache {
        private static final Registry REGISTRY = new Registry();

        public static void register(Object member) {
            REGISTRY.add(member);
        }

        public static void unregister(Object member) {
            REGISTRY.remove(member);
        }

        public static void clear() {
            REGISTRY.clear();
        }
    }

    public static class HourlyForecastCache {
        private static final Registry REGISTRY = new Registry();

        public static void register(Object member) {
            REGISTRY.add(member);
        }

        public static void unregister(Object member) {
            REGISTRY.remove(member);
        }

        public static void clear() {
            REGISTRY.clear();
        }

        /**
         * Does the same as clear: drops every hourly registration.
         */
        public static void clearCache() {
            clear();
        }
    }
}
