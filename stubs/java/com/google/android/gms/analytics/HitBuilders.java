/*
 * Stand-in for Google Analytics' HitBuilders (not served here): each builder makes a hit's
 * parameters under their measurement-protocol names.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds hit parameter maps keyed by measurement-protocol names: an event hit with category and
 * action, or a bare screenview hit.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(params);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
