/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (not served here; ad services are not
 * rebuilt). It keeps what a request asks for, so that the stand-in ad views can log it.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only test device ids and one extras Bundle per adapter class, copied from the Builder.
 * Unlike the SDK's AdRequest, it has no keywords, location or other targeting, and toString prints
 * what was collected.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new LinkedHashMap<>(builder.networkExtras);
    }

    /** Describes the request as "testDevices=[...] extras={Adapter{key=value}}". */
    @Override
    public String toString() {
        StringBuilder extras = new StringBuilder();
        for (Map.Entry<Class<?>, Bundle> entry : networkExtras.entrySet()) {
            Bundle bundle = entry.getValue();
            extras.append(entry.getKey().getSimpleName()).append('{');
            String separator = "";
            for (String key : bundle.keySet()) {
                extras.append(separator).append(key).append('=').append(bundle.get(key));
                separator = ", ";
            }
            extras.append('}');
        }
        return "testDevices=" + testDevices + " extras={" + extras + "}";
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
