package com.google.android.gms.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Mobile Ads' (legacy) {@code AdRequest} and its Builder, part of the plain
 * no-network ad stand-in in this package: carries the test device ids the app registers.
 */
public final class AdRequest {

    final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = Collections.unmodifiableSet(testDevices);
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<>(testDevices));
        }
    }
}
