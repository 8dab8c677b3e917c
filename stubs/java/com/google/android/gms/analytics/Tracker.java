/*
 * Stand-in for Google Analytics' Tracker (not served here). It keeps the screen name and the
 * advertising-id flag; send logs each hit, standing in for the analytics server.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit tid=" + trackingId + " screen=" + screenName
                + " adid=" + advertisingIdCollection + " " + params);
    }
}
